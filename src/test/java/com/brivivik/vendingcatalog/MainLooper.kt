package com.brivivik.vendingcatalog

import android.os.Looper.getMainLooper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Runs the main looper (viewModelScope) until [condition] holds; IO work runs on its own threads. */
fun runMainLooperUntil(timeoutMs: Long, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        assertTrue("timed out", System.currentTimeMillis() < deadline)
        shadowOf(getMainLooper()).idle()
        Thread.sleep(20)
    }
}
