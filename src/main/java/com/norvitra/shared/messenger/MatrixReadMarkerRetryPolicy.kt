/*
 * Delay bounds for read-marker retries; construction fails unless 0 ≤ initial ≤ maximum, defaults
 * 500 and 30,000 ms.
 */
package com.norvitra.shared.messenger

data class MatrixReadMarkerRetryPolicy(
    val initialDelayMilliseconds: Long = 500,
    val maximumDelayMilliseconds: Long = 30_000,
) {
    init {
        require(initialDelayMilliseconds >= 0)
        require(maximumDelayMilliseconds >= initialDelayMilliseconds)
    }
}
