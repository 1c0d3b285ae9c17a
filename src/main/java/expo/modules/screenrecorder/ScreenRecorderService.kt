/*
 * Runs a foreground service that records the screen through a MediaProjection and shows an overlay
 * row with a close button and a record button. onStartCommand stores the consent result and size
 * options, starts the foreground notification and adds the overlay, but capture waits until the
 * record button is tapped. Each take builds a fresh ScreenRecorderPipeline and points one
 * long-lived VirtualDisplay at its input surface. Each stop detaches that surface and stops the
 * pipeline, keeping the projection and display for the next take. teardown releases everything and
 * stops the service, and callers hear about finished files and dismissal through the companion's
 * static callbacks.
 */
package expo.modules.screenrecorder

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.app.NotificationCompat

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Foreground service que graba la pantalla mediante [ScreenRecorderPipeline].
 *
 * Muestra un botón circular flotante. Tap → inicia grabación actual.
 * Tap de nuevo → para. X → descarta el overlay.
 *
 * El pipeline codifica downscaled (targetShort píxeles en el lado corto,
 * 1080 por defecto) y el VirtualDisplay se crea con ese mismo tamaño.
 */
class ScreenRecorderService : Service() {

  /**
   * Created on the first take and reused for every later take until teardown, which stops it and
   * sets it back to null.
   */
  private var mediaProjection: MediaProjection? = null
  private var virtualDisplay: VirtualDisplay? = null
  private var pipeline: ScreenRecorderPipeline? = null
  /**
   * Guards stopRecording so a second stop, or a stop before any take, returns at once without
   * notifying or invoking the callback.
   */
  private var isRecording = false

  private var floatingView: LinearLayout? = null
  private var windowManager: WindowManager? = null
  private var recordDot: View? = null           // ●
  private var closeBtn: TextView? = null        // ✕ alineado a la izquierda de ●
  private val blinkHandler = Handler(Looper.getMainLooper())
  private var blinking = false
  /**
   * Self-reposting runnable; the blinking flag is what stops it being posted twice, and
   * removeCallbacks is the only way it ends.
   */
  private val blinkRunnable = object : Runnable {
    override fun run() {
      // Toggles between full and quarter opacity every 550 ms, treating a missing dot as opaque,
      // so the dot flashes while recording.
      recordDot?.alpha = if (recordDot?.alpha ?: 1f > 0.5f) 0.25f else 1f
      blinkHandler.postDelayed(this, 550)
    }
  }

  // Permission data received at startup — used when user taps "record"
  private var pendingResultCode: Int = Activity.RESULT_CANCELED
  /**
   * Consent result kept from the start intent until the first tap on record, where it is turned
   * into the MediaProjection.
   */
  private var pendingProjectionData: Intent? = null
  /**
   * Zero or negative means no explicit target, so startActualRecording falls back to 1080 for the
   * short side.
   */
  private var targetShort: Int = 0
  private var userId: Int = 0  // Usuario para el prefijo del archivo (0 = sin prefijo)

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    createNotificationChannel()
    windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Control actions return before the extras are read, so a STOP or DISMISS intent never
    // replaces the stored consent data.
    when (intent?.action) {
      ACTION_STOP -> { stopRecording(); return START_NOT_STICKY }
      ACTION_DISMISS -> { dismissButton(); return START_NOT_STICKY }
    }

    intent?.let {
      val resultCode = it.getIntExtra("resultCode", Activity.RESULT_CANCELED)
      val projectionData = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        it.getParcelableExtra("projectionData", Intent::class.java)
      } else {
        @Suppress("DEPRECATION")
        it.getParcelableExtra<Intent>("projectionData")
      }

      // An intent without projectionData is ignored; a repeated one overwrites the pending values
      // and refreshes the notification, while the overlay is not added twice.
      if (projectionData != null) {
        pendingResultCode = resultCode
        pendingProjectionData = projectionData
        targetShort = it.getIntExtra("targetShort", 0)
        userId = it.getIntExtra("userId", 0)
        startRecorderForeground()
        showFloatingButton()
      }
    }

    // The system will not recreate the service with a null intent after it is killed, so a restart
    // never runs without consent data.
    return START_NOT_STICKY
  }

  // ── Botón flotante ──────────────────────────────────────────────────

  private fun showFloatingButton() {
    // Guards against adding a second overlay when the start intent arrives again.
    if (floatingView != null) return

    val dp = resources.displayMetrics.density
    val btnSize = (52 * dp).toInt()   // tamaño de cada botón (px)
    val gap = (16 * dp).toInt()       // gap entre ✕ y ●

    // Contenedor horizontal: [✕] ←gap→ [●]
    val row = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      alpha = 0.85f
    }

    // ── Botón ✕ (izquierda, alineado a la izquierda del ●) ──
    val close = TextView(this).apply {
      text = "✕"
      textSize = 18f
      setTextColor(Color.WHITE)
      gravity = Gravity.CENTER
      background = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(Color.parseColor("#CC222222"))
      }
      setOnClickListener { dismissButton() }
    }
    row.addView(close, LinearLayout.LayoutParams(btnSize, btnSize))
    closeBtn = close

    // ── Botón ● (derecha) ──
    val rec = View(this).apply {
      background = GradientDrawable().apply {
        shape  = GradientDrawable.OVAL
        setColor(Color.parseColor("#E01111"))
        setStroke((3 * dp).toInt(), Color.WHITE)
      }
      setOnClickListener {
        if (!isRecording) startActualRecording() else stopRecording()
      }
    }
    val recParams = LinearLayout.LayoutParams(btnSize, btnSize).apply { marginStart = gap }
    row.addView(rec, recParams)
    recordDot = rec

    // FLAG_NOT_FOCUSABLE lets key input keep going to the app underneath while the row still
    // receives taps.
    val layoutParam = WindowManager.LayoutParams(
      WindowManager.LayoutParams.WRAP_CONTENT,
      WindowManager.LayoutParams.WRAP_CONTENT,
      WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
      PixelFormat.TRANSLUCENT
    ).apply {
      gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
      y = (14 * dp).toInt()  // bien cerca del borde inferior (casi tocando)
    }

    windowManager?.addView(row, layoutParam)
    floatingView = row
  }

  // ── Grabación ───────────────────────────────────────────────────────

  private fun startActualRecording() {
    // Without stored consent data the tap does nothing.
    val projectionData = pendingProjectionData ?: return

    val displayWidth: Int
    val displayHeight: Int
    val densityDpi: Int

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      val windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
      val bounds = windowManager.currentWindowMetrics.bounds
      displayWidth = bounds.width()
      displayHeight = bounds.height()
      densityDpi = resources.configuration.densityDpi
    } else {
      val displayMetrics = DisplayMetrics()
      val windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
      @Suppress("DEPRECATION")
      windowManager.defaultDisplay.getRealMetrics(displayMetrics)
      displayWidth = displayMetrics.widthPixels
      displayHeight = displayMetrics.heightPixels
      densityDpi = displayMetrics.densityDpi
    }

    // Orientación horizontal: el lado largo es el ancho.
    val nativeWidth = maxOf(displayWidth, displayHeight)
    val nativeHeight = minOf(displayWidth, displayHeight)

    // Downscale: ratio aplicado a ambas dimensiones del buffer nativo.
    val effectiveShort = minOf(nativeHeight, if (targetShort > 0) targetShort else 1080)
    val ratio = effectiveShort.toFloat() / nativeHeight.toFloat()
    val outWidth = (nativeWidth * ratio).toInt()
    val outHeight = (nativeHeight * ratio).toInt()

    // H.264 requiere dimensiones pares.
    val safeWidth = outWidth - (outWidth % 2)
    val safeHeight = outHeight - (outHeight % 2)

    // Bitrate 0.12 bpp.
    val calculatedBitrate = (safeWidth.toLong() * safeHeight * 30 * 0.12).toInt()

    val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
    // Prefijo con el usuario cuando se indica uno.
    val prefix = if (userId > 0) "bsbro_u${userId}_" else "bsbro_"
    val outputFile = File(getExternalFilesDir(null), "${prefix}${timeStamp}.mp4")
    // Set before the pipeline starts, so the stop callback receives the path of the take just
    // ended.
    lastOutputFile = outputFile.absolutePath

    // The consent data is turned into a projection only once per service instance; later takes
    // reuse it.
    if (mediaProjection == null) {
      val mpManager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
      mediaProjection = mpManager.getMediaProjection(pendingResultCode, projectionData)
      mediaProjection?.registerCallback(object : MediaProjection.Callback() {
        // When the projection ends, the whole service is released, not just the current take;
        // exceptions there are swallowed.
        override fun onStop() { try { teardown() } catch (_: Exception) {} }
      }, Handler(Looper.getMainLooper()))
    }

    val projection = mediaProjection ?: return

    // Create pipeline FIRST — the VirtualDisplay renders into its input surface.
    val p = ScreenRecorderPipeline(
      safeWidth,
      safeHeight,
      calculatedBitrate,
      outputFile.absolutePath
    )
    p.start()
    pipeline = p

    // Only create the VirtualDisplay once. Afterwards we reuse the same VD and
    // swap only the Surface.
    if (virtualDisplay == null) {
      // The display is sized exactly like the encoder, so frames map one to one onto the pipeline
      // surface.
      virtualDisplay = projection.createVirtualDisplay(
        "bsBroRecorder",
        safeWidth, safeHeight, densityDpi,
        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
        p.inputSurface,
        null, null
      )
    } else {
      virtualDisplay?.setSurface(p.inputSurface)
    }

    // Set only after the surface is attached, so a stop tap before this point is ignored.
    isRecording = true
    val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    nm.notify(NOTIFICATION_ID, buildNotification(true))

    // Overlay changes are posted to the main looper, where the views and the blink runnable live.
    Handler(Looper.getMainLooper()).post {
      // Ocultar ✕ mientras se graba
      closeBtn?.visibility = View.INVISIBLE
      if (!blinking) {
        blinking = true
        blinkHandler.post(blinkRunnable)
      }
    }
  }

  private fun stopRecording() {
    if (!isRecording) return
    isRecording = false
    // Stop blinking
    if (blinking) {
      blinking = false
      blinkHandler.removeCallbacks(blinkRunnable)
    }
    // Disconnect the encoder surface from the VirtualDisplay but keep it open.
    // The VD will be reused on the next recording (setSurface again).
    virtualDisplay?.setSurface(null)
    // Errors from stopping the pipeline are swallowed so the notification update and the stop
    // callback still run.
    try { pipeline?.stop() } catch (_: Exception) {}
    pipeline = null
    val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    nm.notify(NOTIFICATION_ID, buildNotification(false))
    // Hands the stored path to whoever registered the static callback; it may be null if no take
    // ever started.
    onStopCallback?.invoke(lastOutputFile)
    // Restaurar el overlay en el hilo principal.
    Handler(Looper.getMainLooper()).post {
      recordDot?.alpha = 1f
      closeBtn?.visibility = View.VISIBLE
    }
  }

  /**
   * Reached from dismissal and from the projection callback; detaches the surface before stopping
   * the pipeline, reports a take it cut short through the stop callback, then releases display and
   * projection, then removes the overlay and the foreground state.
   */
  private fun teardown() {
    val wasRecording = isRecording
    isRecording = false
    if (blinking) { blinking = false; blinkHandler.removeCallbacks(blinkRunnable) }
    try { virtualDisplay?.setSurface(null) } catch (_: Exception) {}
    try { pipeline?.stop() } catch (_: Exception) {}
    if (wasRecording) onStopCallback?.invoke(lastOutputFile)
    virtualDisplay?.release()
    try { mediaProjection?.stop() } catch (_: Exception) {}
    pipeline = null
    virtualDisplay = null
    mediaProjection = null
    // Removes the overlay before stopSelf, so the overlay does not remain after the service stops.
    hideFloatingButton()
    stopForegroundCompat()
    stopSelf()
  }

  /**
   * The dismiss callback runs before anything is released, while the recorder is still intact.
   */
  private fun dismissButton() {
    onDismissCallback?.invoke()
    teardown()
  }

  private fun hideFloatingButton() {
    if (blinking) { blinking = false; blinkHandler.removeCallbacks(blinkRunnable) }
    // View removal and clearing of the view fields happen later on the main looper, after teardown
    // has already returned.
    Handler(Looper.getMainLooper()).post {
      floatingView?.let {
        try { windowManager?.removeView(it) } catch (_: Exception) {}
      }
      floatingView = null
      recordDot = null
      closeBtn = null
    }
  }

  // ── Foreground ───────────────────────────────────────────────────────

  private fun startRecorderForeground() {
    val notification = buildNotification(recording = false)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // Only declare MICROPHONE type if RECORD_AUDIO is granted.
      val hasMic = checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
      // The microphone type is added only when RECORD_AUDIO is granted, because declaring it
      // without that permission makes startForeground throw on newer Android releases.
      val fgsType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION or
        if (hasMic) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0
      startForeground(NOTIFICATION_ID, notification, fgsType)
    } else {
      startForeground(NOTIFICATION_ID, notification)
    }
  }

  private fun stopForegroundCompat() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      stopForeground(STOP_FOREGROUND_REMOVE)
    } else {
      @Suppress("DEPRECATION")
      stopForeground(true)
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    // Removes the overlay if it is still attached when the service is destroyed without going
    // through teardown.
    floatingView?.let {
      try { windowManager?.removeView(it) } catch (_: Exception) {}
    }
    floatingView = null
  }

  private fun createNotificationChannel() {
    // Channels exist only from Android O; older releases use the channel id without one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val channel = NotificationChannel(
        CHANNEL_ID,
        "Grabación de pantalla",
        NotificationManager.IMPORTANCE_LOW
      ).apply { description = "bsBro está grabando tu partida" }
      val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
      nm.createNotificationChannel(channel)
    }
  }

  private fun buildNotification(recording: Boolean): Notification {
    val title = "bsBro"
    val text = if (recording) "Grabando tu partida..." else "Listo para grabar"
    // Ongoing, low-priority notification; the text reflects whether a take is running.
    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setContentTitle(title)
      .setContentText(text)
      .setSmallIcon(android.R.drawable.ic_media_play)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setOngoing(true)
      .build()
  }

  companion object {
    const val CHANNEL_ID = "bsbro_recording"
    const val NOTIFICATION_ID = 2001
    const val ACTION_STOP = "expo.modules.screenrecorder.STOP"
    const val ACTION_DISMISS = "expo.modules.screenrecorder.DISMISS"
    /**
     * Static and shared across service instances, so it keeps the last path even after the service
     * stops.
     */
    var lastOutputFile: String? = null
    /**
     * Static hooks set from outside; they are invoked on whichever thread runs stopRecording,
     * teardown or dismissButton.
     */
    var onStopCallback: ((String?) -> Unit)? = null
    var onDismissCallback: (() -> Unit)? = null
  }
}
