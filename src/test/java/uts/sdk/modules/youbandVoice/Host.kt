/*
 * Gives the tests and the example the host's side of the plug-in. Events collects a callback's
 * events, and pass advances real time and the main looper together so that posted callbacks run.
 * playMicrophone feeds ShadowAudioRecord, and wavSamples reads recordings back. modelRoot builds a
 * model folder that the sherpa-onnx classes here accept, and tones renders text through OfflineTts
 * so that listen tests can play it into the microphone.
 */
package uts.sdk.modules.youbandVoice

import android.os.Looper
import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig
import io.dcloud.uts.UTSCallback
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.time.Duration

/** The host's side of the plug-in under Robolectric, for the tests and the example. */

/** A JS callback: keeps each event it gets, as it arrives on the main looper. */
class Events(private val label: String? = null) : UTSCallback() {
	/**
	 * Holds the first argument of each invoke in arrival order. An entry is a Boolean or a JSON
	 * string, depending on the call.
	 */
	val list = ArrayList<Any?>()

	override fun invoke(vararg args: Any?) {
		// Only args[0] is kept, so an invoke with no arguments throws.
		list.add(args[0])
		if (label != null) println("  $label event: ${args[0]}")
	}

	/**
	 * Every event must be a JSON object string, since a Boolean event makes JSONObject throw. An
	 * event without a type gives "".
	 */
	fun types(): List<String> = list.map { JSONObject(it.toString()).optString("type") }

	/** The events of [type], as JSON. */
	fun of(type: String): List<JSONObject> = list.map { JSONObject(it.toString()) }.filter { it.optString("type") == type }

	/** Lets time pass until an event of [type] has come or [ms] are over. */
	fun await(type: String, ms: Long = 5000): List<String> {
		// On timeout it returns the types seen so far without failing, which leaves the test's
		// assert to catch the miss. It returns every type so far, not only those up to the one
		// awaited.
		pass(ms) { type in types() }
		return types()
	}
}

/** Lets [ms] pass in real time, the main looper's clock with it, running what is posted to it. */
fun pass(ms: Long, until: () -> Boolean = { false }) {
	// Each 10 ms step sleeps and then idles the looper for 10 ms, so the looper's clock keeps pace
	// with the wall clock. until is checked before each step, so the loop may end early.
	val end = System.nanoTime() + ms * 1_000_000
	while (System.nanoTime() < end && !until()) {
		Thread.sleep(10)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
	}
}

/** Feeds the microphone [samples] (16 kHz) at real-time pace, then silence. */
fun playMicrophone(samples: ShortArray) {
	var position = 0
	ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
		override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
			// position persists across reads, so each read continues where the last one stopped.
			// Past the end of samples, reads give zeros.
			for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = if (position < samples.size) samples[position++] else 0
			// Sleeps as long as the samples last at 16 kHz. For example, 1600 shorts sleep 100 ms.
			Thread.sleep(sizeInShorts / 16L)
			return sizeInShorts
		}
	})
}

/** The samples of a WAV file's data chunk, 16-bit little-endian. */
fun wavSamples(bytes: ByteArray): ShortArray {
	// ISO-8859-1 maps each byte to one char, so the index of "data" is its byte offset. Skipping 8
	// passes the chunk id and its length field. The length is ignored, and everything up to the
	// end is read.
	val start = String(bytes, Charsets.ISO_8859_1).indexOf("data") + 8
	// asShortBuffer drops an odd trailing byte.
	val buffer = ByteBuffer.wrap(bytes, start, bytes.size - start).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
	return ShortArray(buffer.remaining()).also { buffer.get(it) }
}

/**
 * Each character's position here becomes its line index in both tokens.txt files.
 */
const val TOKENS = "你好早安一二三四五六七八九十"

/** A model folder as VoiceEngine reads it, with [TOKENS] in both tokens.txt. */
fun modelRoot(): String {
	val root = Files.createTempDirectory("models").toFile()
	for (name in listOf("tts/model.int8.onnx", "tts/lexicon.txt", "asr/model.int8.onnx")) {
		// The model files are left empty, since loadTokens only checks that they exist.
		File(root, name).apply { parentFile.mkdirs() }.writeText("")
	}
	// Gives lines such as "你 0" and "好 1", whose first field is the token.
	val tokens = TOKENS.mapIndexed { index, token -> "$token $index\n" }.joinToString("")
	for (name in listOf("tts/tokens.txt", "asr/tokens.txt")) File(root, name).writeText(tokens)
	return root.path
}

/** What the speech stand-in says for [text], as the microphone hears it. */
fun tones(root: String, text: String): ShortArray {
	val vits = OfflineTtsVitsModelConfig("$root/tts/model.int8.onnx", "$root/tts/lexicon.txt", "$root/tts/tokens.txt")
	val samples = ArrayList<Short>()
	OfflineTts(null, OfflineTtsConfig(OfflineTtsModelConfig(vits))).generateWithCallback(text, 0, 1.0f) { chunk ->
		chunk.forEach { samples.add((it * 32767).toInt().toShort()) }
		// Returning 1 lets generation go on to the next character.
		1
	}
	return samples.toShortArray()
}
