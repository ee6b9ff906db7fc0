/*
 * Drives the recording, torch, volume, recovery job, media permission and version calls through
 * their ByJs functions, with Robolectric shadows for the microphone, cameras, audio and job
 * scheduler. Answers come back either as returned strings or as events on an Events callback. The
 * tests wait for those events with pass or await, which run the main looper as real time goes by.
 */
package uts.sdk.modules.youbandVoice

import android.Manifest
import android.app.Activity
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.os.Parcel
import io.dcloud.uts.UTSAndroid
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
	private val context = RuntimeEnvironment.getApplication()

	private fun grant(permission: String) = shadowOf(context).grantPermissions(permission)

	/**
	 * A device command answers with exactly one event, a JSON object holding ok. single() fails on
	 * zero or several events.
	 */
	private fun command(action: String, value: Number): JSONObject {
		val events = Events()
		deviceCommandByJs(action, value, events)
		return JSONObject(events.list.single().toString())
	}

	@Test
	fun recordsWhatTheMicrophoneHears() {
		grant(Manifest.permission.RECORD_AUDIO)
		// A sawtooth from -10000 to 9900 that repeats every 200 samples, so the recorded bytes can
		// be compared exactly. 8000 samples last 0.5 s at 16 kHz.
		val played = ShortArray(8000) { (it % 200 * 100 - 10000).toShort() }
		playMicrophone(played)
		val events = Events()
		recordStartByJs(events)
		// Recording runs 700 ms, longer than the 0.5 s played, so the file holds the whole
		// sawtooth followed by silence.
		pass(700)
		recordStopByJs(false)
		val types = events.await("stop")
		assertEquals("start", types.first())
		assertEquals("stop", types.last())
		assertTrue(types.count { it == "level" } >= 2)
		val stop = events.of("stop").single()
		val bytes = File(stop.getString("path")).readBytes()
		val samples = wavSamples(bytes)
		assertEquals(played.toList(), samples.take(played.size))
		// Duration is samples × 1000 / 16000 ms. For example, 11200 samples give 700.
		assertEquals(samples.size * 1000L / 16000, stop.getLong("duration"))
		val header = java.nio.ByteBuffer.wrap(bytes).order(java.nio.ByteOrder.LITTLE_ENDIAN)
		// These are fmt-chunk offsets of a canonical WAV header: 20 is the format (1 for PCM), 22
		// the channels, 24 the sample rate and 34 the bits per sample.
		assertEquals(listOf(1, 1), listOf(header.getShort(20).toInt(), header.getShort(22).toInt()))
		assertEquals(listOf(16000, 16), listOf(header.getInt(24), header.getShort(34).toInt()))
	}

	@Test
	fun recordingRules() {
		playMicrophone(ShortArray(0))
		val denied = Events()
		// Without RECORD_AUDIO, start answers with a single error event.
		recordStartByJs(denied)
		assertEquals(listOf("error"), denied.await("error"))

		grant(Manifest.permission.RECORD_AUDIO)
		val first = Events()
		recordStartByJs(first)
		first.await("start")
		val second = Events()
		// A second start while a recording runs gets an error, and the first recording keeps
		// going.
		recordStartByJs(second)
		assertEquals(listOf("error"), second.await("error"))
		// Stopping with true cancels: the first callback ends with cancel, and no .wav file is
		// left in the cache dir.
		recordStopByJs(true)
		assertEquals("cancel", first.await("cancel").last())
		assertEquals(emptyList<String>(), context.cacheDir.list()!!.filter { it.endsWith(".wav") })
	}

	@Test
	fun torchSwitchesTheFirstFlash() {
		val manager = context.getSystemService(CameraManager::class.java)!!
		val camera = shadowOf(manager)
		// Camera "0" has no flash and camera "1" has one. Without CAMERA permission, torch fails.
		camera.addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
		val flash = ShadowCameraCharacteristics.newCameraCharacteristics()
		shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
		camera.addCamera("1", flash)
		assertFalse(command("torch", 1).getBoolean("ok"))

		grant(Manifest.permission.CAMERA)
		assertTrue(command("torch", 1).getBoolean("ok"))
		// The torch switches on camera "1", the first camera with a flash.
		assertTrue(camera.getTorchMode("1"))
		assertTrue(command("torch", 0).getBoolean("ok"))
		assertFalse(camera.getTorchMode("1"))

		camera.removeCamera("1")
		// With no camera that has a flash, torch fails.
		assertFalse(command("torch", 1).getBoolean("ok"))
	}

	@Test
	fun volumeAndUnknownCommands() {
		val audio = context.getSystemService(AudioManager::class.java)!!
		assertTrue(command("volume", 0.5).getBoolean("ok"))
		// A value of 0.5 sets STREAM_MUSIC to half its maximum with integer division, so an odd
		// maximum rounds down.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
		// An unknown action answers ok false.
		assertFalse(command("vibrate", 1).getBoolean("ok"))
	}

	@Test
	fun recoveryJobRunsAndReports() {
		val scheduler = context.getSystemService(JobScheduler::class.java)!!
		assertTrue(JSONObject(setRecoveryByJs(true)).getBoolean("enabled"))
		// Enabling recovery schedules exactly one periodic job, and that job targets
		// YouBandRecoveryJob.
		val job = scheduler.allPendingJobs.single()
		assertEquals(YouBandRecoveryJob::class.java.name, job.service.className)
		assertTrue(job.isPeriodic)

		val service = Robolectric.buildService(YouBandRecoveryJob::class.java).create().get()
		// The parameters come from an empty Parcel, only so that onStartJob can be called
		// directly.
		service.onStartJob(JobParameters.CREATOR.createFromParcel(Parcel.obtain()))
		val status = JSONObject(recoveryStatusByJs())
		assertEquals("scheduled_wakeup", status.getString("reason"))
		assertTrue(System.currentTimeMillis() - status.getLong("lastRecoveryAt") < 5_000)

		assertFalse(JSONObject(setRecoveryByJs(false)).getBoolean("enabled"))
		// Disabling recovery removes the pending job.
		assertTrue(scheduler.allPendingJobs.isEmpty())
	}

	@Test
	fun mediaPermissionAnswersWhatTheUserAllowed() {
		// Permission requests need a shown activity, which UTSAndroid.getUniActivity hands out.
		UTSAndroid.shownActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
		for ((kind, permission) in listOf("camera" to Manifest.permission.CAMERA, "microphone" to Manifest.permission.RECORD_AUDIO)) {
			val before = Events()
			requestMediaPermissionByJs(kind, before)
			grant(permission)
			val after = Events()
			requestMediaPermissionByJs(kind, after)
			// Each kind answers a bare Boolean, not JSON: false before the grant and true after
			// it.
			assertEquals(listOf(false, true), before.list + after.list)
		}
		val gps = Events()
		requestMediaPermissionByJs("gps", gps)
		// A kind other than camera or microphone answers false.
		assertEquals(listOf<Any?>(false), gps.list)

		val shared = Events()
		requestMediaPermissionByJs("camera", shared)
		deviceCommandByJs("vibrate", 1, shared)
		requestMediaPermissionByJs("camera", shared)
		// One callback reused across calls keeps collecting events in order: true, then the
		// vibrate command's JSON with ok false, then true again.
		assertEquals(listOf(true, false, true), listOf(shared.list[0], JSONObject(shared.list[1].toString()).getBoolean("ok"), shared.list[2]))
	}

	@Test
	fun bridgeVersionIsTheTag() {
		// The version is a fixed string that the test compares exactly.
		assertEquals("20261011-closure-2", bridgeVersionByJs())
	}
}
