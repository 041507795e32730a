/*
 * Views a nullable string flow as non-null by collecting it through NonNullStringCollector, which
 * drops nulls.
 */
package com.norvitra.rmk.client

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NonNullStringFlow(
    private val flow: Flow<String?>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(NonNullStringCollector(collector))
    }
}
