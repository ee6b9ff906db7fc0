// Stand-in for DCloud's uni-app host runtime (io.dcloud.uts.UTSAndroid), which no registry serves:
// only the members this plug-in calls. The host's app and activity are Android's own (Robolectric here).
package io.dcloud.uts

import android.app.Activity
import android.app.ActivityThread
import android.content.Context
import android.content.pm.PackageManager

object UTSAndroid {
	/** The activity that the host shows; the host (the example, the tests) hands it in. */
	@JvmStatic var shownActivity: Activity? = null

	@JvmStatic fun getAppContext(): Context? = ActivityThread.currentApplication()

	@JvmStatic fun getUniActivity(): Activity? = shownActivity

	/** Shows no prompt: answers from the grant state that Android holds for each permission. */
	@JvmStatic fun requestSystemPermission(
		context: Activity,
		requestPermission: List<String>,
		success: (allRight: Boolean, grantedList: List<String>) -> Unit,
		failure: (doNotAskAgain: Boolean, deniedList: List<String>) -> Unit
	) {
		val (granted, denied) = requestPermission.partition {
			context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
		}
		// failure always gets doNotAskAgain false here, whereas uni-app can report true.
		if (denied.isEmpty()) success(true, granted) else failure(false, denied)
	}
}
