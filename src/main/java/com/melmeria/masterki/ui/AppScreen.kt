/*
 * Names each screen the UI can show, one constant per screen.
 */
package com.melmeria.masterki.ui

enum class AppScreen {
    HOME,
    PASTE_TEXT,
    TYPE_TEXT,
    COMPOSER,
    CARD_PREVIEW,
    APP_BLOCKING_SETTINGS,
    APP_BLOCKING_APPS,
    APP_BLOCKING_DECKS,
    REVIEW_DECKS,
    REVIEW_SESSION,
    SETTINGS
}
