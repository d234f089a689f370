package com.brivivik.vendingcatalog.ui

import androidx.lifecycle.ViewModel
import com.brivivik.vendingcatalog.hardware.ttlboard.TtlVendingDispenseMode
import com.brivivik.vendingcatalog.hardware.vmcard.VirtualMcu
import com.brivivik.vendingcatalog.hardware.vmcard.VmCardMachineType

class CatalogViewModel : ViewModel() {

    /**
     * Channel, turn and pedrail values are plain strings, so a caller must parse them before use.
     */
    data class SerialTestParams(
        val devicePath: String,
        val baudRate: Int,
        val machineType: VmCardMachineType,
        val channelY: String,
        val channelX: String,
        val turn: String,
        val pedrailValue: String,
    )

    /**
     * Only the first five fields lack defaults, so every caller must supply them. By default the
     * VM card port is /dev/ttyS1 at 9600 baud and the TTL port is /dev/ttyS5 at 115200. Channel,
     * turn and timing values stay as typed text and are never checked here.
     */
    data class SettingsFormState(
        val deviceUid: String,
        val apiBase: String,
        val payBase: String,
        val deviceToken: String,
        val useMock: Boolean,
        val idleTimeoutSeconds: Int = 30,
        val deviceDisplayName: String = "",
        val showSystemNavigationBar: Boolean = false,
        val newSettingsPassword: String = "",
        val confirmSettingsPassword: String = "",
        val serialDevicePath: String = "/dev/ttyS1",
        val serialBaudRate: Int = 9600,
        val vmCardMachineType: VmCardMachineType = VmCardMachineType.SPRINGS,
        val vmCardChannelY: String = "1",
        val vmCardChannelX: String = "1",
        val vmCardTurn: String = "1",
        val vmCardPedrailValue: String = "1",
        val ttlDevicePath: String = "/dev/ttyS5",
        val ttlBaudRate: Int = 115200,
        val ttlDispenseMode: TtlVendingDispenseMode = TtlVendingDispenseMode.SPRING,
        val ttlAddressCode: String = "0",
        val ttlChannel: String = "1",
        val ttlTriggerTimeSec: String = "8",
        val ttlDropTimeSec: String = "0",
        val virtualMcuEnabled: Boolean = false,
        val virtualMcuScenario: VirtualMcu.Scenario = VirtualMcu.Scenario.SuccessA1,
        val wifiSsid: String = "EXAMPLE_SSID",
        val wifiPassword: String = "WIFI_PASSWORD_PLACEHOLDER",
        val wifiPwdType: Int = 2,
    )
}
