/*
 * Feeds JSON bytes to the MQTT payload parsers for catalog notifies and for dispense, ping and
 * settings commands, with no broker, and asserts either the parsed fields or null.
 */
package com.brivivik.vendingcatalog.mqtt

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MqttPayloadParsersTest {
    private fun bytes(json: String) = json.toByteArray()

    @Test
    fun catalogNotifyTellsOrderPaidAndTtlTestApart() {
        val paid = parseCatalogMqttPayload(bytes("""{"reason":"order_paid","order_no":"A1","catalog_version":7}"""))!!
        assertTrue(paid.isOrderPaid)
        assertFalse(paid.isTtlDispenseTest)
        assertEquals(7L, paid.catalogVersion)
        val ttl = parseCatalogMqttPayload(bytes("""{"reason":"ttl_dispense_test","channel":3,"address_code":0}"""))!!
        assertTrue(ttl.isTtlDispenseTest)
        assertEquals(3, ttl.channel)
        assertEquals(0, ttl.addressCode)
        // An empty object still parses, with reason falling back to catalog_updated; only
        // malformed or empty bytes give null.
        assertEquals("catalog_updated", parseCatalogMqttPayload(bytes("{}"))!!.reason)
        assertNull(parseCatalogMqttPayload(bytes("not json")))
        assertNull(parseCatalogMqttPayload(ByteArray(0)))
    }

    @Test
    fun dispenseCommandNeedsIdRowAndColAndClampsTurns() {
        // type matches regardless of case, col 0 is accepted, and turns 300 comes back as 255.
        val cmd = parseAppDispenseCmd(bytes("""{"type":"DISPENSE","request_id":"r1","row":2,"col":0,"turns":300}"""))!!
        assertEquals(AppDispenseCmd(requestId = "r1", row = 2, col = 0, turns = 255), cmd)
        // A blank request_id, a missing col and a wrong type each give null.
        assertNull(parseAppDispenseCmd(bytes("""{"type":"dispense","request_id":" ","row":1,"col":1}""")))
        assertNull(parseAppDispenseCmd(bytes("""{"type":"dispense","request_id":"r2","row":1}""")))
        assertNull(parseAppDispenseCmd(bytes("""{"type":"ping","request_id":"r3","row":1,"col":1}""")))
    }

    @Test
    fun pingAndSettingsCommands() {
        // type wake is accepted as a ping, while a ping with no request_id gives null.
        assertEquals("p1", parseAppPingCmd(bytes("""{"type":"wake","request_id":"p1"}"""))!!.requestId)
        assertNull(parseAppPingCmd(bytes("""{"type":"ping"}""")))
        // With no request_id the settings command gets the id settings, and a blank admin_password
        // becomes null.
        val settings = parseAppSettingsCmd(bytes("""{"type":"settings","admin_password":" ","show_nav_bar":true,"settings_rev":4}"""))!!
        assertEquals("settings", settings.requestId)
        assertNull(settings.adminPassword)
        assertEquals(true, settings.showNavBar)
        assertEquals(4L, settings.settingsRev)
        assertNull(parseAppSettingsCmd(bytes("""{"type":"dispense"}""")))
    }
}
