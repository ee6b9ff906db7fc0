/*
 * Wraps a lambda as the PCM chunk callback that VoiceEngine passes to speech generation.
 */
package uts.sdk.modules.youbandVoice

class YouBandPcmCallback(private val consume: (FloatArray) -> Int) : (FloatArray) -> Int {
  override fun invoke(samples: FloatArray): Int = consume(samples)
}
