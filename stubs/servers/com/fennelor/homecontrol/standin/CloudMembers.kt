// Stand-in for the Lipi cloud (see CloudStandIn.kt): a box's members and invites. It can't send
// WhatsApp: an invite counts as delivered to a phone that has signed in before; otherwise the
// answer carries a share link to a join page that the stand-in serves.
package com.fennelor.homecontrol.standin

import com.fennelor.homecontrol.standin.CloudStandIn.Companion.fail
import com.fennelor.homecontrol.standin.CloudStandIn.Companion.ok
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

internal fun CloudStandIn.memberRoute(c: CloudStandIn.Call): MockResponse? {
    if (c.parts.size != 4 || c.parts[1] != "device") return null
    val u = c.user!!
    val b = boxes.first { it.id == c.parts[2].toLongOrNull() && u.id in it.members } // devicesRoute answered 404 otherwise
    return when {
        c.method == "GET" && c.parts[3] == "members" -> ok(JSONObject().put("members", JSONArray(b.members.map { (id, mask) ->
            JSONObject().put("user_id", id).put("phone", users.first { it.id == id }.phone)
                .put("role", if (id == b.ownerId) "owner" else "member").put("acl_mask", mask)
        })))
        c.method == "POST" && c.parts[3] == "invite" -> {
            val phone = c.body.optString("phone")
            if (b.ownerId != u.id) return fail(403, "Only the owner can invite members")
            if (!CloudStandIn.PHONE.matches(phone)) return fail(400, "Enter a valid phone number")
            val m = userFor(phone)
            if (m.id == b.ownerId) return fail(400, "That's the owner's number")
            b.members[m.id] = c.body.optLong("acl_mask")
            record(b, u, "app", "member_added")
            sendTo(listOf(m.id), JSONObject().put("type", "device_added").put("device", json(b, m)))
            val delivered = phone in signedIn
            ok(JSONObject().put("ok", true).put("whatsapp_delivered", delivered)
                .apply { if (!delivered) put("share_link", "$base/join/${b.id}/${m.id}") })
        }
        else -> null
    }
}

/** GET /join/{boxId}/{userId}: the page a share link opens (no session needed). */
internal fun CloudStandIn.joinPage(c: CloudStandIn.Call): MockResponse {
    val b = boxes.firstOrNull { it.id == c.parts.getOrNull(1)?.toLongOrNull() }
    val m = users.firstOrNull { it.id == c.parts.getOrNull(2)?.toLongOrNull() && b != null && it.id in b.members }
        ?: return MockResponse().setResponseCode(404).setBody("<p>This invite is no longer valid.</p>")
    val name = b!!.name.replace("&", "&amp;").replace("<", "&lt;")
    return MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(
        "<!doctype html><title>Join $name</title><h1>You're invited to $name</h1>" +
            "<p>Install the Lipi app and sign in with ${m.phone} to switch its relays.</p>")
}
