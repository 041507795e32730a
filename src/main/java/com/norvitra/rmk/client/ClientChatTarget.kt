/*
 * Wraps case and direct-message previews in one shape, so callers read room id, title and subtitle
 * without checking which kind they hold.
 */
package com.norvitra.rmk.client

sealed interface ClientChatTarget {
    val roomId: String
    val title: String
    val subtitle: String

    data class Case(val clientCase: ClientCasePreview) : ClientChatTarget {
        override val roomId: String = clientCase.roomId
        /**
         * Without a deal name, the title falls back to the lead number zero-padded to six digits,
         * e.g. 42 becomes 000042.
         */
        override val title: String = clientCase.deal?.name
            ?: "Новая сделка №${clientCase.leadNumber.toString().padStart(6, '0')}"
        override val subtitle: String = clientCase.contractorName
    }

    data class Direct(val employee: ClientEmployeeDmPreview) : ClientChatTarget {
        override val roomId: String = employee.roomId
        override val title: String = employee.fullName
        /**
         * Employees without a department get an empty subtitle.
         */
        override val subtitle: String = employee.department?.name ?: ""
    }
}
