/*
 * Checks the alarm calls against Robolectric's shadow AlarmManager and NotificationManager and
 * against the id list kept under "alarms" in the youband_alarms SharedPreferences. Each test
 * schedules through scheduleSystemAlarmByJs and then inspects the result. For firing and reboot,
 * the test sends an alarm's PendingIntent or a boot broadcast, and idling the main looper then
 * runs YouBandAlarmReceiver.
 */
package uts.sdk.modules.youbandVoice

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class AlarmTest {
	private val context = RuntimeEnvironment.getApplication()
	private val manager = context.getSystemService(AlarmManager::class.java)!!
	private val alarms = shadowOf(manager)

	/**
	 * Returns the stored ids in stored order. A missing key reads as "[]", which gives an empty
	 * list.
	 */
	private fun stored(): List<String> {
		val list = JSONArray(context.getSharedPreferences("youband_alarms", Context.MODE_PRIVATE).getString("alarms", "[]"))
		return (0 until list.length()).map { list.getJSONObject(it).getString("id") }
	}

	/**
	 * The alarm calls answer a JSON string that carries an ok flag.
	 */
	private fun ok(result: String) = JSONObject(result).getBoolean("ok")

	@Test
	fun alarmThatGoesOffShowsItsTitle() {
		val now = System.currentTimeMillis()
		assertTrue(ok(scheduleSystemAlarmByJs("tea", now + 60_000, "Tea time")))
		assertTrue(ok(scheduleSystemAlarmByJs("walk", now + 120_000, "Walk")))
		assertEquals(2, alarms.scheduledAlarms.size)
		assertEquals(listOf("tea", "walk"), stored())

		// Sends the tea alarm's PendingIntent by hand, as the system would at its time. The
		// notification's android.text extra is then expected to be the title, and the walk alarm
		// stays unshown.
		alarms.scheduledAlarms.first { it.triggerAtTime == now + 60_000 }.operation!!.send()
		shadowOf(Looper.getMainLooper()).idle()
		val shown = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
		assertEquals(listOf("Tea time"), shown.map { it.extras.getString("android.text") })
	}

	@Test
	fun cancelRemovesOnlyThatAlarm() {
		val now = System.currentTimeMillis()
		scheduleSystemAlarmByJs("tea", now + 60_000, "Tea time")
		scheduleSystemAlarmByJs("walk", now + 120_000, "Walk")
		assertTrue(ok(cancelSystemAlarmByJs("walk")))
		assertEquals(listOf(now + 60_000), alarms.scheduledAlarms.map { it.triggerAtTime })
		assertEquals(listOf("tea"), stored())
	}

	@Test
	fun rebootSetsFutureAlarmsAgainAndDropsPastOnes() {
		val now = System.currentTimeMillis()
		scheduleSystemAlarmByJs("soon", now + 1_500, "Soon")
		scheduleSystemAlarmByJs("later", now + 60_000, "Later")
		// Android drops every alarm at a reboot.
		alarms.scheduledAlarms.forEach { manager.cancel(it.operation!!) }
		// After this sleep, "soon" is at most 0.5 s ahead when the boot broadcast arrives. The
		// restore is expected to drop it from both AlarmManager and the stored list.
		Thread.sleep(1_000)

		context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.packageName))
		// The boot broadcast is only delivered when the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle()
		assertEquals(listOf(now + 60_000), alarms.scheduledAlarms.map { it.triggerAtTime })
		assertEquals(listOf("later"), stored())
	}

	@Test
	fun schedulingRules() {
		val now = System.currentTimeMillis()
		// A blank id, or a time only 500 ms ahead, is refused, and nothing is scheduled or stored.
		assertFalse(ok(scheduleSystemAlarmByJs(" ", now + 60_000, "Blank")))
		assertFalse(ok(scheduleSystemAlarmByJs("soon", now + 500, "Too soon")))
		assertTrue(alarms.scheduledAlarms.isEmpty())
		assertEquals(emptyList<String>(), stored())

		// Without exact-alarm permission the alarm is inexact and carries no AlarmClockInfo.
		assertFalse(JSONObject(scheduleSystemAlarmByJs("tea", now + 60_000, "Tea")).getBoolean("exact"))
		assertEquals(null, alarms.scheduledAlarms.single().alarmClockInfo)
		ShadowAlarmManager.setCanScheduleExactAlarms(true)
		// Once exact alarms are allowed, rescheduling "tea" replaces its alarm, so there is still
		// a single alarm and a single stored id, now set with AlarmClockInfo.
		assertTrue(JSONObject(scheduleSystemAlarmByJs("tea", now + 90_000, "Tea")).getBoolean("exact"))
		assertNotNull(alarms.scheduledAlarms.single().alarmClockInfo)
		assertEquals(listOf("tea"), stored())
	}

	@Test
	fun permissionStatusReportsNotificationsAndExactAlarms() {
		// The key order of the answer is fixed: notifications first, then exact.
		assertEquals("{\"notifications\":false,\"exact\":false}", alarmPermissionStatusByJs())
		shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
		ShadowAlarmManager.setCanScheduleExactAlarms(true)
		assertEquals("{\"notifications\":true,\"exact\":true}", alarmPermissionStatusByJs())
	}
}
