package expo.modules.screenrecorder

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ScreenRecorderModuleTest {

  @Test fun checkOverlayPermissionFollowsSettingsAndIsFalseWithoutContext() {
    val host = AppHost()
    assertEquals(false, host.call("checkOverlayPermission").value)
    ShadowSettings.setCanDrawOverlays(true)
    assertEquals(true, host.call("checkOverlayPermission").value)
    // With no context, the check resolves false instead of rejecting.
    host.module.appContext.reactContext = null
    assertEquals(false, host.call("checkOverlayPermission").value)
  }

  @Test fun requestOverlayPermissionOpensSettingsForThePackage() {
    val host = AppHost()
    // The promise settles right away; it does not wait for the user to come back from settings.
    assertTrue(host.call("requestOverlayPermission").settled)
    val opened = shadowOf(host.activity).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.action)
    assertEquals("package:${host.activity!!.packageName}", opened.dataString)
  }

  @Test fun consentGivenStartsTheServiceWithTheExtras() {
    val host = AppHost()
    ShadowSettings.setCanDrawOverlays(true)
    val promise = host.call("requestPermissionAndShowButton", 720, 7)
    // Consent is requested with code 2001, and the promise stays pending until a result arrives.
    assertEquals(2001, shadowOf(host.activity).nextStartedActivityForResult.requestCode)
    assertFalse(promise.settled)
    host.answer()
    assertEquals(true, promise.value)
    val started = shadowOf(host.app).nextStartedService
    assertEquals(ScreenRecorderService::class.java.name, started.component!!.className)
    // The service receives the result code, targetShort, userId and the projection data. These are
    // what it needs to get the projection itself.
    assertEquals(Activity.RESULT_OK, started.getIntExtra("resultCode", 0))
    assertEquals(720, started.getIntExtra("targetShort", 0))
    assertEquals(7, started.getIntExtra("userId", 0))
    assertTrue(started.hasExtra("projectionData"))
  }

  @Test fun requestPermissionRejectsWithoutOverlayOrConsentOrActivity() {
    val host = AppHost()
    // Without the overlay permission, the call rejects before consent is asked, so no activity for
    // result is started.
    assertEquals("NO_OVERLAY", host.call("requestPermissionAndShowButton", 720, 7).errorCode)
    assertNull(shadowOf(host.activity).nextStartedActivityForResult)

    ShadowSettings.setCanDrawOverlays(true)
    val denied = host.call("requestPermissionAndShowButton", 720, 7)
    // Cancelled consent rejects the promise, and no service is started.
    host.answer(Activity.RESULT_CANCELED)
    assertEquals("PERMISSION_DENIED", denied.errorCode)
    assertNull(shadowOf(host.app).nextStartedService)

    // With no current activity, both functions that open a screen reject with NO_ACTIVITY.
    val noActivity = AppHost(withActivity = false)
    assertEquals("NO_ACTIVITY", noActivity.call("requestPermissionAndShowButton", 720, 7).errorCode)
    assertEquals("NO_ACTIVITY", noActivity.call("requestOverlayPermission").errorCode)
  }

  @Test fun onlyTheFirstResultForTheRequestCodeCounts() {
    val host = AppHost()
    ShadowSettings.setCanDrawOverlays(true)
    val promise = host.call("requestPermissionAndShowButton", 720, 7)
    // A result under another request code is ignored, and the promise stays pending.
    host.answer(requestCode = 1234)
    assertFalse(promise.settled)
    host.answer()
    // Results after the first accepted one are ignored. The promise stays true, and exactly one
    // service intent is recorded: the first lookup consumes it and the second finds none.
    host.answer(Activity.RESULT_CANCELED)
    assertEquals(true, promise.value)
    assertTrue(shadowOf(host.app).nextStartedService != null)
    assertNull(shadowOf(host.app).nextStartedService)
  }

  @Test fun deleteFileAcceptsFileUrisAndReportsFailure() {
    val host = AppHost()
    val file = File(host.app.filesDir, "take.mp4").apply { writeText("x") }
    assertEquals(true, host.call("deleteFile", "file://${file.path}").value)
    assertFalse(file.exists())
    assertEquals(true, host.call("deleteFile", file.path).value)
    val folder = File(host.app.filesDir, "full").apply { mkdirs(); File(this, "inside").writeText("x") }
    // Deleting a folder that still has a file inside resolves false instead of rejecting.
    assertEquals(false, host.call("deleteFile", folder.path).value)
  }

  @Test fun renameFileAcceptsFileUrisAndIsFalseForAMissingSource() {
    val host = AppHost()
    val from = File(host.app.filesDir, "a.mp4").apply { writeText("x") }
    val to = File(host.app.filesDir, "b.mp4")
    assertEquals(true, host.call("renameFile", "file://${from.path}", "file://${to.path}").value)
    assertTrue(to.exists() && !from.exists())
    // The source was already moved away, so a second rename resolves false.
    assertEquals(false, host.call("renameFile", from.path, to.path).value)
  }
}
