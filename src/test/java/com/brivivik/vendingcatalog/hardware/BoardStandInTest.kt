package com.brivivik.vendingcatalog.hardware

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.brivivik.vendingcatalog.BoardStandIn
import com.brivivik.vendingcatalog.data.AppUpdateRepository
import com.brivivik.vendingcatalog.data.CatalogCache
import com.brivivik.vendingcatalog.data.CatalogRepository
import com.brivivik.vendingcatalog.data.DevicePreferences
import com.brivivik.vendingcatalog.data.NetworkConnectivityObserver
import com.brivivik.vendingcatalog.hardware.ttlboard.TtlVendingDispenseStatus
import com.brivivik.vendingcatalog.hardware.ttlboard.TtlVendingFrameAnalyzer
import com.brivivik.vendingcatalog.hardware.ttlboard.TtlVendingManualExamples
import com.brivivik.vendingcatalog.hardware.ttlboard.TtlVendingResponseParser
import com.brivivik.vendingcatalog.hardware.ttlboard.TtlVendingRxReport
import com.brivivik.vendingcatalog.hardware.ttlboard.TtlVendingSerialManager
import com.brivivik.vendingcatalog.hardware.vmcard.VmCardCommand
import com.brivivik.vendingcatalog.hardware.vmcard.VmCardDispenseStatus
import com.brivivik.vendingcatalog.hardware.vmcard.VmCardResponseParser
import com.brivivik.vendingcatalog.hardware.vmcard.VmCardSerialManager
import com.brivivik.vendingcatalog.ui.CatalogViewModel
import com.brivivik.vendingcatalog.ui.i18n.AppLocale
import com.brivivik.vendingcatalog.ui.i18n.AppStrings
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** The Settings tabs' RS232 and TTL calls of the view model against the board stand-in's pseudo-terminal. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BoardStandInTest {
    /**
     * Built with the test instance, so every test talks to a fresh pseudo-terminal.
     */
    private val board = BoardStandIn()
    /**
     * A private store, so store.clear() in tearDown clears the view model made for this test.
     */
    private val store = ViewModelStore()
    private lateinit var preferences: DevicePreferences
    private lateinit var vm: CatalogViewModel

    @Before
    fun setUp() {
        BoardStandIn.freeMotorSlot()
        val context = ApplicationProvider.getApplicationContext<Application>()
        preferences = DevicePreferences(context)
        preferences.serialDevicePath = board.path
        preferences.ttlDevicePath = board.path
        val factory = CatalogViewModel.factory(
            CatalogRepository(preferences, CatalogCache(context)),
            AppUpdateRepository(preferences),
            preferences,
            NetworkConnectivityObserver(context),
        )
        vm = ViewModelProvider(store, factory)[CatalogViewModel::class.java]
    }

    @After
    fun tearDown() = runBlocking {
        // The managers are called as objects, so an open port would outlive the test unless it is
        // closed here, before the board process goes.
        VmCardSerialManager.close()
        TtlVendingSerialManager.close()
        store.clear()
        board.close()
        BoardStandIn.freeMotorSlot()
    }

    /** What the Serial tab builds from the saved settings. */
    private fun serialParams() = vm.settingsSnapshot().run {
        // Positional: the order must match SerialTestParams' constructor.
        CatalogViewModel.SerialTestParams(serialDevicePath, serialBaudRate, vmCardMachineType, vmCardChannelY, vmCardChannelX, vmCardTurn, vmCardPedrailValue)
    }

    @Test
    fun rs232OpensDispensesAndSendsHexWithTheParsedReport() = runBlocking {
        assertTrue(vm.runSerialOpen(serialParams()).isSuccess)
        assertTrue(VmCardSerialManager.isOpen)

        val dispense = vm.runSerialDispenseTest(serialParams()).getOrThrow()
        // The report is the status line followed by the RX report of the one frame the board
        // answered.
        assertTrue(dispense, dispense.startsWith(VmCardResponseParser.describeStatus(VmCardDispenseStatus.Success)))
        assertTrue(dispense, dispense.endsWith(VmCardResponseParser.buildRxReport(board.sent().single()).joinToString("\n")))

        // The next motor frame waits out the 3 s cooldown on the (held) Android clock.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
        val hex = VmCardCommand.buildA9DispenseHexSpaced(1, 2, 1)
        val sent = vm.runSerialSendHex(CatalogViewModel.SerialSendHexParams(preferences.serialDevicePath, preferences.serialBaudRate, hex)).getOrThrow()
        // One answered frame for the dispense test and one for this send makes two.
        assertEquals(2, board.sent().size)
        assertTrue(sent, sent.startsWith(VmCardResponseParser.describeStatus(VmCardDispenseStatus.Success)))
        assertTrue(sent, sent.endsWith(VmCardResponseParser.buildRxReport(board.sent().last()).joinToString("\n")))
    }

    @Test
    fun ttlSendHexIsAnsweredByAckAndResult() = runBlocking {
        // exampleForChannel returns null for channels it has no example for; channel 1 with drop
        // detection has one.
        val hex = TtlVendingManualExamples.exampleForChannel(1, dropDetect = true)!!
        val report = vm.runTtlSendHex(CatalogViewModel.TtlSendHexParams(preferences.ttlDevicePath, preferences.ttlBaudRate, hex)).getOrThrow()
        // The board answers one TTL frame with two frames, the ack and the result.
        assertEquals(2, board.sent().size)
        assertTrue(report, report.startsWith(TtlVendingResponseParser.describeStatus(TtlVendingDispenseStatus.Success)))
        // Both answered frames are joined into one spaced hex string, the form the report builder
        // takes as RX.
        val rx = TtlVendingFrameAnalyzer.formatSpaced(board.sent().joinToString(""))
        val parsed = TtlVendingRxReport.buildFullReport(TtlVendingFrameAnalyzer.analyze(hex).hexNormalized, rx)
        assertTrue(report, report.endsWith(parsed.joinToString("\n")))
    }

    @Test
    fun ttlListenWithNothingSentHearsNothing() = runBlocking {
        val open = vm.settingsSnapshot().run {
            // Only the path, baud rate and mode come from settings; the remaining values are fixed
            // for this open.
            CatalogViewModel.TtlTestParams(ttlDevicePath, ttlBaudRate, ttlDispenseMode, 0, 1, 8, 0)
        }
        assertTrue(vm.runTtlOpen(open).isSuccess)
        // The expected text is looked up in the saved locale, so the check holds in either
        // language.
        val strings = AppStrings.forLocale(AppLocale.fromCode(preferences.appLocaleCode))
        assertEquals(strings.settingsTtlListenEmpty, vm.runTtlListenRx().getOrThrow())
        // Listening writes nothing, so the board never had a frame to answer.
        assertTrue(board.sent().isEmpty())
    }
}
