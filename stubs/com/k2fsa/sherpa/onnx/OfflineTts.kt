// Stand-in for sherpa-onnx's offline text-to-speech (com.k2fsa.sherpa.onnx), which no registry serves
// and whose models can't be had here: only the members VoiceEngine calls. It has no neural model. Each
// character that tokens.txt holds becomes 0.1 s (divided by speed) of a sine at 200 + 50 × its line
// index Hz; OfflineRecognizer.kt hears those tones back as the characters.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.io.File
import kotlin.math.PI
import kotlin.math.sin

internal const val SAMPLE_RATE = 16000

/** Checks that each model file exists, naming a missing one, and reads tokens.txt: a token a line, its first field. */
internal fun loadTokens(tokens: String, vararg models: String): List<String> {
	for (path in listOf(*models, tokens)) {
		if (!File(path).isFile) throw IllegalArgumentException("Model file not found: $path")
	}
	return File(tokens).readLines().map { it.trim().split(Regex("\\s+")).first() }
}

internal fun toneHz(index: Int): Double = 200.0 + 50.0 * index

data class OfflineTtsVitsModelConfig(val model: String = "", val lexicon: String = "", val tokens: String = "")

data class OfflineTtsModelConfig(val vits: OfflineTtsVitsModelConfig = OfflineTtsVitsModelConfig(), val numThreads: Int = 1)

data class OfflineTtsConfig(val model: OfflineTtsModelConfig = OfflineTtsModelConfig(), val maxNumSentences: Int = 1)

/**
 * assetManager is ignored here, while sherpa-onnx reads the model files from the app's assets when
 * one is given.
 */
class OfflineTts(assetManager: AssetManager? = null, config: OfflineTtsConfig) {
	private val tokens = config.model.vits.let { loadTokens(it.tokens, it.model, it.lexicon) }

	/**
	 * Always 16000 here, while sherpa-onnx reports the loaded model's own rate.
	 */
	fun sampleRate(): Int = SAMPLE_RATE

	/** Hands each character's samples to callback in turn; stops when it returns 0. */
	fun generateWithCallback(text: String, sid: Int = 0, speed: Float = 1.0f, callback: (FloatArray) -> Int) {
		val length = (SAMPLE_RATE / 10 / speed).toInt()
		for (character in text) {
			val index = tokens.indexOf(character.toString())
			val hz = toneHz(index)
			if (index < 0 || hz >= SAMPLE_RATE / 2) continue
			val samples = FloatArray(length) { (0.5 * sin(2 * PI * hz * it / SAMPLE_RATE)).toFloat() }
			if (callback(samples) == 0) return
		}
	}
}
