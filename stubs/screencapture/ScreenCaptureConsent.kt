/*
 * Stand-in for the system's screen-capture consent screen and the projection it grants (a system
 * dialog and a device, which don't run here). accept() gives the data Intent that the consent
 * screen hands back with RESULT_OK, carrying this projection as the system does, so that
 * MediaProjectionManager.getMediaProjection and MediaProjection run unchanged. stop() ends the
 * projection and tells its callbacks, as the system does when the user stops sharing.
 */
package screencapture

import android.app.ActivityOptions
import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.os.Bundle

class ScreenCaptureConsent : IMediaProjection.Stub() {
    private val callbacks = mutableListOf<IMediaProjectionCallback>()
    private var valid = true
    private var launchCookie: ActivityOptions.LaunchCookie? = null
    private var taskId = -1

    fun accept(): Intent = Intent().putExtras(Bundle().apply {
        putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, this@ScreenCaptureConsent)
    })

    override fun start(callback: IMediaProjectionCallback) = registerCallback(callback)

    override fun stop() {
        if (!valid) return
        valid = false
        callbacks.toList().forEach { it.onStop() }
        callbacks.clear()
    }

    override fun canProjectAudio() = false
    override fun canProjectVideo() = true
    override fun canProjectSecureVideo() = false
    override fun applyVirtualDisplayFlags(flags: Int) = flags
    override fun registerCallback(callback: IMediaProjectionCallback) { callbacks += callback }
    override fun unregisterCallback(callback: IMediaProjectionCallback) { callbacks -= callback }
    override fun getLaunchCookie() = launchCookie
    override fun setLaunchCookie(cookie: ActivityOptions.LaunchCookie?) { launchCookie = cookie }
    override fun getTaskId() = taskId
    override fun setTaskId(id: Int) { taskId = id }
    override fun isValid() = valid
    override fun notifyVirtualDisplayCreated(displayId: Int) {}
}
