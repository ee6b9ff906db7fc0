/*
 * On start, marks "scheduled_wakeup" through RecoveryBridge and finishes at once; if stopped
 * early, asks to be rescheduled.
 */
package uts.sdk.modules.youbandVoice

import android.app.job.JobParameters
import android.app.job.JobService

class YouBandRecoveryJob : JobService() {
  override fun onStartJob(params: JobParameters): Boolean {
    RecoveryBridge.mark(this, "scheduled_wakeup")
    return false
  }

  override fun onStopJob(params: JobParameters): Boolean = true
}
