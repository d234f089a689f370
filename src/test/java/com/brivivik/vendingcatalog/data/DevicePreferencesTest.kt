/*
 * Checks that DevicePreferences clamps, trims, lowercases or defaults values on write or read. It
 * also checks that a legacy idle timeout in minutes is migrated to seconds, that a device identity
 * is created only once, and that MQTT counts as configured only once a broker host is set.
 */
package com.brivivik.vendingcatalog.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DevicePreferencesTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val preferences = DevicePreferences(context)

    @Test
    fun normalisesWhatItStores() {
        preferences.heartbeatIntervalSec = 5
        // Out-of-range intervals clamp to the nearest bound: 5 reads back as 30 and 99999 as 3600.
        assertEquals(30, preferences.heartbeatIntervalSec)
        preferences.heartbeatIntervalSec = 99_999
        assertEquals(3600, preferences.heartbeatIntervalSec)
        preferences.presenceMode = " DUAL "
        assertEquals("dual", preferences.presenceMode)
        preferences.presenceMode = "carrier-pigeon"
        // Known modes are trimmed and lowercased; an unknown mode falls back to "http".
        assertEquals("http", preferences.presenceMode)
        preferences.serialBaudRate = 300
        assertEquals(1_200, preferences.serialBaudRate)
        preferences.wifiPwdType = 1
        assertEquals(2, preferences.wifiPwdType)
        preferences.idleTimeoutSeconds = 1
        assertEquals(5, preferences.idleTimeoutSeconds)
        preferences.deviceToken = "  "
        // A blank token reads back as the default token, not as blanks.
        assertEquals(DevicePreferences.DEFAULT_DEVICE_TOKEN, preferences.deviceToken)
    }

    @Test
    fun migratesTheLegacyIdleTimeoutInMinutes() {
        // Written straight into the prefs file under the old key: 2 minutes reads back as 120
        // seconds.
        context.getSharedPreferences("vending_catalog_prefs", 0).edit().putInt("idle_timeout_minutes", 2).commit()
        assertEquals(120, preferences.idleTimeoutSeconds)
    }

    @Test
    fun createsAnIdentityOnceAndMqttNeedsABrokerHost() {
        assertTrue(preferences.ensureDeviceIdentity())
        val uid = preferences.deviceUid
        assertTrue(uid.isNotBlank())
        // A second call reports false and keeps the uid made by the first.
        assertFalse(preferences.ensureDeviceIdentity())
        assertEquals(uid, preferences.deviceUid)

        assertFalse(preferences.mqttConfigured())
        preferences.mqttBrokerHost = " 127.0.0.1 "
        // The host is trimmed before use.
        assertEquals("127.0.0.1", preferences.effectiveMqttHost)
        assertTrue(preferences.mqttConfigured())
    }
}
