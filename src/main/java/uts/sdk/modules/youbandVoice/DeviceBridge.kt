/*
 * Runs one named device action, torch on/off or music-stream volume, and reports the result to the
 * callback as JSON: ok true, or ok false with a message. Every failure, including a missing
 * context or an unknown action, is caught and reported through the callback instead of being
 * thrown.
 */
package uts.sdk.modules.youbandVoice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import io.dcloud.uts.UTSAndroid
import org.json.JSONObject

object DeviceBridge {
	@JvmStatic
	fun execute(action: String, value: Double, callback: (String) -> Unit) {
		try {
			val context = UTSAndroid.getAppContext() ?: throw IllegalStateException("应用尚未就绪")
			when (action) {
				"torch" -> {
					// Camera permission is checked before touching the camera service.
					if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
						throw IllegalStateException("请先在系统设置中允许相机权限，再使用手电筒")
					}
					val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
					// The torch uses the first camera that reports an available flash.
					val cameraId = manager.cameraIdList.firstOrNull { id ->
						manager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
					} ?: throw IllegalStateException("此设备没有可用闪光灯")
					// Any positive value turns the torch on; zero or a negative value turns it
					// off.
					manager.setTorchMode(cameraId, value > 0)
				}
				"volume" -> {
					val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
					val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
					// Value is a fraction of the maximum, clamped to 0..1 and truncated. For
					// example, max 15 with value 0.5 sets 7, and value 2.0 sets 15.
					audio.setStreamVolume(AudioManager.STREAM_MUSIC, (max * value.coerceIn(0.0, 1.0)).toInt(), AudioManager.FLAG_SHOW_UI)
				}
				else -> throw IllegalArgumentException("不支持的设备指令")
			}
			callback(JSONObject().put("ok", true).toString())
		} catch (e: Exception) {
			callback(JSONObject().put("ok", false).put("message", e.message ?: "设备操作失败").toString())
		}
	}
}
