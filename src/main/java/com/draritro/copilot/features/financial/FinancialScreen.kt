/*
 * Draws a monthly earnings tracker in Compose: a month selector, a target card, net totals with a
 * progress bar, weekday toggles, an input for today's earnings, and a calendar of the month. Every
 * value shown is read through FinancialManager inside remember blocks keyed on currentMonth and
 * refreshTrigger. Every write through FinancialManager is followed by incrementing refreshTrigger,
 * which is the only thing that makes those blocks read again. Three dialogs (first access, target
 * edit, single day) are switched by state held at screen level. MonthCalendarGrid places
 * DayFinancialStatus entries into Monday-first weeks, and DayCalendarCell chooses each cell's
 * colors and caption by a fixed precedence.
 */
package com.draritro.copilot.features.financial

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draritro.copilot.core.theme.AmberWarning
import com.draritro.copilot.core.theme.CyanAccent
import com.draritro.copilot.core.theme.DarkBackground
import com.draritro.copilot.core.theme.DarkBorderSubtle
import com.draritro.copilot.core.theme.DarkSurface
import com.draritro.copilot.core.theme.NeonGreen
import com.draritro.copilot.core.theme.NeonMint
import com.draritro.copilot.core.theme.TextMuted
import com.draritro.copilot.core.theme.TextPrimary
import com.draritro.copilot.core.theme.TextSecondary
import android.content.Context
import java.text.NumberFormat
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale

/**
 * Keeps all screen state locally. Reads are cached by their remember keys, so FinancialManager is
 * only queried again when the shown month or refreshTrigger changes. Any new code path that writes
 * data must also bump refreshTrigger, or the screen keeps showing the old values.
 */
@Composable
fun FinancialScreen() {
    // Captured once so the same context can be passed to every FinancialManager call, including
    // the ones inside click lambdas that run outside composition.
    val context = LocalContext.current
    // Starts at the device's current month. The arrows shift it one month at a time, and YearMonth
    // handles the year rollover, so December plus one month becomes January of the following year.
    val currentMonthState = remember { mutableStateOf(YearMonth.now()) }
    var currentMonth by currentMonthState
    // The value of this counter means nothing; only its change matters. Incrementing it
    // invalidates every remember block that lists it as a key, which forces a fresh read after a
    // save.
    val refreshTriggerState = remember { mutableIntStateOf(0) }
    var refreshTrigger by refreshTriggerState

    // Recomputed on a month change or a refresh. It supplies the target, daily base, total earned,
    // remaining amount and days left that sections 2 and 3 show.
    val summary = remember(currentMonth, refreshTrigger) {
        FinancialManager.calculateSummary(context, currentMonth)
    }
    // Keyed only on refreshTrigger because the weekday selection does not depend on the month, so
    // paging through months does not read it again. Its elements are DayOfWeek numbers, which are
    // tested with `in` and changed with plus and minus in section 4.
    val workingDays = remember(refreshTrigger) {
        FinancialManager.getWorkingDays(context)
    }
    // MonthCalendarGrid places these entries by position, not by date. The list is therefore
    // expected to hold one entry per day, in date order, starting at day 1.
    val monthDays = remember(currentMonth, refreshTrigger) {
        FinancialManager.getDaysForMonth(context, currentMonth)
    }

    // Read once at first composition, because remember has no keys and refreshTrigger does not
    // re-evaluate it. After that, the dialog is closed only by setting this flag to false locally.
    val showFirstAccessDialogState = remember {
        mutableStateOf(FinancialManager.isFirstFinancesAccess(context))
    }
    var showFirstAccessDialog by showFirstAccessDialogState

    val showEditTargetDialogState = remember { mutableStateOf(false) }

    var showEditTargetDialog by showEditTargetDialogState
    // The tapped day is both the open flag and the dialog's data. Null means closed, and assigning
    // a day opens the dialog for that day.
    val showDayEarningsDialogState = remember { mutableStateOf<DayFinancialStatus?>(null) }
    var showDayEarningsDialog by showDayEarningsDialogState

    // Read again with each save, so a screen left open past midnight reads the new day once the
    // Salvar button in section 5 has saved to it.
    val todayDate = remember(refreshTrigger) { LocalDate.now() }
    // A missing record becomes 0.0. In the rest of the screen, "never recorded" and "recorded as
    // zero" therefore look the same.
    val todayEarning = remember(refreshTrigger) {
        FinancialManager.getEarningForDate(context, todayDate) ?: 0.0
    }
    // Keyed on todayEarning, so the field resets to the stored value only when a save or removal
    // changes it, and the user's typing survives other recompositions. Locale.US forces a dot
    // separator: 345.5 becomes "345.50", and zero gives an empty field.
    var todayInputText by remember(todayEarning) {
        mutableStateOf(if (todayEarning > 0.0) String.format(Locale.US, "%.2f", todayEarning) else "")
    }

    // Six items in a fixed order: month selector, target card, totals card, weekday toggles,
    // today's input, calendar. The dialogs sit outside the list and draw on top of it.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(DarkBackground)
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        // --- SEÇÃO 1: SELETOR DE MÊS (FILTRO) ---
        item { MonthNavigationItem(currentMonthState).run { invoke() } }

        // --- SEÇÃO 2: META MENSAL ---
        item { SummaryCardItem(summary, showEditTargetDialogState).run { invoke() } }

        // --- SEÇÃO 3: TOTAIS LÍQUIDOS ACUMULADOS ---
        item { TargetStatusCardItem(summary).run { invoke() } }

        // --- SEÇÃO 4: DIAS DE TRABALHO DA SEMANA ---
        item { WorkingDaysCardItem(workingDays, context, refreshTriggerState).run { invoke() } }

        // --- SEÇÃO 5: INPUT DO GANHO DE HOJE ---
        item {
            Card(
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = DarkSurface),
                border = BorderStroke(1.dp, DarkBorderSubtle)
            ) {
                Column(modifier = Modifier.padding(14.dp)) {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                        Text("Ganhos Líquidos de Hoje", color = TextPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        // Shows the registered label only for a positive stored value for today.
                        if (todayEarning > 0.0) {
                            Text(text = "Registrado: ${NumberFormat.getCurrencyInstance(Locale.forLanguageTag("pt-BR")).format(todayEarning)}", color = NeonGreen, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                        }
                    }

                    Spacer(modifier = Modifier.height(10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Accepts any text. Validation happens only when Salvar is pressed.
                        OutlinedTextField(
                            value = todayInputText,
                            onValueChange = { todayInputText = it },
                            modifier = Modifier.weight(1f),
                            label = { Text("Digite os ganhos líquidos de hoje (R$)", fontSize = 10.sp) },
                            placeholder = { Text("ex: 345,50", fontSize = 12.sp) },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            singleLine = true,
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = TextPrimary,
                                unfocusedTextColor = TextPrimary,
                                focusedBorderColor = CyanAccent
                            )
                        )
                        // A comma is swapped for a dot, so "345,50" parses as 345.5. Text that
                        // fails to parse, such as an empty field or "1.234,50" (which becomes
                        // "1.234.50"), saves nothing and gives no feedback.
                        Button(
                            onClick = {
                                val cleanText = todayInputText.replace(",", ".")
                                val parsedValue = cleanText.toDoubleOrNull()
                                if (parsedValue != null) {
                                    // Always writes to today's date, whichever month the selector
                                    // is showing.
                                    FinancialManager.setEarningForDate(context, LocalDate.now(), parsedValue)
                                    refreshTrigger++
                                }
                            },
                            modifier = Modifier.height(52.dp).width(90.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = NeonGreen, contentColor = Color.Black)
                        ) {
                            Text("Salvar", fontWeight = FontWeight.Black, fontSize = 11.sp)
                        }
                    }
                }
            }
        }

        // --- SEÇÃO 6: CALENDÁRIO FINANCEIRO ---
        item { MonthDaysCard(monthDays, currentMonthState, showDayEarningsDialogState) }
    }

    // --- DIÁLOGO DE BOAS-VINDAS (PRIMEIRO ACESSO) ---
    if (showFirstAccessDialog) {
        // Because this remember sits inside the if, the field starts empty each time the dialog
        // enters composition.
        val inputFirstTargetState = remember { mutableStateOf("") }
        var inputFirstTarget by inputFirstTargetState
        // Tapping outside, Ignorar and Salvar Meta all call setFinancesFirstAccessDone, so each
        // way of closing marks first access as done. Its save button (FirstAccessSaveButton) saves
        // only a positive target, and then bumps refreshTrigger so the cards show it.
        AlertDialog(
            onDismissRequest = {
                FinancialManager.setFinancesFirstAccessDone(context)
                showFirstAccessDialog = false
            },
            title = { Text("Bem-vindo ao Financeiro", color = TextPrimary, fontSize = 16.sp) },
            text = {
                Column {
                    // Introductory text only. The flow depends solely on the field and buttons
                    // below.
                    Text(
                        "Seja bem-vindo ao módulo de Gestão Financeira! Defina sua meta mensal de faturamento para que o Radar calcule sua cota diária necessária e projete seus dias de folga com precisão:",
                        color = TextSecondary,
                        fontSize = 12.sp,
                        lineHeight = 16.sp
                    )
                    Spacer(modifier = Modifier.height(14.dp))
                    OutlinedTextField(
                        value = inputFirstTarget,
                        onValueChange = { inputFirstTarget = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Meta Mensal (R$)") },
                        placeholder = { Text("ex: 4000.00") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = TextPrimary,
                            unfocusedTextColor = TextPrimary,
                            focusedBorderColor = NeonGreen
                        )
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    Text("Sugestões rápidas:", color = TextMuted, fontSize = 11.sp)
                    Spacer(modifier = Modifier.height(4.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Each preset fills the field with dot-decimal text: 4000.0 becomes
                        // "4000.00", which the confirm button parses back to the same value. The
                        // button label uses toInt, so it reads "R$ 4000".
                        listOf(3000.0, 4000.0, 5000.0, 6000.0).forEach { preset ->
                            OutlinedButton(
                                onClick = { inputFirstTarget = String.format(Locale.US, "%.2f", preset) },
                                modifier = Modifier.weight(1f),
                                shape = RoundedCornerShape(8.dp),
                                contentPadding = PaddingValues(0.dp)
                            ) {
                                PresetThousandsLabel(preset)
                            }
                        }
                    }
                }
            },
            confirmButton = {
                FirstAccessSaveButton(context, inputFirstTargetState, refreshTriggerState, showFirstAccessDialogState)
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        FinancialManager.setFinancesFirstAccessDone(context)
                        showFirstAccessDialog = false
                    }
                ) {
                    Text("Ignorar", color = TextMuted)
                }
            },
            containerColor = DarkSurface,
            shape = RoundedCornerShape(18.dp)
        )
    }

    // --- DIÁLOGO DE EDIÇÃO DE META MENSAL ---
    if (showEditTargetDialog) {
        // Prefilled from the current summary's target, or left empty when that target is zero. The
        // remember is inside the if, so the value is rebuilt each time the dialog opens and
        // earlier edits are not carried over.
        val inputTargetState = remember {
            mutableStateOf(if (summary.monthlyTarget > 0.0) String.format(Locale.US, "%.2f", summary.monthlyTarget) else "")
        }
        var inputTarget by inputTargetState
        // Salvar (EditTargetSaveButton) parses the field after swapping comma for dot. A blank
        // field clears the target, which brings back the hint in section 3, and other text that is
        // not a positive value keeps the old one. Cancelar and tapping outside change nothing.
        AlertDialog(
            onDismissRequest = { showEditTargetDialog = false },
            title = { Text("Alterar Meta do Mês", color = TextPrimary, fontSize = 14.sp) },
            text = {
                Column {
                    Text(
                        text = "Quanto você quer faturar líquido neste mês?",
                        color = TextSecondary,
                        fontSize = 12.sp
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    OutlinedTextField(
                        value = inputTarget,
                        onValueChange = { inputTarget = it },
                        label = { Text("Meta Mensal (R$)") },
                        placeholder = { Text("ex: 4000.00") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = TextPrimary,
                            unfocusedTextColor = TextPrimary,
                            focusedBorderColor = NeonGreen
                        )
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Offers three presets here, while the welcome dialog offers four. The
                        // formatting is the same in both.
                        listOf(3000.0, 4000.0, 5000.0).forEach { preset ->
                            OutlinedButton(
                                onClick = { inputTarget = String.format(Locale.US, "%.2f", preset) },
                                modifier = Modifier.weight(1f),
                                shape = RoundedCornerShape(8.dp),
                                contentPadding = PaddingValues(0.dp)
                            ) {
                                PresetLabel(preset)
                            }
                        }
                    }
                }
            },
            confirmButton = {
                EditTargetSaveButton(context, inputTargetState, refreshTriggerState, showEditTargetDialogState)
            },
            dismissButton = {
                TextButton(onClick = { showEditTargetDialog = false }) {
                    Text("Cancelar", color = TextMuted)
                }
            },
            containerColor = DarkSurface,
            shape = RoundedCornerShape(16.dp)
        )
    }

    // --- DIÁLOGO DE CONFIGURAÇÃO DE DIA ESPECÍFICO (ALTERNÂNCIA TRABALHO/FOLGA) ---
    showDayEarningsDialog?.let { day ->
        val dayInputStrState = remember {
            // Prefilled only when the day has a positive recorded amount. Because the day dialog
            // always closes before another day is tapped, each opening starts from the tapped
            // day's values.
            mutableStateOf(if (day.earnedAmount != null && day.earnedAmount > 0.0) String.format(Locale.US, "%.2f", day.earnedAmount) else "")
        }
        var dayInputStr by dayInputStrState
        // The title takes the weekday name from the entry's date in pt-BR, with the first letter
        // capitalized. Salvar writes the parsed amount, and blank or unparseable input saves 0.0.
        // An empty save therefore stores zero, and only Excluir calls removeEarningForDate.
        AlertDialog(
            onDismissRequest = { showDayEarningsDialog = null },
            title = {
                val dayOfWeekName = day.date.dayOfWeek.getDisplayName(TextStyle.FULL, Locale("pt", "BR")).replaceFirstChar { it.uppercase() }
                Text(text = "Dia ${day.dayOfMonth} ($dayOfWeekName)", color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            },
            text = {
                Column {
                    // Only describes the day's working status. This dialog does not change it;
                    // that happens through the weekday toggles.
                    Text(
                        text = if (day.isWorkingDay) "Dia marcado como DIA DE TRABALHO." else "Dia marcado como FOLGA.",
                        color = if (day.isWorkingDay) CyanAccent else AmberWarning,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium
                    )

                    // Shown only for working days with a positive projection. Formatting with
                    // Locale.US and then swapping the dot gives a comma decimal, so 183.3333
                    // becomes "183.33" and then "183,33".
                    if (day.isWorkingDay && day.projectedTarget > 0.0) {
                        Text(
                            text = "Meta diária projetada: R$ ${String.format(Locale.US, "%.2f", day.projectedTarget).replace(".", ",")}",
                            color = NeonMint,
                            fontSize = 12.sp
                        )
                    }
                    Spacer(modifier = Modifier.height(12.dp))

                    // Works like today's input: any text is accepted, and parsing happens only on
                    // Salvar.
                    OutlinedTextField(
                        value = dayInputStr,
                        onValueChange = { dayInputStr = it },
                        label = { Text("Ganho líquido do dia (R$)") },
                        placeholder = { Text("ex: 150.00") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = TextPrimary,
                            unfocusedTextColor = TextPrimary,
                            focusedBorderColor = NeonGreen
                        )
                    )
                }
            },
            confirmButton = {
                DayEarningsSaveButton(context, day, dayInputStrState, refreshTriggerState, showDayEarningsDialogState)
            },
            dismissButton = {
                Row(horizontalArrangement = Arrangement.Start) {
                    // Excluir appears only when a positive amount is recorded. It removes the
                    // record instead of storing zero, then refreshes and closes the dialog.
                    if (day.earnedAmount != null && day.earnedAmount > 0.0) {
                        TextButton(
                            onClick = {
                                FinancialManager.removeEarningForDate(context, day.date)
                                refreshTrigger++
                                showDayEarningsDialog = null
                            }
                        ) {
                            Text("Excluir", color = AmberWarning, fontWeight = FontWeight.Bold)
                        }
                    }
                    // Closes without writing anything and without bumping refreshTrigger.
                    TextButton(onClick = { showDayEarningsDialog = null }) {
                        Text("Cancelar", color = TextMuted)
                    }
                }
            },
            containerColor = DarkSurface,
            shape = RoundedCornerShape(16.dp)
        )
    }
}

// ---------- COMPONENTES VISUAIS -----------

@Composable
fun MonthCalendarGrid(
    yearMonth: YearMonth,
    days: List<DayFinancialStatus>,
    onDayClick: (DayFinancialStatus) -> Unit
) {
    // dayOfWeek.value runs from 1 (Monday) to 7 (Sunday), so subtracting 1 gives the number of
    // blank cells before day 1. A month starting on a Wednesday gets 2 leading blanks.
    val firstDayOfMonth = yearMonth.atDay(1)
    val startDayOfWeek = firstDayOfMonth.dayOfWeek.value - 1
    // Counts leading blanks plus one cell per entry. Adding 6 before dividing by 7 rounds up to
    // whole weeks: 2 + 31 = 33 gives (33 + 6) / 7 = 5 rows, and a Sunday start with 31 days gives
    // 6 + 31 = 37, which needs 6 rows.
    val totalDaysCellNum = startDayOfWeek + days.size
    val totalRows = (totalDaysCellNum + 6) / 7

    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        for (row in 0 until totalRows) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                for (col in 0..6) {
                    // Cells before the offset or past the last entry become blank boxes. The entry
                    // for a cell is found by subtracting the offset from its position, so days
                    // must be in order starting at day 1.
                    val index = row * 7 + col
                    if (index >= startDayOfWeek && index < totalDaysCellNum) {
                        val dayStatus = days[index - startDayOfWeek]
                        DayCalendarCell(modifier = Modifier.weight(1f), status = dayStatus, onClick = { onDayClick(dayStatus) })
                    } else {
                        // The blank filler has the same weight and 62dp height as a real cell, so
                        // columns and row heights stay aligned.
                        Box(modifier = Modifier.weight(1f).height(62.dp))
                    }
                }
            }
        }
    }
}

/**
 * A recorded amount takes precedence over a day off, which takes precedence over today, for the
 * background color. For the border, today comes first, then a recorded amount, then the faint cyan
 * of a future working day.
 */
@Composable
fun DayCalendarCell(modifier: Modifier = Modifier, status: DayFinancialStatus, onClick: () -> Unit) {
    val hasEarnings = status.earnedAmount != null && status.earnedAmount > 0.0
    val isDayOff = !status.isWorkingDay
    val activeCellColor = when {
        hasEarnings -> NeonGreen.copy(alpha = 0.15f)
        isDayOff -> Color(0xFF131722)
        status.isToday -> CyanAccent.copy(alpha = 0.15f)
        else -> DarkBackground
    }
    val activeBorderColor = when {
        status.isToday -> NeonGreen
        hasEarnings -> NeonGreen.copy(alpha = 0.5f)
        status.isWorkingDay && (status.isToday || status.isFuture) -> CyanAccent.copy(alpha = 0.3f)
        else -> DarkBorderSubtle
    }
    // Today's border is 1.5dp and every other border is 1dp. The whole cell is clickable,
    // including blank space around the captions.
    Box(modifier = modifier.height(62.dp).clip(RoundedCornerShape(8.dp)).background(activeCellColor).border(width = if (status.isToday) 1.5.dp else 1.dp, color = activeBorderColor, shape = RoundedCornerShape(8.dp)).clickable { onClick() }.padding(3.dp), contentAlignment = Alignment.TopCenter) {
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.SpaceBetween, horizontalAlignment = Alignment.CenterHorizontally) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(text = status.dayOfMonth.toString(), color = if (status.isToday) NeonGreen else TextPrimary, fontSize = 11.sp, fontWeight = if (status.isToday) FontWeight.Black else FontWeight.Bold)
                // The small green dot and the heavier green number are what mark today, on top of
                // the border.
                if (status.isToday) Box(Modifier.size(5.dp).clip(CircleShape).background(NeonGreen))
            }
            when {
                // hasEarnings already required a non-null amount, so the forced access does not
                // meet null. toInt truncates, so 345.99 shows as "R$345".
                hasEarnings -> Text(text = "R$${status.earnedAmount!!.toInt()}", color = NeonGreen, fontSize = 9.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                // A day off with no recorded amount always reads "Folga", whether it is past or
                // future.
                isDayOff -> Text(text = "Folga", color = Color(0xFF6B7280), fontSize = 9.sp, fontWeight = FontWeight.Medium)
                // A past working day with nothing recorded shows "R$0". Today and future working
                // days show the projected target, truncated to whole reais, or "Meta 0" when there
                // is no positive projection.
                status.isPast -> Text(text = "R$0", color = TextSecondary, fontSize = 9.sp)
                else -> if (status.projectedTarget > 0.0) Text(text = "R$${status.projectedTarget.toInt()}", color = CyanAccent, fontSize = 9.sp, fontWeight = FontWeight.Bold, maxLines = 1) else Text(text = "Meta 0", color = NeonMint, fontSize = 9.sp)
            }
        }
    }
}

/**
 * A colored dot followed by a label. It is used only in the calendar header to explain the cell
 * colors.
 */
@Composable
fun LegendItem(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.size(8.dp).clip(CircleShape).background(color))
        Spacer(modifier = Modifier.width(4.dp))
        Text(text = label, color = TextSecondary, fontSize = 10.sp)
    }
}

/**
 * Body of the month's target card (SummaryCardItem): the target, the daily base and the edit button.
 */
@Composable
internal fun summaryCardContent(summary: MonthlyFinancialSummary, showEditTargetDialog: MutableState<Boolean>) {
    // Brazilian-real currency formatter. It is created each time this item composes, and
    // the same kind is used in section 3 and in the "Registrado" label.
    val format = NumberFormat.getCurrencyInstance(Locale.forLanguageTag("pt-BR"))
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column {
            // Formats the stored target as given. A target of 0.0 shows as zero reais
            // instead of being hidden.
            Text(
                text = "Meta Mensal: ${format.format(summary.monthlyTarget)}",
                color = TextPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
            // The daily base comes directly from the summary. This screen does not
            // derive it from the target or the working days.
            Text(
                text = "Diária Base (efetivo): ${format.format(summary.requiredPerDay)} / dia",
                color = TextSecondary,
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium
            )
        }

        // Only opens the edit dialog. Nothing is saved until that dialog's Salvar is
        // pressed.
        IconButton(
            onClick = { showEditTargetDialog.value = true },
            modifier = Modifier.size(36.dp).background(DarkBackground, CircleShape).border(1.dp, DarkBorderSubtle, CircleShape)
        ) {
            Icon(Icons.Filled.Edit, contentDescription = "Alterar Meta do Mês", tint = CyanAccent, modifier = Modifier.size(16.dp))
        }
    }
}

/**
 * Body of the progress card (TargetStatusCardItem): net earned, remaining, days left and the bar.
 */
@Composable
internal fun targetStatusCardContent(summary: MonthlyFinancialSummary) {
    // A separate formatter instance with the same pt-BR currency settings as the one in
    // section 2.
    val format = NumberFormat.getCurrencyInstance(Locale.forLanguageTag("pt-BR"))
    Column(modifier = Modifier.padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                // Only a positive total goes through the formatter. Zero or any
                // negative total shows the fixed text "R$ 0,00".
                Text(
                    text = if (summary.totalEarnedSoFar > 0) format.format(summary.totalEarnedSoFar) else "R$ 0,00",
                    color = NeonGreen,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Black
                )
                Text(
                    text = "Líquido Ganho",
                    color = TextSecondary,
                    fontSize = 10.sp
                )
            }

            Column(horizontalAlignment = Alignment.End) {
                Text(
                    text = "Meta Restante: ${format.format(summary.remainingAmount)}",
                    color = TextPrimary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                // The days-left count comes directly from the summary. No day counting
                // happens on this screen.
                Text(
                    text = "${summary.remainingWorkingDaysCount} dias restantes",
                    color = TextMuted,
                    fontSize = 10.sp
                )
            }
        }

        // PROGRESS BAR
        Spacer(modifier = Modifier.height(8.dp))
        // The ratio is clamped to the range 0 to 1, and a target of zero or less gives
        // 0 so there is no division by zero. For example, 1500 of 4000 gives 0.375,
        // and 5000 of 4000 is clamped to 1.0.
        val progress = if (summary.monthlyTarget > 0.0) (summary.totalEarnedSoFar / summary.monthlyTarget).coerceIn(0.0, 1.0) else 0.0
        // Turns NeonGreen once remaining is at or below zero, and stays cyan
        // otherwise.
        LinearProgressIndicator(
            progress = { progress.toFloat() },
            modifier = Modifier.fillMaxWidth().height(6.dp).clip(CircleShape),
            color = if (summary.remainingAmount <= 0) NeonGreen else CyanAccent,
            trackColor = Color(0xFF334155)
        )
        // The hint appears exactly when there is no positive target. That is also when
        // the progress bar stays empty.
        if (summary.monthlyTarget <= 0.0) {
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "Defina uma meta mensal no infocard acima para liberar as cotas recomendadas",
                color = AmberWarning,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 12.sp
            )
        }
    }
}

/**
 * Body of the weekday card (WorkingDaysCardItem): each toggle saves the new selection and bumps
 * refreshTrigger.
 */
@Composable
internal fun workingDaysCardContent(workingDays: Set<DayOfWeek>, context: Context, refreshTrigger: MutableIntState) {
    // Position 0 to 6 maps to DayOfWeek values 1 to 7, Monday first. The calendar header
    // and MonthCalendarGrid use the same order.
    val dayLabels = listOf("Seg", "Ter", "Qua", "Qui", "Sex", "Sáb", "Dom")
    Column(modifier = Modifier.padding(12.dp)) {
        Text("Dias de Trabalho", color = TextPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(8.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            dayLabels.forEachIndexed { index, label ->
                // Day values follow DayOfWeek numbering (1 = Monday ... 7 = Sunday)
                val dayValue = DayOfWeek.of(index + 1)
                // Tested against the workingDays snapshot from the last refresh. The
                // click below builds its new value from that same snapshot.
                val isWorking = dayValue in workingDays
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(32.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (isWorking) CyanAccent.copy(alpha = 0.15f) else DarkBackground)
                        .border(1.dp, if (isWorking) CyanAccent else DarkBorderSubtle, RoundedCornerShape(8.dp))
                        .clickable {
                            // Writes the whole new selection, either with this day
                            // removed or with it added, instead of a single change.
                            // Incrementing refreshTrigger then re-reads workingDays,
                            // summary and monthDays, so the toggle, the targets and
                            // the calendar all update together.
                            FinancialManager.setWorkingDays(
                                context,
                                if (isWorking) workingDays - dayValue else workingDays + dayValue
                            )
                            refreshTrigger.intValue++
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = label,
                        color = if (isWorking) CyanAccent else TextMuted,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/**
 * Body of the calendar card (MonthDaysCard): a tap on a day opens its earnings dialog.
 */
@Composable
fun MonthDaysContent(monthDays: List<DayFinancialStatus>, currentMonth: MutableState<YearMonth>, showDayEarningsDialog: MutableState<DayFinancialStatus?>) {
    // The calendar card's header, weekday row and grid all share one Monday-first column
    // order.
Column(modifier = Modifier.padding(12.dp)) {
    Row(modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text("Calendário Financeiro", color = TextPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The legend uses the same two colors as the cells: green for a
            // recorded day and cyan for a projected daily target.
            LegendItem(color = NeonGreen, label = "Registrado")
            LegendItem(color = CyanAccent, label = "Meta dia")
        }
    }
    // Must match MonthCalendarGrid's offset, which treats Monday as column 0.
    val dayOfWeekNames = listOf("Seg", "Ter", "Qua", "Qui", "Sex", "Sáb", "Dom")
    Row(modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        dayOfWeekNames.forEach { Text(text = it, color = TextMuted, fontSize = 9.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, modifier = Modifier.weight(1f)) }
    }
    // Tapping a cell opens the day dialog for that entry. Saving there bumps
    // refreshTrigger, which rebuilds monthDays.
    MonthCalendarGrid(
        yearMonth = currentMonth.value,
        days = monthDays,
        onDayClick = { day ->
            showDayEarningsDialog.value = day
        }
    )
}
}

@Composable
internal fun previousMonthIcon() {
    Icon(Icons.Filled.ArrowBack, contentDescription = "Previous", tint = TextPrimary)
}

@Composable
internal fun nextMonthIcon() {
    Icon(Icons.Filled.ArrowForward, contentDescription = "Next", tint = TextPrimary)
}
