/*
 * Opens a serial device through the native serial_port library and wraps the returned descriptor
 * in an input stream and an output stream. It then starts a background thread that polls the input
 * every 5 ms and passes each chunk it reads to the callback, tagged with the device path. Writes
 * are split into pieces of at most 15 bytes, each flushed and followed by a 1 ms pause. The opened
 * flag keeps the read loop running. closePort clears that flag, closes both streams and then calls
 * the native close.
 */
package com.brivivik.vendingcatalog.hardware.serial

import android.util.Log
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.min

/**
 * 串口驅動（對接 serial_port native）。
 */
class SerialPort(private val callback: SerialPortCallback?) {
    /**
     * Set true only after native open returns a descriptor, and ReadThread loops only while it
     * stays true.
     */
    private var opened = false
    private var fd: FileDescriptor? = null
    private var inputStream: FileInputStream? = null
    private var outputStream: FileOutputStream? = null
    private var devicePath = ""
    private var readThread: ReadThread? = null

    val isOpened: Boolean
        get() = opened

    fun openPort(device: String, baudrate: Int, flags: Int): Boolean {
        return openPort(File(device), baudrate, flags)
    }

    fun openPort(device: File, baudrate: Int, flags: Int): Boolean {
        // Both overloads record the path that read callbacks report.
        this.devicePath = device.path
        // This call sits outside the try, so a failure to load the library reaches the caller
        // instead of returning false.
        ensureNativeLibraryLoaded()
        return try {
            // A null descriptor becomes an IOException, so the catch logs it and openPort returns
            // false.
            fd = open(device.absolutePath, baudrate, flags) ?: throw IOException("native open returns null")
            opened = true
            inputStream = FileInputStream(fd)
            outputStream = FileOutputStream(fd)
            // The read thread starts only after both streams exist, so its first check finds an
            // input stream.
            readThread = ReadThread().apply { start() }
            true
        } catch (e: Exception) {
            Log.e(TAG, "openPort failed", e)
            false
        }
    }

    /**
     * Clearing opened first makes the read loop stop at its next check. The native close and
     * clearing fd still run even if closing a stream threw.
     */
    fun closePort() {
        try {
            opened = false
            inputStream?.close()
            outputStream?.close()
            inputStream = null
            outputStream = null
            readThread = null
        } catch (e: Exception) {
            Log.e(TAG, "closePort error", e)
        }
        close()
        fd = null
    }

    fun send(data: ByteArray?): Boolean {
        if (data == null) return false
        return send(data, 0, data.size)
    }

    /**
     * Returns false when there is no output stream. A len of 0 returns true without writing. For
     * example, a len of 40 goes out as chunks of 15, 15 and 10. An IOException returns false, but
     * any earlier chunks have already been written.
     */
    fun send(data: ByteArray, offset: Int, len: Int): Boolean {
        val stream = outputStream ?: return false
        var off = offset
        var remaining = len
        while (remaining > 0) {
            try {
                val chunk = min(MAX_WRITE_CHUNK, remaining)
                stream.write(data, off, chunk)
                stream.flush()
                Thread.sleep(1L)
                off += chunk
                remaining -= chunk
            } catch (e: IOException) {
                Log.e(TAG, "send failed", e)
                return false
            }
        }
        return true
    }

    private external fun open(devicePath: String, baudrate: Int, flags: Int): FileDescriptor?

    private external fun close()

    private inner class ReadThread : Thread("SerialRead") {
        override fun run() {
            while (opened) {
                val stream = inputStream ?: break
                try {
                    // Only the bytes that available() reports are read, and the buffer is sized to
                    // match on each pass.
                    val avail = stream.available()
                    if (avail > 0) {
                        val data = ByteArray(avail)
                        val bytesRead = stream.read(data, 0, avail)
                        if (bytesRead > 0) {
                            // The Int that the callback returns is ignored.
                            callback?.onReadData(devicePath, data, 0, bytesRead)
                        }
                    }
                    sleep(5)
                } catch (e: Exception) {
                    Log.e(TAG, "read thread stopped", e)
                    // A read error closes the whole port, output included, unless closePort has
                    // already run (and the port may have been reopened with new streams).
                    if (opened && stream === inputStream) closePort()
                    break
                }
            }
        }
    }

    companion object {
        private const val TAG = "SerialPort"

        /** 每次寫入片段長度上限。 */
        private const val MAX_WRITE_CHUNK = 15

        @Volatile
        private var nativeLibraryLoaded = false

        /**
         * Because the flag is volatile, later calls can skip the lock. The second check inside the
         * lock stops two threads from both loading the library.
         */
        private fun ensureNativeLibraryLoaded() {
            if (nativeLibraryLoaded) return
            synchronized(SerialPort::class.java) {
                if (!nativeLibraryLoaded) {
                    System.loadLibrary("serial_port")
                    nativeLibraryLoaded = true
                }
            }
        }
    }
}
