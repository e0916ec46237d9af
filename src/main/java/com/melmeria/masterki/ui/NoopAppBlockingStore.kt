/*
 * Provides an app-blocking data source that stores nothing: reads return a default state or empty
 * lists, and each setter builds a fresh default state with only the given field set.
 */
package com.melmeria.masterki.ui

import com.melmeria.masterki.anki.ReviewDeckOption
import com.melmeria.masterki.appblocking.AppBlockingDataSource
import com.melmeria.masterki.appblocking.AppBlockingSelectableApp
import com.melmeria.masterki.appblocking.AppBlockingSettingsState

internal object NoopAppBlockingStore : AppBlockingDataSource {
    override fun refresh(): AppBlockingSettingsState = AppBlockingSettingsState()
    override fun listAvailableApps(): List<AppBlockingSelectableApp> = emptyList()
    override fun listAvailableDecks(): List<ReviewDeckOption> = emptyList()
    /**
     * Earlier calls are not remembered, so calling setEnabled and then setSelectedDeckIds returns
     * a state whose isEnabled is back at its default value.
     */
    override fun setEnabled(enabled: Boolean): AppBlockingSettingsState = AppBlockingSettingsState(isEnabled = enabled)
    override fun setSelectedDeckIds(deckIds: Set<Long>): AppBlockingSettingsState = AppBlockingSettingsState(selectedDeckIds = deckIds)
    override fun setBlockedPackages(packages: Set<String>): AppBlockingSettingsState = AppBlockingSettingsState(blockedPackages = packages)
}
