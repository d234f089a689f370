/*
 * Starts the backend script under python3 with port 0, reads the chosen port from the script's
 * first stdout line, and sends GET or POST requests to it over HttpURLConnection. close only
 * destroys the process.
 */
package com.brivivik.vendingcatalog

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Runs stubs/backend/backend.py on a free port of this machine for one test class. */
class BackendStandIn : AutoCloseable {
    private val process: Process
    val base: String

    init {
        val script = System.getProperty("vending.backend.script") ?: "stubs/backend/backend.py"
        process = ProcessBuilder("python3", script, "--port", "0").redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val first = process.inputStream.bufferedReader().readLine() ?: error("backend stand-in did not start")
        base = "http://127.0.0.1:" + first.removePrefix("PORT ").trim()
    }

    fun received(): JSONObject = JSONObject(request("GET", "/_stub/received", null))

    fun post(path: String, body: String): String = request("POST", path, body)

    private fun request(method: String, path: String, body: String?): String {
        val conn = URL(base + path).openConnection() as HttpURLConnection
        conn.requestMethod = method
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        // Reads the whole body. For a status of 400 or above, getInputStream throws an IOException
        // instead of returning the error body.
        return conn.inputStream.bufferedReader().use { it.readText() }
    }

    override fun close() {
        process.destroy()
    }
}
