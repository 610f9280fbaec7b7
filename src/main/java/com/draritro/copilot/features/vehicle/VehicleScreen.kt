/*
 * Builds a Compose screen where a rider sets a motorcycle's model, fuel consumption, fuel price
 * and per-km maintenance and tire costs, and sees the resulting cost per km and per 100 km. Form
 * values live in MutableState strings seeded once from SharedPreferences; each recomposition
 * parses them and recomputes the cost card. Presets from one fixed list can fill the form through
 * a dropdown, a short quick list or a searchable dialog, and all three paths call
 * PresetClickLambda with the same form states. Only the Save button writes preferences and then
 * hands the parsed numbers to saveVehicle in a coroutine.
 */
package com.draritro.copilot.features.vehicle

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.TwoWheeler
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.draritro.copilot.core.theme.AmberWarning
import com.draritro.copilot.core.theme.CyanAccent
import com.draritro.copilot.core.theme.DarkBackground
import com.draritro.copilot.core.theme.DarkCard
import com.draritro.copilot.core.theme.DarkSurface
import com.draritro.copilot.core.theme.NeonGreen
import com.draritro.copilot.core.theme.TextPrimary
import com.draritro.copilot.core.theme.TextSecondary
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * The cost figures are not stored anywhere; they are recomputed on every recomposition from the
 * current field text, so any edit to a field updates the cost card with no extra state.
 */
@Composable
fun VehicleScreen() {
    val context = LocalContext.current
    // remember keeps one preferences handle for this composition. The keys read below must match
    // the keys the Save button writes, or saved values will not load back.
    val prefs = remember { context.getSharedPreferences("delivery_helper_prefs", Context.MODE_PRIVATE) }
    val coroutineScope = rememberCoroutineScope()

    // Each field is seeded once, when the screen enters composition, with the literal default used
    // when the key is absent. Later writes to preferences do not reseed these states. The model
    // default "Honda CG 160 Fan" equals no preset model, so with no saved model the dialog
    // highlights no preset.
    val vehicleModel = remember { mutableStateOf(prefs.getString("vehicle_model", "Honda CG 160 Fan") ?: "Honda CG 160 Fan") }
    val fuelConsumption = remember { mutableStateOf(prefs.getString("fuel_consumption", "35.0") ?: "35.0") }
    val fuelPrice = remember { mutableStateOf(prefs.getString("fuel_price", "5.89") ?: "5.89") }
    val maintenanceCostPerKm = remember { mutableStateOf(prefs.getString("maint_cost", "0.08") ?: "0.08") }
    val tireCostPerKm = remember { mutableStateOf(prefs.getString("tire_cost", "0.04") ?: "0.04") }

    // While true, the Save button is disabled and its label shows the saving text.
    val isSaving = remember { mutableStateOf(false) }
    // Null hides the status row at the bottom. The Save button writes it, and it is passed to
    // every preset handler.
    val saveStatusMessage = remember { mutableStateOf<String?>(null) }
    // Controls whether BikePresetDialog is composed. The search button sets it, and it is also
    // passed to the preset handlers.
    val showPresetDialog = remember { mutableStateOf(false) }

    // Lista de modelos brasileiros com média de consumo (KM/L)
    val brazilianBikeList = remember {
        // Every numeric field is a string so it can be copied straight into the text-field states.
        // The electric entry has consumption "0.0", which the cost formula below turns into zero
        // fuel cost. Order matters, because quickPresetsList picks entries by index.
        listOf(
            // HONDA
            BikePreset("Honda CG 160", "Honda", "Street", "38.0", "0.06", "0.04"),
            BikePreset("Honda PCX 150 / 160", "Honda", "Scooter", "36.0", "0.08", "0.05"),
            BikePreset("Honda Pop 110i", "Honda", "Econômica", "48.0", "0.04", "0.03"),
            BikePreset("Honda Biz 125", "Honda", "CUB", "43.0", "0.05", "0.03"),
            BikePreset("Honda Biz 110i", "Honda", "CUB", "46.0", "0.04", "0.03"),
            BikePreset("Honda CG 150", "Honda", "Street", "36.0", "0.06", "0.04"),
            BikePreset("Honda CG 125", "Honda", "Street", "40.0", "0.05", "0.03"),
            BikePreset("Honda NXR 160 Bros", "Honda", "Trail", "34.0", "0.07", "0.05"),
            BikePreset("Honda XRE 190", "Honda", "Trail", "30.0", "0.08", "0.05"),
            BikePreset("Honda XRE 300 / Sahara", "Honda", "Trail", "25.0", "0.10", "0.06"),
            BikePreset("Honda Elite 125", "Honda", "Scooter", "42.0", "0.07", "0.04"),
            BikePreset("Honda CB 300F / Twister", "Honda", "Street", "28.0", "0.09", "0.06"),

            // YAMAHA
            BikePreset("Yamaha Factor 150", "Yamaha", "Street", "39.0", "0.06", "0.04"),
            BikePreset("Yamaha Factor 125i", "Yamaha", "Street", "42.0", "0.05", "0.04"),
            BikePreset("Yamaha Fazer 150 / FZ15", "Yamaha", "Street", "37.0", "0.06", "0.04"),
            BikePreset("Yamaha Fazer 250 (FZ25)", "Yamaha", "Street", "28.0", "0.09", "0.06"),
            BikePreset("Yamaha NMAX 160", "Yamaha", "Scooter", "36.0", "0.08", "0.05"),
            BikePreset("Yamaha Crosser 150", "Yamaha", "Trail", "35.0", "0.07", "0.05"),
            BikePreset("Yamaha Lander 250", "Yamaha", "Trail", "27.0", "0.09", "0.06"),
            BikePreset("Yamaha Neo 125 / Fluo", "Yamaha", "Scooter", "40.0", "0.07", "0.04"),

            // MOTTU & E-BIKES
            BikePreset("Mottu Sport 110i (TVS)", "Mottu", "Aluguel", "50.0", "0.04", "0.03"),
            BikePreset("Mottu-e (Elétrica)", "Mottu", "Elétrica", "0.0", "0.02", "0.03"),

            // OUTROS & ECONÔMICOS
            BikePreset("Haojue DK 150", "Haojue", "Street", "36.0", "0.06", "0.04"),
            BikePreset("Shineray Worker 125", "Shineray", "Street", "42.0", "0.05", "0.03"),
        )
    }

    // Picks entries by position. Indices 0, 1, 2, 3 and 7 are Honda CG 160, PCX, Pop 110i, Biz 125
    // and NXR 160 Bros. Indices 12 and 15 are Yamaha Factor 150 and Fazer 250, and 20 is Mottu
    // Sport 110i. Inserting or removing a preset before an index changes which model appears here.
    // Shrinking the list below 24 entries makes this throw.
    val quickPresetsList = remember { listOf(brazilianBikeList[0], brazilianBikeList[1], brazilianBikeList[2], brazilianBikeList[3], brazilianBikeList[12], brazilianBikeList[20], brazilianBikeList[7], brazilianBikeList[15]) }

    // Commas become dots, so Brazilian-style input such as "5,89" parses as 5.89. Text that still
    // fails to parse, including an empty field, falls back to the first-launch default, so a
    // cleared field shows the default's cost.
    val consVal = fuelConsumption.value.replace(",", ".").toDoubleOrNull() ?: 35.0
    val priceVal = fuelPrice.value.replace(",", ".").toDoubleOrNull() ?: 5.89
    val maintVal = maintenanceCostPerKm.value.replace(",", ".").toDoubleOrNull() ?: 0.08
    val tireVal = tireCostPerKm.value.replace(",", ".").toDoubleOrNull() ?: 0.04

    // Fuel cost per km is price per litre divided by km per litre. With the defaults, 5.89 / 35.0
    // = 0.1683. Adding 0.08 maintenance and 0.04 tires gives 0.2883 per km, shown as R$ 0.288, and
    // 28.83 per 100 km. A zero or negative consumption gives zero fuel cost instead of a division
    // by zero.
    val fuelCostPerKm = if (consVal > 0) priceVal / consVal else 0.0
    val totalCostPerKm = fuelCostPerKm + maintVal + tireVal
    val cost100Km = totalCostPerKm * 100.0

    // Because this column scrolls vertically, each vertically scrolling child below needs a
    // bounded height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DarkBackground)
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        // CABEÇALHO
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(CircleShape)
                    .background(NeonGreen.copy(alpha = 0.15f))
                    .border(1.dp, NeonGreen, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Default.TwoWheeler, null, tint = NeonGreen, modifier = Modifier.size(24.dp))
            }
            Spacer(modifier = Modifier.width(12.dp))
            Column {
                Text("Minha Moto & Custos", color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Black)
                Text("Cálculo real de combustível e manutenção por KM", color = TextSecondary, fontSize = 12.sp)
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        // CARD DE CUSTO PRINCIPAL
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .border(2.dp, NeonGreen.copy(alpha = 0.8f), RoundedCornerShape(16.dp)),
            colors = CardDefaults.cardColors(containerColor = DarkSurface)
        ) {
            Column(Modifier.padding(16.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column {
                        Text("CUSTO TOTAL OPERACIONAL", color = TextSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        Row(verticalAlignment = Alignment.Bottom) {
                            // Locale.US fixes the dot as decimal separator whatever the device
                            // locale, so the figure reads "R$ 0.288" with the defaults, with three
                            // decimals.
                            Text(text = String.format(Locale.US, "R$ %.3f", totalCostPerKm), color = NeonGreen, fontSize = 28.sp, fontWeight = FontWeight.Black)
                            Text(text = " / km", color = TextSecondary, fontSize = 14.sp, modifier = Modifier.padding(bottom = 4.dp, start = 2.dp))
                        }
                    }

                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .background(DarkBackground)
                            .border(1.dp, CyanAccent.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
                            .padding(horizontal = 12.dp, vertical = 8.dp)
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("A CADA 100 KM", color = TextSecondary, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                            // Uses two decimals, so with the defaults it reads R$ 28.83.
                            Text(String.format(Locale.US, "R$ %.2f", cost100Km), color = CyanAccent, fontSize = 14.sp, fontWeight = FontWeight.Black)
                        }
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))

                // The three columns add up to the total shown above, e.g. 0.168 + 0.080 + 0.040 =
                // 0.288 with the defaults. Fuel is the only derived part; the other two show the
                // parsed field values as they are.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(DarkBackground.copy(alpha = 0.7f))
                        .padding(10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Column {
                        Text("Combustível", color = TextSecondary, fontSize = 10.sp)
                        Text(String.format(Locale.US, "R$ %.3f/km", fuelCostPerKm), color = AmberWarning, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                    Column {
                        Text("Manutenção", color = TextSecondary, fontSize = 10.sp)
                        Text(String.format(Locale.US, "R$ %.3f/km", maintVal), color = CyanAccent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                    Column {
                        Text("Pneus & Peças", color = TextSecondary, fontSize = 10.sp)
                        Text(String.format(Locale.US, "R$ %.3f/km", tireVal), color = TextPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        // ATALHOS RÁPIDOS GUIADOS
        Text("Modelos Populares (Preenchimento Rápido):", color = TextSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Spacer(modifier = Modifier.height(8.dp))

        // Destructuring the MutableState gives the value read at this recomposition plus its
        // setter. Calling the setter recomposes this section with the new value.
        val (isDropdownExpanded, setIsDropdownExpanded) = remember { mutableStateOf(false) }

        // This Box is the parent that DropdownMenu positions itself against, so the menu opens
        // from the field's top start.
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            // Campo anexado/colado ao menu dropdown
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(DarkSurface)
                    .border(1.dp, if (isDropdownExpanded) CyanAccent else TextSecondary.copy(alpha = 0.3f), RoundedCornerShape(12.dp))
                    .clickable { setIsDropdownExpanded(!isDropdownExpanded) }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.TwoWheeler, null, tint = CyanAccent, modifier = Modifier.size(20.dp))
                    Spacer(modifier = Modifier.width(10.dp))
                    Column {
                        // A blank model shows the prompt in the secondary colour instead of an
                        // empty line.
                        Text(
                            text = if (vehicleModel.value.isNotBlank()) vehicleModel.value else "Selecione o modelo da moto...",
                            color = if (vehicleModel.value.isNotBlank()) TextPrimary else TextSecondary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1
                        )
                        Text(
                            text = "Toque para abrir a lista e aplicar consumo médio",
                            color = TextSecondary,
                            fontSize = 10.sp
                        )
                    }
                }
                Icon(
                    imageVector = Icons.Default.ArrowDropDown,
                    contentDescription = "Abrir lista de motos",
                    tint = CyanAccent,
                    modifier = Modifier.size(24.dp)
                )
            }

            // Capped at 340 dp so the grouped list scrolls inside the menu rather than growing
            // past the screen.
            DropdownMenu(
                expanded = isDropdownExpanded,
                onDismissRequest = { setIsDropdownExpanded(false) },
                modifier = Modifier
                    .fillMaxWidth(0.9f)
                    .heightIn(max = 340.dp)
                    .background(DarkSurface)
                    .border(1.dp, CyanAccent.copy(alpha = 0.4f), RoundedCornerShape(8.dp))
            ) {
                // The groups are fixed labels, not derived from the data. A preset whose brand is
                // not Honda, Yamaha, Mottu, Haojue or Shineray appears in no group here, though
                // the dialog still lists it.
                val brands = listOf("Honda", "Yamaha", "Mottu / Outras")
                // Each group starts with a disabled item used only as a heading, so it cannot be
                // picked. Its presets follow, then a divider, including after the last group.
                brands.forEach { brand ->
                    DropdownMenuItem(
                        text = {
                            Text(
                                text = "--- $brand ---",
                                color = CyanAccent,
                                fontWeight = FontWeight.Black,
                                fontSize = 12.sp
                            )
                        },
                        onClick = {},
                        enabled = false
                    )
                    // The combined label gathers three brands. Every other label matches the brand
                    // exactly, ignoring case.
                    val filteredBrand = brazilianBikeList.filter {
                        if (brand == "Mottu / Outras") it.brand.equals("Mottu", ignoreCase = true) || it.brand.equals("Haojue", ignoreCase = true) || it.brand.equals("Shineray", ignoreCase = true)
                        else it.brand.equals(brand, ignoreCase = true)
                    }
                    // Choosing an entry runs the function PresetClickLambda builds from this
                    // preset and the form states. This item then closes the menu itself, since
                    // that handler is not given the menu state.
                    filteredBrand.forEach { preset ->
                        DropdownMenuItem(
                            text = {
                                Column {
                                    Text(
                                        text = "${preset.model} (${preset.category})",
                                        color = TextPrimary,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                    Text(
                                        text = "Média: ${preset.defaultConsumption} KM/L | Manut: R$ ${preset.defaultMaint}",
                                        color = AmberWarning,
                                        fontSize = 9.sp
                                    )
                                }
                            },
                            onClick = {
                                PresetClickLambda(preset, vehicleModel, fuelConsumption, maintenanceCostPerKm, tireCostPerKm, saveStatusMessage, showPresetDialog)()
                                setIsDropdownExpanded(false)
                            }
                        )
                    }
                    HorizontalDivider(Modifier, 1.dp, TextSecondary.copy(alpha = 0.15f))
                }
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Quick presets, and the full search of BikePresetDialog
        LazyColumn(
            modifier = Modifier.fillMaxWidth().heightIn(max = 300.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The LazyColumn above needs heightIn(max) because it sits inside the verticalScroll
            // column, and a vertical lazy list measured with unbounded height throws. Items come
            // from count-based lambdas over quickPresetsList, and the key lambda reads each
            // preset's model. vehicleModel.value is read here, so a model change recomposes the
            // list.
            items(
                count = quickPresetsList.size,
                key = BikeItemsKey({ (it as BikePreset).model }, quickPresetsList),
                contentType = BikeItemsContentType(BikeItemsNoKey, quickPresetsList),
                itemContent = BikeItemContent(quickPresetsList, vehicleModel.value) { preset ->
                    PresetClickLambda(preset, vehicleModel, fuelConsumption, maintenanceCostPerKm, tireCostPerKm, saveStatusMessage, showPresetDialog)()
                }
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        // Opens the full search dialog, which is composed at the end of VehicleScreen.
        OutlinedButton(onClick = { showPresetDialog.value = true }, modifier = Modifier.fillMaxWidth()) {
            SearchIcon()
            Spacer(Modifier.width(6.dp))
            Text("Buscar outro modelo", color = CyanAccent, fontSize = 12.sp)
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Formulário de Consumo
        VehicleSectionCard(title = "Dados e Consumo do Veículo", icon = Icons.Default.TwoWheeler) {
            // The field states are passed as MutableState objects rather than values, so these
            // sections work on the same states that the cost card parses.
            VehicleInputsContent(vehicleModel, fuelConsumption, fuelPrice)
        }

        Spacer(modifier = Modifier.height(14.dp))

        // Desgaste e Manutenção
        VehicleSectionCard(title = "Desgaste e Manutenção Preventiva", icon = Icons.Default.Build) {
            VehicleCostsContent(maintenanceCostPerKm, tireCostPerKm)
        }

        Spacer(modifier = Modifier.height(20.dp))

        // BOTÃO DE SALVAR
        Button(
            onClick = {
                isSaving.value = true
                saveStatusMessage.value = "Salvando dados da moto..."
                with(prefs.edit()) {
                    // Preferences get the raw field text, commas included, so the form reloads
                    // exactly as typed. saveVehicle instead gets consVal and the other numbers
                    // parsed in this composition, with defaults substituted for unparsable text.
                    putString("vehicle_model", vehicleModel.value)
                    putString("fuel_consumption", fuelConsumption.value)
                    putString("fuel_price", fuelPrice.value)
                    putString("maint_cost", maintenanceCostPerKm.value)
                    putString("tire_cost", tireCostPerKm.value)
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so the click handler does not wait on storage.
                    apply()
                }

                coroutineScope.launch {
                    // The button is disabled while isSaving is true, so repeated taps cannot start
                    // a second save before saveVehicle (POST api/v1/user/vehicle) clears it and
                    // reports whether the profile also reached the backend. The coroutine belongs
                    // to the screen's scope and is cancelled if the screen leaves composition.
                    saveVehicle(consVal, priceVal, maintVal, tireVal, vehicleModel, saveStatusMessage, isSaving)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp),
            enabled = !isSaving.value,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = NeonGreen)
        ) {
            Icon(Icons.Default.Save, null, tint = Color.Black)
            Spacer(Modifier.width(8.dp))
            Text(
                text = if (isSaving.value) "Salvando Moto..." else "Salvar Dados da Moto",
                color = Color.Black,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // The status row exists only while a message is set. It uses the same check icon and green
        // colour for every message.
        saveStatusMessage.value?.let { message ->
            Spacer(modifier = Modifier.height(10.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(DarkSurface)
                    .border(1.dp, NeonGreen.copy(alpha = 0.4f), RoundedCornerShape(8.dp))
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Default.CheckCircle, null, tint = NeonGreen, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(8.dp))
                Text(text = message, color = NeonGreen, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            }
        }

        Spacer(modifier = Modifier.height(24.dp))
    }

    // Popup Dialog para seleção completa opcional
    if (showPresetDialog.value) {
        // The dialog gets the full list and the current model. Its selection goes through the same
        // PresetClickLambda call as the dropdown and quick list.
        BikePresetDialog(
            presets = brazilianBikeList,
            currentModel = vehicleModel.value,
            onSelect = { preset ->
                PresetClickLambda(preset, vehicleModel, fuelConsumption, maintenanceCostPerKm, tireCostPerKm, saveStatusMessage, showPresetDialog)()
            },
            onDismiss = { showPresetDialog.value = false }
        )
    }
}

/**
 * Searchable picker over the given presets. Query and chip live in remembered state, so they start
 * over each time the dialog re-enters composition. A choice is reported only through onSelect.
 */
@Composable
fun BikePresetDialog(
    presets: List<BikePreset>,
    currentModel: String,
    onSelect: (BikePreset) -> Unit,
    onDismiss: () -> Unit
) {
    val searchQuery = remember { mutableStateOf("") }
    val selectedCategory = remember { mutableStateOf("Todas") }

    // The chips mix brands and categories. A label without its own branch in the when below falls
    // to else and matches everything.
    val categories = listOf("Todas", "Honda", "Yamaha", "Scooter", "Mottu", "Trail", "Econômica")

    // The filtered list is recomputed only when the query or the selected chip changes.
    val filteredPresets = remember(searchQuery.value, selectedCategory.value) {
        // An empty query matches every preset, since every string contains "". Search checks
        // model, brand and category ignoring case. For example, "biz" with the Scooter chip keeps
        // both Biz entries, because their category CUB counts as scooter.
        presets.filter { preset ->
            val matchesSearch = preset.model.contains(searchQuery.value, ignoreCase = true) ||
                    preset.brand.contains(searchQuery.value, ignoreCase = true) ||
                    preset.category.contains(searchQuery.value, ignoreCase = true)

            // Brand chips compare the whole brand, while category chips use contains. The Mottu
            // chip shows only Mottu entries; Haojue and Shineray appear only under Todas or
            // through the search text.
            val matchesCategory = when (selectedCategory.value) {
                "Todas" -> true
                "Honda" -> preset.brand.equals("Honda", ignoreCase = true)
                "Yamaha" -> preset.brand.equals("Yamaha", ignoreCase = true)
                "Mottu" -> preset.brand.equals("Mottu", ignoreCase = true)
                "Scooter" -> preset.category.contains("Scooter", ignoreCase = true) || preset.category.contains("CUB", ignoreCase = true)
                "Trail" -> preset.category.contains("Trail", ignoreCase = true)
                "Econômica" -> preset.category.contains("Econômica", ignoreCase = true)
                else -> true
            }

            matchesSearch && matchesCategory
        }
    }

    // usePlatformDefaultWidth = false lets the surface take 94% of the window width instead of the
    // platform's dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.94f)
                .heightIn(max = 620.dp)
                .padding(vertical = 16.dp),
            shape = RoundedCornerShape(20.dp),
            color = DarkSurface,
            tonalElevation = 10.dp
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Seleção Inteligente da Moto", color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Black)
                        Text("Filtre pela pesquisa ou marca para configurar o consumo", color = TextSecondary, fontSize = 11.sp)
                    }
                    IconButton(onClick = onDismiss) {
                        CloseIcon()
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))

                // The trailing clear button exists only while the query is non-empty.
                OutlinedTextField(
                    value = searchQuery.value,
                    onValueChange = { searchQuery.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Pesquisar Modelo...", fontSize = 12.sp) },
                    placeholder = { SearchHintText() },
                    leadingIcon = { SearchIcon() },
                    trailingIcon = if (searchQuery.value.isNotEmpty()) {
                        { IconButton(onClick = { searchQuery.value = "" }) { SmallCloseIcon() } }
                    } else null,
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = TextPrimary,
                        unfocusedTextColor = TextPrimary,
                        focusedBorderColor = NeonGreen,
                        unfocusedBorderColor = TextSecondary.copy(alpha = 0.5f)
                    )
                )

                Spacer(modifier = Modifier.height(12.dp))

                // Categorias em Chips
                LazyRow(
                    modifier = Modifier.padding(bottom = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The key lambda returns each label itself. selectedCategory is passed as the
                    // state object, not its value, to CategoryItemContent.
                    items(
                        count = categories.size,
                        key = CategoryItemsKey({ it as String }, categories),
                        itemContent = CategoryItemContent(categories, selectedCategory)
                    )
                }

                Spacer(modifier = Modifier.height(12.dp))

                // Listando opções filtradas em tempo real
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().heightIn(max = 380.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The list is capped at 380 dp so the Fechar button below still fits inside
                    // the 620 dp surface. isSelected compares model names ignoring case. Tapping a
                    // card only calls onSelect; whether the dialog closes is up to the caller.
                    items(filteredPresets) { preset ->
                        val isSelected = currentModel.equals(preset.model, ignoreCase = true)
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .border(
                                    1.dp,
                                    if (isSelected) NeonGreen else DarkCard,
                                    RoundedCornerShape(10.dp)
                                )
                                .clickable { onSelect(preset) },
                            colors = CardDefaults.cardColors(containerColor = if (isSelected) NeonGreen.copy(alpha = 0.1f) else DarkBackground)
                        ) {
                            Row(
                                modifier = Modifier.padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.weight(1f)) {
                                    Box(
                                        modifier = Modifier
                                            .clip(CircleShape)
                                            .background(if (isSelected) NeonGreen.copy(0.2f) else CyanAccent.copy(0.1f))
                                            .size(36.dp),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Icon(Icons.Default.TwoWheeler, null, tint = if (isSelected) NeonGreen else CyanAccent, modifier = Modifier.size(20.dp))
                                    }
                                    Spacer(modifier = Modifier.width(10.dp))
                                    Column {
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            Text(preset.model, color = TextPrimary, fontWeight = FontWeight.Black, fontSize = 14.sp)
                                            Spacer(modifier = Modifier.width(6.dp))
                                            Box(
                                                modifier = Modifier
                                                    .clip(RoundedCornerShape(4.dp))
                                                    .background(DarkCard)
                                                    .padding(horizontal = 5.dp, vertical = 1.dp)
                                            ) {
                                                Text(preset.category.uppercase(), color = TextSecondary, fontSize = 8.sp, fontWeight = FontWeight.Bold)
                                            }
                                        }
                                        Text("Marca: ${preset.brand}", color = TextSecondary, fontSize = 10.sp)
                                    }
                                }

                                Column(horizontalAlignment = Alignment.End) {
                                    Text("Média: ${preset.defaultConsumption} KM/L", color = CyanAccent, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                    Text("Manut: R$ ${preset.defaultMaint} / km", color = AmberWarning, fontSize = 10.sp)
                                    Text("Pneu: R$ ${preset.defaultTire} / km", color = TextSecondary, fontSize = 10.sp)
                                }
                            }
                        }
                    }

                    // Adds one centred message item when the filter leaves nothing, e.g. a query
                    // that matches no model, brand or category under the chosen chip.
                    if (filteredPresets.isEmpty()) {
                        item {
                            Text(
                                text = "Nenhum modelo encontrado. Tente outra categoria.",
                                color = TextSecondary,
                                fontSize = 12.sp,
                                modifier = Modifier.fillMaxWidth().padding(20.dp),
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))

                // Calls the same onDismiss as the close icon at the top and a dismissal outside
                // the dialog.
                Button(
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth().height(44.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = DarkCard)
                ) {
                    Text("Fechar", color = TextPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Shared frame for the two form sections: an icon and title row, then the caller's content, in one
 * bordered card.
 */
@Composable
fun VehicleSectionCard(
    title: String,
    icon: ImageVector,
    content: @Composable () -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .border(1.dp, DarkCard, RoundedCornerShape(14.dp)),
        colors = CardDefaults.cardColors(containerColor = DarkSurface)
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(icon, null, tint = NeonGreen, modifier = Modifier.size(18.dp))
                Spacer(modifier = Modifier.width(8.dp))
                Text(title, color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(modifier = Modifier.height(12.dp))
            content()
        }
    }
}

/**
 * The caller's modifier is extended with fillMaxWidth. The keyboard defaults to numeric, so a text
 * field such as a model name must pass a different KeyboardType.
 */
@Composable
fun VehicleInputField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Number
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        label = { Text(label, fontSize = 11.sp) },
        leadingIcon = { Icon(icon, null, tint = CyanAccent, modifier = Modifier.size(18.dp)) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = TextPrimary,
            unfocusedTextColor = TextPrimary,
            focusedBorderColor = NeonGreen,
            unfocusedBorderColor = TextSecondary.copy(alpha = 0.5f)
        )
    )
}

/**
 * Applies a preset to the vehicle form: model, consumption, maintenance and tire cost (the fuel
 * price stays as typed), says so in the status line and closes the preset dialog. Nothing is
 * persisted until Save is pressed.
 */
internal fun applyPreset(
    preset: BikePreset,
    vehicleModel: MutableState<String>,
    fuelConsumption: MutableState<String>,
    maintenanceCostPerKm: MutableState<String>,
    tireCostPerKm: MutableState<String>,
    saveStatusMessage: MutableState<String?>,
    showPresetDialog: MutableState<Boolean>
) {
    // The preset's strings are copied as they are, so the fields show e.g. "38.0". The cost card
    // recalculates from them on the next recomposition; an electric preset's "0.0" gives zero fuel
    // cost.
    vehicleModel.value = preset.model
    fuelConsumption.value = preset.defaultConsumption
    maintenanceCostPerKm.value = preset.defaultMaint
    tireCostPerKm.value = preset.defaultTire
    saveStatusMessage.value = "${preset.model} selecionada! Você pode ajustar os valores abaixo se desejar."
    showPresetDialog.value = false
}
