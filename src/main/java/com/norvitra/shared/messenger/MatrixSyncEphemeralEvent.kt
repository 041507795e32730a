package com.norvitra.shared.messenger

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonTransformingSerializer
import kotlinx.serialization.json.jsonObject

/**
 * Content is decoded as receipt data for every event type; entries whose value is not an object,
 * such as a typing event's user list, are skipped, and a missing content field gives an empty map.
 */
@Serializable
data class MatrixSyncEphemeralEvent(
    val type: String,
    @Serializable(with = MatrixSyncReceiptContentSerializer::class)
    val content: Map<String, MatrixSyncReceiptTypes> = emptyMap()
)

private object MatrixSyncReceiptContentSerializer : JsonTransformingSerializer<Map<String, MatrixSyncReceiptTypes>>(
    MapSerializer(String.serializer(), MatrixSyncReceiptTypes.serializer())
) {
    override fun transformDeserialize(element: JsonElement): JsonElement =
        JsonObject(element.jsonObject.filterValues { it is JsonObject })
}
