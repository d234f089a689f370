/*
 * Lists the settings screen tabs, sorting each into a group and resolving its localized title from
 * the given strings.
 */
package com.brivivik.vendingcatalog.ui.settings

import com.brivivik.vendingcatalog.ui.i18n.AppStrings

enum class SettingsTab {
    Basic,
    Wifi,
    Password,
    Update,
    Connection,
    Serial,
    Rs232Cabinet,
    VirtualMcu,
    Ttl,
    TtlCabinet,
    ;

    /**
     * Computed on each access by an exhaustive when, so a new tab will not compile until it is
     * given a group.
     */
    val group: SettingsGroup
        get() = when (this) {
            Basic, Wifi, Password, Update -> SettingsGroup.Daily
            Connection -> SettingsGroup.Server
            Serial, Rs232Cabinet, VirtualMcu -> SettingsGroup.Rs232
            Ttl, TtlCabinet -> SettingsGroup.Ttl
        }

    /**
     * Also exhaustive, so each new tab needs a matching string.
     */
    fun label(strings: AppStrings): String = when (this) {
        Basic -> strings.settingsTabBasic
        Wifi -> strings.settingsTabWifi
        Password -> strings.settingsTabPassword
        Update -> strings.settingsTabUpdate
        Connection -> strings.settingsTabConnection
        Serial -> strings.settingsTabSerial
        Rs232Cabinet -> strings.settingsTabRs232Cabinet
        VirtualMcu -> strings.settingsTabVirtualMcu
        Ttl -> strings.settingsTabTtl
        TtlCabinet -> strings.settingsTabTtlCabinet
    }
}
