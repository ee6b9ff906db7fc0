/*
 * Keeps a recovery on/off flag in private SharedPreferences and, while it is on, registers a
 * persisted periodic JobScheduler job for YouBandRecoveryJob. Turning it off cancels that job.
 * status reports the flag, the last recovery time and its reason as JSON, and mark records that
 * time and reason. configure stores the flag with apply before scheduling; apply updates the
 * in-memory preferences at once, so schedule sees the new value.
 */
package uts.sdk.modules.youbandVoice

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import io.dcloud.uts.UTSAndroid
import org.json.JSONObject

object RecoveryBridge {
	/**
	 * The same id is used to schedule and to cancel, so scheduling again replaces the existing job
	 * instead of adding another.
	 */
	private const val JOB_ID = 73411
	private const val PREF = "youband_recovery"

	@JvmStatic
	fun configure(enabled: Boolean): String {
		// Without a context nothing is stored, and the result reports the flag as off.
		val context = UTSAndroid.getAppContext() ?: return "{\"enabled\":false}"
		context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
			.putBoolean("enabled", enabled)
			.apply()
		val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
		if (enabled) {
			schedule(context)
		} else {
			scheduler.cancel(JOB_ID)
		}
		return status(context)
	}

	@JvmStatic
	fun status(): String {
		// Without a context this returns an empty object, unlike configure, which reports the flag
		// as off.
		val context = UTSAndroid.getAppContext() ?: return "{}"
		return status(context)
	}

	fun status(context: Context): String {
		val preferences = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
		return JSONObject()
			.put("enabled", preferences.getBoolean("enabled", false))
			.put("lastRecoveryAt", preferences.getLong("last_recovery", 0))
			.put("reason", preferences.getString("reason", ""))
			.toString()
	}

	fun schedule(context: Context) {
		val preferences = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
		// schedule does nothing unless the stored flag is true, so other callers can invoke it
		// unconditionally.
		if (!preferences.getBoolean("enabled", false)) {
			return
		}
		val info = JobInfo.Builder(JOB_ID, ComponentName(context, YouBandRecoveryJob::class.java))
			.setPersisted(true)
			.setPeriodic(15 * 60 * 1000L)
			.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
			.build()
		(context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).schedule(info)
	}

	/**
	 * Stores the time and reason that status later reports as lastRecoveryAt and reason.
	 */
	fun mark(context: Context, reason: String) {
		context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
			.putLong("last_recovery", System.currentTimeMillis())
			.putString("reason", reason)
			.apply()
	}
}
