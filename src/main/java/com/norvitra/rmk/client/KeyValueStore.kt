/*
 * A minimal contract for storing, reading and removing string values by key.
 */
package com.norvitra.rmk.client

interface KeyValueStore {
    fun getString(key: String): String?
    fun putString(key: String, value: String)
    fun remove(key: String)
}
