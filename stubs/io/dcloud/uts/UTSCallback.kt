// Stand-in for DCloud's uni-app host runtime (io.dcloud.uts.UTSCallback), which no registry serves:
// the host's wrapper of a JS function. The host implements invoke; fnJS holds the plug-in's Kotlin wrapper.
package io.dcloud.uts

abstract class UTSCallback {
	var fnJS: Any? = null

	abstract fun invoke(vararg args: Any?)
}
