/*
 * Builds example dispense frames through TtlVendingCommand with fixed spring mode, address 0 and
 * example times; only the channel and the drop-detect flag vary.
 */
package com.brivivik.vendingcatalog.hardware.ttlboard

/**
 * 手冊範例幀：彈簧機、地址 0、觸發 8 秒、訂單號預設值。
 */
object TtlVendingManualExamples {
    private const val EXAMPLE_TRIGGER_SEC = 8
    private const val EXAMPLE_DROP_SEC = 10

    /**
     * 指定貨道的手冊範例（空白分隔）；掉貨檢測關閉時掉貨時間為 0。貨道 1 即
     * [TtlVendingFrameAnalyzer.MANUAL_EXAMPLE_CH1]。貨道不在 1–255 時為 null。
     */
    fun exampleForChannel(channel: Int, dropDetect: Boolean): String? = runCatching {
        // runCatching turns any exception from the builder into null.
        TtlVendingCommand.buildDispenseHexSpaced(
            mode = TtlVendingDispenseMode.SPRING,
            addressCode = 0,
            channel = channel,
            triggerTimeSec = EXAMPLE_TRIGGER_SEC,
            dropTimeSec = if (dropDetect) EXAMPLE_DROP_SEC else 0,
        )
    }.getOrNull()
}
