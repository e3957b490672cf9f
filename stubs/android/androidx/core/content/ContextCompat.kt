// Stand-in for androidx.core's ContextCompat (the AAR is not served here): hands on to the platform.
package androidx.core.content

import android.content.Context

object ContextCompat {
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkSelfPermission(permission)
}
