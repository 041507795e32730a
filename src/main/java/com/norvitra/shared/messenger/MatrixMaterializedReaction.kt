/*
 * One reaction key's count, whether the user reacted, and optionally their own event id.
 */
package com.norvitra.shared.messenger

data class MatrixMaterializedReaction(
    val key: String,
    val count: Int,
    val reactedByMe: Boolean,
    val ownEventId: String? = null,
)
