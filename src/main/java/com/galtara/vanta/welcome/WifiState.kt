/*
 * Immutable value pairing a Wi-Fi connected flag with a nullable SSID.
 */
package com.galtara.vanta.welcome

internal data class WifiState(
    val connected: Boolean,
    val ssid: String?
)
