/*
 * Bundles account, contact and role fields as read-only properties; permissions defaults to an
 * empty set.
 */
package com.norvitra.rmk.client

data class ClientProfile(
    val accountId: String,
    val fullName: String,
    val corporateEmail: String,
    val phone: String,
    val role: String,
    val permissions: Set<String> = emptySet(),
    val nameConfirmed: Boolean
)
