/*
 * Exposes the module's entry points and hands each call to RecoveryBridge, AlarmBridge,
 * MessageRecorder, DeviceBridge or VoiceEngine, turning Number arguments into Double on the way.
 * The only logic kept here is the media permission request. The ByJs variants are the
 * JavaScript-facing forms. Any that stream String events store one String-taking wrapper in the
 * UTSCallback's fnJS slot and pass that wrapper on. Each string event then reaches JavaScript
 * through callback.invoke.
 */
package uts.sdk.modules.youbandVoice

import android.Manifest
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback

public fun bridgeVersion(): String = "20261011-closure-2"

public fun setRecovery(enabled: Boolean): String = RecoveryBridge.configure(enabled)

public fun recoveryStatus(): String = RecoveryBridge.status()

/**
 * The JavaScript Number is narrowed to Double here, so AlarmBridge receives the time as a Double
 * and not as a Long.
 */
public fun scheduleSystemAlarm(id: String, atMillis: Number, title: String): String =
	AlarmBridge.schedule(id, atMillis.toDouble(), title)

public fun cancelSystemAlarm(id: String): String = AlarmBridge.cancel(id)

public fun alarmPermissionStatus(): String = AlarmBridge.permission()

public fun recordStart(callback: (String) -> Unit) {
	MessageRecorder.start(callback)
}

public fun recordStop(cancel: Boolean) {
	MessageRecorder.stop(cancel)
}

public fun deviceCommand(action: String, value: Number, callback: (String) -> Unit) {
	DeviceBridge.execute(action, value.toDouble(), callback)
}

public fun requestMediaPermission(kind: String, callback: (Boolean) -> Unit) {
	// Only "camera" and "microphone" map to a permission. Any other kind reports false at once and
	// never shows a prompt; `return callback(false)` both calls back and leaves the function.
	val permission = when (kind) {
		"camera" -> Manifest.permission.CAMERA
		"microphone" -> Manifest.permission.RECORD_AUDIO
		else -> return callback(false)
	}
	// If there is no current activity, nothing can be requested, so the caller gets false.
	val activity = UTSAndroid.getUniActivity() ?: return callback(false)
	// The first lambda passes the library's granted flag straight through. The second lambda
	// reports false whatever arguments it receives.
	UTSAndroid.requestSystemPermission(activity, listOf(permission), { allRight, _ -> callback(allRight) }, { _, _ -> callback(false) })
}

public fun speak(root: String, text: String, callback: (String) -> Unit) {
	VoiceEngine.speak(root, text, callback)
}

public fun listen(root: String, callback: (String) -> Unit) {
	VoiceEngine.listen(root, callback)
}

public fun stop() {
	VoiceEngine.stop()
}

/**
 * Every plain ByJs variant below forwards unchanged, so the two entry-point families return
 * identical strings.
 */
public fun bridgeVersionByJs(): String = bridgeVersion()

public fun setRecoveryByJs(enabled: Boolean): String = setRecovery(enabled)

public fun recoveryStatusByJs(): String = recoveryStatus()

public fun scheduleSystemAlarmByJs(id: String, atMillis: Number, title: String): String =
	scheduleSystemAlarm(id, atMillis, title)

public fun cancelSystemAlarmByJs(id: String): String = cancelSystemAlarm(id)

public fun alarmPermissionStatusByJs(): String = alarmPermissionStatus()

// JS entry points wrap the UTSCallback once into a Kotlin function and reuse it afterwards
public fun recordStartByJs(callback: UTSCallback) {
	if (callback.fnJS == null) {
		callback.fnJS = fun(event: String) { callback.invoke(event) }
	}
	// The cast expects a String-taking wrapper: only String-event entry points store one.
	recordStart(callback.fnJS as (event: String) -> Unit)
}

public fun recordStopByJs(cancel: Boolean) {
	recordStop(cancel)
}

public fun deviceCommandByJs(action: String, value: Number, callback: UTSCallback) {
	if (callback.fnJS == null) {
		callback.fnJS = fun(event: String) { callback.invoke(event) }
	}
	deviceCommand(action, value, callback.fnJS as (event: String) -> Unit)
}

public fun requestMediaPermissionByJs(kind: String, callback: UTSCallback) {
	// The Boolean result gets its own wrapper, so fnJS keeps the String-event one that the other
	// entry points share.
	requestMediaPermission(kind, fun(allowed: Boolean) { callback.invoke(allowed) })
}

public fun speakByJs(root: String, text: String, callback: UTSCallback) {
	if (callback.fnJS == null) {
		callback.fnJS = fun(event: String) { callback.invoke(event) }
	}
	speak(root, text, callback.fnJS as (event: String) -> Unit)
}

public fun listenByJs(root: String, callback: UTSCallback) {
	if (callback.fnJS == null) {
		callback.fnJS = fun(event: String) { callback.invoke(event) }
	}
	listen(root, callback.fnJS as (event: String) -> Unit)
}

public fun stopByJs() {
	stop()
}
