package com.draritro.copilot.features.dashboard

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.draritro.copilot.engine.geo.NeighborhoodService

internal suspend fun blockDestinationNeighborhood(
    context: Context, item: OfferHistoryItem, prefs: SharedPreferences,
    editBlockTitle: MutableState<String>, editBlockType: MutableState<Int>,
    editBlockValue: MutableState<String>, showEditBlockDialog: MutableState<Boolean>,
    isDestBlocked: MutableState<Boolean>
) {
    // RESOLVER LOCALIZAÇÃO COMPLETA PARA OBTER O BAIRRO
    val fullLoc = NeighborhoodService.resolveFullLocation(context, item.destination)
    val obtainedNeighborhood = fullLoc.neighborhood
    
    // PROIBIR FALLBACK EM NÍVEL DE CIDADE
    val isDestCity = NeighborhoodService.isKnownCity(item.destination)
    // Starts from the raw destination text unless it is a city, the placeholder or an address with
    // commas (the blocked list is comma-separated); a valid resolved neighborhood then overrides it.
    var resolvedDest = if (!isDestCity && item.destination != "Região de Entrega" && !item.destination.contains(",")) item.destination else ""

    if (obtainedNeighborhood.isNotBlank() && obtainedNeighborhood != "Região de Entrega" && !NeighborhoodService.isKnownCity(obtainedNeighborhood)) {
        resolvedDest = obtainedNeighborhood
    }

    // Salva se e somente se resolvedDest for um bairro válido
    if (resolvedDest.isNotBlank() && item.destination != "Região de Entrega" && !NeighborhoodService.isKnownCity(resolvedDest)) {
        // Reads the newer key first and falls back to the older one; both keys are then written
        // with the same list, keeping them in sync.
        val currentBlocked = prefs.getString("blocked_destinations_str", null) ?: prefs.getString("blocked_neighborhoods_str", "") ?: ""
        val updated = if (currentBlocked.isEmpty()) resolvedDest else "$currentBlocked, $resolvedDest"
        prefs.edit().putString("blocked_destinations_str", updated).putString("blocked_neighborhoods_str", updated).apply()
        isDestBlocked.value = true
        Toast.makeText(context, "Bairro de Destino '${resolvedDest}' bloqueado!", Toast.LENGTH_SHORT).show()
    } else {
        // NENHUM ENDEREÇO DETECTADO - ABRIR POPUP EDITÁVEL PARA CORRIGIR
        editBlockTitle.value = "Bloquear Bairro de Destino (Entrega)"
        // Type 3 marks a destination block; here the field always starts empty, unlike the origin
        // dialog.
        editBlockType.value = 3
        editBlockValue.value = ""
        showEditBlockDialog.value = true
    }
}
