/*
 * Lists the three root tabs of the client screen, in declaration order.
 */
package com.norvitra.rmk.client

enum class ClientRootTab { RmkCrm, Notes, Organizer }
