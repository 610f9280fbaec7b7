/*
 * Click handler that launches resolveTarget in the given scope, which receives the shared
 * targetToBlock state.
 */
package com.draritro.copilot.features.history

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ResolveTargetAction(
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val item: OrderHistoryItem,
    private val targetToBlock: MutableState<Triple<String, Int, String>?>
) : () -> Unit {
    override fun invoke() {
        launchResolution()
    }

    private fun launchResolution() {
        // Each invocation starts an independent coroutine, and nothing here cancels earlier ones.
        coroutineScope.launch { resolveTarget(context, item, targetToBlock) }
    }
}
