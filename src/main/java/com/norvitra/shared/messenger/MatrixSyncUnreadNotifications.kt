/*
 * Serializable class with no properties, so it carries no values.
 */
package com.norvitra.shared.messenger

import kotlinx.serialization.Serializable

@Serializable
class MatrixSyncUnreadNotifications
