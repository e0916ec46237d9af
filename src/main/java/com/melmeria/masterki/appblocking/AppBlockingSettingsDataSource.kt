/*
 * Reads and writes the blocking settings: blocked package names, selected deck ids and the on
 * switch.
 */
package com.melmeria.masterki.appblocking

interface AppBlockingSettingsDataSource {
    fun getBlockedPackages(): Set<String>
    fun setBlockedPackages(packages: Set<String>)
    fun getSelectedDeckIds(): Set<Long>
    fun setSelectedDeckIds(deckIds: Set<Long>)
    fun isEnabled(): Boolean
    fun setEnabled(enabled: Boolean)
}

// Property-style reads, as the monitor service uses them.
val AppBlockingSettingsDataSource.blockedPackages: Set<String> get() = getBlockedPackages()
val AppBlockingSettingsDataSource.selectedDeckIds: Set<Long> get() = getSelectedDeckIds()
/**
 * The property has no parentheses, so it doesn't clash with the member function isEnabled(), and
 * each read calls that function again.
 */
val AppBlockingSettingsDataSource.isEnabled: Boolean get() = isEnabled()
