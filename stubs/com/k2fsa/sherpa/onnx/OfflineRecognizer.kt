// Stand-in for sherpa-onnx's offline speech recognizer (com.k2fsa.sherpa.onnx), which no registry serves
// and whose models can't be had here: only the members VoiceEngine calls. It has no neural model: it
// hears the tones that OfflineTts.kt makes, one 0.1 s frame a character, by the pitch of each frame.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt

data class OfflineSenseVoiceModelConfig(val model: String = "", val language: String = "", val useInverseTextNormalization: Boolean = true)

data class OfflineModelConfig(
	val senseVoice: OfflineSenseVoiceModelConfig = OfflineSenseVoiceModelConfig(),
	val numThreads: Int = 1,
	val tokens: String = ""
)

data class OfflineRecognizerConfig(val modelConfig: OfflineModelConfig = OfflineModelConfig())

data class OfflineRecognizerResult(val text: String)

class OfflineStream {
	internal var samples = FloatArray(0)
	internal var sampleRate = SAMPLE_RATE
	internal var text = ""

	fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
		this.samples += samples
		this.sampleRate = sampleRate
	}

	/**
	 * release does nothing here, while sherpa-onnx frees the stream's native memory.
	 */
	fun release() {}
}

/**
 * assetManager is ignored here, while sherpa-onnx loads the model files from the app's assets when
 * one is given.
 */
class OfflineRecognizer(assetManager: AssetManager? = null, config: OfflineRecognizerConfig) {
	private val tokens = config.modelConfig.let { loadTokens(it.tokens, it.senseVoice.model) }

	fun createStream(): OfflineStream = OfflineStream()

	/**
	 * From the first sample above 0.01 in size, reads whole 0.1 s frames up to the first whose RMS is
	 * under 0.1; each frame's pitch, from its zero crossings, gives the token of the nearest line index.
	 */
	fun decode(stream: OfflineStream) {
		val wave = stream.samples
		val frame = stream.sampleRate / 10
		var start = wave.indexOfFirst { abs(it) > 0.01f }.let { if (it < 0) wave.size else it }
		val text = StringBuilder()
		while (start + frame <= wave.size) {
			var energy = 0.0
			var crossings = 0
			for (i in start until start + frame) {
				energy += wave[i] * wave[i].toDouble()
				if (i > start && (wave[i - 1] < 0) != (wave[i] < 0)) crossings++
			}
			if (sqrt(energy / frame) < 0.1) break
			val hz = crossings * stream.sampleRate / 2.0 / frame
			text.append(tokens[((hz - toneHz(0)) / (toneHz(1) - toneHz(0))).roundToInt().coerceIn(0, tokens.lastIndex)])
			start += frame
		}
		stream.text = text.toString()
	}

	fun getResult(stream: OfflineStream): OfflineRecognizerResult = OfflineRecognizerResult(stream.text)
}
