package com.norvitra.shared.messenger

/**
 * Authenticated Matrix session.
 */
data class MatrixSession(
  val homeserverUrl: String,
  val accessToken: String,
  val userId: String,
)
