/*
 * Stand-in for expo-modules-core's AppContext: what the host hands the module (the app's context,
 * the current activity) and where the module's events go.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(
    var reactContext: Context? = null,
    var currentActivity: Activity? = null,
    /** Receives each event that the module sends (the JS side's listeners). */
    var eventListener: ((String, Map<String, Any?>) -> Unit)? = null
)
