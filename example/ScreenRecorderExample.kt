/*
 * The example: plays the Expo host and the JS app around the real ScreenRecorderModule, with
 * Robolectric as Android (it creates the service from the module's intent and runs the main
 * looper). It prints each call's result, each event, the notification and the recorded file.
 * Run with: mvn -B -q -Pexample test
 */
package example

import android.app.Activity
import android.app.NotificationManager
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.os.Looper
import android.view.WindowManager
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.HostPromise
import expo.modules.kotlin.modules.OnActivityResultPayload
import expo.modules.screenrecorder.ScreenRecorderModule
import expo.modules.screenrecorder.ScreenRecorderService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import screencapture.ScreenCaptureConsent
import java.io.File

/**
 * Robolectric supplies the Android framework here, and main-looper work queued by the module or
 * the service runs only when idle() drains it. Landscape makes the height the screen's short side,
 * 1440 pixels.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-xhdpi")  // pantalla de 2560x1440
class ScreenRecorderExample {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The activity is created so that the module has a current activity from which to open the
     * settings screen and request the consent for a result.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).create().get()
    private val module = ScreenRecorderModule()
    /**
     * The definition is built once, and every JS call in run() goes through it.
     */
    private val definition = module.definition()

    /**
     * callAsync runs the function synchronously. The printed promise therefore shows at once
     * whether it settled or is still "(pendiente)" while it waits for the consent result.
     */
    private fun call(name: String, vararg args: Any?): HostPromise {
        val promise = HostPromise()
        definition.callAsync(name, args.toList(), promise)
        println("JS  ${name}(${args.joinToString()}) -> $promise")
        return promise
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Returns the last LinearLayout added through the WindowManager, or null once the row is
     * removed, for example after the ✕ tap.
     */
    private fun overlay() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        .views.filterIsInstance<LinearLayout>().lastOrNull()

    /**
     * In run(), index 0 is the ✕ button and index 1 is the ● button. The `!!` throws if no overlay
     * is showing.
     */
    private fun tap(index: Int, label: String) {
        println("Usuario toca $label")
        overlay()!!.getChildAt(index).performClick()
        idle()
    }

    /**
     * The file line appears only after a take has set lastOutputFile.
     */
    private fun status() {
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        println("    notificación: ${nm.allNotifications.map { shadowOf(it).contentText }}")
        ScreenRecorderService.lastOutputFile?.let { println("    archivo: ${File(it).name}, ${File(it).length()} bytes, existe=${File(it).exists()}") }
    }

    @Test
    fun run() {
        // appContext must be set before the first call, so that the module has a context and its
        // events reach this listener.
        module.appContext = AppContext(app, activity) { name, body -> println("EVENTO $name $body") }
        println("Módulo ${definition.name}, eventos ${definition.events}")

        call("checkOverlayPermission")
        // The overlay is not granted yet, so this call rejects before any consent is requested.
        call("requestPermissionAndShowButton", 720, 7)
        call("requestOverlayPermission")
        // nextStartedActivity consumes the recorded intent: here, the overlay settings screen for
        // this package.
        shadowOf(activity).nextStartedActivity.let { println("    abre ${it.action} ${it.dataString}") }
        println("Usuario concede el overlay en ajustes")
        ShadowSettings.setCanDrawOverlays(true)
        call("checkOverlayPermission")

        // Now the overlay is granted, so the promise stays pending until the consent result below
        // arrives.
        val promise = call("requestPermissionAndShowButton", 720, 7)
        val consentRequest = shadowOf(activity).nextStartedActivityForResult
        println("    pide el consentimiento ${consentRequest.intent.component} (código ${consentRequest.requestCode})")
        println("Usuario acepta la captura de pantalla")
        val consent = ScreenCaptureConsent()
        // The result is returned under the same request code the module used, and with the data
        // intent that carries the accepted projection.
        definition.onActivityResult(activity, OnActivityResultPayload(consentRequest.requestCode, Activity.RESULT_OK, consent.accept()))
        println("    promesa -> $promise")

        // Robolectric only records startService. The service is built here from that intent and
        // started with flags 0 and startId 1.
        val serviceIntent = shadowOf(app).nextStartedService
        println("Android crea el servicio: ${serviceIntent.component?.className} ${serviceIntent.extras}")
        val service = Robolectric.buildService(ScreenRecorderService::class.java, serviceIntent).create().startCommand(0, 1).get()
        idle()
        status()
        println("    overlay: ${overlay()?.childCount} botones abajo en el centro")

        tap(1, "●")
        status()
        // While a take runs, a virtual display named bsBroRecorder exists, and its real size is
        // the size of the take.
        app.getSystemService(DisplayManager::class.java).displays.filter { it.name == "bsBroRecorder" }
            .forEach { println("    pantalla virtual ${it.name}: ${Point().apply(it::getRealSize)}") }
        tap(1, "● otra vez")
        status()

        val path = call("stopRecording").value as String
        // stopRecording resolves with the path, but the take ends only once the STOP intent it
        // sent is delivered, here with startId 2.
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)  // Android entrega el STOP
        // The new name is in the same folder as the recording.
        val renamed = File(File(path).parentFile, "partida.mp4").path
        call("renameFile", "file://$path", "file://$renamed")
        println("    partida.mp4: ${File(renamed).length()} bytes, existe=${File(renamed).exists()}")
        call("deleteFile", "file://$renamed")
        println("    partida.mp4 existe=${File(renamed).exists()}")

        // The ✕ tap removes the row and stops the service, so the overlay lookup then returns
        // null.
        tap(0, "✕")
        status()
        println("    overlay visible=${overlay() != null}, servicio detenido=${shadowOf(service).isStoppedBySelf}")
    }
}
