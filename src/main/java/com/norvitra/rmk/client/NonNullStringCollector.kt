/*
 * Forwards each non-null string to the wrapped collector and silently drops nulls.
 */
package com.norvitra.rmk.client

import kotlinx.coroutines.flow.FlowCollector

class NonNullStringCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value != null) collector.emit(value)
    }
}
