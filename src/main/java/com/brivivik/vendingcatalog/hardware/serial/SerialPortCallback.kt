/*
 * Receives the bytes read from a serial device, named by its path.
 */
package com.brivivik.vendingcatalog.hardware.serial

/** 串口資料回調。 */
fun interface SerialPortCallback {
    fun onReadData(device: String, data: ByteArray, offset: Int, len: Int): Int
}
