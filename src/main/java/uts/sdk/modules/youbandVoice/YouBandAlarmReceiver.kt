/*
 * Routes two broadcasts into AlarmBridge: an alarm's fire intent becomes a notification, and boot
 * completion sets the stored alarms again.
 */
package uts.sdk.modules.youbandVoice

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Shows the notification of an alarm that goes off, and sets the stored alarms again after a reboot,
 * since Android drops every alarm then.
 */
class YouBandAlarmReceiver : BroadcastReceiver() {
	override fun onReceive(context: Context, intent: Intent) {
		// A fire intent without id gets "", and one without title gets the default title. Other
		// actions are ignored.
		when (intent.action) {
			"youband.alarm.fire" -> AlarmBridge.notify(context, intent.getStringExtra("id") ?: "", intent.getStringExtra("title") ?: "闹钟提醒")
			Intent.ACTION_BOOT_COMPLETED -> AlarmBridge.restoreAll(context)
		}
	}
}
