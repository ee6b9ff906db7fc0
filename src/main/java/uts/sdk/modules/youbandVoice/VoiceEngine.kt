/*
 * Runs offline text-to-speech and speech recognition with sherpa-onnx, and reports JSON events to
 * a callback on the main thread. speak and listen first call stop, then keep the generation value
 * that stop left; each later stage compares against it, so any newer stop, speak or listen cancels
 * work in flight. Models load on first use. Listening captures 16 kHz audio on its own thread,
 * detects speech by frame energy, and posts chunks to the recognition thread for partial and final
 * transcripts.
 */
package uts.sdk.modules.youbandVoice

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper

import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineSenseVoiceModelConfig
import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.sqrt

import org.json.JSONObject

object VoiceEngine {
  /**
   * Separate single-thread executors keep microphone capture from blocking decoding.
   */
  private val synthesis = Executors.newSingleThreadExecutor()
  private val recognition = Executors.newSingleThreadExecutor()
  private val microphone = Executors.newSingleThreadExecutor()
  private val main = Handler(Looper.getMainLooper())
  /**
   * A request stays current only while this equals the value it read after its own stop.
   */
  private val generation = AtomicInteger()
  /**
   * True while a decode job is queued or running, so capture posts one chunk at a time.
   */
  private val decoding = AtomicBoolean(false)
  @Volatile private var track: AudioTrack? = null
  @Volatile private var recorder: AudioRecord? = null
  private var tts: OfflineTts? = null
  private var asr: OfflineRecognizer? = null

  private fun emit(callback: (String) -> Unit, type: String, text: String = "") {
    val value = JSONObject().put("type", type).put("text", text).toString()
    // Posting keeps every callback on the main looper.
    main.post { callback(value) }
  }

  /** Stop active speech/listening so STT and TTS can never overlap. */
  @JvmStatic fun stop() {
    // Bumping the generation fails every check in running requests; flushing drops audio already
    // queued.
    generation.incrementAndGet()
    try { recorder?.stop() } catch (_: Exception) {}
    try { track?.pause(); track?.flush() } catch (_: Exception) {}
  }

  @JvmStatic fun speak(root: String, text: String, callback: (String) -> Unit) {
    stop()
    val mine = generation.get()
    synthesis.execute {
      var output: AudioTrack? = null
      try {
        if (tts == null) {
          val model = "$root/tts/model.int8.onnx"
          val tokens = "$root/tts/tokens.txt"
          val lexicon = "$root/tts/lexicon.txt"
          val vits = OfflineTtsVitsModelConfig(model, lexicon, tokens)
          val ttsModel = OfflineTtsModelConfig(vits = vits, numThreads = 2)
          tts = OfflineTts(null, OfflineTtsConfig(model = ttsModel, maxNumSentences = 1))
        }
        // A stop during the first model load cancels here, before any audio opens.
        if (mine != generation.get()) return@execute
        val synthesizer = tts!!
        val sampleRate = synthesizer.sampleRate()
        output = AudioTrack.Builder()
          .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
          .setAudioFormat(AudioFormat.Builder().setSampleRate(sampleRate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_FLOAT).build())
          .setBufferSizeInBytes(maxOf(sampleRate * 4, AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_FLOAT)))
          .setTransferMode(AudioTrack.MODE_STREAM).build()
        track = output
        output.play()
        emit(callback, "started")
        var written = 0L
        val playing: AudioTrack = output
        // Blocking writes queue each chunk fully; the callback returns 1 to continue while current
        // and 0 once superseded.
        synthesizer.generateWithCallback(text, 0, 1.0f, YouBandPcmCallback { samples: FloatArray ->
          if (mine != generation.get()) return@YouBandPcmCallback 0
          var done = 0
          while (done < samples.size && mine == generation.get()) {
            val count = playing.write(samples, done, samples.size - done, AudioTrack.WRITE_BLOCKING)
            if (count <= 0) break
            done += count
            written += count
          }
          if (mine == generation.get()) 1 else 0
        })
        // Waits for playback to reach what was written: 44100 samples at 22050 Hz allow 2000 ms
        // plus 3000 ms of slack.
        val deadline = System.currentTimeMillis() + (written * 1000 / sampleRate) + 3000
        // Masking reads the head position as an unsigned 32-bit frame count; mono output makes
        // frames equal samples.
        while (mine == generation.get() && (output.playbackHeadPosition.toLong() and 0xffffffffL) < written && System.currentTimeMillis() < deadline) Thread.sleep(10)
        emit(callback, if (mine == generation.get()) "done" else "cancelled")
      } catch (error: Exception) {
        emit(callback, "error", error.message ?: "Offline TTS failed")
      } finally {
        try { output?.stop(); output?.release() } catch (_: Exception) {}
        if (track == output) track = null
      }
    }
  }

  @JvmStatic fun listen(root: String, callback: (String) -> Unit) {
    stop()
    val mine = generation.get()
    recognition.execute {
      try {
        if (asr == null) {
          val sense = OfflineSenseVoiceModelConfig("$root/asr/model.int8.onnx", "auto", true)
          val model = OfflineModelConfig(senseVoice = sense, numThreads = 2, tokens = "$root/asr/tokens.txt")
          asr = OfflineRecognizer(null, OfflineRecognizerConfig(modelConfig = model))
        }
        if (mine != generation.get()) return@execute
        // Capture gets its own thread so the recognition executor stays free for the decode jobs
        // that capture posts to it.
        microphone.execute { capture(mine, callback) }
      } catch (error: Exception) {
        emit(callback, "error", error.message ?: "Offline ASR failed")
      }
    }
  }

  private fun capture(mine: Int, callback: (String) -> Unit) {
    var input: AudioRecord? = null
    try {
      val buffer = maxOf(3200, AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT))
      input = AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buffer)
      if (input.state != AudioRecord.STATE_INITIALIZED) throw IllegalStateException("Microphone unavailable")
      recorder = input
      input.startRecording()
      emit(callback, "listening")
      val floats = ArrayList<Float>()
      val preRoll = ArrayDeque<Float>()
      val shorts = ShortArray(320)
      var silence = 0
      var uncommitted = 0
      // Noise floor; starting at 100, the threshold is max(280, 250) = 280.
      var noise = 100.0
      while (mine == generation.get()) {
        val read = input.read(shorts, 0, shorts.size)
        if (read <= 0) break
        var energy = 0.0
        for (i in 0 until read) {
          val value = shorts[i].toDouble()
          energy += value * value
        }
        val rms = sqrt(energy / read)
        val threshold = maxOf(280.0, noise * 2.5)
        // The floor adapts only before speech starts: a frame with rms 200 moves it from 100 to
        // 105.
        if (floats.isEmpty() && rms < threshold) noise = noise * 0.95 + rms * 0.05
        // Onset pulls in the last 200 ms of quiet audio so the first word is not clipped.
        if (floats.isEmpty() && rms > threshold) {
          floats.addAll(preRoll)
          preRoll.clear()
        }
        if (rms > threshold || floats.isNotEmpty()) {
          for (i in 0 until read) floats.add(shorts[i] / 32768f)
          silence = if (rms > threshold) 0 else silence + read
        } else {
          for (i in 0 until read) {
            preRoll.addLast(shorts[i] / 32768f)
            if (preRoll.size > 3200) preRoll.removeFirst()
          }
        }
        // An utterance ends at 15 s of audio, or after 0.7 s of silence once 0.5 s is buffered.
        val end = floats.size >= 240000 || (silence >= 11200 && floats.size >= 8000)
        // Otherwise a partial runs every 1.5 s of new audio; while a decode is busy, the chunk
        // waits for a later frame.
        if ((end || floats.size - uncommitted >= 24000) && decoding.compareAndSet(false, true)) {
          // With 20000 samples buffered and 11200 of them silence, count is 20000 - 8000 = 12000.
          val count = if (end) {
            // Drop the trailing silence of a finished utterance, keeping 3200 samples of it.
            maxOf(0, floats.size - maxOf(0, silence - 3200))
          } else floats.size
          // Partials re-decode the buffer from its start; uncommitted marks how far the last one
          // reached.
          val samples = floats.take(count).toFloatArray(); uncommitted = floats.size; if (end) { floats.clear(); silence = 0; uncommitted = 0 }
          recognition.execute {
            try { decode(mine, samples, end, callback) }
            catch (error: Exception) { emit(callback, "error", error.message ?: "ASR failed") }
            finally { decoding.set(false) }
          }
        }
        // Keeps only the newest 21 s.
        if (floats.size > 336000) floats.subList(0, floats.size - 336000).clear()
      }
    } catch (error: Exception) {
      // Failures after cancellation stay silent, but stopped is sent either way.
      if (mine == generation.get()) emit(callback, "error", error.message ?: "Microphone failed")
    } finally {
      try { input?.stop(); input?.release() } catch (_: Exception) {}
      if (recorder == input) recorder = null
      emit(callback, "stopped")
    }
  }

  private fun decode(mine: Int, samples: FloatArray, final: Boolean, callback: (String) -> Unit) {
    if (samples.isEmpty() || mine != generation.get() || asr == null) return
    // Each decode uses a fresh stream, released afterwards.
    val stream = asr!!.createStream()
    try {
      stream.acceptWaveform(samples, 16000)
      asr!!.decode(stream)
      if (mine == generation.get()) emit(callback, if (final) "final" else "partial", asr!!.getResult(stream).text)
    } finally { stream.release() }
  }
}
