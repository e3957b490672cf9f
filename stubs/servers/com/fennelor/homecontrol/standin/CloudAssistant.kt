// Stand-in for the Lipi cloud (see CloudStandIn.kt): the assistant's chat stream, threads, skills.
package com.fennelor.homecontrol.standin

import okhttp3.mockwebserver.MockResponse

internal fun CloudStandIn.assistantRoute(c: CloudStandIn.Call): MockResponse? = null
