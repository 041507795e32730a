/*
 * Carries one deal together with its stage's id, key, title, color and position, and maps these to
 * snake_case serialized keys.
 */
package com.norvitra.rmk.client

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ClientCaseDeal(
    @SerialName("deal_id") val dealId: String,
    val name: String,
    @SerialName("stage_id") val stageId: String,
    @SerialName("stage_feature_key") val stageFeatureKey: String,
    @SerialName("stage_title") val stageTitle: String,
    @SerialName("stage_color") val stageColor: String,
    @SerialName("stage_position") val stagePosition: Int,
)
