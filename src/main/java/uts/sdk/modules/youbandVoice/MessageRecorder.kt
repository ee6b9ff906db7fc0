/*
 * Records microphone audio into a 16 kHz, mono, 16-bit WAV file in the app cache on one background
 * thread, reporting JSON events to the callback on the main thread. start claims the session
 * through the active flag, and stop only raises flags that the read loop polls. A session sends
 * "start" and then "level" events. It ends with "stop" (path and duration), "cancel" or "error",
 * once the user stops it or 60 seconds have passed. The file is written with a blank header first,
 * and the header is patched once the data size is known.
 */
package uts.sdk.modules.youbandVoice

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import org.json.JSONObject
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import kotlin.math.sqrt

object MessageRecorder {
	/**
	 * active stays true from start until the worker's finally block, stopping asks the read loop
	 * to exit, and cancelled makes a finished recording be deleted.
	 */
	@Volatile private var active = false
	@Volatile private var cancelled = false
	@Volatile private var stopping = false
	/**
	 * A single worker thread means recordings never overlap, even if a new start is queued while
	 * the previous worker is still cleaning up.
	 */
	private val executor = Executors.newSingleThreadExecutor()
	private val main = Handler(Looper.getMainLooper())

	/**
	 * Posting to the main looper delivers events on the main thread in the order they were
	 * emitted.
	 */
	private fun emit(callback: (String) -> Unit, json: JSONObject) {
		main.post { callback(json.toString()) }
	}

	@JvmStatic
	@Synchronized
	fun start(callback: (String) -> Unit) {
		// Because start is synchronized and sets active before queuing work, two quick calls
		// cannot both pass this check. The second gets an error and leaves the running session
		// alone.
		if (active) {
			emit(callback, JSONObject().put("type", "error").put("message", "录音已在进行"))
			return
		}
		active = true
		// Resetting the flags here means a stop issued before this start has no effect on the new
		// session.
		stopping = false
		cancelled = false
		executor.execute {
			var recorder: AudioRecord? = null
			var output: RandomAccessFile? = null
			var outputFile: File? = null
			var terminal: JSONObject? = null
			try {
				val context = UTSAndroid.getAppContext() ?: throw IllegalStateException("应用尚未就绪")
				if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
					throw IllegalStateException("需要麦克风权限才能录音")
				}
				outputFile = File(context.cacheDir, "voice-${System.currentTimeMillis()}.wav")
				output = RandomAccessFile(outputFile, "rw")
				// reserve room for the WAV header, filled in once the data size is known
				output.write(ByteArray(44))
				val minimum = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
				recorder = AudioRecord(
					MediaRecorder.AudioSource.VOICE_RECOGNITION,
					16000,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT,
					maxOf(minimum, 6400)
				)
				if (recorder.state != AudioRecord.STATE_INITIALIZED) {
					throw IllegalStateException("麦克风不可用")
				}
				val startedAt = System.currentTimeMillis()
				recorder.startRecording()
				emit(callback, JSONObject().put("type", "start"))
				// 1280 samples is 80 ms of audio at 16 kHz.
				val buffer = ShortArray(1280)
				var dataBytes = 0
				var lastLevelAt = 0L
				// Both stop and the time limit are checked only between reads, so a stop takes
				// effect after the current read returns.
				while (!stopping && System.currentTimeMillis() - startedAt < 60000L) {
					val count = recorder.read(buffer, 0, buffer.size)
					if (count < 0) {
						throw IllegalStateException("读取麦克风失败")
					}
					if (count == 0) {
						continue
					}
					// WAV data is little-endian, so each sample is repacked in that order before
					// writing.
					val bytes = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN)
					var energy = 0.0
					for (index in 0 until count) {
						bytes.putShort(buffer[index])
						energy += buffer[index].toDouble() * buffer[index].toDouble()
					}
					output.write(bytes.array())
					dataBytes += count * 2
					val now = System.currentTimeMillis()
					// Level events are limited to one per 80 ms, and the first read always emits
					// one because lastLevelAt starts at 0.
					if (now - lastLevelAt >= 80) {
						// The level is the RMS amplitude divided by 8000 and clamped: an RMS of
						// 4000 gives 0.5, and anything at 8000 or above gives 1.0.
						val level = (sqrt(energy / count) / 8000.0).coerceIn(0.0, 1.0)
						emit(callback, JSONObject().put("type", "level").put("level", level))
						lastLevelAt = now
					}
				}
				// 16 kHz, mono, 16-bit PCM WAV header
				val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
				// The RIFF size is 36 plus the data bytes, and the byte rate is 16000 × 1 channel
				// × 2 bytes = 32000, with a block align of 2.
				header.put("RIFF".toByteArray()).putInt(36 + dataBytes)
					.put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
					.putInt(16000).putInt(32000).putShort(2).putShort(16)
					.put("data".toByteArray()).putInt(dataBytes)
				output.seek(0)
				output.write(header.array())
				output.close()
				// Cancellation is checked only after the file is complete, so a cancelled
				// recording is fully written and then deleted.
				terminal = if (cancelled) {
					outputFile.delete()
					JSONObject().put("type", "cancel")
				} else {
					JSONObject()
						.put("type", "stop")
						.put("path", outputFile.absolutePath)
						.put("duration", dataBytes * 1000L / 32000L)
				}
			} catch (error: Exception) {
				// Any failure deletes the partial file, so the caller never gets a path for it.
				outputFile?.delete()
				terminal = JSONObject().put("type", "error").put("message", error.message ?: "录音失败")
			} finally {
				// Each cleanup step is wrapped so that a failing stop or release cannot skip
				// clearing active. Closing the file a second time after the normal close is
				// harmless.
				runCatching { output?.close() }
				runCatching { recorder?.stop() }
				runCatching { recorder?.release() }
				// active is cleared before the terminal event is posted, so a start made from that
				// callback is accepted.
				active = false
			}
			terminal?.let { emit(callback, it) }
		}
	}

	@JvmStatic
	fun stop(cancel: Boolean) {
		// Cancel is sticky: stop(true) followed by stop(false) still discards the recording.
		cancelled = cancelled || cancel
		stopping = true
	}
}
