/*
 * An IllegalStateException that also carries an integer status code.
 */
package com.norvitra.rmk.client

class CrmApiException(
    val statusCode: Int,
    message: String,
) : IllegalStateException(message)
