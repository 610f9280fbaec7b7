/*
 * Disposal handle for a Compose effect: dispose removes the given observer from the owner's
 * lifecycle, so it stops receiving lifecycle events once the effect is disposed.
 */
package com.draritro.copilot.features.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
