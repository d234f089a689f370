/*
 * Stores this installation's configuration in one private SharedPreferences file and exposes each
 * setting as a property whose getter reads a default-backed value and whose setter writes at once.
 * Many setters normalize input before storing it, by trimming, clamping to a range or mapping to a
 * known mode, and several getters apply the same clamp so values from older writes stay in range.
 * Device identity is a uid plus a token built by the companion's generators: ensureDeviceIdentity
 * creates them only when the uid is blank, while resetDeviceIdentityToDefault always replaces
 * both. Reading idleTimeoutSeconds can write, because it moves a legacy minutes value to the
 * seconds key, and consumeMqttWriteFeedback removes its message as it returns it.
 */
package com.brivivik.vendingcatalog.data

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import androidx.core.content.edit
import java.security.SecureRandom

class DevicePreferences(context: Context) {

    /**
     * The application context is kept instead of the caller's context, so holding this object does
     * not hold an Activity; generateDefaultDeviceUid later receives it.
     */
    private val appContext = context.applicationContext

    /**
     * Every property reads and writes this single file; the androidx edit extension used by each
     * setter applies changes asynchronously by default.
     */
    private val prefs: SharedPreferences =
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Device identifier used by the backend. */
    var deviceUid: String
        get() = prefs.getString(KEY_DEVICE_UID, "").orEmpty()
        set(value) {
            // Trimming means " AB12 " reads back as "AB12"; a blank value is stored as given, and
            // ensureDeviceIdentity will then treat the identity as missing.
            prefs.edit { putString(KEY_DEVICE_UID, value.trim()) }
        }

    /** Optional override for the API base URL. */
    var apiBaseUrl: String
        get() = prefs.getString(KEY_API_BASE, "").orEmpty()
        set(value) {
            // Only surrounding whitespace is reliably removed here; storing a blank value makes
            // effectiveApiBase return its built-in base instead.
            prefs.edit { putString(KEY_API_BASE, value.trim().trimEnd(*charArrayOf())) }
        }

    var payBaseUrl: String
        get() = prefs.getString(KEY_PAY_BASE, "").orEmpty()
        set(value) {
            // Same handling as apiBaseUrl; a blank value makes effectivePayBase use its built-in
            // base.
            prefs.edit { putString(KEY_PAY_BASE, value.trim().trimEnd(*charArrayOf())) }
        }

    /**
     * Device token.
     *
     * Falls back to [DEFAULT_DEVICE_TOKEN] when unset or blank.
     */
    var deviceToken: String
        get() = prefs.getString(KEY_DEVICE_TOKEN, null)
            ?.takeIf { it.isNotBlank() }
            ?: DEFAULT_DEVICE_TOKEN
        set(value) {
            // Storing a blank token has the same effect as clearing it, because the getter treats
            // blank as unset.
            prefs.edit { putString(KEY_DEVICE_TOKEN, value.trim()) }
        }

    /**
     * Ensure each installation has an identity (deviceUid + deviceToken).
     * Returns true if it generated and persisted new values.
     */
    fun ensureDeviceIdentity(): Boolean {
        // Identity is judged by the uid alone: a stored uid with a blank token returns false here
        // and keeps the token fallback, and nothing is written on this path.
        if (deviceUid.isNotBlank()) return false

        // The uid comes from ANDROID_ID when it passes validation, otherwise from a random "DEV_"
        // string; see generateDefaultDeviceUid.
        val newUid = generateDefaultDeviceUid(appContext)
        val newToken = generateDeviceToken()
        // Uid and token go into one edit block, so they are saved together rather than one without
        // the other.
        prefs.edit {
            putString(KEY_DEVICE_UID, newUid)
            putString(KEY_DEVICE_TOKEN, newToken)
        }
        // True is returned only on the path that wrote new values.
        return true
    }

    /**
     * Force reset to auto-generated values.
     * Returns Pair(deviceUid, deviceToken).
     */
    fun resetDeviceIdentityToDefault(): Pair<String, String> {
        // No blank check here, so an existing uid and token are always overwritten.
        val newUid = generateDefaultDeviceUid(appContext)
        val newToken = generateDeviceToken()
        prefs.edit {
            putString(KEY_DEVICE_UID, newUid)
            putString(KEY_DEVICE_TOKEN, newToken)
        }
        // The returned pair holds exactly the values just written, so callers need not read the
        // properties back.
        return newUid to newToken
    }

    /** Use mock data */
    var useMockData: Boolean
        get() = prefs.getBoolean(KEY_USE_MOCK, true)
        set(value) {
            // The getter defaults to true, so a fresh install uses mock data until this is set to
            // false.
            prefs.edit { putBoolean(KEY_USE_MOCK, value) }
        }

    /** Password required to access Settings. */
    var settingsAccessPassword: String
        get() = prefs.getString(KEY_SETTINGS_PASSWORD, DEFAULT_SETTINGS_PASSWORD)
            ?: DEFAULT_SETTINGS_PASSWORD
        set(value) {
            prefs.edit {
                // Blank input is replaced by DEFAULT_SETTINGS_PASSWORD, so this setter never
                // stores a blank password; other input is not trimmed, so spaces are kept.
                putString(KEY_SETTINGS_PASSWORD, value.ifBlank { DEFAULT_SETTINGS_PASSWORD })
            }
        }

    /** Display name of the device. */
    var deviceDisplayName: String
        get() = prefs.getString(KEY_DEVICE_DISPLAY_NAME, DEFAULT_DEVICE_DISPLAY_NAME).orEmpty()
        set(value) {
            // effectiveDeviceDisplayName reads this trimmed value.
            prefs.edit { putString(KEY_DEVICE_DISPLAY_NAME, value.trim()) }
        }

    /** Show the Android system navigation bar (default: hidden). */
    var showSystemNavigationBar: Boolean
        get() = prefs.getBoolean(KEY_SHOW_SYSTEM_NAV, false)
        set(value) {
            // The getter defaults to false, so the navigation bar stays hidden until enabled.
            prefs.edit { putBoolean(KEY_SHOW_SYSTEM_NAV, value) }
        }

    /** Settings revision cached locally (never negative). */
    var settingsRev: Long
        get() = prefs.getLong(KEY_SETTINGS_REV, 0L)
        set(value) {
            // Negative input is stored as zero, e.g. -5 becomes 0; the getter does not clamp, so
            // this holds only for values written through this setter.
            prefs.edit { putLong(KEY_SETTINGS_REV, value.coerceAtLeast(0L)) }
        }

    /**
     * Presence mode, normalized by [normalizePresenceMode]; defaults to "http".
     */
    var presenceMode: String
        get() = normalizePresenceMode(prefs.getString(KEY_PRESENCE_MODE, DEFAULT_PRESENCE_MODE))
        set(value) {
            // Normalizing on both write and read means a stored " DUAL " reads as "dual" and an
            // unknown mode such as "mqtt" reads as "http".
            prefs.edit { putString(KEY_PRESENCE_MODE, normalizePresenceMode(value)) }
        }

    /** Heartbeat interval in seconds. */
    var heartbeatIntervalSec: Int
        get() = normalizeHeartbeatIntervalSec(prefs.getInt(KEY_HEARTBEAT_INTERVAL_SEC, DEFAULT_HEARTBEAT_INTERVAL_SEC))
        set(value) {
            // The same 30..3600 clamp runs on read and write: 10 is stored as 30 and 7200 as 3600.
            prefs.edit { putInt(KEY_HEARTBEAT_INTERVAL_SEC, normalizeHeartbeatIntervalSec(value)) }
        }

    /** Effective display name: deviceDisplayName, or empty when blank. */
    val effectiveDeviceDisplayName: String
        get() = deviceDisplayName.ifBlank { "" }

    /** Idle timeout (seconds). Migrates the legacy minutes value on first read. */
    var idleTimeoutSeconds: Int
        get() {
            // Once the seconds key exists it always wins, still clamped to 5..600 on read.
            if (prefs.contains(KEY_IDLE_TIMEOUT_SEC)) {
                return prefs.getInt(KEY_IDLE_TIMEOUT_SEC, DEFAULT_IDLE_TIMEOUT_SEC)
                    .coerceIn(MIN_IDLE_TIMEOUT_SEC, MAX_IDLE_TIMEOUT_SEC)
            }
            // The -1 default marks the legacy key as absent; any stored value of zero or less is
            // handled the same way.
            val legacyMin = prefs.getInt(KEY_IDLE_TIMEOUT_MIN, -1)
            val migrated = when {
                // Example: a legacy 3 minutes becomes 180 seconds, while 20 minutes becomes 1200
                // and is clamped to 600.
                legacyMin > 0 -> (legacyMin * 60).coerceIn(MIN_IDLE_TIMEOUT_SEC, MAX_IDLE_TIMEOUT_SEC)
                else -> DEFAULT_IDLE_TIMEOUT_SEC
            }
            // Saving the migrated value makes later reads take the seconds branch; the legacy key
            // is left in place but is not read again.
            prefs.edit { putInt(KEY_IDLE_TIMEOUT_SEC, migrated) }
            return migrated
        }
        set(value) {
            prefs.edit {
                // Out-of-range input is clamped, so 2 is stored as 5 and 900 as 600.
                putInt(KEY_IDLE_TIMEOUT_SEC, value.coerceIn(MIN_IDLE_TIMEOUT_SEC, MAX_IDLE_TIMEOUT_SEC))
            }
        }


    var appLocaleCode: String
        get() = prefs.getString(KEY_APP_LOCALE, DEFAULT_APP_LOCALE).orEmpty()
        set(value) {
            // Trimmed before storing; the default locale code is empty.
            prefs.edit { putString(KEY_APP_LOCALE, value.trim()) }
        }

    var serialDevicePath: String
        get() = prefs.getString(KEY_SERIAL_DEVICE, DEFAULT_SERIAL_DEVICE).orEmpty()
        set(value) {
            // Trimmed before storing; the default path is empty.
            prefs.edit { putString(KEY_SERIAL_DEVICE, value.trim()) }
        }

    var serialBaudRate: Int
        get() = prefs.getInt(KEY_SERIAL_BAUD, DEFAULT_SERIAL_BAUD)
            .coerceIn(MIN_SERIAL_BAUD, MAX_SERIAL_BAUD)
        set(value) {
            prefs.edit {
                // Baud is clamped to 1200..115200 on read and write but not checked against
                // standard rates, so 5000 is accepted unchanged.
                putInt(KEY_SERIAL_BAUD, value.coerceIn(MIN_SERIAL_BAUD, MAX_SERIAL_BAUD))
            }
        }


    var vmCardMachineType: String
        get() = prefs.getString(KEY_VM_CARD_MACHINE, DEFAULT_VM_CARD_MACHINE).orEmpty()
        set(value) {
            // The VM card values are kept as trimmed strings, and defaults come from the companion
            // constants.
            prefs.edit { putString(KEY_VM_CARD_MACHINE, value.trim()) }
        }

    /**
     * Channel values are stored as text; nothing here parses or range-checks them, so non-numeric
     * input is saved apart from trimming.
     */
    var vmCardChannelY: String
        get() = prefs.getString(KEY_VM_CARD_Y, DEFAULT_VM_CARD_Y).orEmpty()
        set(value) {
            prefs.edit { putString(KEY_VM_CARD_Y, value.trim()) }
        }

    var vmCardChannelX: String
        get() = prefs.getString(KEY_VM_CARD_X, DEFAULT_VM_CARD_X).orEmpty()
        set(value) {
            prefs.edit { putString(KEY_VM_CARD_X, value.trim()) }
        }

    var vmCardTurn: String
        get() = prefs.getString(KEY_VM_CARD_TURN, DEFAULT_VM_CARD_TURN).orEmpty()
        set(value) {
            prefs.edit { putString(KEY_VM_CARD_TURN, value.trim()) }
        }

    var vmCardPedrailValue: String
        get() = prefs.getString(KEY_VM_CARD_PEDRAIL, DEFAULT_VM_CARD_PEDRAIL).orEmpty()
        set(value) {
            prefs.edit { putString(KEY_VM_CARD_PEDRAIL, value.trim()) }
        }

    var ttlDevicePath: String
        get() = prefs.getString(KEY_TTL_DEVICE, DEFAULT_TTL_DEVICE).orEmpty()
        set(value) {
            // Trimmed before storing; the default path is empty.
            prefs.edit { putString(KEY_TTL_DEVICE, value.trim()) }
        }

    var ttlBaudRate: Int
        get() = prefs.getInt(KEY_TTL_BAUD, DEFAULT_TTL_BAUD)
            .coerceIn(MIN_SERIAL_BAUD, MAX_SERIAL_BAUD)
        set(value) {
            // Uses the same limits as serialBaudRate; the default of 115200 is itself the upper
            // bound.
            prefs.edit {
                putInt(KEY_TTL_BAUD, value.coerceIn(MIN_SERIAL_BAUD, MAX_SERIAL_BAUD))
            }
        }

    var ttlDispenseMode: String
        get() = prefs.getString(KEY_TTL_MODE, DEFAULT_TTL_MODE).orEmpty()
        set(value) {
            // The default mode is "spring", while the VM card machine type defaults to "springs";
            // both are compared only as stored strings here.
            prefs.edit { putString(KEY_TTL_MODE, value.trim()) }
        }

    var ttlAddressCode: String
        get() = prefs.getString(KEY_TTL_ADDRESS, DEFAULT_TTL_ADDRESS).orEmpty()
        set(value) {
            prefs.edit { putString(KEY_TTL_ADDRESS, value.trim()) }
        }

    var ttlChannel: String
        get() = prefs.getString(KEY_TTL_CHANNEL, DEFAULT_TTL_CHANNEL).orEmpty()
        set(value) {
            prefs.edit { putString(KEY_TTL_CHANNEL, value.trim()) }
        }

    var ttlTriggerTimeSec: String
        get() = prefs.getString(KEY_TTL_TRIGGER, DEFAULT_TTL_TRIGGER).orEmpty()
        set(value) {
            // Trigger and drop times are kept as strings despite the Sec suffix, with no numeric
            // validation.
            prefs.edit { putString(KEY_TTL_TRIGGER, value.trim()) }
        }

    var ttlDropTimeSec: String
        get() = prefs.getString(KEY_TTL_DROP, DEFAULT_TTL_DROP).orEmpty()
        set(value) {
            prefs.edit { putString(KEY_TTL_DROP, value.trim()) }
        }

    var virtualMcuEnabled: Boolean
        get() = prefs.getBoolean(KEY_VIRTUAL_MCU, false)
        set(value) {
            // Defaults to false, so the virtual MCU is used only once it is enabled explicitly.
            prefs.edit { putBoolean(KEY_VIRTUAL_MCU, value) }
        }

    var virtualMcuScenario: String
        get() = prefs.getString(KEY_VIRTUAL_MCU_SCENARIO, DEFAULT_VIRTUAL_MCU_SCENARIO)
            .orEmpty()
        set(value) {
            // Trimmed before storing; the default scenario is "SuccessA1".
            prefs.edit { putString(KEY_VIRTUAL_MCU_SCENARIO, value.trim()) }
        }


/**
 * The SSID is trimmed on write, while wifiPassword is stored as given, so leading or trailing
 * spaces in a password are kept.
 */
var wifiSsid: String
    get() = prefs.getString(KEY_WIFI_SSID, DEFAULT_WIFI_SSID).orEmpty()
    set(value) = prefs.edit { putString(KEY_WIFI_SSID, value.trim()) }

/** Wi‑Fi password. */
var wifiPassword: String
    get() = prefs.getString(KEY_WIFI_PASSWORD, DEFAULT_WIFI_PASSWORD).orEmpty()
    set(value) = prefs.edit { putString(KEY_WIFI_PASSWORD, value) }

/**
 * pwdType is clamped to 0..3; a value of 1 is stored as 2 (the default).
 */
var wifiPwdType: Int
    get() = prefs.getInt(KEY_WIFI_PWD_TYPE, DEFAULT_WIFI_PWD_TYPE)
    set(value) = prefs.edit {
        // Example: 7 becomes 3 and -4 becomes 0; the getter does not normalize, so a value written
        // another way is returned as stored.
        val normalized = value.coerceIn(0, 3)
        val fixed = if (normalized == 1) 2 else normalized
        putInt(KEY_WIFI_PWD_TYPE, fixed)
    }

/**
 * Defaults to true, so automatic updates are on until disabled.
 */
var autoUpdateEnabled: Boolean
    get() = prefs.getBoolean(KEY_AUTO_UPDATE, true)
    set(value) = prefs.edit { putBoolean(KEY_AUTO_UPDATE, value) }

/** Year-month of the last auto update attempt. */
var lastAutoUpdateYm: String
    get() = prefs.getString(KEY_LAST_AUTO_UPDATE_YM, "").orEmpty()
    set(value) = prefs.edit { putString(KEY_LAST_AUTO_UPDATE_YM, value) }


    /**
     * Whether the battery optimization prompt has already been shown once.
     */
    var batteryOptPromptedOnce: Boolean
        get() = prefs.getBoolean(KEY_BATTERY_OPT_PROMPTED, false)
        set(value) {
            // Once set to true, the flag stays true until it is written again.
            prefs.edit { putBoolean(KEY_BATTERY_OPT_PROMPTED, value) }
        }

    /**
     * Whether the notification permission prompt has already been shown once.
     */
    var notificationPermPromptedOnce: Boolean
        get() = prefs.getBoolean(KEY_NOTIF_PERM_PROMPTED, false)
        set(value) {
            prefs.edit { putBoolean(KEY_NOTIF_PERM_PROMPTED, value) }
        }

    /**
     * A blank apiBaseUrl falls back to the built-in backend base.
     */
    val effectiveApiBase: String
        get() = (apiBaseUrl.ifBlank { "https://admin.vendor.example/adminbackend" }).trimEnd(*charArrayOf())

    /**
     * A blank payBaseUrl falls back to the built-in payment base.
     */
    val effectivePayBase: String
        get() = (payBaseUrl.ifBlank { "https://coin.vendor.example" }).trimEnd(*charArrayOf())

    /** MQTT broker host; blank keeps the built-in one. */
    var mqttBrokerHost: String
        get() = prefs.getString(KEY_MQTT_HOST, "").orEmpty()
        set(value) {
            // Trimmed before storing; a blank host leaves effectiveMqttHost empty.
            prefs.edit { putString(KEY_MQTT_HOST, value.trim()) }
        }

    /**
     * With no stored host this yields an empty string, which makes mqttConfigured return false.
     */
    val effectiveMqttHost: String
        get() = mqttBrokerHost.ifBlank { "".trim() }

    /**
     * The port is fixed and is not kept in preferences.
     */
    val effectiveMqttPort: Int
        get() = 8883

val effectiveMqttUsername: String
    get() = "mqtt_user"

val effectiveMqttPassword: String
    get() = "MQTT_PASSWORD_PLACEHOLDER"

/**
 * Both a non-blank broker host and a non-blank uid are needed; an unset host alone is enough to
 * return false.
 */
fun mqttConfigured(): Boolean = effectiveMqttHost.isNotBlank() && deviceUid.isNotBlank()

    /** Message left by the last MQTT settings write, returned once and then cleared; null when none. */
    fun consumeMqttWriteFeedback(): String? =
        prefs.getString(KEY_MQTT_WRITE_FEEDBACK, null)?.also { prefs.edit { remove(KEY_MQTT_WRITE_FEEDBACK) } }

    /**
     * The key names are private, while the defaults, limits and normalizers are public so other
     * code can use them without an instance.
     */
    companion object {
        private const val PREFS_NAME = "vending_catalog_prefs"

        private const val KEY_DEVICE_UID = "device_uid"
        private const val KEY_DEVICE_TOKEN = "device_token"
        private const val KEY_API_BASE = "api_base"
        private const val KEY_PAY_BASE = "pay_base"
        private const val KEY_MQTT_HOST = "mqtt_broker_host"
        private const val KEY_MQTT_WRITE_FEEDBACK = "mqtt_write_feedback"
        private const val KEY_USE_MOCK = "use_mock"
        private const val KEY_SETTINGS_PASSWORD = "settings_access_password"
        private const val KEY_DEVICE_DISPLAY_NAME = "device_display_name"
        private const val KEY_APP_LOCALE = "app_locale"
        private const val KEY_SHOW_SYSTEM_NAV = "show_system_navigation_bar"
        private const val KEY_SETTINGS_REV = "settings_rev"
        private const val KEY_PRESENCE_MODE = "presence_mode"
        private const val KEY_HEARTBEAT_INTERVAL_SEC = "heartbeat_interval_sec"
        /**
         * This legacy key is read only by the idleTimeoutSeconds migration and is never written
         * here.
         */
        private const val KEY_IDLE_TIMEOUT_MIN = "idle_timeout_minutes"
        private const val KEY_IDLE_TIMEOUT_SEC = "idle_timeout_seconds"
        private const val KEY_SERIAL_DEVICE = "serial_device_path"
        private const val KEY_SERIAL_BAUD = "serial_baud_rate"

        private const val KEY_VM_CARD_Y = "vm_card_channel_y"
        private const val KEY_VM_CARD_X = "vm_card_channel_x"
        private const val KEY_VM_CARD_TURN = "vm_card_turn"
        private const val KEY_VM_CARD_PEDRAIL = "vm_card_pedrail_value"

        private const val KEY_TTL_DEVICE = "ttl_device_path"
        private const val KEY_TTL_BAUD = "ttl_baud_rate"
        private const val KEY_TTL_MODE = "ttl_dispense_mode"
        private const val KEY_TTL_ADDRESS = "ttl_address_code"
        private const val KEY_TTL_CHANNEL = "ttl_channel"
        private const val KEY_TTL_TRIGGER = "ttl_trigger_time_sec"
        private const val KEY_TTL_DROP = "ttl_drop_time_sec"
        private const val KEY_VIRTUAL_MCU = "virtual_mcu_enabled"
        private const val KEY_VIRTUAL_MCU_SCENARIO = "virtual_mcu_scenario"
        private const val KEY_VM_CARD_MACHINE = "vm_card_machine_type"

        private const val KEY_WIFI_SSID = "wifi_ssid"
        private const val KEY_WIFI_PASSWORD = "wifi_password"
        private const val KEY_WIFI_PWD_TYPE = "wifi_pwd_type"

        private const val KEY_AUTO_UPDATE = "auto_update_enabled"
        private const val KEY_LAST_AUTO_UPDATE_YM = "last_auto_update_ym"

        private const val KEY_BATTERY_OPT_PROMPTED = "battery_opt_prompted_once"

        private const val KEY_NOTIF_PERM_PROMPTED = "notification_perm_prompted_once"

        const val DEFAULT_WIFI_SSID = ""
        const val DEFAULT_WIFI_PASSWORD = ""
        const val DEFAULT_WIFI_PWD_TYPE = 2

        const val DEFAULT_APP_LOCALE = ""

        const val DEFAULT_DEVICE_DISPLAY_NAME = ""

        const val DEFAULT_SETTINGS_PASSWORD = "123456"

        const val DEFAULT_DEVICE_TOKEN = "123456"

        const val DEFAULT_PRESENCE_MODE = "http"

        const val DEFAULT_HEARTBEAT_INTERVAL_SEC = 60

        const val DEFAULT_SERIAL_DEVICE = ""
        const val DEFAULT_SERIAL_BAUD = 9600

        const val DEFAULT_TTL_DEVICE = ""

        const val DEFAULT_VM_CARD_MACHINE = "springs"
        const val DEFAULT_VM_CARD_Y = "1"
        const val DEFAULT_VM_CARD_X = "1"

        const val DEFAULT_VM_CARD_TURN = "1"

        const val DEFAULT_VM_CARD_PEDRAIL = "1"

        const val DEFAULT_TTL_MODE = "spring"
        const val DEFAULT_TTL_ADDRESS = "0"
        const val DEFAULT_TTL_CHANNEL = "1"
        const val DEFAULT_TTL_TRIGGER = "8"
        const val DEFAULT_TTL_DROP = "0"
        const val DEFAULT_TTL_BAUD = 115200
        const val DEFAULT_VIRTUAL_MCU_SCENARIO = "SuccessA1"
        const val MIN_SERIAL_BAUD = 1_200
        const val MAX_SERIAL_BAUD = 115_200

        const val MIN_HEARTBEAT_INTERVAL_SEC = 30
        const val MAX_HEARTBEAT_INTERVAL_SEC = 3600

        const val MIN_IDLE_TIMEOUT_SEC = 5
        const val MAX_IDLE_TIMEOUT_SEC = 600
        const val DEFAULT_IDLE_TIMEOUT_SEC = 30

        fun normalizePresenceMode(raw: String?): String {
            // Input is trimmed and lowercased first; null becomes "" and, like "http" and "dual",
            // is kept, so empty passes through unchanged, while " DUAL " gives "dual" and "mqtt"
            // gives "http".
            return when (val mode = raw?.trim()?.lowercase() ?: "") {
                "http", "", "dual" -> mode
                else -> DEFAULT_PRESENCE_MODE
            }
        }

        /**
         * Null becomes 60, then the value is clamped, e.g. 5 gives 30.
         */
        fun normalizeHeartbeatIntervalSec(raw: Int?): Int =
            (raw ?: DEFAULT_HEARTBEAT_INTERVAL_SEC)
                .coerceIn(MIN_HEARTBEAT_INTERVAL_SEC, MAX_HEARTBEAT_INTERVAL_SEC)

        private val DEVICE_UID_REGEX = Regex("")

        fun isValidDeviceUid(value: String): Boolean =
            DEVICE_UID_REGEX.matches(value.trim())

        fun generateDefaultDeviceUid(context: Context): String {
            // A null or blank ANDROID_ID skips straight to the random fallback.
            val androidId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )?.trim().orEmpty()

            if (androidId.isNotEmpty()) {
                // The id is uppercased before validation, so a value returned from this branch is
                // always uppercase.
                val candidate = androidId.uppercase()
                if (isValidDeviceUid(candidate)) return candidate
            }

            // The fallback is "DEV_" plus 8 characters drawn by SecureRandom from 36 uppercase
            // letters and digits, 12 characters in all.
            val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
            val random = SecureRandom()
            val suffix = buildString(8) {
                repeat(8) {
                    append(alphabet[random.nextInt(alphabet.length)])
                }
            }
            return "DEV_$suffix"
        }

        fun generateDeviceToken(length: Int = 12): String {
            // The 57-character alphabet leaves out I, O, l, 0 and 1.
            val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789"
            val random = SecureRandom()
            // The requested length is clamped to 8..32: 4 gives an 8-character token, 64 gives 32,
            // and the default is 12.
            val len = length.coerceIn(8, 32)
            return buildString(len) {
                repeat(len) { append(alphabet[random.nextInt(alphabet.length)]) }
            }
        }
    }
}
