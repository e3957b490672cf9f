/*
 * Opens the given link by starting a view intent for its URI, letting the system choose the
 * handling app.
 */
package com.fennelor.homecontrol

import android.content.Context
import android.content.Intent
import android.net.Uri

class OpenShareLinkAction(
    private val ctx: Context,
    private val link: String,
) : () -> Unit {
    override fun invoke() {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }
}
