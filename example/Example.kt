// The host's part, under Robolectric (no uni-app host runs here): hands the plug-in the host's context
// and activity, grants the permissions in -Dgrant=, feeds the microphone from the WAV in -Dmic=, then
// runs each call of -Dcalls= through its ByJs function, printing its result and its callback's events.
// Run: mvn -q -Pexample test -Dcalls='bridgeVersion; alarmPermissionStatus' (see README.md).
package uts.sdk.modules.youbandVoice

import android.app.Activity
import io.dcloud.uts.UTSAndroid
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class Example {
	@Test
	fun run() {
		// Set before any call, since UTSAndroid.getUniActivity hands out this activity.
		UTSAndroid.shownActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
		// Names are split on commas or spaces. A name without a dot, such as RECORD_AUDIO, gets
		// the android.permission. prefix.
		for (name in System.getProperty("grant", "").split(',', ' ').filter { it.isNotBlank() }) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(if ('.' in name) name else "android.permission.$name")
		}
		// Without -Dmic the array is empty, so the microphone hears only silence.
		playMicrophone(System.getProperty("mic")?.let { wavSamples(File(it).readBytes()) } ?: ShortArray(0))
		// Calls are split on ';' and trimmed, and empty ones are dropped, so "a;;b" runs a then b.
		for (call in System.getProperty("calls", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
			println("> $call")
			val name = call.substringBefore(' ')
			val rest = call.substringAfter(' ', "")
			// There are at most three parts, so the last keeps its spaces. For example,
			// "scheduleSystemAlarm tea +60000 Tea time" gives tea, +60000 and "Tea time".
			val args = rest.split(' ', limit = 3)
			val events = Events(name)
			// A call missing a needed argument throws on args[1]. toBoolean is true only for
			// "true", in any case. For speak, the text is everything after the model root.
			val result: Any = when (name) {
				"bridgeVersion" -> bridgeVersionByJs()
				"setRecovery" -> setRecoveryByJs(rest.toBoolean())
				"recoveryStatus" -> recoveryStatusByJs()
				"scheduleSystemAlarm" -> scheduleSystemAlarmByJs(args[0], time(args[1]), args.getOrElse(2) { "" })
				"cancelSystemAlarm" -> cancelSystemAlarmByJs(rest)
				"alarmPermissionStatus" -> alarmPermissionStatusByJs()
				"recordStart" -> recordStartByJs(events)
				"recordStop" -> recordStopByJs(rest.toBoolean())
				"deviceCommand" -> deviceCommandByJs(args[0], args[1].toDouble(), events)
				"requestMediaPermission" -> requestMediaPermissionByJs(rest, events)
				"speak" -> speakByJs(args[0], rest.substringAfter(' '), events)
				"listen" -> listenByJs(rest, events)
				"stop" -> stopByJs()
				"wait" -> pass(rest.toLong())
				else -> "unknown call: $name"
			}
			// wait returns Unit from pass, so nothing is printed for it.
			if (result != Unit) println("  = $result")
			// Idles 200 ms so that callbacks posted by the call print their events before the next
			// call runs.
			pass(200)
		}
		// A last 500 ms lets late events arrive before the test ends.
		pass(500)
	}

	/** "+N" is now plus N ms; anything else is a time in ms. */
	private fun time(value: String): Number =
		if (value.startsWith("+")) System.currentTimeMillis() + value.drop(1).toLong() else value.toLong()
}
