/*
 * Shows a shift's totals in a wide dialog and lets the user share them as a PNG receipt with a
 * text summary. ShiftSummaryDialog wraps shiftSummaryContent, which builds six MetricMiniCard
 * tiles from one ShiftSummaryData and wires three buttons: share, reset and close. Sharing goes
 * through shareShiftSummary, which draws the receipt with createReceiptBitmap on a fixed 900 by
 * 1200 canvas, saves it in the app cache and passes a FileProvider URI to the system chooser. The
 * tiles on screen format money with a decimal comma through money, while the bitmap and share text
 * keep a decimal point, since they call String.format with Locale.US and do no replacement.
 */
package com.draritro.copilot.features.dashboard

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.DeliveryDining
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.Savings
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.TwoWheeler
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import com.draritro.copilot.core.theme.AmberWarning
import com.draritro.copilot.core.theme.CyanAccent
import com.draritro.copilot.core.theme.DarkCard
import com.draritro.copilot.core.theme.NeonGreen
import com.draritro.copilot.core.theme.DarkSurface
import com.draritro.copilot.core.theme.TextPrimary
import com.draritro.copilot.core.theme.TextSecondary
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

/**
 * Holds no state of its own: the dialog stays up until the caller stops composing it, so onDismiss
 * has to take it away.
 */
@Composable
fun ShiftSummaryDialog(
    data: ShiftSummaryData,
    onDismiss: () -> Unit,
    onResetShift: () -> Unit
) {
    // Read here and passed down so the share button can write to the cache directory and start the
    // chooser.
    val context = LocalContext.current
    // Turning off the platform default width lets the Surface below take 94% of the window width
    // instead of the narrower system dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.94f)
                .padding(vertical = 16.dp),
            shape = RoundedCornerShape(20.dp),
            color = DarkSurface,
            tonalElevation = 12.dp
        ) {
            shiftSummaryContent(onResetShift, onDismiss, data, context)
        }
    }
}

/**
 * The caller's modifier carries the weight that sizes this tile inside its Row.
 */
@Composable
private fun MetricMiniCard(
    modifier: Modifier = Modifier,
    icon: ImageVector,
    label: String,
    value: String,
    tint: Color
) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = DarkCard)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon has no content description because the label beside it carries the
                // meaning.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = tint
                )
                Spacer(Modifier.width(4.dp))
                Text(text = label, color = TextSecondary, fontSize = 10.sp)
            }
            Spacer(Modifier.height(6.dp))
            Text(
                text = value,
                color = TextPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Runs on the calling thread, which is the UI thread when the share button calls it, and that
 * includes drawing and PNG encoding of the whole bitmap. Any exception on the way, from writing
 * the file, the FileProvider lookup or a missing target activity, is logged and shown as a short
 * toast instead of propagating.
 */
fun shareShiftSummary(context: Context, data: ShiftSummaryData) {
    try {
        val bitmap = createReceiptBitmap(data)
        // Each call writes a new file named with the current time in milliseconds, so earlier
        // receipts stay in the folder. mkdirs just returns false when the folder already exists.
        val cachePath = File(context.cacheDir, "shared_images")
        cachePath.mkdirs()
        val file = File(cachePath, "comprovante_turno_${System.currentTimeMillis()}.png")
        // use closes the stream even if compress throws. The quality value 100 is ignored for PNG,
        // which is lossless.
        FileOutputStream(file).use { fos ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
        }

        // The authority has to match a FileProvider declared for this package with a path that
        // covers cache/shared_images. Otherwise getUriForFile throws IllegalArgumentException, and
        // the catch block reports it.
        val contentUri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )
        // A blank name, including one made only of spaces, falls back to the same default used on
        // the bitmap and on screen.
        val driverName = if (data.driverName.isNotBlank()) data.driverName else "Piloto"

        // trimIndent strips the shared leading spaces so each line starts at the margin. Locale.US
        // fixes the decimal point: 1234.5 gives 1234.50, and 12.34 km gives 12.3.
        val intentText = """
            *COMPROVANTE DO CORRE - RADAR DO MOTOBOY*
            Data: ${data.shiftDate}
            Piloto: $driverName
            -----------------------------------
            • Faturamento Bruto: R$ ${String.format(Locale.US, "%.2f", data.grossEarned)}
            • Custo Estimado da Moto: R$ ${String.format(Locale.US, "%.2f", data.estimatedBikeCost)}
            • LUCRO LIMPO NO BOLSO: R$ ${String.format(Locale.US, "%.2f", data.cleanProfit)}
            -----------------------------------
            • Corridas Concluídas: ${data.totalDeliveries} entregas
            • Distância Total: ${String.format(Locale.US, "%.1f", data.totalKmDriven)} km
            • Média por Km: R$ ${String.format(Locale.US, "%.2f", data.avgValuePerKm)}/km
            • Ganho Médio por Hora: R$ ${String.format(Locale.US, "%.2f", data.avgHourlyRate)}/h
            -----------------------------------
            _Gerado pelo Radar do Motoboy (Multi-App: KeeTa • iFood • 99Food)_
        """.trimIndent()

        // One intent carries the image as a stream and the summary as text. The receiving app
        // decides which of them to use.
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, contentUri)
            putExtra(Intent.EXTRA_TEXT, intentText)
            // Putting the URI in ClipData as well as EXTRA_STREAM lets the read grant below apply
            // to it, so the chosen app can open the file.
            clipData = ClipData.newRawUri("comprovante", contentUri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        val chooser = Intent.createChooser(shareIntent, "Compartilhar Extrato do Turno")
        // NEW_TASK lets the chooser start even when the Context is not an Activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    } catch (e: Exception) {
        Log.e("ShiftSummary", "Erro ao compartilhar comprovante", e)
        Toast.makeText(context, "Erro ao compartilhar: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Everything is placed at fixed pixel coordinates, and drawText takes y as the text baseline.
 * Strings are never measured or wrapped. At 4 bytes per pixel, the ARGB_8888 bitmap takes 900 ×
 * 1200 × 4 = 4,320,000 bytes.
 */
private fun createReceiptBitmap(data: ShiftSummaryData): Bitmap {
    val width = 900
    val height = 1200
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    
    // Fundo escuro
    val bgPaint = Paint().apply {
        color = android.graphics.Color.parseColor("#0F141C")
    }
    canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bgPaint)
    
    // Moldura arredondada externa
    val framePaint = Paint().apply {
        color = android.graphics.Color.parseColor("#1F2937")
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }
    // The 16 px inset keeps the 4 px stroke, which is drawn centred on the path, fully inside the
    // image.
    canvas.drawRoundRect(RectF(16f, 16f, width - 16f, height - 16f), 32f, 32f, framePaint)

    // Título Brand / Slogan
    val brandPaint = Paint().apply {
        color = android.graphics.Color.parseColor("#10B981") // Verde Emerald
        textSize = 28f
        isFakeBoldText = true
        // With CENTER alignment x marks the middle of the text, so width / 2 centres every header
        // line.
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }
    canvas.drawText("RADAR DO MOTOBOY • COMPROVANTE OFICIAL", width / 2f, 90f, brandPaint)

    // Título Principal
    val headerPaint = Paint().apply {
        color = android.graphics.Color.parseColor("#FFFFFF")
        textSize = 46f
        isFakeBoldText = true
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }
    canvas.drawText("COMPROVANTE DO CORRE", width / 2f, 160f, headerPaint)

    // Piloto e data
    val subHeaderPaint = Paint().apply {
        color = android.graphics.Color.parseColor("#94A3B8") // Cinza Slate
        textSize = 26f
        textAlign = Paint.Align.CENTER
    }
    val driverLabel = "Piloto: ${if (data.driverName.isNotBlank()) data.driverName else "Piloto"} • Data: ${data.shiftDate}"
    canvas.drawText(driverLabel, width / 2f, 210f, subHeaderPaint)

    // Linha separadora
    val dividerPaint = Paint().apply {
        color = android.graphics.Color.parseColor("#334155")
        strokeWidth = 2f
    }
    canvas.drawLine(60f, 250f, width - 60f, 250f, dividerPaint)

    // Card central do Lucro
    val cardPaint = Paint().apply {
        color = android.graphics.Color.parseColor("#17202E")
    }
    // The card spans x 60 to 840 and y 290 to 480. Its label baseline at 345 and its amount
    // baseline at 430 both fall inside it.
    val rectProfit = RectF(60f, 290f, width - 60f, 480f)
    canvas.drawRoundRect(rectProfit, 24f, 24f, cardPaint)
    
    val cardBorderPaint = Paint().apply {
        color = android.graphics.Color.parseColor("#10B981")
        style = Paint.Style.STROKE
        strokeWidth = 3f
    }
    // The border is drawn after the fill so the fill does not cover the stroke.
    canvas.drawRoundRect(rectProfit, 24f, 24f, cardBorderPaint)

    val labelProfitPaint = Paint().apply {
        color = android.graphics.Color.parseColor("#6EE7B7")
        textSize = 28f
        isFakeBoldText = true
        textAlign = Paint.Align.CENTER
    }
    canvas.drawText("LUCRO LIMPO NO BOLSO", width / 2f, 345f, labelProfitPaint)

    val finalProfitPaint = Paint().apply {
        color = android.graphics.Color.parseColor("#10B981")
        textSize = 72f
        isFakeBoldText = true
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }
    // A negative profit prints as R$ -12.50, with the sign after the currency symbol.
    canvas.drawText("R$ ${String.format(Locale.US, "%.2f", data.cleanProfit)}", width / 2f, 430f, finalProfitPaint)

    // Blocos de métricas
    var yPos = 540f
    // With 70 px steps, the six row baselines fall at 540, 610, 680, 750, 820 and 890. The last
    // divider lands at 912, and yPos ends at 960, well above the footer at 1100.
    val metricLineHeight = 70f

    // Desenha uma linha de métrica na posição atual e avança para a próxima
    fun drawMetricRow(label: String, value: String, colorHex: String) {
        val labelPaint = Paint().apply {
            color = android.graphics.Color.parseColor("#94A3B8")
            textSize = 24f
            typeface = Typeface.DEFAULT_BOLD
        }
        val valuePaint = Paint().apply {
            color = android.graphics.Color.parseColor(colorHex)
            textSize = 26f
            isFakeBoldText = true
            textAlign = Paint.Align.RIGHT
            typeface = Typeface.DEFAULT_BOLD
        }
        // The label starts at x 70 and the value is right-aligned to end at x 830, so both columns
        // share one baseline.
        canvas.drawText(label, 70f, yPos, labelPaint)
        canvas.drawText(value, (width - 70f), yPos, valuePaint)
        // Reuses the header's dividerPaint to draw a rule 22 px below the baseline.
        canvas.drawLine(70f, yPos + 22f, (width - 70f), yPos + 22f, dividerPaint)
        // This local function changes the captured yPos, so rows appear top to bottom in the order
        // of the calls below.
        yPos += metricLineHeight
    }

    drawMetricRow("Faturamento Bruto", "R$ ${String.format(Locale.US, "%.2f", data.grossEarned)}", "#00E5FF")
    // The minus sign is written here in front of the currency symbol. It does not come from the
    // value itself.
    drawMetricRow("Custo Estimado da Moto", "-R$ ${String.format(Locale.US, "%.2f", data.estimatedBikeCost)}", "#EF4444")
    drawMetricRow("Corridas Concluídas", "${data.totalDeliveries} entregas", "#FFFFFF")
    drawMetricRow("Distância Total Rodada", "${String.format(Locale.US, "%.1f", data.totalKmDriven)} km", "#FFFFFF")
    drawMetricRow("Média por Quilômetro", "R$ ${String.format(Locale.US, "%.2f", data.avgValuePerKm)}/km", "#10B981")
    drawMetricRow("Ganho Médio por Hora", "R$ ${String.format(Locale.US, "%.2f", data.avgHourlyRate)}/h", "#6EE7B7")

    // Rodapé
    val footerPaint = Paint().apply {
        color = android.graphics.Color.parseColor("#64748B")
        textSize = 22f
        textAlign = Paint.Align.CENTER
    }
    // The two footer baselines, 1100 and 1140, sit inside the frame, which ends at 1184.
    canvas.drawText("Inteligência Financeira e Decisão Rápida para Entregadores", width / 2f, 1100f, footerPaint)
    canvas.drawText("Radar do Motoboy • Multi-App Edition", width / 2f, 1140f, footerPaint)

    return bitmap
}

/**
 * The receipt of the shift: its figures, the share of the receipt as an image and the shift's
 * reset.
 */
@Composable
fun shiftSummaryContent(
    onResetShift: () -> Unit,
    onDismiss: () -> Unit,
    data: ShiftSummaryData,
    context: Context
) {
    Column(modifier = Modifier.padding(18.dp)) {
        Text("Comprovante do Turno", color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        // ifBlank gives the same fallback name as the share text and the bitmap.
        Text("${data.shiftDate} • ${data.driverName.ifBlank { "Piloto" }}", color = TextSecondary, fontSize = 12.sp)
        Spacer(Modifier.height(12.dp))
        Row {
            // weight(1f) on both tiles splits the row width equally once the 8 dp spacer is taken
            // out.
            MetricMiniCard(Modifier.weight(1f), Icons.Filled.AttachMoney, "Faturamento", money(data.grossEarned), NeonGreen)
            Spacer(Modifier.width(8.dp))
            MetricMiniCard(Modifier.weight(1f), Icons.Filled.Savings, "Lucro limpo", money(data.cleanProfit), NeonGreen)
        }
        Spacer(Modifier.height(8.dp))
        Row {
            MetricMiniCard(Modifier.weight(1f), Icons.Filled.DeliveryDining, "Entregas", "${data.totalDeliveries}", CyanAccent)
            Spacer(Modifier.width(8.dp))
            MetricMiniCard(Modifier.weight(1f), Icons.Filled.Route, "Distância", String.format(Locale.US, "%.1f km", data.totalKmDriven), CyanAccent)
        }
        Spacer(Modifier.height(8.dp))
        Row {
            MetricMiniCard(Modifier.weight(1f), Icons.Filled.TwoWheeler, "Custo da moto", money(data.estimatedBikeCost), AmberWarning)
            Spacer(Modifier.width(8.dp))
            // Both averages share this one tile, so its text is longer than the others and wraps
            // inside its half of the row if it runs out of space.
            MetricMiniCard(Modifier.weight(1f), Icons.Filled.Speed, "Média", "${money(data.avgValuePerKm)}/km • ${money(data.avgHourlyRate)}/h", AmberWarning)
        }
        Spacer(Modifier.height(16.dp))
        // The share runs straight inside the click handler, using the context captured by
        // ShiftSummaryDialog.
        Button(
            onClick = { shareShiftSummary(context, data) },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = NeonGreen)
        ) { Text("Compartilhar Comprovante", color = Color.Black, fontWeight = FontWeight.Bold) }
        // Reset only calls onResetShift. The dialog stays open unless the caller also dismisses
        // it.
        OutlinedButton(onClick = onResetShift, modifier = Modifier.fillMaxWidth()) {
            Text("Encerrar e Zerar Turno", color = AmberWarning)
        }
        TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { Text("Fechar", color = TextSecondary) }
    }
}

/**
 * Formats with a point under Locale.US and then turns that point into a comma, so 1234.5 becomes
 * R$ 1234,50 with no thousands grouping. The replace touches only the decimal point because %.2f
 * adds no grouping separator.
 */
private fun money(value: Double): String = "R$ " + String.format(Locale.US, "%.2f", value).replace(".", ",")
