/*
 * Names the delivery states a message can carry; no transitions are enforced here.
 */
package com.norvitra.shared.messenger

enum class MatrixMessageDelivery { Sending, Sent, Failed }
