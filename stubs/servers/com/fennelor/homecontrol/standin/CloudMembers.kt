// Stand-in for the Lipi cloud (see CloudStandIn.kt): a box's members and invites.
package com.fennelor.homecontrol.standin

import okhttp3.mockwebserver.MockResponse

internal fun CloudStandIn.memberRoute(c: CloudStandIn.Call): MockResponse? = null
