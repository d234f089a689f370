package com.brivivik.vendingcatalog.ui

import androidx.lifecycle.ViewModel
import com.brivivik.vendingcatalog.hardware.ttlboard.TtlVendingDispenseMode
import com.brivivik.vendingcatalog.hardware.vmcard.VirtualMcu
import com.brivivik.vendingcatalog.hardware.vmcard.VmCardMachineType

class CatalogViewModel(
) : ViewModel() {


    /**
     * Channel, turn, address code and timing fields are Strings, while TtlTestParams carries the
     * same values as Int, so they must be parsed before building test parameters.
     */
    data class SettingsFormState(
        val deviceUid: String,
        val apiBase: String,
        val payBase: String,
        val deviceToken: String,
        val useMock: Boolean,
        val idleTimeoutSeconds: Int,
        val deviceDisplayName: String,
        val showSystemNavigationBar: Boolean,
        val newSettingsPassword: String,
        val confirmSettingsPassword: String,
        val serialDevicePath: String,
        val serialBaudRate: Int,
        val vmCardMachineType: VmCardMachineType,
        val vmCardChannelY: String,
        val vmCardChannelX: String,
        val vmCardTurn: String,
        val vmCardPedrailValue: String,
        val ttlDevicePath: String,
        val ttlBaudRate: Int,
        val ttlDispenseMode: TtlVendingDispenseMode,
        val ttlAddressCode: String,
        val ttlChannel: String,
        val ttlTriggerTimeSec: String,
        val ttlDropTimeSec: String,
        val virtualMcuEnabled: Boolean,
        val virtualMcuScenario: VirtualMcu.Scenario,
        val wifiSsid: String,
        val wifiPassword: String,
        val wifiPwdType: Int,
    )

    /**
     * Holds already-parsed numeric values, unlike the String fields of SettingsFormState.
     */
    data class TtlTestParams(
        val devicePath: String,
        val baudRate: Int,
        val dispenseMode: TtlVendingDispenseMode,
        val addressCode: Int,
        val channel: Int,
        val triggerTimeSec: Int,
        val dropTimeSec: Int,
    )

    /**
     * strictChecksum defaults to false, so callers that omit it get the non-strict setting.
     */
    data class TtlSendHexParams(
        val devicePath: String,
        val baudRate: Int,
        val hex: String,
        val strictChecksum: Boolean = false,
    )

}
