/*
 * Maps each key under the JSON field m.read to its receipt data, and is empty when that field is
 * absent.
 */
package com.norvitra.shared.messenger

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MatrixSyncReceiptTypes(@SerialName("m.read") val read: Map<String, MatrixSyncReceiptData> = emptyMap())
