/*
 * Signals an expired Matrix session and puts its status code in the exception message.
 */
package com.norvitra.shared.messenger

class MatrixSessionExpiredException(
  val statusCode: Int,
) : IllegalStateException("Matrix session expired ($statusCode)")
