/*
 * Drives ScreenRecorderService through overlay taps, the STOP and DISMISS intents, and the end of
 * the projection, on a 2560x1440 screen. It checks the notification text, the look of the overlay
 * row, the take's file name, size and bitrate, and the onRecordingStopped and onButtonDismissed
 * events. It also checks that the virtual display, the overlay and the service are released.
 */
package expo.modules.screenrecorder

import android.app.NotificationManager
import android.content.Intent
import android.hardware.display.DisplayManager
import android.media.MediaCrypto
import android.media.MediaFormat
import android.os.Looper
import android.view.Gravity
import android.view.Surface
import android.view.View
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaCodec
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration

// A 2560x1440 screen, so that the reduced size shows.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-xhdpi")
class ScreenRecorderServiceTest {

  /**
   * JUnit builds a new instance for each test, so each test gets a fresh host and calls
   * startService at most once on it.
   */
  private val host = AppHost()

  /**
   * Lists the path of each onRecordingStopped event in order, so a take reported twice would
   * appear twice.
   */
  private val stopped get() = host.events.filter { it.first == "onRecordingStopped" }.map { it.second["path"] }

  /**
   * Counts the virtual displays named bsBroRecorder that still exist; 0 means the display was
   * released.
   */
  private fun virtualDisplays() =
    host.app.getSystemService(DisplayManager::class.java).displays.count { it.name == "bsBroRecorder" }

  @Test fun startShowsTheNotificationAndTheOverlayRow() {
    host.startService()
    val nm = host.app.getSystemService(NotificationManager::class.java)
    assertNotNull(nm.getNotificationChannel(ScreenRecorderService.CHANNEL_ID))
    assertEquals(listOf("Listo para grabar"), host.notifications)
    val row = host.overlay!!
    // The row holds the close button at index 0 and the record button at index 1, anchored at the
    // bottom center.
    assertEquals(2, row.childCount)
    assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, (row.layoutParams as WindowManager.LayoutParams).gravity)
  }

  @Test fun tapOnRecordStartsATake() {
    host.startService(userId = 7)
    host.tap(1)
    val path = ScreenRecorderService.lastOutputFile!!
    assertEquals(host.app.getExternalFilesDir(null), File(path).parentFile)
    // The name is bsbro_u followed by the userId, then 8 date digits and 6 time digits. For user 0
    // the u part is left out, as tested further down.
    assertTrue(File(path).name.matches(Regex("bsbro_u7_\\d{8}_\\d{6}\\.mp4")))
    assertEquals(listOf("Grabando tu partida..."), host.notifications)
    assertEquals(View.INVISIBLE, host.overlay!!.getChildAt(0).visibility)
    // During a take, close is hidden and record drops to 0.25 alpha. After 550 ms of looper time
    // it is back at 1.
    assertEquals(0.25f, host.overlay!!.getChildAt(1).alpha)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(550))
    assertEquals(1f, host.overlay!!.getChildAt(1).alpha)
  }

  @Test fun secondTapFinishesTheTakeAndReportsItsPath() {
    host.startService()
    host.tap(1)
    host.tap(1)
    val path = ScreenRecorderService.lastOutputFile!!
    assertTrue(File(path).exists())
    assertEquals(listOf(path), stopped)
    assertEquals(listOf("Listo para grabar"), host.notifications)
    assertEquals(View.VISIBLE, host.overlay!!.getChildAt(0).visibility)
  }

  @Test fun closeTapDismissesAndStopsTheService() {
    host.startService()
    host.tap(0)
    assertEquals("onButtonDismissed", host.events.single().first)
    assertNull(host.overlay)
    assertTrue(host.notifications.isEmpty())
    assertTrue(shadowOf(host.service).isStoppedBySelf)
  }

  @Test fun jsStopRecordingStopsTheTakeThroughTheStopIntent() {
    host.startService()
    host.tap(1)
    val path = ScreenRecorderService.lastOutputFile
    // stopRecording resolves with the path of the running take at once. The take itself ends only
    // once deliver() hands over the STOP intent.
    assertEquals(path, host.call("stopRecording").value)
    host.deliver()
    assertEquals(listOf(path), stopped)
    assertEquals(listOf("Listo para grabar"), host.notifications)
  }

  @Test fun takeSizeAndBitrateFollowTargetShort() {
    val formats = mutableListOf<MediaFormat>()
    // Registers an AVC encoder that records every MediaFormat it is configured with, so the take's
    // width, height, bitrate and frame rate can be read back. Its processing just copies input to
    // output.
    ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(512, 512,
      object : ShadowMediaCodec.CodecConfig.Codec {
        override fun process(input: ByteBuffer, output: ByteBuffer) { output.put(input) }
        override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) { formats += format }
      }))
    // Runs one full take, start and stop, on a fresh host and returns the last format configured.
    fun take(targetShort: Int): List<Int> {
      AppHost().apply { startService(targetShort); tap(1); tap(1) }
      val f = formats.last()
      return listOf(f.getInteger(MediaFormat.KEY_WIDTH), f.getInteger(MediaFormat.KEY_HEIGHT),
        f.getInteger(MediaFormat.KEY_BIT_RATE), f.getInteger(MediaFormat.KEY_FRAME_RATE))
    }
    // 721 of 1440 gives 1281.8 x 721, cut to even sides; 0 means 1080; above the screen, the screen.
    assertEquals(listOf(1280, 720, 1280 * 720 * 30 * 12 / 100, 30), take(721))
    // Example: 0 selects a 1080 short side, and 1080 × 16/9 = 1920. Bitrate = 1920 × 1080 × 30 ×
    // 12 / 100 = 7,464,960.
    assertEquals(listOf(1920, 1080, 1920 * 1080 * 30 * 12 / 100, 30), take(0))
    // 4000 exceeds the 1440 short side, so the full 2560x1440 is used. Bitrate = 2560 × 1440 × 30
    // × 12 / 100 = 13,271,040.
    assertEquals(listOf(2560, 1440, 2560 * 1440 * 30 * 12 / 100, 30), take(4000))
  }

  @Test fun fileNameHasNoUserPartForUserZero() {
    host.startService(userId = 0)
    host.tap(1)
    assertTrue(File(ScreenRecorderService.lastOutputFile!!).name.matches(Regex("bsbro_\\d{8}_\\d{6}\\.mp4")))
  }

  @Test fun stopIntentWithoutATakeChangesNothingAndKeepsTheConsent() {
    host.startService()
    // STOP with no take running sends no event and leaves the notification as it is. The next tap
    // still starts a take, so the consent survived.
    host.deliver(Intent(ScreenRecorderService.ACTION_STOP))
    assertTrue(stopped.isEmpty())
    assertEquals(listOf("Listo para grabar"), host.notifications)
    host.tap(1)
    assertEquals(listOf("Grabando tu partida..."), host.notifications)
  }

  @Test fun dismissIntentReleasesEverything() {
    host.startService()
    host.tap(1)
    val path = ScreenRecorderService.lastOutputFile
    host.deliver(Intent(ScreenRecorderService.ACTION_DISMISS))
    // DISMISS during a take sends the dismissal before the stop event, then releases the display,
    // the overlay and the service.
    assertEquals(listOf("onButtonDismissed", "onRecordingStopped"), host.events.map { it.first })
    assertEquals(listOf(path), stopped)
    assertEquals(0, virtualDisplays())
    assertNull(host.overlay)
    assertTrue(shadowOf(host.service).isStoppedBySelf)
  }

  @Test fun secondTakeReusesTheDisplay() {
    host.startService()
    host.tap(1)
    host.tap(1)
    host.tap(1)
    // Three taps mean start, stop and start again, yet only one display exists, so the second take
    // reuses it.
    assertEquals(1, virtualDisplays())
    assertEquals(listOf("Grabando tu partida..."), host.notifications)
  }

  @Test fun projectionEndTearsTheServiceDown() {
    host.startService()
    host.tap(1)
    // stop() calls the projection's onStop callbacks, as when the user stops sharing. idle() runs
    // whatever those callbacks posted to the main looper.
    host.consent.stop()
    host.idle()
    assertEquals(listOf(ScreenRecorderService.lastOutputFile), stopped)
    assertEquals(0, virtualDisplays())
    assertNull(host.overlay)
    // After stop() the projection reports itself invalid.
    assertFalse(host.consent.isValid)
    assertTrue(shadowOf(host.service).isStoppedBySelf)
  }
}
