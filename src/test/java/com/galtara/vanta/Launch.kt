/*
 * Launches MainActivity through the package's launcher intent and prints the text of every node on
 * its first screen. It asserts nothing, so it fails only if the launch or the node query throws.
 */
package com.galtara.vanta

import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Starts the app as the launcher would and prints the texts on its first screen: mvn -q test -Dtest=Launch */
@RunWith(AndroidJUnit4::class)
class Launch {
    /**
     * An empty compose rule starts no activity of its own; it reads the content of whatever
     * activity ActivityScenario launches.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val app: Application = ApplicationProvider.getApplicationContext()
        // The !! fails the test if the manifest declares no launcher activity.
        ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        // A node can hold several text values; they are joined with spaces and printed one line
        // per node.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .forEach { println(it.config[SemanticsProperties.Text].joinToString(" ")) }
    }
}
