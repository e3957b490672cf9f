// Stand-in for androidx.activity's ComponentActivity (the AndroidX AAR is not served here): a plain
// platform Activity that keeps the Compose content handed to setContent, for the host to render.
package androidx.activity

import androidx.compose.runtime.Composable

open class ComponentActivity : android.app.Activity() {
    var content: (@Composable () -> Unit)? = null
}
