/*
 * Tunes the sync loop; timeout and retry delay are in milliseconds.
 */
package com.norvitra.shared.messenger

data class MatrixSyncConfig(
    val filter: String,
    val timeoutMs: Long = 30_000L,
    val retryDelayMs: Long = 1_500L,
    val presence: String? = "offline"
)
