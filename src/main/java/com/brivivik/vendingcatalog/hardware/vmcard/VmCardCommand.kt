/*
 * Builds VMCard command frames as hex strings. buildA9Dispense range-checks each field, writes
 * them in the A9 layout and finishes the frame with VmCardCrc16.hexVerification and the FE end
 * byte. The spaced variant and the SPRINGS case of buildDispenseCommand both reuse it. The
 * LATTICES and PEDRAIL cases splice caller strings into fixed headers without checks, and
 * VirtualMcu echoes the DEFAULT_ constants in its simulated replies.
 */
package com.brivivik.vendingcatalog.hardware.vmcard

/**
 * 指令產生器。
 *
 * A9 指令框架：FF 0F 地址 A9 Yn Xn 開關信號 個數 開關等待 掉貨等待 光柵延時 電流限制 CRC16 FE。
 */
object VmCardCommand {
    const val DEFAULT_SWITCH_SIGNAL = 0x0A

    private const val ADDRESS_MACHINE = "01"

    /** 範例：Y=01 / X=01、數量 3。 */
    const val EXAMPLE_A9_Y1_X1_QTY3 = "FF 0F 00 A9 01 01 0A 03 06 03 00 00 F4 7A FE"

    /** 範例：Y=01 / X=01、數量 1 → CRC 4D FD。 */
    const val EXAMPLE_A9_MANUAL_Y1_X1 = "FF 0F 00 A9 01 01 0A 01 05 03 00 05 4D FD FE"

    /** A9 各參數預設值。 */
    const val DEFAULT_WAIT_TRIGGER_SEC = 0x05
    const val DEFAULT_DROP_WAIT_SEC = 0x00
    const val DEFAULT_GRATING_DELAY = 0x00
    const val DEFAULT_CURRENT_LIMIT = 0x05

    /**
     * A9 出貨指令（含 CRC 與 FE）。
     */
    fun buildA9Dispense(
        channelY: Int,
        channelX: Int,
        quantity: Int,
        address: Int = 0x00,
        switchSignal: Int = DEFAULT_SWITCH_SIGNAL,
        waitTriggerSec: Int = DEFAULT_WAIT_TRIGGER_SEC,
        dropWaitSec: Int = DEFAULT_DROP_WAIT_SEC,
        gratingDelay: Int = DEFAULT_GRATING_DELAY,
        currentLimit: Int = DEFAULT_CURRENT_LIMIT,
    ): String {
        // Each field must fit in one byte. A value outside 0..255 throws IllegalArgumentException
        // with the matching message before anything is built.
        require(channelY in 0..255) { "Yn 須為 0–255" }
        require(channelX in 0..255) { "Xn 須為 0–255" }
        require(quantity in 1..255) { "出貨個數須為 1–255" }
        require(address in 0..255) { "地址須為 0–255" }
        require(switchSignal in 0..255) { "開關信號須為 0–255" }
        require(waitTriggerSec in 0..255) { "開關等待須為 0–255" }
        require(dropWaitSec in 0..255) { "掉貨等待須為 0–255" }
        require(gratingDelay in 0..255) { "光柵延時須為 0–255" }
        require(currentLimit in 0..255) { "電流限制須為 0–255" }
        // The append order follows the frame layout above, with the switch signal placed before
        // the count. The length byte is fixed at 0F, and each value is written through toHexByte.
        val body = buildString {
            append("FF0F")
            append(VmCardHex.toHexByte(address))
            append("A9")
            append(VmCardHex.toHexByte(channelY))
            append(VmCardHex.toHexByte(channelX))
            append(VmCardHex.toHexByte(switchSignal))
            append(VmCardHex.toHexByte(quantity))
            append(VmCardHex.toHexByte(waitTriggerSec))
            append(VmCardHex.toHexByte(dropWaitSec))
            append(VmCardHex.toHexByte(gratingDelay))
            append(VmCardHex.toHexByte(currentLimit))
        }
        // FE is added after hexVerification's output, giving the complete frame described in the
        // KDoc.
        return VmCardCrc16.hexVerification(body) + FRAME_END
    }

    /**
     * 同 [buildA9Dispense]，以空白分隔位元組。
     */
    fun buildA9DispenseHexSpaced(
        channelY: Int,
        channelX: Int,
        quantity: Int,
        address: Int = 0x00,
        switchSignal: Int = DEFAULT_SWITCH_SIGNAL,
        waitTriggerSec: Int = DEFAULT_WAIT_TRIGGER_SEC,
        dropWaitSec: Int = DEFAULT_DROP_WAIT_SEC,
        gratingDelay: Int = DEFAULT_GRATING_DELAY,
        currentLimit: Int = DEFAULT_CURRENT_LIMIT,
    ): String =
        VmCardFrameAnalyzer.formatSpaced(
            buildA9Dispense(
                channelY,
                channelX,
                quantity,
                address,
                switchSignal,
                waitTriggerSec,
                dropWaitSec,
                gratingDelay,
                currentLimit,
            )
        )

    /**
     * 依機型組出貨指令（含 CRC + FE）。
     */
    fun buildDispenseCommand(
        machineType: VmCardMachineType,
        channelY: String,
        channelX: String,
        turn: String,
        pedrailValue: String,
    ): String = when (machineType) {
        // The inputs are hex text, so a Y of "0A" means channel 10. Invalid hex throws
        // NumberFormatException, a turn of 0 is raised to 1, and values above FF fail the checks
        // in buildA9Dispense.
        VmCardMachineType.SPRINGS ->
            buildA9Dispense(channelY.toInt(16), channelX.toInt(16), turn.toInt(16).coerceAtLeast(1))

        // These frames use the fixed address 01 and insert channelY, channelX and pedrailValue
        // verbatim without validation. turn is not used for them.
        VmCardMachineType.LATTICES -> frame("FF0A01A20B$channelY$channelX")
        VmCardMachineType.PEDRAIL -> frame("FF0C01A40B$channelY${channelX}${pedrailValue}03")
    }

    private fun frame(bodyWithoutCrc: String): String =
        VmCardCrc16.hexVerification(bodyWithoutCrc) + FRAME_END

    private const val FRAME_END = "FE"
}
