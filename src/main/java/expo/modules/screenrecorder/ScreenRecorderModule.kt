/*
 * Lets JavaScript check and request the overlay permission, ask for screen-capture consent, start
 * and stop a recording service, and delete or rename files. requestPermissionAndShowButton stores
 * its promise and target values in the pending fields and launches the consent screen.
 * OnActivityResult with REQUEST_CODE then takes that promise, sets ScreenRecorderService's static
 * callbacks so the service can emit events, and starts the service with the consent data and
 * stored values. Because the pending fields are shared between these two steps, a result only
 * counts when a request came first.
 */
package expo.modules.screenrecorder

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File

class ScreenRecorderModule : Module() {

    /**
     * Holds the capture request's promise until the activity result arrives; it is cleared before
     * being settled, so each promise is settled at most once.
     */
    private var pendingPromise: Promise? = null
    /**
     * Copied into the service intent once consent is granted, together with pendingUserId; both
     * stay 0 until the first request.
     */
    private var pendingTargetShort = 0
    private var pendingUserId = 0

    companion object {
        /**
         * Tags the capture-consent activity so results carrying any other request code are
         * ignored.
         */
        const val REQUEST_CODE = 2001
    }

    override fun definition() = ModuleDefinition {
        Name("ScreenRecorder")

        Events("onRecordingStopped", "onButtonDismissed")

        // Verifica si se tiene el permiso de overlay
        AsyncFunction("checkOverlayPermission") { promise: Promise ->
            val context = appContext.reactContext
                ?: return@AsyncFunction promise.resolve(false)
            promise.resolve(Settings.canDrawOverlays(context))
        }

        // Abre la pantalla de ajustes para otorgar el permiso de overlay
        AsyncFunction("requestOverlayPermission") { promise: Promise ->
            val activity = appContext.currentActivity
                ?: return@AsyncFunction promise.reject("NO_ACTIVITY", "No hay actividad disponible", null)
            // The package URI opens this app's own overlay settings page.
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:${activity.packageName}")
            )
            activity.startActivity(intent)
            // Resolves as soon as settings open, not when the user decides, so callers must query
            // checkOverlayPermission again to learn the outcome.
            promise.resolve(null)
        }

        // Requiere el permiso de overlay; si está concedido,
        // solicita el permiso de captura de pantalla.
        AsyncFunction("requestPermissionAndShowButton") { targetShort: Int, userId: Int, promise: Promise ->
            val activity = appContext.currentActivity
                ?: return@AsyncFunction promise.reject("NO_ACTIVITY", "No hay actividad disponible", null)

            val context = appContext.reactContext

            // A missing react context is treated as no permission and rejects with NO_OVERLAY.
            if (context != null && Settings.canDrawOverlays(context)) {
                // Only one capture request is tracked at a time; a newer call rejects the stored
                // promise and replaces it and the targets before the result arrives.
                pendingTargetShort = targetShort
                pendingUserId = userId
                pendingPromise?.reject("CANCELLED", "Reemplazada por una nueva solicitud", null)
                pendingPromise = promise
                val projectionManager = activity.getSystemService(MediaProjectionManager::class.java)
                activity.startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_CODE)
            } else {
                promise.reject("NO_OVERLAY", "Permiso de overlay no concedido", null)
            }
        }

        // Detiene el servicio de grabación y devuelve el último archivo
        AsyncFunction("stopRecording") { promise: Promise ->
            val context = appContext.reactContext
                ?: return@AsyncFunction promise.reject("NO_CONTEXT", "Sin contexto", null)

            val intent = Intent(context, ScreenRecorderService::class.java).apply {
                action = ScreenRecorderService.ACTION_STOP
            }
            context.startService(intent)  // Usa startService, no startForegroundService
            // Reads the static field right after sending the stop intent, without waiting for the
            // service to handle it; the path the service reports on stopping arrives separately
            // through onRecordingStopped.
            promise.resolve(ScreenRecorderService.lastOutputFile)
        }

        // Borra el archivo directamente en native
        AsyncFunction("deleteFile") { filePath: String, promise: Promise ->
            try {
                val cleanPath = filePath.removePrefix("file://")
                val file = File(cleanPath)
                // A missing file counts as already deleted and resolves true; otherwise resolves
                // whatever delete() returns.
                promise.resolve(if (!file.exists()) true else file.delete())
            } catch (e: Exception) {
                promise.reject("DELETE_FAIL", e.message, e)
            }
        }

        // Renombra el archivo directamente en native
        AsyncFunction("renameFile") { oldPath: String, newPath: String, promise: Promise ->
            try {
                val oldFile = File(oldPath.removePrefix("file://"))
                val newFile = File(newPath.removePrefix("file://"))
                // A missing source resolves false; otherwise resolves the result of renameTo,
                // which reports failure by returning false rather than throwing.
                promise.resolve(if (!oldFile.exists()) false else oldFile.renameTo(newFile))
            } catch (e: Exception) {
                promise.reject("RENAME_FAIL", e.message, e)
            }
        }

        // Resultado del permiso de captura: inicia el servicio de grabación
        OnActivityResult { _, (requestCode, resultCode, data) ->
            if (requestCode != REQUEST_CODE) return@OnActivityResult
            // A result arriving with no stored promise is dropped.
            val promise = pendingPromise ?: return@OnActivityResult
            pendingPromise = null

            if (resultCode == Activity.RESULT_OK && data != null) {
                val context = appContext.reactContext
                    ?: return@OnActivityResult promise.reject("NO_CONTEXT", "Sin contexto al iniciar servicio", null)

                // Set before the service starts so it can emit events through this module; a null
                // path is sent as an empty string.
                ScreenRecorderService.onStopCallback = { path ->
                    sendEvent("onRecordingStopped", mapOf("path" to (path ?: "")))
                }
                ScreenRecorderService.onDismissCallback = {
                    sendEvent("onButtonDismissed", emptyMap<String, Any>())
                }

                val serviceIntent = Intent(context, ScreenRecorderService::class.java).apply {
                    putExtra("resultCode", resultCode)
                    putExtra("projectionData", data)
                    // Values from the most recent request, since a newer request overwrites them.
                    putExtra("targetShort", pendingTargetShort)
                    putExtra("userId", pendingUserId)
                }

                // From Android O on, a service that must run in the foreground is started with
                // startForegroundService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent)
                } else {
                    context.startService(serviceIntent)
                }

                // Resolves once the start is requested; later recording state arrives only through
                // events.
                promise.resolve(true)
            } else {
                promise.reject("PERMISSION_DENIED", "El usuario denegó el permiso de grabación", null)
            }
        }
    }
}
