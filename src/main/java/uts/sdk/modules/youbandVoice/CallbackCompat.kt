/*
 * Exposes a UTSCallback as a (String) -> Unit function; assignments are ignored.
 */
package uts.sdk.modules.youbandVoice

import io.dcloud.uts.UTSCallback

var UTSCallback.fnJS: Any
	get() = { value: String -> invoke(value) }
	set(_) {}
