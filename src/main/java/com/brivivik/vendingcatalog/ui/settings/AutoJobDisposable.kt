/*
 * Cancels whatever Job the shared state holds when Compose disposes the effect; a null job is
 * skipped.
 */
package com.brivivik.vendingcatalog.ui.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class AutoJobDisposable(private val job: MutableState<Job?>) : DisposableEffectResult {
    override fun dispose() {
        job.value?.cancel()
    }
}
