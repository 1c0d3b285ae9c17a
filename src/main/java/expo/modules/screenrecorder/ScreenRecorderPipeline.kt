/*
 * Encodes one take: an H.264 MediaCodec fed from its input Surface (the VirtualDisplay renders
 * into it) and a MediaMuxer writing the MP4 at outputPath. start() drains the encoder on a
 * background thread; stop() ends the input, waits a bounded time for end of stream, then releases
 * the encoder, the surface and the muxer.
 */
package expo.modules.screenrecorder

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.view.Surface

class ScreenRecorderPipeline(
  private val width: Int,
  private val height: Int,
  private val bitrate: Int,
  private val outputPath: String
) {

  var inputSurface: Surface? = null
    private set

  private var encoder: MediaCodec? = null
  private var muxer: MediaMuxer? = null
  private var trackIndex = -1
  private var muxerStarted = false
  @Volatile private var draining = false
  private var drainThread: Thread? = null

  fun start() {
    val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
      setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
      setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
      setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE)
      setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL)
    }
    val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
    codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
    inputSurface = codec.createInputSurface()
    muxer = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    codec.start()
    encoder = codec

    draining = true
    drainThread = Thread({ drain(codec) }, "bsBroEncoder").apply { start() }
  }

  // Copia la salida del encoder al muxer hasta fin de stream o hasta que stop() deja de esperar.
  private fun drain(codec: MediaCodec) {
    val info = MediaCodec.BufferInfo()
    while (draining) {
      val index = codec.dequeueOutputBuffer(info, TIMEOUT_US)
      when {
        index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
          val m = muxer ?: return
          trackIndex = m.addTrack(codec.outputFormat)
          m.start()
          muxerStarted = true
        }
        index >= 0 -> {
          val buffer = codec.getOutputBuffer(index)
          val isConfig = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
          if (buffer != null && !isConfig && info.size > 0 && muxerStarted) {
            buffer.position(info.offset)
            buffer.limit(info.offset + info.size)
            muxer?.writeSampleData(trackIndex, buffer, info)
          }
          codec.releaseOutputBuffer(index, false)
          if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
        }
      }
    }
  }

  fun stop() {
    val codec = encoder ?: return
    encoder = null
    try { codec.signalEndOfInputStream() } catch (_: Exception) {}
    // Un encoder atascado puede no entregar nunca el fin de stream: se espera un tiempo acotado.
    drainThread?.join(EOS_WAIT_MS)
    draining = false
    drainThread?.join()
    drainThread = null
    try { codec.stop() } catch (_: Exception) {}
    codec.release()
    inputSurface?.release()
    inputSurface = null
    if (muxerStarted) muxer?.stop()
    muxer?.release()
    muxer = null
    muxerStarted = false
  }

  companion object {
    private const val FRAME_RATE = 30
    private const val I_FRAME_INTERVAL = 1
    private const val TIMEOUT_US = 10_000L
    private const val EOS_WAIT_MS = 2_000L
  }
}
