/*
 * Serializable receipt entry with an optional timestamp and an optional thread id read from the
 * JSON key thread_id.
 */
package com.norvitra.shared.messenger

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MatrixSyncReceiptData(val ts: Long? = null, @SerialName("thread_id") val threadId: String? = null)
