/*
 * Checks that MainActivity opens on the home screen, with its four entry buttons shown, after the
 * StandIns rule (set up first, as the outer rule) has prepared the app.
 */
package com.melmeria.masterki

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.melmeria.masterki.stubs.StandIns
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0) val standIns = StandIns()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnHome() {
        compose.onNodeWithText("Paste to AI").assertExists()
        compose.onNodeWithText("Type to AI").assertExists()
        compose.onNodeWithText("Manual").assertExists()
        compose.onNodeWithText("Review mode").assertExists()
    }
}
