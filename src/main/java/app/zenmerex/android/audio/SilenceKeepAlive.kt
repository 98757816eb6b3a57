package app.zenmerex.android.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import app.zenmerex.android.ble.PM5Log

/**
 * Plays looping silence with the cue's attributes so the audio route (e.g. a Bluetooth headset)
 * stays awake and the first syllable of a cue is not clipped. start() while playing and stop()
 * while stopped do nothing.
 */
class SilenceKeepAlive(private val attributes: AudioAttributes) {
  private var track: AudioTrack? = null

  fun start() {
    if (track != null) return
    runCatching {
      val frames = SAMPLE_RATE / 4
      val silence = ByteArray(frames * 2)
      AudioTrack.Builder()
        .setAudioAttributes(attributes)
        .setAudioFormat(
          AudioFormat.Builder()
            .setSampleRate(SAMPLE_RATE)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .build(),
        )
        .setTransferMode(AudioTrack.MODE_STATIC)
        .setBufferSizeInBytes(silence.size)
        .build()
        .also { track = it }
        .apply {
          write(silence, 0, silence.size)
          setLoopPoints(0, frames, -1)
          play()
        }
    }.onFailure {
      PM5Log.add("[IntervalAudio] keep-alive not started: ${it.javaClass.simpleName}")
      stop()
    }
  }

  fun stop() {
    val playing = track ?: return
    track = null
    runCatching { playing.stop() }
    playing.release()
  }

  private companion object {
    const val SAMPLE_RATE = 8000
  }
}
