package com.melmeria.masterki.appblocking

/**
 * The monitor reads these on every poll, so changes take effect within about a second.
 */
interface AppBlockingSettingsDataSource {
    var blockedPackages: Set<String>
    var selectedDeckIds: Set<Long>
    var isEnabled: Boolean
}
