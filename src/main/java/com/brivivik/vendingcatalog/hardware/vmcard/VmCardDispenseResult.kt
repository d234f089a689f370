package com.brivivik.vendingcatalog.hardware.vmcard

/**
 * 單次發卡送出後的解讀。
 */
data class VmCardDispenseResult(
    val sentHex: String,
    val responseHex: String?,
    val status: VmCardDispenseStatus,
    val message: String,
    /** raw 電流 */
    val currentRaw: Int? = null,
    val currentAmp: String? = null,
    /** A9 狀態碼 */
    val a9Status: Int? = null,
    val echoRow: Int? = null,
    val echoCol: Int? = null,
    val zeroAmpRetried: Boolean = false,
)
