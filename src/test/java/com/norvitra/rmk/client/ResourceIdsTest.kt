/*
 * Checks that each listed R constant equals the id the packaged resources give that type and name
 * at runtime, under Robolectric. Style names are looked up in their dotted form, while their R
 * fields use underscores. The last assertion reads the app name string itself.
 */
package com.norvitra.rmk.client

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourceIdsTest {
    @Test
    fun packagedResourcesHaveTheIdsOfTheCommittedRClass() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        fun id(type: String, name: String) = context.resources.getIdentifier(name, type, context.packageName)
        assertEquals(R.color.rmk_splash_beige, id("color", "rmk_splash_beige"))
        assertEquals(R.drawable.ic_launcher, id("drawable", "ic_launcher"))
        assertEquals(R.drawable.rmk_logo, id("drawable", "rmk_logo"))
        assertEquals(R.string.app_name, id("string", "app_name"))
        assertEquals(R.style.Theme_RalvalorCRM, id("style", "Theme.RalvalorCRM"))
        assertEquals(R.style.Theme_RalvalorCRM_Launch, id("style", "Theme.RalvalorCRM.Launch"))
        assertEquals(R.xml.file_paths, id("xml", "file_paths"))
        assertEquals("RMK Клиент", context.getString(R.string.app_name))
    }
}
