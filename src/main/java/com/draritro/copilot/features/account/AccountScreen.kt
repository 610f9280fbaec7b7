/*
 * Builds the account screen: it loads the subscription status once, shows a profile card with a
 * status badge, lets the user pick one of three plans and runs PIX payment inside an in-app
 * dialog. All PIX state lives in remembered MutableState values owned by AccountScreen. The same
 * objects are passed to AccountScreenPixButton and checkPixPayment, and generatePix takes the same
 * set as parameters, so writes made in their coroutines redraw the dialog. generatePix resets that
 * state, opens the dialog, orders the charge and then polls the payment status every 3 seconds.
 * The dialog shows a spinner, an error, the QR code or a success view according to those flags,
 * and on approval the refreshed status in subStatus updates the badge and header colours in place.
 */
package com.draritro.copilot.features.account

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draritro.copilot.core.theme.AmberWarning
import com.draritro.copilot.core.theme.CyanAccent
import com.draritro.copilot.core.theme.DarkBackground
import com.draritro.copilot.core.theme.DarkBorderSubtle
import com.draritro.copilot.core.theme.DarkSurface
import com.draritro.copilot.core.theme.JetBrainsMonoFamily
import com.draritro.copilot.core.theme.NeonGreen
import com.draritro.copilot.core.theme.NeonMint
import com.draritro.copilot.core.theme.RedDanger
import com.draritro.copilot.core.theme.TextPrimary
import com.draritro.copilot.core.theme.TextSecondary
import com.draritro.copilot.network.ApiClient
import com.draritro.copilot.network.CreatePixOrderRequest
import com.draritro.copilot.network.PixPaymentResultDto
import com.draritro.copilot.network.SessionManager
import com.draritro.copilot.network.SubscriptionStatusDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Entry composable of the account feature; navigation is left to the caller through onBack and
 * onLogout, which are only wired to the two top buttons and default to no-ops.
 */
@Composable
fun AccountScreen(
    onBack: () -> Unit = {},
    onLogout: () -> Unit = {}
) {
    // Context is read once per composition and reused for preferences, the session, the clipboard,
    // toasts and the PIX calls.
    val context = LocalContext.current
    // Wrapped in remember so the preferences lookup is not repeated on every recomposition; only
    // the email fallback below reads it.
    val sharedPrefs = remember { context.getSharedPreferences("delivery_helper_prefs", Context.MODE_PRIVATE) }
    // Tied to this composable's lifetime, so leaving the screen cancels the PIX polling loop and
    // any pending payment check launched from it.
    val scope = rememberCoroutineScope()

    // Estado do seletor de plano: 0=Semanal, 1=Mensal, 2=Anual
    val selectedPlanIndex = remember { mutableIntStateOf(1) }

    // Estados do Modal PIX direto no app
    val showPixModal = remember { mutableStateOf(false) }
    // Set by generatePix while the order request is in flight; it drives the spinner branch and
    // stops taps outside the dialog from closing it.
    val isGeneratingPix = remember { mutableStateOf(false) }
    // Holds the server's PIX answer; it feeds the QR image, the copy-and-paste code and the
    // visibility of the manual check button, and it is cleared at the start of every new order.
    val pixResult = remember { mutableStateOf<PixPaymentResultDto?>(null) }
    // A non-null value switches the dialog body to the red error box, which takes precedence over
    // the approved and QR views.
    val pixErrorMessage = remember { mutableStateOf<String?>(null) }
    // Once true, the dialog shows the success view and swaps its buttons for a single close
    // button; the polling loop also stops on it.
    val isPaymentApproved = remember { mutableStateOf(false) }
    // Only set to true here when the manual check is tapped; it is handed to PixCheckButtonLabel
    // and checkPixPayment.
    val isCheckingPayment = remember { mutableStateOf(false) }

    // Dados reais do Piloto conectado
    val savedEmail = SessionManager.getUserEmail(context).ifBlank { 
        // Used only when the session has no email: the stored preference is tried next, and the
        // literal default covers both a missing key and a null result, so savedEmail is never
        // blank unless the preference itself holds a blank string.
        sharedPrefs.getString("user_email", "piloto.pro@mail.example") ?: "piloto.pro@mail.example" 
    }
    // May be blank; the header then shows "Piloto PRO" and generatePix builds a name from the
    // email.
    val savedName = SessionManager.getUserFullName(context)

    // Null until the first request succeeds, and it stays null on failure, which the fallbacks
    // below read as no plan.
    val subStatus = remember { mutableStateOf<SubscriptionStatusDto?>(null) }
    val subLoading = remember { mutableStateOf(true) }

    // Keyed on Unit, so the status is fetched once when the screen enters composition and not on
    // recompositions.
    LaunchedEffect(Unit) {
        try {
            // A non-2xx answer leaves subStatus unchanged; a thrown error is swallowed by the
            // catch below, so the screen falls back to the inactive view instead of crashing.
            val response = com.draritro.copilot.network.ApiClient.api.getSubscriptionStatus()
            if (response.isSuccessful) {
                subStatus.value = response.body()
            }
        } catch (e: Exception) {
            // falha
        }
        // Runs after both outcomes, success or failure, since the try block catches every
        // exception.
        subLoading.value = false
    }

    // With no status every derived value takes its neutral default, so the header shows amber,
    // "SEM PLANO", "Assinatura Inativa" and "-".
    val isActive = subStatus.value?.isActive ?: false
    val daysRemaining = subStatus.value?.daysRemaining ?: 0
    val planType = subStatus.value?.planType ?: ""
    val msg = subStatus.value?.message ?: ""

    // Branches are tested in order and each is case-insensitive, so a planType such as "annual"
    // matches the first branch; an active plan whose type contains none of the keywords falls
    // through to "PRO ATIVO".
    val staticBadgeText = when {
        isActive && (planType.contains("Annual", ignoreCase = true) || planType.contains("Anual", ignoreCase = true)) -> "ANUAL ATIVO"
        isActive && (planType.contains("Lifetime", ignoreCase = true) || planType.contains("Vitalício", ignoreCase = true)) -> "ANUAL ATIVO"
        isActive && planType.contains("Monthly", ignoreCase = true) -> "MENSAL ATIVO"
        isActive && planType.contains("Weekly", ignoreCase = true) -> "SEMANAL ATIVO"
        isActive -> "PRO ATIVO"
        else -> "SEM PLANO"
    }

    // One colour drives the card tint, border, avatar ring, initial and badge, so they always
    // agree with isActive.
    val staticHeaderColor = if (isActive) NeonGreen else AmberWarning

    // Only 0 and 2 are mapped explicitly; the default index 1 and any other value give the monthly
    // plan, so the selection can never be left without a plan.
    val selectedPlan = when (selectedPlanIndex.intValue) {
        0 -> PlanType.WEEKLY
        2 -> PlanType.ANNUAL
        else -> PlanType.MONTHLY
    }

    // A lazy list keeps the header, profile card, plan picker and PIX button scrollable on small
    // screens; the dialog is declared outside it so it overlays the whole screen.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(DarkBackground)
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        // Back on the left and logout on the right, pushed apart by SpaceBetween.
        item {
            Row(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                TextButton(onClick = onBack) { Text("← Voltar", color = TextSecondary) }
                TextButton(onClick = onLogout) { Text("Sair da conta", color = RedDanger, fontWeight = FontWeight.Bold) }
            }
        }

        // --- BLOCO 1: PERFIL E STATUS REAL DA ASSINATURA ---
        item {
            // Background and border use the status colour at low alpha (8% and 30%), so the card
            // reads green when active and amber otherwise.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = staticHeaderColor.copy(alpha = 0.08f)),
                border = BorderStroke(1.5.dp, staticHeaderColor.copy(alpha = 0.3f))
            ) {
                Column(
                modifier = Modifier.padding(16.dp)
            ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // A 44 dp circular avatar with the initial drawn in the status colour.
                            Box(
                                modifier = Modifier
                                    .size(44.dp)
                                    .clip(CircleShape)
                                    .background(DarkBackground)
                                    .border(1.5.dp, staticHeaderColor, CircleShape),
                                contentAlignment = Alignment.Center
                            ) {
                                // Takes the name's first character when a name exists, otherwise
                                // the email's first character, or the "P" of "Piloto PRO" when the
                                // stored email is blank too, uppercased.
                                val displayInitial = (if (savedName.isNotBlank()) savedName.first() else savedEmail.firstOrNull() ?: 'P').uppercase()
                                Text(text = displayInitial, color = staticHeaderColor, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                            }
                            Spacer(modifier = Modifier.width(12.dp))
                            Column {
                                Text(
                                    text = if (savedName.isNotBlank()) savedName else "Piloto PRO",
                                    color = TextPrimary,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = JetBrainsMonoFamily
                                )
                                Text(
                                    text = savedEmail,
                                    color = TextSecondary,
                                    fontSize = 10.sp,
                                    fontFamily = JetBrainsMonoFamily
                                )
                            }
                        }
                        // Badge pill whose text comes from staticBadgeText.
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(12.dp))
                                .background(staticHeaderColor.copy(alpha = 0.15f))
                                .border(1.dp, staticHeaderColor.copy(alpha = 0.3f), RoundedCornerShape(12.dp))
                                .padding(horizontal = 10.dp, vertical = 4.dp)
                        ) {
                            Text(text = staticBadgeText, color = staticHeaderColor, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold, fontFamily = JetBrainsMonoFamily)
                        }
                    }

                    if (isActive) {
                        Spacer(modifier = Modifier.height(12.dp))
                    } else {
                        Spacer(modifier = Modifier.height(12.dp))
                    }

                    // Footer strip: the server message on the left and the raw plan type on the
                    // right.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(DarkBackground)
                            .padding(8.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // An empty server message is shown as "Assinatura Inativa" whatever
                        // isActive says.
                        Text(text = if (msg.isNotEmpty()) msg else "Assinatura Inativa", color = TextPrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        // ifEmpty keeps the right-hand slot from collapsing when there is no plan.
                        Text(text = planType.ifEmpty { "-" }, color = CyanAccent, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold)
                    }
                }
            }
        }

        item { Spacer(modifier = Modifier.height(24.dp)) }

        // --- BLOCO 2: ESCOLHA DO PLANO DE RENOVAÇÃO OU ASSINATURA ---
        item {
            Text(
                text = "ESCOLHA SEU PLANO:",
                color = CyanAccent,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = JetBrainsMonoFamily,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(modifier = Modifier.height(8.dp))

            // Each card writes its own index into selectedPlanIndex, and that index is mapped to
            // selectedPlan above; the prices shown here are display strings and the charged amount
            // is not read from them.
            PlanCardSelectable(
                title = "Semanal",
                price = "R$ 12,90",
                subtitle = "Filtros desbloqueados por 7 dias",
                isSelected = selectedPlanIndex.intValue == 0,
                onClick = { selectedPlanIndex.intValue = 0 },
                tag = "STARTER"
            )
            Spacer(modifier = Modifier.height(8.dp))

            PlanCardSelectable(
                title = "Mensal",
                price = "R$ 34,90",
                subtitle = "Acesso por 30 dias completos",
                isSelected = selectedPlanIndex.intValue == 1,
                onClick = { selectedPlanIndex.intValue = 1 },
                tag = "MAIS VENDIDO"
            )
            Spacer(modifier = Modifier.height(8.dp))

            PlanCardSelectable(
                title = "Anual",
                price = "R$ 240,90",
                subtitle = "Economize 40% (Válido por 365 dias)",
                isSelected = selectedPlanIndex.intValue == 2,
                onClick = { selectedPlanIndex.intValue = 2 },
                tag = "MELHOR CUSTO"
            )
        }

        item { Spacer(modifier = Modifier.height(24.dp)) }

        // --- BLOCO 4: PIX INTEGRADO (ÚNICA FORMA DE PAGAMENTO) ---
        item {
            // Receives the selected plan together with every PIX state object and the user data,
            // so anything it starts writes into the same state this screen reads for the dialog.
            AccountScreenPixButton(
                selectedPlan, scope, showPixModal, isGeneratingPix, pixResult, pixErrorMessage,
                isPaymentApproved, isCheckingPayment, savedEmail, savedName, context, subStatus
            )
        }
    }

    // --- MODAL IN-APP PARA O QR CODE DO PIX ---
    if (showPixModal.value) {
        // Recomputed only when the Base64 image or the copy-and-paste code changes, so decoding
        // and QR generation do not repeat on each recomposition while the dialog is open.
        val imgBitmap = remember(pixResult.value?.qrCodeBase64, pixResult.value?.qrCode) {
            val base64Str = pixResult.value?.qrCodeBase64
            val emvStr = pixResult.value?.qrCode
            
            // Tenta decodificar o QRCode Base64 se ele existir e for uma imagem válida
            val decoded = try {
                if (base64Str != null) {
                    // Drops a data-URI prefix: for "data:image/png;base64,ABC" only "ABC" is
                    // decoded; a string without a comma is used as it is.
                    val cleanBase64 = if (base64Str.contains(",")) base64Str.substringAfter(",") else base64Str
                    val decodedBytes = android.util.Base64.decode(cleanBase64, android.util.Base64.DEFAULT)
                    val bitmap = android.graphics.BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
                    // decodeByteArray returns null for bytes that are not an image, and images of
                    // 1 pixel or less in width or height are also rejected, so both cases fall
                    // through to local generation.
                    if (bitmap != null && bitmap.width > 1 && bitmap.height > 1) bitmap else null
                } else null
            } catch (e: Exception) {
                null
            }
            
            // Se não houver QR Base64 válido, gera o QR Code dinamicamente a partir do PIX Copia e Cola (EMV)
            if (decoded != null) {
                // A usable server image always wins over the locally generated one.
                decoded
            } else if (!emvStr.isNullOrBlank()) {
                // Fallback used when the server sent no usable image; it passes the copy-and-paste
                // code with the argument 512, and a blank or missing code leaves the image null so
                // the placeholder icon is shown.
                com.draritro.copilot.core.utils.QrCodeGenerator.generateBitmap(emvStr, 512)
            } else {
                null
            }
        }

        // Dismissing by tapping outside or pressing back is ignored while the order is being
        // generated; the Fechar button still closes the dialog at any time.
        AlertDialog(
            onDismissRequest = { if (!isGeneratingPix.value) showPixModal.value = false },
            title = {
                Column {
                    Text(
                        text = "PAGAMENTO PIX VIA RADAR PRO",
                        color = TextPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.ExtraBold,
                        fontFamily = JetBrainsMonoFamily
                    )
                    // selectedPlan is read live, so it always names the plan currently picked on
                    // the screen.
                    Text(
                        text = "Plano: ${selectedPlan.title}",
                        color = CyanAccent,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = JetBrainsMonoFamily
                    )
                }
            },
            text = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "Valor: ${selectedPlan.price}",
                        color = NeonGreen,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Black
                    )

                    Spacer(modifier = Modifier.height(12.dp))

                    // Precedence of the body: generating first, then error, then approved, then
                    // the QR view; an error therefore hides an approval if both are set.
                    if (isGeneratingPix.value) {
                        Box(
                            modifier = Modifier.size(150.dp).clip(RoundedCornerShape(12.dp)).background(DarkBackground),
                            contentAlignment = Alignment.Center
                        ) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                CircularProgressIndicator(modifier = Modifier.size(36.dp), color = NeonGreen)
                                Spacer(modifier = Modifier.height(10.dp))
                                Text("Gerando código PIX\ndo pagamento...", color = TextSecondary, fontSize = 11.sp, textAlign = TextAlign.Center)
                            }
                        }
                    } else if (pixErrorMessage.value != null) {
                        Box(
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                                .background(RedDanger.copy(alpha = 0.15f))
                                .border(1.dp, RedDanger.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
                                .padding(12.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // The elvis fallback only matters if the value turns null between the
                            // branch check and this read.
                            Text(text = pixErrorMessage.value ?: "Erro desconhecido", color = RedDanger, fontSize = 12.sp, textAlign = TextAlign.Center)
                        }
                    } else if (isPaymentApproved.value) {
                        // TELA DE SUCESSO NO PAGAMENTO!
                        Box(
                            modifier = Modifier
                                .size(140.dp)
                                .clip(CircleShape)
                                .background(NeonGreen.copy(alpha = 0.15f))
                                .border(2.dp, NeonGreen, CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Default.CheckCircle,
                                contentDescription = null,
                                modifier = Modifier.size(70.dp),
                                tint = NeonGreen
                            )
                        }
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = "PAGAMENTO APROVADO! 🎉",
                            color = NeonGreen,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Black
                        )
                        Text(
                            text = "Plano PRO ativado com sucesso!",
                            color = TextPrimary,
                            fontSize = 12.sp
                        )
                    } else {
                        // Exibição do QR Code real fornecido pelo servidor (bitmap Base64) ou pelo gerador local offline
                        Box(
                            modifier = Modifier.size(160.dp).clip(RoundedCornerShape(12.dp)).background(Color.White).padding(8.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // Without a bitmap a generic QR icon is drawn instead, so the box
                            // keeps its size.
                            if (imgBitmap != null) {
                                Image(bitmap = imgBitmap.asImageBitmap(), contentDescription = "QR Code PIX", modifier = Modifier.fillMaxSize())
                            } else {
                                Icon(Icons.Default.QrCode2, contentDescription = "QR Code PIX", modifier = Modifier.fillMaxSize(), tint = Color.Black)
                            }
                        }

                        Spacer(modifier = Modifier.height(12.dp))

                        // Caixa do PIX Copia e Cola
                        Text("Código PIX Copia e Cola:", color = TextSecondary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(modifier = Modifier.height(6.dp))
                        
                        // An empty string here makes the preview blank and copies an empty clip.
                        val qrString = pixResult.value?.qrCode ?: ""
                        Row(
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(DarkBackground).border(1.dp, DarkBorderSubtle, RoundedCornerShape(8.dp)).padding(horizontal = 10.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            // Only the preview is cut: a 30-character code shows its first 24
                            // characters plus "...", 27 in all, while the copy button still places
                            // all 30 on the clipboard.
                            Text(
                                text = if (qrString.length > 24) qrString.substring(0, 24) + "..." else qrString,
                                color = TextPrimary,
                                fontSize = 11.sp,
                                maxLines = 1,
                                modifier = Modifier.weight(1f).padding(end = 8.dp)
                            )
                            // Copies the full code as plain text under the label "PIX Radar" and
                            // confirms with a short toast.
                            Button(
                                onClick = {
                                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                    clipboard.setPrimaryClip(ClipData.newPlainText("PIX Radar", qrString))
                                    Toast.makeText(context, "Código PIX copiado com sucesso!", Toast.LENGTH_SHORT).show()
                                },
                                modifier = Modifier.height(32.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = CyanAccent),
                                shape = RoundedCornerShape(6.dp),
                                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 2.dp)
                            ) {
                                Text("Copiar", color = Color.Black, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold)
                            }
                        }

                        Spacer(modifier = Modifier.height(8.dp))
                        
                        // Status de polling (aguardando a confirmação do pagamento)
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Static indicator; it spins whether or not a polling loop is actually
                            // running.
                            CircularProgressIndicator(modifier = Modifier.size(12.dp), color = NeonMint, strokeWidth = 2.dp)
                            Text(
                                text = "Aguardando pagamento no app do banco...",
                                color = NeonMint,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                }
            },
            confirmButton = {
                if (!isPaymentApproved.value) {
                    // Before approval the buttons are the manual check and Fechar; after approval
                    // they are replaced by Concluir.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The manual check needs a payment to look up, so it is hidden until the
                        // order returns and while a new one is being generated.
                        if (pixResult.value != null && !isGeneratingPix.value) {
                            OutlinedButton(
                                onClick = {
                                    val result = pixResult.value
                                    if (result != null) {
                                        // Set before the coroutine starts so the label can react
                                        // at once; this code only sets the flag, and
                                        // checkPixPayment receives it along with the approval and
                                        // subscription states.
                                        isCheckingPayment.value = true
                                        scope.launch {
                                            checkPixPayment(result, context, isPaymentApproved, subStatus, isCheckingPayment)
                                        }
                                    }
                                },
                                colors = ButtonDefaults.outlinedButtonColors(contentColor = CyanAccent),
                                border = BorderStroke(1.dp, CyanAccent.copy(alpha = 0.6f))
                            ) {
                                PixCheckButtonLabel(isCheckingPayment)
                            }
                        }
                        // Closing ends polling: generatePix checks showPixModal before each wait,
                        // so at most one more status request is sent after the dialog closes.
                        Button(
                            onClick = { showPixModal.value = false },
                            colors = ButtonDefaults.buttonColors(containerColor = NeonGreen)
                        ) {
                            Text("Fechar", color = Color.Black, fontSize = 12.sp)
                        }
                    }
                } else {
                    // Shown after approval; polling has already stopped on isPaymentApproved, so
                    // this only hides the dialog.
                    Button(
                        onClick = { showPixModal.value = false },
                        colors = ButtonDefaults.buttonColors(containerColor = NeonGreen)
                    ) {
                        Text("Concluir", color = Color.Black, fontSize = 12.sp)
                    }
                }
            },
            containerColor = DarkSurface,
            shape = RoundedCornerShape(18.dp)
        )
    }
}

// =========================================================================
// COMPONENTES DE UI ATOMIZADOS
// =========================================================================


@Composable
fun PlanCardSelectable(
    title: String,
    price: String,
    subtitle: String,
    isSelected: Boolean,
    onClick: () -> Unit,
    tag: String = ""
) {
    // Selection changes only colours and border width, never layout, so the cards do not shift
    // when another plan is picked.
    val borderColor = if (isSelected) NeonGreen else DarkBorderSubtle
    val backgroundColor = if (isSelected) NeonGreen.copy(alpha = 0.08f) else DarkBackground

    // The whole card is the tap target; the selection itself is owned by the caller through
    // isSelected and onClick.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() },
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = backgroundColor),
        border = BorderStroke(if (isSelected) 1.5.dp else 1.dp, borderColor)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Ícone ou Marcador de Seleção
            Box(
                modifier = Modifier
                    .size(18.dp)
                    .clip(CircleShape)
                    .border(1.5.dp, if (isSelected) NeonGreen else DarkBorderSubtle, CircleShape)
                    .padding(3.dp),
                contentAlignment = Alignment.Center
            ) {
                // Radio-style marker: the ring is always drawn and the filled dot, inset 3 dp by
                // the padding above, appears only when selected.
                if (isSelected) {
                    Box(modifier = Modifier.fillMaxSize().clip(CircleShape).background(NeonGreen))
                }
            }

            Spacer(modifier = Modifier.width(12.dp))

            // weight(1f) lets the text column take the remaining width so the price stays pinned
            // to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(text = title, color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = JetBrainsMonoFamily)
                    // An empty tag omits the chip entirely instead of drawing an empty pill.
                    if (tag.isNotEmpty()) {
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(4.dp))
                                .background(CyanAccent.copy(alpha = 0.15f))
                                .padding(horizontal = 4.dp, vertical = 2.dp)
                        ) {
                            Text(text = tag, color = CyanAccent, fontSize = 7.sp, fontWeight = FontWeight.ExtraBold)
                        }
                    }
                }
                Text(text = subtitle, color = TextSecondary, fontSize = 10.sp)
            }

            // Price is drawn as given, with no formatting.
            Text(text = price, color = NeonGreen, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = JetBrainsMonoFamily)
        }
    }
}

/**
 * Orders the PIX of the chosen plan and, once it exists, polls its status every 3 s until it is
 * paid or the modal closes.
 */
internal fun generatePix(
    coroutineScope: CoroutineScope,
    showPixModal: MutableState<Boolean>,
    isGeneratingPix: MutableState<Boolean>,
    pixResult: MutableState<PixPaymentResultDto?>,
    pixErrorMessage: MutableState<String?>,
    isPaymentApproved: MutableState<Boolean>,
    isCheckingPayment: MutableState<Boolean>,
    userEmail: String,
    userName: String,
    context: Context,
    subStatus: MutableState<SubscriptionStatusDto?>,
    selectedPlan: PlanType
) {
    // Resets every flag before the request so a previous result, error or approval is not shown in
    // the newly opened dialog; clearing isPaymentApproved also lets the polling loop below run
    // again.
    showPixModal.value = true
    isGeneratingPix.value = true
    pixResult.value = null
    pixErrorMessage.value = null
    isPaymentApproved.value = false
    isCheckingPayment.value = false

    // Runs in the caller's scope, so cancelling that scope also cancels the order request and the
    // polling.
    coroutineScope.launch {
        try {
            // A blank email is replaced by a fixed placeholder so the order request never carries
            // an empty email.
            val safeEmail = if (userEmail.isBlank()) "piloto@mail.example" else userEmail
            // A blank name is derived from the email's part before "@": a local part of "ana"
            // gives "Piloto ana".
            val safeName = if (userName.isBlank()) "Piloto " + safeEmail.substringBefore("@") else userName

            val request = CreatePixOrderRequest(
                fullName = safeName,
                email = safeEmail,
                planName = selectedPlan.code
            )
            // The plan travels as selectedPlan.code; the amount is not sent from this side.
            val response = com.draritro.copilot.network.ApiClient.api.createPix(request)
        
            // A non-2xx status or an empty body both lead to the generic error message below
            // rather than an exception.
            if (response.isSuccessful && response.body() != null) {
                val result = response.body()!!
                pixResult.value = result
                // Cleared only after pixResult is set, so the dialog goes straight from the
                // spinner to the QR view.
                isGeneratingPix.value = false

                // Iniciar Polling (Espera Ativa) chamando o backend a cada 3 segundos!
                val paymentId = result.paymentId
                // this.isActive is the coroutine's own active flag, so the loop ends on
                // cancellation, on closing the dialog or on approval, whichever comes first.
                while (showPixModal.value && !isPaymentApproved.value && this.isActive) {
                    // The wait comes before each check, so the first status request is sent 3
                    // seconds after the QR appears, then every 3 seconds plus request time.
                    kotlinx.coroutines.delay(3000)
                
                    try {
                        // A failed or non-2xx status request does not end the loop; errors are
                        // caught below and polling simply continues.
                        val statusRes = com.draritro.copilot.network.ApiClient.api.checkPaymentStatus(paymentId)
                        if (statusRes.isSuccessful) {
                            val status = statusRes.body()
                            // Only an explicit isPaid ends polling; a missing body is treated as
                            // not paid yet.
                            if (status != null && status.isPaid) {
                                isPaymentApproved.value = true
                                Toast.makeText(context, "🎉 Pagamento PIX aprovado com sucesso! Plano PRO ativado!", Toast.LENGTH_LONG).show()
                            
                                // Atualizar status de assinatura dinamicamente no aplicativo!
                                val subRes = com.draritro.copilot.network.ApiClient.api.getSubscriptionStatus()
                                // The refreshed status updates this screen through subStatus and
                                // is also persisted through SessionManager; if this refresh fails,
                                // the approval still stands and the dialog still closes.
                                if (subRes.isSuccessful && subRes.body() != null) {
                                    subStatus.value = subRes.body()
                                    com.draritro.copilot.network.SessionManager.saveSubscriptionStatus(context, subRes.body()!!)
                                }
                            
                                // Fechar o modal após 2 segundos
                                kotlinx.coroutines.delay(2000)
                                // The 2-second pause keeps the success view visible before the
                                // dialog closes; break exits without re-checking the loop
                                // condition.
                                showPixModal.value = false
                                break
                            }
                        }
                    } catch (e: Exception) {
                        // Falha pontual na consulta: segue aguardando
                    }
                }
            } else {
                // The spinner is stopped on every failure path so the error branch of the dialog
                // becomes visible.
                isGeneratingPix.value = false
                pixErrorMessage.value = "Não foi possível gerar o PIX no momento. Tente novamente."
            }
        } catch (e: Exception) {
            // Covers network errors and exceptions from the request; the exception message is
            // shown as given, and no polling is started.
            isGeneratingPix.value = false
            pixErrorMessage.value = "Erro de conexão ao servidor: ${e.message}"
        }
    }
}

/**
 * The label of the PIX button, with the chosen plan.
 */
@Composable
internal fun RowScope.AccountScreenPixButtonLabel(plan: PlanType) {
    // Declared on RowScope, so it can only be placed inside a Row, as the content of a Button is;
    // the black tint suits a light button background.
    Icon(Icons.Default.QrCode2, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.Black)
    Spacer(modifier = Modifier.width(8.dp))
    // The plan title is uppercased into the label, so it always names the plan passed in.
    Text(text = "ATIVAR PRO ${plan.title.uppercase()}", color = Color.Black, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold, fontFamily = JetBrainsMonoFamily)
}
