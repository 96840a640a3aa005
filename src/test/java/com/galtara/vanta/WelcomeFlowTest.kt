/*
 * Drives the welcome flow under Robolectric. Each test launches MainActivity through its launcher
 * intent, taps buttons by their text and checks the "NN / 06" step counter. Shadows supply the
 * active network, an installed Google services package and the record of started activities.
 * Stored results are read back from the "vanta" SharedPreferences file or through loadSavedAi.
 * Every launched scenario is kept so that it can be closed after the test.
 */
package com.galtara.vanta

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.provider.Settings
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galtara.vanta.core.Byo
import com.galtara.vanta.welcome.Accents
import com.galtara.vanta.welcome.Setup
import com.galtara.vanta.welcome.loadSavedAi
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class WelcomeFlowTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    /** Starts the app the way the launcher does. */
    private fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
            .also { scenarios += it }

    // An activity left open keeps its endless animations running into the next test.
    @After fun closeActivities() = scenarios.forEach { it.close() }

    /**
     * Clicks happen in the given order, and each text must match exactly one node or the click
     * fails.
     */
    private fun tap(vararg texts: String) = texts.forEach { rule.onNodeWithText(it).performClick() }
    private fun shows(vararg texts: String) = texts.forEach { rule.onNodeWithText(it).assertExists() }
    /**
     * Back goes through the dispatcher, so registered callbacks run before the activity's default
     * of finishing.
     */
    private fun back(scenario: ActivityScenario<MainActivity>) =
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    /**
     * onActivity runs its block synchronously, so the local is set before it is returned.
     */
    private fun finishing(scenario: ActivityScenario<MainActivity>): Boolean {
        var finishing = false
        scenario.onActivity { finishing = it.isFinishing }
        return finishing
    }
    /**
     * Polls for up to 5000 ms for text that appears only after asynchronous work, and throws on
     * timeout.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Indexes editable nodes in tree order; the AI test treats 0 as the base URL and 1 as the API
     * key.
     */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]

    @Test fun startShowsTheLitWordmarkAndBeginMovesOn() {
        launch()
        shows("01 / 06", "VANTA")
        tap("Begin")
        shows("02 / 06", "Connect")
    }

    /**
     * Without the Google services package, "Skip for now" on step 02 is expected to land on 04,
     * and Back from 04 to return to 02.
     */
    @Test fun buttonsMoveForwardBackMovesBackAndAbsentGoogleIsSkippedBothWays() {
        val scenario = launch()
        tap("Begin", "Skip for now")
        shows("04 / 06", "Your accent")
        back(scenario)
        shows("02 / 06")
        back(scenario)
        shows("01 / 06")
        // The first step has nowhere to go back to: Back leaves the app.
        back(scenario)
        assertTrue(finishing(scenario))
    }

    @Test fun wifiStepFollowsTheNetworkCallbackAndOpensThePanel() {
        launch()
        tap("Begin")
        shows("Not connected", "No network yet", "Skip for now")
        tap("Choose a network")
        // The Wi-Fi settings panel is expected to be started and is read from Robolectric's
        // record.
        assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(app).nextStartedActivity.action)

        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = NetworkCapabilities.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED)
            .setTransportInfo(WifiInfo.Builder().setSsid("Home".toByteArray()).build())
            .build()
        // Gives the active network Wi-Fi capabilities with the SSID "Home"; the step is expected
        // to switch to Connected.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shows("Connected", "Home")
        tap("Continue")
        shows("04 / 06")
    }

    @Test fun googleStepShowsWhenPresentAndOpensTheAddAccountScreen() {
        // Installing a package with this name is what makes step 03 appear.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        val scenario = launch()
        tap("Begin", "Skip for now")
        shows("03 / 06")
        tap("Sign in")
        val intent: Intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_ADD_ACCOUNT, intent.action)
        // The account type restricts the add-account screen to Google accounts.
        assertArrayEquals(arrayOf("com.google"), intent.getStringArrayExtra(Settings.EXTRA_ACCOUNT_TYPES))
        tap("Continue")
        shows("04 / 06")
        back(scenario)
        shows("03 / 06")
    }

    @Test fun accentSwatchShowsItsNameAndIsStored() {
        launch()
        tap("Begin", "Skip for now")
        shows("Void cyan")
        // The fourth clickable node is expected to be the swatch for Accents[3], named Ember.
        rule.onAllNodes(hasClickAction())[3].performClick()
        shows("Ember")
        val prefs = app.getSharedPreferences("vanta", Context.MODE_PRIVATE)
        // The stored value is polled rather than read once, since the write may land after the
        // click.
        rule.waitUntil(5_000) { prefs.getInt("accent", 0) == Accents[3].argb }
        tap("Continue")
        shows("05 / 06")
    }

    @Test fun aiStepValidatesStoresAndLoadsItsSettings() {
        val first = launch()
        // Save on empty fields is expected to show the base-URL error and stay on the step.
        tap("Begin", "Skip for now", "Continue", "Save")
        shows("Enter a base URL.")
        field(0).performTextInput("https://zo.example.com/")
        // The error clears as soon as a URL is typed, without another Save.
        rule.onNodeWithText("Enter a base URL.").assertDoesNotExist()
        field(1).performTextInput("sk-test")
        tap("Zo", "Save")
        waitFor("06 / 06")
        assertEquals(Setup.Ai(Byo.Provider.ZO, "https://zo.example.com", "sk-test"), loadSavedAi(app))
        // Relaunching after closing checks that the saved URL is loaded back into the field.
        first.close()

        launch()
        tap("Begin", "Skip for now", "Continue")
        waitFor("https://zo.example.com")
    }

    @Test fun railStepShowsTheGesturesAndFinishEndsTheFlow() {
        val scenario = launch()
        tap("Begin", "Skip for now", "Continue", "Skip")
        shows("06 / 06", "Meet the rail", "Swipe up", "Home", "Long-press power", "Vanta Voice")
        // Skip stores nothing, so loadSavedAi falls back to an empty base URL.
        assertEquals("", loadSavedAi(app).baseUrl)
        tap("Finish")
        assertTrue(finishing(scenario))
    }
}
