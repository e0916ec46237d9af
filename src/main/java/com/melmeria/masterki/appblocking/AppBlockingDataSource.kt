/*
 * Contract for the settings screen: read the state, list the apps and decks to choose from, and
 * three setters that each return the updated state.
 */
package com.melmeria.masterki.appblocking

import com.melmeria.masterki.anki.ReviewDeckOption

interface AppBlockingDataSource {
    fun refresh(): AppBlockingSettingsState
    fun listAvailableApps(): List<AppBlockingSelectableApp>
    fun listAvailableDecks(): List<ReviewDeckOption>
    fun setEnabled(enabled: Boolean): AppBlockingSettingsState
    fun setSelectedDeckIds(deckIds: Set<Long>): AppBlockingSettingsState
    fun setBlockedPackages(packages: Set<String>): AppBlockingSettingsState
}
