package com.brivivik.vendingcatalog

import com.brivivik.vendingcatalog.hardware.vmcard.VmCardSerialManager
import java.util.Collections

/** Runs stubs/board/board.py (the dispense boards on a pseudo-terminal) for one test or run. */
class BoardStandIn : AutoCloseable {
    private val process: Process

    /** The app-side device, for the serial and TTL path settings. */
    val path: String

    /** What the board logged: "RX <hex>" for bytes it read, "TX <hex>" for each frame it answered. */
    val log: MutableList<String> = Collections.synchronizedList(mutableListOf())

    init {
        process = ProcessBuilder("python3", "stubs/board/board.py").redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val lines = process.inputStream.bufferedReader()
        path = lines.readLine()?.removePrefix("PTY ")?.trim() ?: error("board stand-in did not start")
        Thread { lines.forEachLine { log += it } }.apply { isDaemon = true }.start()
    }

    /** The frames the board sent, spaced hex. */
    fun sent(): List<String> = synchronized(log) { log.filter { it.startsWith("TX ") }.map { it.removePrefix("TX ") } }

    override fun close() {
        process.destroy()
        process.waitFor()
    }

    companion object {
        /**
         * The motor cooldown stamps SystemClock.elapsedRealtime, which Robolectric sets back for every
         * test and holds still: start and end each test that sends to a board with the slot free.
         */
        fun freeMotorSlot() {
            VmCardSerialManager::class.java.getDeclaredField("lastMotorTxAtMs").apply { isAccessible = true }.setLong(null, 0L)
        }
    }
}
