package com.brivivik.vendingcatalog

import android.app.Application
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brivivik.vendingcatalog.data.DevicePreferences
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start (README): the backend stand-in, then MainActivity as the launcher opens it. After
 * the first screen and after each tap of -Dvending.taps ('|' between taps: a text, or @x,y in dp,
 * with *N to repeat it) it saves
 * target/start/NN.png and prints the texts on screen. -Dvending.mock=false shows the backend's
 * catalog; -Dvending.broker=127.0.0.1 points MQTT at this machine's broker; -Dvending.board=true starts
 * the board stand-ins and puts their pseudo-terminals into the serial and TTL path settings.
 * -Dvending.installAllowed=true stands in for the user's switch on the system's "install unknown apps"
 * screen. After each step it also prints the activities that the app started since the step before.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w540dp-h960dp-port-xhdpi")
class StartRun {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** -Dvending.board=true: the board stand-ins, one for RS232 and one for TTL. */
    private val boards = if (System.getProperty("vending.board").toBoolean()) List(2) { BoardStandIn() } else emptyList()

    @After
    fun stopBoards() = boards.forEach { it.close() }

    @Test
    fun start() {
        BackendStandIn().use { backend ->
            val preferences = DevicePreferences(app)
            preferences.apiBaseUrl = backend.base
            preferences.useMockData = System.getProperty("vending.mock", "true").toBoolean()
            System.getProperty("vending.deviceUid")?.let { preferences.deviceUid = it }
            System.getProperty("vending.broker")?.let { preferences.mqttBrokerHost = it }
            System.getProperty("vending.serial")?.let { preferences.serialDevicePath = it; preferences.ttlDevicePath = it }
            if (boards.isNotEmpty()) {
                preferences.serialDevicePath = boards[0].path
                preferences.ttlDevicePath = boards[1].path
                println("board stand-ins: RS232 ${boards[0].path}, TTL ${boards[1].path}")
            }
            if (System.getProperty("vending.installAllowed").toBoolean()) {
                shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            }
            println("backend stand-in: ${backend.base}")
            ActivityScenario.launch(MainActivity::class.java).use {
                show(0, "start")
                System.getProperty("vending.taps").orEmpty().split('|').filter { it.isNotBlank() }
                    .forEachIndexed { index, tap ->
                        val text = tap.substringBeforeLast('*')
                        repeat(if ('*' in tap) tap.substringAfterLast('*').toInt() else 1) { tapOn(text) }
                        show(index + 1, "tap \"$tap\"")
                    }
            }
        }
    }

    /** A text on screen (whole, else a part), or "@x,y": a point in dp from the top left of the screen. */
    private fun tapOn(text: String) {
        if (!text.startsWith("@")) {
            val exact = compose.onAllNodesWithText(text, useUnmergedTree = true)
            val nodes = if (exact.fetchSemanticsNodes().isNotEmpty()) exact else compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true)
            nodes.onFirst().performClick()
            return
        }
        val (x, y) = text.drop(1).split(',').map { it.trim().toFloat() }
        compose.onAllNodes(isRoot()).onFirst().performTouchInput { click(Offset(x.dp.toPx(), y.dp.toPx())) }
        compose.waitForIdle()
    }

    private fun show(step: Int, what: String) {
        compose.waitForIdle()
        Thread.sleep(System.getProperty("vending.settleMs", "1500").toLong())
        compose.waitForIdle()
        val file = File("target/start/%02d.png".format(step))
        Screens.capture(file)
        println("== $what: ${file.path}")
        Screens.texts(compose).forEach { println("   $it") }
        generateSequence { shadowOf(app).nextStartedActivity }.forEach {
            println("   started activity: action=${it.action} type=${it.type} data=${it.data}")
        }
    }
}
