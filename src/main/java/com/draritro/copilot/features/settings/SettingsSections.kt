package com.draritro.copilot.features.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draritro.copilot.core.theme.CyanAccent
import com.draritro.copilot.core.theme.DarkSurface
import com.draritro.copilot.core.theme.NeonGreen
import com.draritro.copilot.core.theme.RedDanger
import com.draritro.copilot.core.theme.TextPrimary
import com.draritro.copilot.core.theme.TextSecondary
import com.draritro.copilot.engine.audio.VoiceVerdictManager

@Composable
internal fun SettingsTabs(selected: SettingsSubTab, onSelect: (SettingsSubTab) -> Unit) {
    TabRow(selectedTabIndex = selected.ordinal, containerColor = DarkSurface, contentColor = NeonGreen) {
        SettingsSubTab.entries.forEach { tab ->
            Tab(
                selected = tab == selected,
                onClick = { onSelect(tab) },
                icon = { Icon(tab.icon, contentDescription = null, modifier = Modifier.size(18.dp)) },
                text = { Text(tab.title, fontSize = 11.sp, maxLines = 1) },
                selectedContentColor = NeonGreen,
                unselectedContentColor = TextSecondary
            )
        }
    }
}

@Composable
internal fun SettingsSectionCardContent(content: @Composable () -> Unit, icon: ImageVector, title: String) {
    Column(Modifier.padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, tint = CyanAccent, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text(title, color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(10.dp))
        content()
    }
}

@Composable
internal fun OutlinedTextFieldLabel(label: String) {
    Text(label, fontSize = 11.sp)
}

@Composable
internal fun SettingsDialogTitle() {
    Text("Fechar o Radar?", color = TextPrimary, fontWeight = FontWeight.Bold)
}

@Composable
internal fun SettingsDialogText() {
    Text(
        "O radar para de ler as ofertas e as janelas flutuantes são fechadas até você abrir o app de novo.",
        color = TextSecondary,
        fontSize = 13.sp
    )
}

@Composable
internal fun BlockedDestinationsContent(list: SnapshotStateList<String>, inputValue: MutableState<String>) =
    BlockListContent(list, inputValue, "Bairro ou cidade de entrega")

@Composable
internal fun BlockedOriginsContent(list: SnapshotStateList<String>, inputValue: MutableState<String>) =
    BlockListContent(list, inputValue, "Bairro ou cidade de coleta")

@Composable
internal fun BlockedRestaurantsContent(list: SnapshotStateList<String>, inputValue: MutableState<String>) =
    BlockListContent(list, inputValue, "Nome da loja ou restaurante")

/**
 * A block list: adds the typed entry (a blank one is not added) and removes an entry on its chip's
 * tap. The list is the screen's, which saveAll stores.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun BlockListContent(list: SnapshotStateList<String>, inputValue: MutableState<String>, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextFieldCustom(inputValue.value, { inputValue.value = it }, label, Modifier.weight(1f))
        Button(
            onClick = {
                val entry = inputValue.value.trim()
                if (entry.isNotEmpty()) {
                    list.add(entry)
                    inputValue.value = ""
                }
            },
            colors = ButtonDefaults.buttonColors(containerColor = CyanAccent)
        ) { Text("Adicionar", color = Color.Black, fontSize = 12.sp) }
    }
    Spacer(Modifier.height(8.dp))
    if (list.isEmpty()) {
        Text("Nenhum bloqueio.", color = TextSecondary, fontSize = 11.sp)
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        list.toList().forEach { entry ->
            InputChip(
                selected = false,
                onClick = { list.remove(entry) },
                label = { Text("$entry  ✕", fontSize = 11.sp, color = RedDanger) }
            )
        }
    }
}

@Composable
internal fun DistanceTimeLimitsContent(
    maxDistanceState: MutableState<String>,
    maxTimeMinutesState: MutableState<String>,
    considerPickupState: MutableState<Boolean>,
    considerReturnState: MutableState<Boolean>
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextFieldCustom(maxDistanceState.value, { maxDistanceState.value = it }, "Distância Máx. (km)", Modifier.weight(1f), KeyboardType.Decimal)
        OutlinedTextFieldCustom(maxTimeMinutesState.value, { maxTimeMinutesState.value = it }, "Tempo Máx. (min)", Modifier.weight(1f), KeyboardType.Number)
    }
    SwitchLine("Contar a distância até a coleta", considerPickupState.value) { considerPickupState.value = it }
    SwitchLine("Contar a volta da entrega", considerReturnState.value) { considerReturnState.value = it }
}

@Composable
internal fun KeetaInfoContent(state: MutableState<Boolean>, prefs: SharedPreferences) {
    Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text("Keeta", fontWeight = FontWeight.Bold, fontSize = 14.sp, color = TextPrimary)
            Text("Entregador Keeta", fontSize = 11.sp, color = TextSecondary)
        }
        Switch(
            checked = state.value,
            onCheckedChange = {
                state.value = it
                prefs.edit().putBoolean("module_keeta_enabled", it).apply()
            }
        )
    }
}

@Composable
internal fun AlertsContent(
    verdictState: MutableState<Boolean>,
    prefs: SharedPreferences,
    voiceGoodState: MutableState<Boolean>,
    context: Context,
    quickRatingState: MutableState<Boolean>
) {
    SwitchLine("Falar o veredito de cada oferta", verdictState.value) {
        verdictState.value = it
        prefs.edit().putBoolean("feature_voice_verdict", it).apply()
        if (!it) VoiceVerdictManager.stop()
    }
    SwitchLine("Falar só as ofertas boas", voiceGoodState.value) {
        voiceGoodState.value = it
        prefs.edit().putBoolean("voice_only_good_offers", it).apply()
    }
    SwitchLine("Avaliar a cozinha após a coleta", quickRatingState.value) {
        quickRatingState.value = it
        prefs.edit().putBoolean("feature_kitchen_quick_rating", it).apply()
    }
}

@Composable
internal fun CardTimerContent(
    selectedDurationState: MutableIntState,
    prefs: SharedPreferences,
    autoWaitState: MutableState<Boolean>
) {
    Text("Por quanto tempo o card fica na tela:", fontSize = 11.sp, color = TextSecondary)
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        listOf(8, 15, 25, 40).forEach { seconds ->
            DurationOptionCard(
                title = "${seconds}s",
                subtitle = if (seconds == 15) "Padrão" else "",
                isSelected = selectedDurationState.intValue == seconds,
                modifier = Modifier.weight(1f)
            ) {
                selectedDurationState.intValue = seconds
                prefs.edit().putInt("overlay_duration_seconds", seconds).apply()
            }
        }
    }
    SwitchLine("Cronômetro automático de espera na loja", autoWaitState.value) {
        autoWaitState.value = it
        prefs.edit().putBoolean("auto_wait_timer_enabled", it).apply()
    }
}

@Composable
internal fun SupportCardContent(
    context: Context,
    onAccessibilityPermission: () -> Unit,
    onOverlayPermission: () -> Unit
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Permissões do Radar", color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text(
            "O ${context.applicationInfo.loadLabel(context.packageManager)} precisa da acessibilidade para ler as ofertas e da sobreposição para mostrar o card.",
            color = TextSecondary,
            fontSize = 11.sp
        )
        OutlinedButton(onClick = onAccessibilityPermission, modifier = Modifier.fillMaxWidth()) {
            Text("Abrir Acessibilidade", color = CyanAccent, fontSize = 12.sp)
        }
        OutlinedButton(onClick = onOverlayPermission, modifier = Modifier.fillMaxWidth()) {
            Text("Permitir Sobreposição", color = CyanAccent, fontSize = 12.sp)
        }
    }
}

@Composable
private fun SwitchLine(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        Text(label, color = TextPrimary, fontSize = 12.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
