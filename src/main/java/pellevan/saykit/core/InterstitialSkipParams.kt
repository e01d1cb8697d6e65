/*
 * Carries four nullable Int skip settings as a SkipParams implementation.
 */
package pellevan.saykit.core

data class InterstitialSkipParams(
    val skipAfterFirstAppStart: Int?,
    val skipAfterStart: Int?,
    val skipAfterInterstitial: Int?,
    val skipAfterRewarded: Int?,
) : SkipParams
