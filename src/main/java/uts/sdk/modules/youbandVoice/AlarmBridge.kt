/*
 * Schedules, cancels and restores alarms through AlarmManager, and posts the alarm notification on
 * a high-importance channel that is created on demand. Each scheduled alarm is also stored as JSON
 * in SharedPreferences, so restoreAll can re-arm the ones still in the future. The broadcast
 * PendingIntent is keyed by the trimmed id's hashCode, which lets cancel match what schedule
 * created. Public methods answer with JSON strings carrying an "ok" flag, and failures are shaped
 * by error.
 */
package uts.sdk.modules.youbandVoice

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.os.Build
import android.provider.Settings
import io.dcloud.uts.UTSAndroid
import org.json.JSONArray
import org.json.JSONObject

object AlarmBridge {
	/**
	 * The same channel id is created by createChannel and used by the O+ builder in notify.
	 */
	private const val CHANNEL = "youband_alarm"
	private const val PREFS = "youband_alarms"
	private const val ALARMS = "alarms"
	/**
	 * notify offsets hashed ids from here, giving notification ids 51000 to 60999.
	 */
	private const val NOTIFICATION_ID_BASE = 51000

	@JvmStatic
	fun schedule(id: String, atMillis: Double, title: String): String {
		val context = UTSAndroid.getAppContext() ?: return error("应用尚未就绪")
		val safeId = id.trim()
		// Blank ids and times less than one second ahead are rejected. For example, with
		// now=1000000 a request for 1000500 fails.
		if (safeId.isEmpty() || atMillis <= System.currentTimeMillis() + 1000) return error("闹钟时间无效")
		return try {
			createChannel(context)
			val at = atMillis.toLong()
			// Action, component and request code identify this PendingIntent, and extras do not.
			// Rescheduling the same id therefore updates and replaces the earlier alarm, while two
			// ids with equal hashCode would share one.
			val pendingIntent = PendingIntent.getBroadcast(
				context,
				safeId.hashCode(),
				Intent(context, YouBandAlarmReceiver::class.java).apply {
					action = "youband.alarm.fire"
					putExtra("id", safeId)
					putExtra("title", title.take(80))
				},
				PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
			)
			val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
			// Without the exact-alarm permission fall back to an inexact alarm that still fires while idle
			val exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || manager.canScheduleExactAlarms()
			if (exact) {
				val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
				val show = PendingIntent.getActivity(
					context,
					safeId.hashCode(),
					launch,
					PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
				)
				// The show intent is what the system offers for the upcoming alarm; it opens the
				// app's launch activity.
				manager.setAlarmClock(AlarmManager.AlarmClockInfo(at, show), pendingIntent)
			} else {
				manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pendingIntent)
			}
			// The alarm is stored only after the system call returned without throwing.
			remember(context, safeId, at, title)
			// A success result looks like {"ok":true,"exact":false,"at_ms":...}.
			JSONObject().put("ok", true).put("exact", exact).put("at_ms", at).toString()
		} catch (e: Exception) {
			error(e.message ?: "系统闹钟创建失败")
		}
	}

	@JvmStatic
	fun cancel(id: String): String {
		val context = UTSAndroid.getAppContext() ?: return error("应用尚未就绪")
		val safeId = id.trim()
		// The intent is rebuilt without a title, which still matches because extras take no part
		// in PendingIntent matching. Only the trimmed id must be the same.
		val pendingIntent = PendingIntent.getBroadcast(
			context,
			safeId.hashCode(),
			Intent(context, YouBandAlarmReceiver::class.java).apply {
				action = "youband.alarm.fire"
				putExtra("id", safeId)
			},
			PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
		)
		val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
		manager.cancel(pendingIntent)
		remove(context, safeId)
		// This reports success even when no alarm existed for the id.
		return JSONObject().put("ok", true).toString()
	}

	@JvmStatic
	fun permission(): String {
		// With no context this returns an empty object with no "ok" flag.
		val context = UTSAndroid.getAppContext() ?: return "{}"
		val notifications = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
			|| context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
		// Before Android S no exact-alarm permission exists, so this is reported as true.
		val exact = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) true else {
			val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
			manager.canScheduleExactAlarms()
		}
		return JSONObject().put("notifications", notifications).put("exact", exact).toString()
	}

	/**
	 * The method returns early below O or when the channel already exists. Changes to the values
	 * below therefore never reach an existing channel.
	 */
	private fun createChannel(context: Context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
		val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		if (manager.getNotificationChannel(CHANNEL) != null) return
		val channel = AlarmApiHelper.channel(
			CHANNEL,
			"YouBand 闹钟",
			NotificationManager.IMPORTANCE_HIGH
		)
		channel.description = "AI 和用户设置的定时提醒"
		channel.enableVibration(true)
		channel.setSound(Settings.System.DEFAULT_ALARM_ALERT_URI, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build())
		manager.createNotificationChannel(channel)
	}

	fun notify(context: Context, id: String, title: String) {
		createChannel(context)
		val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
		// A tap action is attached only if the app has a launch intent.
		val pendingIntent = if (launch == null) null else PendingIntent.getActivity(
			context,
			id.hashCode(),
			launch,
			PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
		)
		val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			AlarmApiHelper.builder(context, CHANNEL)
		} else {
			@Suppress("DEPRECATION")
			Notification.Builder(context)
		}
		builder.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
			.setContentTitle("YouBand 闹钟")
			.setContentText(title)
			.setStyle(Notification.BigTextStyle().bigText(title))
			.setCategory(Notification.CATEGORY_ALARM)
			.setAutoCancel(true)
		builder.setVisibility(Notification.VISIBILITY_PUBLIC)
		// Before O there are no channels, so defaults and priority stand in for the channel's
		// importance and sound.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			@Suppress("DEPRECATION")
			builder.setDefaults(Notification.DEFAULT_ALL).setPriority(Notification.PRIORITY_HIGH)
		}
		if (pendingIntent != null) builder.setContentIntent(pendingIntent)
		// Masking makes the hash non-negative. For example, hashCode -5 becomes 2147483643, and
		// 2147483643 % 10000 = 3643, giving 54643. Colliding ids replace each other's
		// notification.
		val notificationId = NOTIFICATION_ID_BASE + ((id.hashCode() and 0x7fffffff) % 10000)
		manager.notify(notificationId, builder.build())
	}

	/**
	 * Any entry with this id is dropped before the new one is appended, so at most one entry
	 * exists per id. Unparsable stored JSON is treated as an empty list.
	 */
	private fun remember(context: Context, id: String, at: Long, title: String) {
		val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
		val old = try { JSONArray(preferences.getString(ALARMS, "[]") ?: "[]") } catch (_: Exception) { JSONArray() }
		val next = JSONArray()
		for (index in 0 until old.length()) {
			val item = old.optJSONObject(index) ?: continue
			if (item.optString("id") != id) next.put(item)
		}
		next.put(JSONObject().put("id", id).put("at", at).put("title", title.take(80)))
		preferences.edit().putString(ALARMS, next.toString()).apply()
	}

	/**
	 * This uses the same filter as remember but appends nothing, which deletes the id.
	 */
	private fun remove(context: Context, id: String) {
		val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
		val old = try { JSONArray(preferences.getString(ALARMS, "[]") ?: "[]") } catch (_: Exception) { JSONArray() }
		val next = JSONArray()
		for (index in 0 until old.length()) {
			val item = old.optJSONObject(index) ?: continue
			if (item.optString("id") != id) next.put(item)
		}
		preferences.edit().putString(ALARMS, next.toString()).apply()
	}

	/**
	 * Entries more than one second in the future are re-armed; past entries, and entries missing
	 * "at" (read as 0), are dropped. Each schedule call rewrites the stored list through remember,
	 * but the final write replaces it with remaining. Every future entry is kept whether or not
	 * schedule succeeded.
	 */
	fun restoreAll(context: Context) {
		val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
		val values = try { JSONArray(preferences.getString(ALARMS, "[]") ?: "[]") } catch (_: Exception) { JSONArray() }
		val remaining = JSONArray()
		for (index in 0 until values.length()) {
			val item = values.optJSONObject(index) ?: continue
			val at = item.optLong("at", 0)
			if (at > System.currentTimeMillis() + 1000) {
				// "闹钟提醒" is used when the entry has no title.
				schedule(item.optString("id"), at.toDouble(), item.optString("title", "闹钟提醒"))
				remaining.put(item)
			}
		}
		preferences.edit().putString(ALARMS, remaining.toString()).apply()
	}

	/**
	 * Failures take the form {"ok":false,"message":...}.
	 */
	private fun error(message: String): String =
		JSONObject().put("ok", false).put("message", message).toString()
}
