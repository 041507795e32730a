package com.norvitra.rmk.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A direct room of the client with one employee.
 */
@Serializable
data class ClientEmployeeDmPreview(
    @SerialName("room_id") val roomId: String,
    @SerialName("full_name") val fullName: String,
    val department: ClientEmployeeDepartment? = null,
)

/**
 * Only the name is read. A room without a department shows no subtitle line.
 */
@Serializable
data class ClientEmployeeDepartment(
    val name: String,
)
