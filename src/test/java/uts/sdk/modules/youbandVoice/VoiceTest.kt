/*
 * Tests speak and listen against the sherpa-onnx classes here, using the model folder that
 * modelRoot builds. Results arrive as typed JSON events, some with text, waited for with await.
 */
package uts.sdk.modules.youbandVoice

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** VoiceEngine keeps the engines that it loaded first for the whole run: only speak() loads the speech one. */
@RunWith(RobolectricTestRunner::class)
class VoiceTest {
	private val root = modelRoot()

	private fun Events.texts(type: String) = of(type).map { it.getString("text") }

	@Test
	fun speakNeedsItsModelAndEndsListening() {
		val missing = Events()
		speakByJs("/nowhere", "你好", missing)
		// A root without model files gives a single error event, and its text names the missing
		// model path.
		assertEquals(listOf("error"), missing.await("error"))
		assertTrue(missing.texts("error").single().contains("/nowhere/tts/model.int8.onnx"))

		val speech = Events()
		speakByJs(root, "你好", speech)
		assertEquals(listOf("started", "done"), speech.await("done"))

		playMicrophone(ShortArray(0))
		val listening = Events()
		listenByJs(root, listening)
		listening.await("listening")
		val next = Events()
		speakByJs(root, "早安", next)
		// Speaking while listening ends the listening with stopped, and the speech still runs to
		// done.
		assertEquals(listOf("listening", "stopped"), listening.await("stopped"))
		assertEquals(listOf("started", "done"), next.await("done"))
	}

	@Test
	fun listenHearsWhatWasSaid() {
		// Half a second of silence comes before the tones, then speech follows.
		playMicrophone(ShortArray(8000) + tones(root, "你好"))
		val events = Events()
		listenByJs(root, events)
		assertEquals(listOf("listening", "final"), events.await("final"))
		assertEquals(listOf("你好"), events.texts("final"))
		// Ends the listening so that it doesn't run on into later tests.
		stopByJs()
	}

	@Test
	fun stopEndsListening() {
		playMicrophone(ShortArray(0))
		val events = Events()
		listenByJs(root, events)
		events.await("listening")
		stopByJs()
		assertEquals(listOf("listening", "stopped"), events.await("stopped"))
	}

	@Test
	fun captureRules() {
		// Silence alone decodes nothing.
		playMicrophone(ShortArray(0))
		val quiet = Events()
		listenByJs(root, quiet)
		// Even 1.5 s of silence gives no partial or final event.
		pass(1_500)
		stopByJs()
		assertEquals(listOf("listening", "stopped"), quiet.await("stopped"))

		// An utterance longer than 1.5 s is decoded in part before its end.
		val text = TOKENS.repeat(2)
		playMicrophone(tones(root, text))
		val long = Events()
		listenByJs(root, long)
		assertEquals("final", long.await("final", 10_000).last())
		// The first partial comes after listening and before final, and its text is a prefix of
		// what was said.
		assertTrue(long.types().indexOf("partial") in 1 until long.types().indexOf("final"))
		assertTrue(text.startsWith(long.texts("partial").first()))
		assertEquals(listOf(text), long.texts("final"))
		stopByJs()
	}
}
