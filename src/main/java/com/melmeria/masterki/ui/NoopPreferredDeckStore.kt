/*
 * Supplies a preferred-deck store that never remembers a deck, so get always returns null.
 */
package com.melmeria.masterki.ui

import com.melmeria.masterki.background.PreferredDeckDataSource

internal object NoopPreferredDeckStore : PreferredDeckDataSource {
    override fun get(): Long? = null

    override fun set(deckId: Long) = Unit
}
