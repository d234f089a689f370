/*
 * Lets a Compose effect cancel its tracked coroutine job when the effect is disposed.
 */
package com.brivivik.vendingcatalog.ui.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class AutoJobDisposer(
    private val job: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Reads the latest job at dispose time; null is skipped.
        job.value?.cancel()
    }
}
