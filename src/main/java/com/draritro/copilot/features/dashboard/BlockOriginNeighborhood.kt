/*
 * Resolves a pickup neighborhood from the offer's restaurant text and appends it to the
 * blocked-origins preference, marking the origin as blocked; when none qualifies, it opens the
 * editable block dialog instead so the user can type one.
 */
package com.draritro.copilot.features.dashboard

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.draritro.copilot.engine.geo.NeighborhoodService

internal suspend fun blockOriginNeighborhood(
    context: Context, item: OfferHistoryItem, prefs: SharedPreferences,
    editBlockTitle: MutableState<String>, editBlockType: MutableState<Int>,
    editBlockValue: MutableState<String>, showEditBlockDialog: MutableState<Boolean>,
    isOrigBlocked: MutableState<Boolean>
) {
    val fullLoc = NeighborhoodService.resolveFullLocation(context, item.restaurant)
    // Only a non-blank resolved neighborhood that is neither the placeholder text nor a known city
    // counts; anything else leaves this empty.
    val resolvedOrigin = if (fullLoc.neighborhood.isNotBlank() && fullLoc.neighborhood != "Região de Entrega" && !NeighborhoodService.isKnownCity(fullLoc.neighborhood)) fullLoc.neighborhood else ""
    
    // PROIBIR RESTAURANTE/FALLBACK QUANDO NÃO HÁ BAIRRO
    if (resolvedOrigin.isNotBlank() && item.restaurant != "Estabelecimento Keeta" && !NeighborhoodService.isKnownCity(item.restaurant)) {
        val currentBlocked = prefs.getString("blocked_origins_str", "") ?: ""
        // Appends to the comma-separated list with no duplicate check, so "Pinheiros" plus
        // "Centro" becomes "Pinheiros, Centro".
        val updated = if (currentBlocked.isEmpty()) resolvedOrigin else "$currentBlocked, $resolvedOrigin"
        prefs.edit().putString("blocked_origins_str", updated).apply()
        isOrigBlocked.value = true
        Toast.makeText(context, "Bairro de Origem '${resolvedOrigin}' bloqueado!", Toast.LENGTH_SHORT).show()
    } else {
        // NENHUM ENDEREÇO DETECTADO - ABRIR POPUP EDITÁVEL PARA CORRIGIR
        editBlockTitle.value = "Bloquear Bairro de Origem (Coleta)"
        editBlockType.value = 2
        // Non-empty only when a neighborhood resolved but the restaurant text itself was the
        // placeholder or a known city.
        editBlockValue.value = resolvedOrigin
        showEditBlockDialog.value = true
    }
}
