/*
 * Puts ScreenRecorderModule and ScreenRecorderService together in one Robolectric test. The module
 * gets an AppContext whose listener appends each event to events. Functions are called by name,
 * consent results are fed in, and the service is built from the intent the module started.
 * startService must run before tap or deliver, since service is lateinit and the overlay exists
 * only once the service runs. Main-looper work happens only when idle() drains it.
 */
package expo.modules.screenrecorder

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.WindowManager
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.HostPromise
import expo.modules.kotlin.modules.OnActivityResultPayload
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import screencapture.ScreenCaptureConsent

/** Plays Expo and the JS app around the real module, and Android around the service it starts. */
class AppHost(withActivity: Boolean = true) {
  val app = RuntimeEnvironment.getApplication()
  val activity: Activity? = if (withActivity) Robolectric.buildActivity(Activity::class.java).create().get() else null
  val events = mutableListOf<Pair<String, Map<String, Any?>>>()
  /**
   * Events are stored in the order they are sent, as name-to-body pairs, so tests can check both
   * the order and the paths.
   */
  val module = ScreenRecorderModule().apply { appContext = AppContext(app, activity) { n, b -> events += n to b } }
  val definition = module.definition()
  val consent = ScreenCaptureConsent()
  lateinit var service: ScreenRecorderService

  fun call(name: String, vararg args: Any?) = HostPromise().also { definition.callAsync(name, args.toList(), it) }

  /**
   * The defaults give an accepted consent under the module's request code. The data intent always
   * carries this host's projection, even with RESULT_CANCELED. activity!! throws when the host was
   * built with withActivity = false.
   */
  fun answer(resultCode: Int = Activity.RESULT_OK, requestCode: Int = ScreenRecorderModule.REQUEST_CODE) =
    definition.onActivityResult(activity!!, OnActivityResultPayload(requestCode, resultCode, consent.accept()))

  /** The overlay granted, the consent accepted, and the service created from the module's intent. */
  fun startService(targetShort: Int = 720, userId: Int = 7): ScreenRecorderService {
    ShadowSettings.setCanDrawOverlays(true)
    call("requestPermissionAndShowButton", targetShort, userId)
    answer()
    // This needs the module to have started the service after answer(). A null nextStartedService
    // makes the build fail.
    service = Robolectric.buildService(ScreenRecorderService::class.java, shadowOf(app).nextStartedService)
      .create().startCommand(0, 1).get()
    return service
  }

  /** Hands the service the next intent that the module started (STOP from stopRecording). */
  fun deliver(intent: Intent = shadowOf(app).nextStartedService) { service.onStartCommand(intent, 0, 2); idle() }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  val overlay: LinearLayout?
    get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
      .views.filterIsInstance<LinearLayout>().lastOrNull()

  /**
   * Index 0 is the close button and index 1 is the record button. idle() lets the work posted by
   * the click run.
   */
  fun tap(index: Int) { overlay!!.getChildAt(index).performClick(); idle() }

  /**
   * Gives the content text of each posted notification, and an empty list once the service has
   * removed its notification.
   */
  val notifications get() =
    shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.map { shadowOf(it).contentText }
}
