/*
 * Wraps the Android O notification-channel and channel-bound builder constructors behind
 * @RequiresApi methods, so callers reach them only after their own SDK-level check.
 */
package uts.sdk.modules.youbandVoice

import android.app.Notification
import android.app.NotificationChannel
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi

object AlarmApiHelper {
	@RequiresApi(Build.VERSION_CODES.O)
	fun channel(id: String, name: CharSequence, importance: Int): NotificationChannel =
		NotificationChannel(id, name, importance)

	@RequiresApi(Build.VERSION_CODES.O)
	fun builder(context: Context, channelId: String): Notification.Builder =
		Notification.Builder(context, channelId)
}
