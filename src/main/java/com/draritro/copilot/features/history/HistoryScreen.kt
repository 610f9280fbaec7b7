package com.draritro.copilot.features.history

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draritro.copilot.core.theme.AmberWarning
import com.draritro.copilot.core.theme.CyanAccent
import com.draritro.copilot.core.theme.DarkBackground
import com.draritro.copilot.core.theme.DarkBorderSubtle
import com.draritro.copilot.core.theme.DarkCard
import com.draritro.copilot.core.theme.DarkSurface
import com.draritro.copilot.core.theme.NeonGreen
import com.draritro.copilot.core.theme.RedDanger
import com.draritro.copilot.core.theme.TextPrimary
import com.draritro.copilot.core.theme.TextSecondary
import com.draritro.copilot.features.dashboard.saveBlockEntry
import com.draritro.copilot.network.ApiClient
import java.util.Locale
import kotlinx.coroutines.launch

private const val PAGE_SIZE = 10

/**
 * Histórico: the offers the app analysed (GET api/v1/delivery/history), filtered by their score,
 * shown ten at a time, with an offer's details and the dialog that blocks its restaurant, pickup
 * or delivery neighbourhood.
 */
@Composable
fun HistoryScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val historyList = remember { mutableStateListOf<OrderHistoryItem>() }
    val selectedFilter = remember { mutableIntStateOf(0) }
    val currentPage = remember { mutableIntStateOf(1) }
    val isLoading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val reloadTrigger = remember { mutableIntStateOf(0) }
    val selectedItemForDetail = remember { mutableStateOf<OrderHistoryItem?>(null) }
    val targetToBlock = remember { mutableStateOf<Triple<String, Int, String>?>(null) }

    LaunchedEffect(reloadTrigger.intValue) {
        isLoading.value = true
        errorMessage.value = null
        try {
            val response = ApiClient.api.getDeliveryHistory()
            val body = response.body()
            if (response.isSuccessful && body != null) {
                historyList.clear()
                historyList.addAll(body.map { dto ->
                    OrderHistoryItem(
                        id = dto.id,
                        restaurant = dto.restaurantName,
                        destination = dto.destination,
                        distance = String.format(Locale.US, "%.1f km", dto.totalDistance),
                        value = "R$ " + String.format(Locale.US, "%.2f", dto.value).replace(".", ","),
                        time = "${dto.estimatedMinutes} min",
                        score = dto.totalScore,
                        timestamp = dto.detectedAt,
                        totalDistanceKm = dto.totalDistance,
                        grossValue = dto.value,
                        estimatedMinutes = dto.estimatedMinutes
                    )
                })
                currentPage.intValue = 1
            } else {
                errorMessage.value = "Não foi possível carregar o histórico (código ${response.code()})."
            }
        } catch (e: Exception) {
            errorMessage.value = "Sem conexão com o servidor. Verifique sua internet."
        }
        isLoading.value = false
    }

    // The same score bands as the dashboard: 80 and above good, 60 to 79 attention, below 60 bad.
    val filteredList = when (selectedFilter.intValue) {
        1 -> historyList.filter { it.score >= 80 }
        2 -> historyList.filter { it.score in 60..79 }
        3 -> historyList.filter { it.score < 60 }
        else -> historyList.toList()
    }
    val paginatedList = filteredList.take(currentPage.intValue * PAGE_SIZE)

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(DarkBackground).padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Histórico de Chamados", color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                IconButton(onClick = { reloadTrigger.intValue++ }, content = ComposableSingletons.refreshIcon)
            }
        }
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(vertical = 8.dp)) {
                item(content = allFilterItem(historyList, selectedFilter, currentPage))
                item(content = vantajosasFilterItem(selectedFilter, currentPage))
                item(content = atencaoFilterItem(selectedFilter, currentPage))
                item(content = desvantajosasFilterItem(selectedFilter, currentPage))
            }
        }
        val error = errorMessage.value
        when {
            isLoading.value -> item { Text("Carregando histórico...", color = TextSecondary, fontSize = 12.sp) }
            error != null -> item {
                Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                    Text(error, color = RedDanger, fontSize = 13.sp)
                    OutlinedButton(onClick = { reloadTrigger.intValue++ }, content = ComposableSingletons.retryLabel)
                }
            }
            filteredList.isEmpty() -> item { Text("Nenhum chamado neste filtro.", color = TextSecondary, fontSize = 12.sp) }
        }
        items(paginatedList, key = { it.id }) { item ->
            HistoryOfferRow(item, SelectDetailAction(item, selectedItemForDetail))
        }
        if (paginatedList.size < filteredList.size) {
            item { HistoryItemCard(paginatedList, filteredList, currentPage, PAGE_SIZE).run { Content() } }
        }
    }

    selectedItemForDetail.value?.let { item ->
        AlertDialog(
            onDismissRequest = { selectedItemForDetail.value = null },
            title = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(item.restaurant, color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    IconButton(onClick = { selectedItemForDetail.value = null }, content = ComposableSingletons.closeIcon)
                }
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Destino: ${item.destination}", color = TextPrimary, fontSize = 13.sp)
                    Text("Valor: ${item.value} • ${item.distance} • ${item.time}", color = TextPrimary, fontSize = 13.sp)
                    Text("Nota: ${item.score}/100", color = scoreColor(item.score), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    if (item.totalDistanceKm > 0.0) {
                        Text("R$/km: " + String.format(Locale.US, "%.2f", item.grossValue / item.totalDistanceKm).replace(".", ","), color = TextSecondary, fontSize = 12.sp)
                    }
                    Text("Detectado em: ${item.timestamp}", color = TextSecondary, fontSize = 12.sp)
                    Spacer(Modifier.height(6.dp))
                    TextButton(onClick = TargetBlockAction(item, targetToBlock)) {
                        Text("Bloquear Restaurante", color = RedDanger)
                    }
                    TextButton(onClick = {
                        targetToBlock.value = Triple("", 2, item.restaurant)
                        ResolveTargetAction(scope, context, item, targetToBlock)()
                    }) { Text("Bloquear Bairro de Coleta", color = AmberWarning) }
                    TextButton(onClick = ResolveFullLocationAction(scope, context, item, targetToBlock)) {
                        Text("Bloquear Bairro de Entrega", color = AmberWarning)
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = { selectedItemForDetail.value = null },
                    colors = ButtonDefaults.buttonColors(containerColor = CyanAccent),
                    content = ComposableSingletons.closeLabel
                )
            },
            containerColor = DarkSurface
        )
    }

    targetToBlock.value?.let { target ->
        BlockTargetDialog(context, target, onClose = { targetToBlock.value = null })
    }
}

/**
 * Resolves the place to block for the kind the dialog was opened with: 1 the restaurant itself,
 * 2 the restaurant's (pickup) neighbourhood, 3 the delivery neighbourhood.
 */
internal suspend fun resolveTarget(
    context: Context,
    item: OrderHistoryItem,
    targetToBlock: MutableState<Triple<String, Int, String>?>
) {
    val current = targetToBlock.value
    when (current?.second) {
        2 -> if (current.third.isBlank()) resolveRestaurantTarget(context, item, targetToBlock)
        else resolveRestaurantNameTarget(context, current.third, targetToBlock)
        3 -> resolveDestinationNameTarget(context, current.third.ifBlank { item.destination }, targetToBlock)
        else -> targetToBlock.value = Triple(item.restaurant, 1, item.restaurant)
    }
}

@Composable
internal fun HistoryFilterChip(
    label: String,
    selected: Boolean,
    accentColor: Color,
    icon: Color = Color.Unspecified,
    onClick: () -> Unit
) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label, fontSize = 12.sp) },
        leadingIcon = if (icon != Color.Unspecified) {
            { Box(Modifier.size(8.dp).background(icon, CircleShape)) }
        } else null,
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = accentColor.copy(alpha = 0.2f),
            selectedLabelColor = accentColor,
            labelColor = TextSecondary
        ),
        border = BorderStroke(1.dp, if (selected) accentColor else DarkBorderSubtle)
    )
}

@Composable
private fun HistoryOfferRow(item: OrderHistoryItem, onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp).clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = DarkCard),
        border = BorderStroke(1.dp, DarkBorderSubtle)
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(item.restaurant, color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Text("${item.score}/100", color = scoreColor(item.score), fontSize = 13.sp, fontWeight = FontWeight.Black)
            }
            Text("→ ${item.destination}", color = TextSecondary, fontSize = 12.sp)
            Text("${item.value} • ${item.distance} • ${item.time}", color = TextSecondary, fontSize = 12.sp)
        }
    }
}

/**
 * The confirm dialog of a block: pre-filled with the resolved place and editable. The entry goes to
 * the list the engine reads for its kind; an empty one is not saved.
 */
@Composable
private fun BlockTargetDialog(context: Context, target: Triple<String, Int, String>, onClose: () -> Unit) {
    val value = remember(target) { mutableStateOf(target.first) }
    val title = when (target.second) {
        1 -> "Bloquear Restaurante"
        2 -> "Bloquear Bairro de Coleta"
        else -> "Bloquear Bairro de Entrega"
    }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(title, color = TextPrimary, fontSize = 15.sp) },
        text = {
            Column {
                Text("Chamado: ${target.third}", color = TextSecondary, fontSize = 12.sp)
                OutlinedTextField(
                    value = value.value,
                    onValueChange = { value.value = it },
                    placeholder = ComposableSingletons.neighborhoodHint,
                    singleLine = true
                )
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val entry = value.value.trim()
                    if (entry.isNotEmpty()) {
                        val prefs = context.getSharedPreferences("delivery_helper_prefs", Context.MODE_PRIVATE)
                        saveBlockEntry(prefs, target.second, entry)
                        onClose()
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = RedDanger)
            ) { Text("Bloquear", color = Color.White, fontWeight = FontWeight.Bold) }
        },
        dismissButton = { TextButton(onClick = onClose, content = ComposableSingletons.cancelLabel) },
        containerColor = DarkSurface
    )
}

@Composable
private fun scoreColor(score: Int): Color = when {
    score >= 80 -> NeonGreen
    score >= 60 -> AmberWarning
    else -> RedDanger
}
