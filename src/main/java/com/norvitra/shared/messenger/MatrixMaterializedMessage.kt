/*
 * Display-ready snapshot of one timeline message; key is always present while eventId may be null,
 * and media, reply, reactions and edited default to empty or false.
 */
package com.norvitra.shared.messenger

data class MatrixMaterializedMessage(
    val key: String,
    val eventId: String?,
    val sender: String,
    val body: String,
    val timestamp: Long,
    val mine: Boolean,
    val media: MatrixMaterializedMedia? = null,
    val reply: MatrixMaterializedReply? = null,
    val reactions: List<MatrixMaterializedReaction> = emptyList(),
    val edited: Boolean = false,
)
