package com.norvitra.rmk.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One of the client's cases: a request while deal is null, a deal once the manager has made one.
 */
@Serializable
data class ClientCasePreview(
    @SerialName("room_id") val roomId: String,
    @SerialName("lead_number") val leadNumber: Long,
    @SerialName("contractor_name") val contractorName: String,
    @SerialName("created_at") val createdAt: Long = 0L,
    val deal: ClientCaseDeal? = null,
)
