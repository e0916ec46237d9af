/*
 * Reads and stores one optional default deck id.
 */
package com.melmeria.masterki.background

interface PreferredDeckDataSource {
    fun get(): Long?
    fun set(deckId: Long)
}
