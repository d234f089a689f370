/*
 * Four settings sections that take their localized title and hint from AppStrings and collect
 * their tabs from SettingsTab.
 */
package com.brivivik.vendingcatalog.ui.settings

import com.brivivik.vendingcatalog.ui.i18n.AppStrings

enum class SettingsGroup {
    Daily, Server, Rs232, Ttl;

    fun label(strings: AppStrings): String = when (this) {
        Daily -> strings.settingsGroupDaily
        Server -> strings.settingsGroupServer
        Rs232 -> strings.settingsGroupRs232
        Ttl -> strings.settingsGroupTtl
    }

    fun hint(strings: AppStrings): String = when (this) {
        Daily -> strings.settingsGroupDailyHint
        Server -> strings.settingsGroupServerHint
        Rs232 -> strings.settingsGroupRs232Hint
        Ttl -> strings.settingsGroupTtlHint
    }

    /**
     * Recomputed on each call and kept in SettingsTab declaration order; a group with no matching
     * tabs yields an empty list.
     */
    fun tabs(): List<SettingsTab> = SettingsTab.entries.filter { it.group == this }
}
