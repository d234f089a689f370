/*
 * Plain JUnit checks, with no Robolectric runner, of the frame builders and parsers for the two
 * board protocols. For VM card A9 frames it checks the CRC16 and FE end byte, the reading of
 * replies, and a VirtualMcu reply checked against the lane sent. For TTL it checks frames, their
 * ack and their result. withCrc turns a hand-written reply body into a frame with its checksum.
 */
package com.brivivik.vendingcatalog.hardware

import com.brivivik.vendingcatalog.hardware.ttlboard.TtlVendingCommand
import com.brivivik.vendingcatalog.hardware.ttlboard.TtlVendingDispenseMode
import com.brivivik.vendingcatalog.hardware.ttlboard.TtlVendingDispenseStatus
import com.brivivik.vendingcatalog.hardware.ttlboard.TtlVendingFrameAnalyzer
import com.brivivik.vendingcatalog.hardware.ttlboard.TtlVendingManualExamples
import com.brivivik.vendingcatalog.hardware.ttlboard.TtlVendingResponseParser
import com.brivivik.vendingcatalog.hardware.ttlboard.TtlVendingRxFrames
import com.brivivik.vendingcatalog.hardware.vmcard.VirtualMcu
import com.brivivik.vendingcatalog.hardware.vmcard.VmCardCommand
import com.brivivik.vendingcatalog.hardware.vmcard.VmCardCrc16
import com.brivivik.vendingcatalog.hardware.vmcard.VmCardDispenseStatus
import com.brivivik.vendingcatalog.hardware.vmcard.VmCardFrameAnalyzer
import com.brivivik.vendingcatalog.hardware.vmcard.VmCardHex
import com.brivivik.vendingcatalog.hardware.vmcard.VmCardResponseParser
import com.brivivik.vendingcatalog.hardware.vmcard.VmCardSerialManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DispenseFramesTest {
    /**
     * Appends the body's CRC16, as calculateCrc16 returns it, and the FE end byte, so parse sees a
     * complete checksummed reply.
     */
    private fun withCrc(body: String): String {
        val bytes = VmCardHex.hexStringToBytes(body)
        return VmCardHex.bytesToHex(bytes) + VmCardCrc16.calculateCrc16(bytes) + "FE"
    }

    @Test
    fun vmCardA9FrameCarriesItsCrcAndTheBoardReplyIsRead() {
        // Normalised so it compares in the same form buildA9Dispense returns.
        val example = VmCardFrameAnalyzer.normalizeHex(VmCardCommand.EXAMPLE_A9_Y1_X1_QTY3)
        assertEquals(example, VmCardCommand.buildA9Dispense(1, 1, 3, waitTriggerSec = 6, dropWaitSec = 3, currentLimit = 0))
        assertTrue(VmCardFrameAnalyzer.analyze(VmCardCommand.buildA9DispenseHexSpaced(12, 16, 2), strictChecksum = true).ok)
        // dropLast(6) removes 6 hex characters, that is, the 2 CRC bytes and FE. "0000FE" restores
        // the length but not the checksum, so strict analysis must fail.
        val corrupted = example.dropLast(6) + "0000FE"
        assertFalse(VmCardFrameAnalyzer.analyze(corrupted, strictChecksum = true).ok)

        val ok = VmCardResponseParser.parse(withCrc("FF1300A901010A0105000005010102A1"))!!
        assertEquals(VmCardDispenseStatus.Success, ok.status)
        assertEquals(1, ok.echoRow)
        assertEquals(1, ok.echoCol)
        // This reply differs from the success one only in its last four body bytes; it parses as
        // Failed and is flagged for a retry.
        val zeroAmp = VmCardResponseParser.parse(withCrc("FF1300A901010A0105000005000000A3"))!!
        assertEquals(VmCardDispenseStatus.Failed, zeroAmp.status)
        assertTrue(VmCardResponseParser.shouldRetryZeroAmp(zeroAmp))
        assertEquals(VmCardDispenseStatus.Failed, VmCardResponseParser.parse("FF 06 00 FB A1 FE")!!.status)
        // Bytes that cannot be placed still give a result, with status Unknown, and not null.
        assertEquals(VmCardDispenseStatus.Unknown, VmCardResponseParser.parse("01 02 03")!!.status)
    }

    @Test
    fun virtualMcuRepliesAreCheckedAgainstTheLaneSent() {
        // scenario is static state on VirtualMcu, so it is set before the simulated dispense reads
        // it.
        VirtualMcu.scenario = VirtualMcu.Scenario.SuccessA1
        val tx = VmCardCommand.buildA9Dispense(2, 3, 1)
        val reply = VirtualMcu.simulateA9Dispense(tx, VmCardFrameAnalyzer.formatSpaced(tx))
        assertEquals(VmCardDispenseStatus.Success, reply.status)
        val otherLane = VmCardHex.hexStringToBytes(VmCardCommand.buildA9Dispense(2, 4, 1))
        // The reply echoes the lane of buildA9Dispense(2, 3, 1). Checked against the frame for (2,
        // 4, 1), the echo no longer matches and Success becomes Failed.
        assertEquals(VmCardDispenseStatus.Failed, VmCardSerialManager.annotateEchoMismatch(reply, otherLane).status)
    }

    @Test
    fun ttlFrameIsBuiltAnalysedAndItsAckAndResultRead() {
        assertEquals(
            TtlVendingFrameAnalyzer.MANUAL_EXAMPLE_CH1,
            TtlVendingManualExamples.exampleForChannel(1, dropDetect = true)!!.replace(" ", ""),
        )
        // analyze with true must accept the built frame.
        val frame = TtlVendingCommand.buildDispenseHexSpaced(TtlVendingDispenseMode.SPRING, 0, 5, 8, 0)
        assertTrue(TtlVendingFrameAnalyzer.analyze(frame, true).ok)

        val ack = "0D2417" + "00F060" + "3132333435363738393031323334" + "000D0A"
        val result = VmCardHex.hexStringToBytes(TtlVendingFrameAnalyzer.MANUAL_EXAMPLE_CH1)
        // The channel-1 manual example, with bytes 7 and 8 set to 01, serves as the result frame.
        result[7] = 0x01
        result[8] = 0x01
        // The ack and the result joined with a space, like a raw RX log. hasAckFrame finds the
        // ack, and the whole log parses as Success.
        val log = "$ack ${VmCardHex.bytesToHex(result)}"
        assertTrue(TtlVendingRxFrames.hasAckFrame(log))
        assertEquals(TtlVendingDispenseStatus.Acknowledged, TtlVendingResponseParser.parse(ack)!!.status)
        assertEquals(TtlVendingDispenseStatus.Success, TtlVendingResponseParser.parse(log)!!.status)
        // An echoed dispatch frame (1 s trigger, 5 s drop check) after the ack is no result yet.
        val echo = TtlVendingCommand.buildDispenseHexSpaced(TtlVendingDispenseMode.SPRING, 0, 5, 1, 5)
        assertEquals(TtlVendingDispenseStatus.Acknowledged, TtlVendingResponseParser.parse("$ack $echo")!!.status)
        // With byte 7 set to 0E instead, the same result frame parses as Failed.
        result[7] = 0x0E
        assertEquals(TtlVendingDispenseStatus.Failed, TtlVendingResponseParser.parse(VmCardHex.bytesToHex(result))!!.status)
    }
}
