package com.norvitra.rmk.client

/**
 * Holds the access token and profile that permission checks read.
 */
data class ClientSession(
    val accessToken: String,
    val deviceId: String,
    val userId: String,
    val homeserverUrl: String,
    val profile: ClientProfile,
)
