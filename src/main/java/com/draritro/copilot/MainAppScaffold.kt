/*
 * Builds the logged-in shell of the app: a top bar with a subscription badge, a radar pause
 * toggle, an account chip and a close button; a five-tab bottom bar that swaps the body screen;
 * and two overlays, a full-screen account dialog and a close-app confirmation. Subscription values
 * start from SessionManager's cache, are refreshed once from the API, and are read from the cache
 * again whenever the account dialog closes. Radar pause state is read again on every ON_RESUME and
 * replaced by the toggle's return value on each tap. InAppUpdateDialog is a separate full-screen
 * prompt that downloads an APK and hands it to AppUpdateManager for installation. It blocks
 * dismissal while a download runs or when the update is mandatory.
 */
package com.draritro.copilot

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.draritro.copilot.core.theme.LocalAppTheme
import com.draritro.copilot.core.theme.CyanAccent
import com.draritro.copilot.core.theme.DarkBackground
import com.draritro.copilot.core.theme.DarkBorderSubtle
import com.draritro.copilot.core.theme.DarkSurface
import com.draritro.copilot.core.theme.DarkSurfaceVariant
import com.draritro.copilot.core.theme.GreenSuccess
import com.draritro.copilot.core.theme.RedDanger
import com.draritro.copilot.core.theme.TextSecondaryLight
import com.draritro.copilot.engine.service.RadarForegroundService
import com.draritro.copilot.engine.update.AppUpdateManager
import com.draritro.copilot.engine.capture.AccessibilityHelper
import com.draritro.copilot.features.account.AccountScreen
import com.draritro.copilot.features.dashboard.DashboardScreen
import com.draritro.copilot.features.financial.FinancialScreen
import com.draritro.copilot.features.history.HistoryScreen
import com.draritro.copilot.features.map.MapScreen
import com.draritro.copilot.features.settings.SettingsScreen
import com.draritro.copilot.network.ApiClient
import com.draritro.copilot.network.AppVersionCheckDto
import com.draritro.copilot.network.SessionManager
import java.io.File
import kotlinx.coroutines.launch

/**
 * onLogout is passed unchanged to both SettingsScreen and AccountScreen, so a logout from either
 * one runs the same caller-supplied action.
 */
@Composable
fun MainAppScaffold(onLogout: () -> Unit) {
    val context = LocalContext.current
    val mode = LocalAppTheme.current
    // Index into items and icons, starting at 0 (Início), which the when in the body maps to a
    // screen. It is held only with remember, so it goes back to the dashboard if this composable
    // leaves and re-enters composition.
    var selectedItem by remember { mutableIntStateOf(0) }

    // items and icons are parallel lists read by the same index. Both must keep the same length
    // and order, or the bottom bar either throws on icons[index] or pairs a label with the wrong
    // icon.
    val items = listOf("Início", "Finanças", "Radar", "Histórico", "Ajustes")
    val icons = listOf(Icons.Default.Dashboard, Icons.Default.DateRange, Icons.Default.Explore, Icons.Default.History, Icons.Default.Settings)

    // Controle dinâmico do diálogo/modal de conta de piloto/pagamentos
    val showAccountModal = remember { mutableStateOf(false) }
    // This flag and showAccountModal above are read and written through .value. The same state
    // objects are captured by the lambdas handed to child screens, the top-bar chips and the
    // dialogs drawn after the Scaffold.
    val showCloseAppDialog = remember { mutableStateOf(false) }

    // Monitoramento dinâmico do estado online/em pausa
    var isRadarPaused by remember { mutableStateOf(RadarForegroundService.isPaused(context)) }
    // The pause flag is first read from RadarForegroundService and then read again on each
    // ON_RESUME, so a change made while the activity was not in the foreground appears when it
    // returns.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner: if the owner changes, onDispose removes the old observer before a
    // new one is added, so only one observer from this scaffold stays registered.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                isRadarPaused = RadarForegroundService.isPaused(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops the lifecycle from keeping this closure, and the
        // state it writes, after the scaffold leaves composition.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Variáveis reativas para assinatura
    var isSubActive by remember { mutableStateOf(SessionManager.isSubscriptionActive(context)) }
    // All three subscription values start from SessionManager's cache, so the badge renders at
    // once. It keeps these values if the API call below fails.
    var daysLeft by remember { mutableIntStateOf(SessionManager.getSubscriptionDaysRemaining(context)) }
    var subPlanType by remember { mutableStateOf(SessionManager.getSubscriptionPlanType(context)) }

    // Busca o status de assinatura da API ao carregar a tela
    LaunchedEffect(Unit) {
        // Runs once each time the scaffold enters composition (key Unit). Any exception is
        // swallowed, and a non-successful response or a null body is ignored, so in those cases
        // the cached values stay on screen.
        try {
            val response = ApiClient.api.getSubscriptionStatus()
            if (response.isSuccessful && response.body() != null) {
                // The response is saved through SessionManager and copied into the three state
                // vars, which recomposes the top-bar badge with the fresh plan status and day
                // count.
                val dto = response.body()!!
                SessionManager.saveSubscriptionStatus(context, dto)
                isSubActive = dto.isActive
                daysLeft = dto.daysRemaining
                subPlanType = dto.planType
            }
        } catch (_: Exception) {}
    }

    // Informações reais de sessão do usuário
    val userFullName = remember { SessionManager.getUserFullName(context) }
    // Takes the first non-blank word. The isNotBlank filter matters because split(" ") leaves
    // empty strings for repeated spaces: "Ana  Souza" splits to [Ana, "", Souza] and gives Ana. An
    // empty name splits to [""] and falls back to Piloto.
    val firstName = remember { userFullName.trim().split(" ").firstOrNull { it.isNotBlank() } ?: "Piloto" }
    // Up to two uppercase initials from the first non-blank words: "ana maria souza" gives AM,
    // "ana" gives A, and an empty name gives PI through ifBlank. Like firstName, it is remembered
    // without keys, so a name changed in SessionManager does not show until the scaffold is
    // created again.
    val userInitials = remember {
        userFullName.split(" ")
            .filter { it.isNotBlank() }
            .map { it.first().toString().uppercase() }
            .take(2)
            .joinToString("")
            .ifBlank { "PI" }
    }

    // Only the container background and a few surfaces follow the theme mode. Several top-bar and
    // dialog colors, such as DarkBorderSubtle, Color.White and DarkBackground, are fixed
    // constants.
    val screenBg = mode.background

    // The Scaffold hands innerPadding to the body Box, so each tab screen is laid out between the
    // top bar and the navigation bar.
    Scaffold(
        topBar = {
            Surface(
                color = mode.surface,
                shadowElevation = 4.dp,
                border = BorderStroke(1.dp, DarkBorderSubtle)
            ) {
                // SpaceBetween puts the logo at the left edge and the group of chips at the right
                // edge.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // Logomarca
                    Text(
                        text = "COPILOT ACE",
                        style = MaterialTheme.typography.titleLarge.copy(
                            fontSize = 18.sp,
                            fontWeight = FontWeight.ExtraBold,
                            letterSpacing = 1.5.sp
                        ),
                        modifier = Modifier.padding(end = 6.dp),
                        color = Color.Unspecified
                    )

                    // Right-hand group, from left to right: subscription badge, radar status,
                    // account chip and close button, each 8dp apart.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Badge de Assinatura Ativa ou Expirada
                        if (!isSubActive) {
                            // Shown when isSubActive is false. Tapping it opens the account
                            // dialog, and closing that dialog reads the subscription cache again,
                            // so the badge changes if the plan was renewed there.
                            Surface(
                                shape = RoundedCornerShape(6.dp),
                                color = Color.Transparent,
                                border = BorderStroke(1.dp, Color(0xFFFFC107)),
                                modifier = Modifier.clickable { showAccountModal.value = true }
                            ) {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp)
                                ) {
                                    Icon(Icons.Default.Warning, "Aviso", modifier = Modifier.size(12.dp), tint = Color(0xFFFFC107))
                                    Text(
                                        text = "PLANO EXPIRADO",
                                        style = MaterialTheme.typography.labelSmall.copy(
                                            fontSize = 8.5.sp,
                                            fontWeight = FontWeight.Black
                                        ),
                                        color = Color(0xFFFFC107)
                                    )
                                }
                            }
                        } else {
                            // Active plan: shows daysLeft exactly as cached or as returned by the
                            // API, so daysRemaining 12 renders "12 DIAS REST.". Tapping it also
                            // opens the account dialog.
                            Surface(
                                shape = RoundedCornerShape(6.dp),
                                color = Color.Transparent,
                                border = BorderStroke(1.dp, GreenSuccess),
                                modifier = Modifier.clickable { showAccountModal.value = true }
                            ) {
                                Text(
                                    text = "$daysLeft DIAS REST.",
                                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
                                    style = MaterialTheme.typography.labelSmall.copy(
                                        fontSize = 8.5.sp,
                                        fontWeight = FontWeight.Black
                                    ),
                                    color = GreenSuccess
                                )
                            }
                        }

                        // Dinâmica de Status Operacional do Motoboy
                        Surface(
                            shape = RoundedCornerShape(6.dp),
                            color = if (isRadarPaused) Color.Transparent else GreenSuccess.copy(alpha = 0.12f),
                            border = if (isRadarPaused) BorderStroke(1.dp, Color(0xFFFFC107)) else BorderStroke(1.dp, GreenSuccess),
                            modifier = Modifier.clickable {
                                // The displayed state is whatever togglePauseResume returns, not a
                                // local flip of the old flag, so the chip shows what the service
                                // reports after the toggle.
                                isRadarPaused = RadarForegroundService.togglePauseResume(context)
                            }
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp)
                            ) {
                                // One color drives both the 6dp dot and the label: the warning
                                // color while paused, GreenSuccess while online.
                                val statusColor = if (isRadarPaused) Color(0xFFFFC107) else GreenSuccess
                                Box(modifier = Modifier.size(6.dp).background(statusColor, RoundedCornerShape(3.dp)))
                                Text(
                                    text = if (isRadarPaused) "EM PAUSA" else "ONLINE",
                                    style = MaterialTheme.typography.labelSmall.copy(
                                        fontSize = 8.5.sp,
                                        fontWeight = FontWeight.Black
                                    ),
                                    color = statusColor
                                )
                            }
                        }

                        // Ícone combinado com Nome, inicial e Dropdown Interativo
                        Row(
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .clickable { showAccountModal.value = true }
                                .padding(horizontal = 6.dp, vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // maxLines = 1 keeps a long first name on one line in the crowded top
                            // bar.
                            Text(
                                text = firstName,
                                style = MaterialTheme.typography.labelSmall.copy(
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 9.5.sp,
                                    letterSpacing = 0.3.sp
                                ),
                                color = Color.White,
                                maxLines = 1
                            )

                            // The 13dp corner radius is half of the 26dp size, so the rounded
                            // rectangle draws as a circle around the initials.
                            Box(
                                modifier = Modifier
                                    .size(26.dp)
                                    .background(CyanAccent.copy(alpha = 0.18f), RoundedCornerShape(13.dp))
                                    .border(1.dp, CyanAccent.copy(alpha = 0.45f), RoundedCornerShape(13.dp)),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = userInitials,
                                    color = CyanAccent,
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 11.sp
                                )
                            }

                            // Decorative only; the whole surrounding Row is the click target that
                            // opens the account dialog.
                            Icon(
                                Icons.Default.MoreVert, contentDescription = "Opções",
                                modifier = Modifier.size(16.dp),
                                tint = CyanAccent.copy(alpha = 0.85f)
                            )
                        }

                        // Botão de Fechar Aplicativo via Xis
                        Surface(
                            shape = RoundedCornerShape(6.dp),
                            color = RedDanger.copy(alpha = 0.12f),
                            border = BorderStroke(1.dp, RedDanger.copy(alpha = 0.4f)),
                            modifier = Modifier.clickable { showCloseAppDialog.value = true }
                        ) {
                            // Tapping only raises showCloseAppDialog. The app is actually closed
                            // from the confirm button of the AlertDialog at the end.
                            Icon(
                                Icons.Default.Close,
                                contentDescription = "Sair",
                                modifier = Modifier.padding(4.dp).size(14.dp),
                                tint = RedDanger
                            )
                        }
                    }
                }
            }
        },
        bottomBar = {
            NavigationBar(containerColor = mode.surface, tonalElevation = 8.dp) {
                // Selection is by index. Tapping an item sets selectedItem, which both highlights
                // the item here and picks the body screen in the when below.
                items.forEachIndexed { index, item ->
                    NavigationBarItem(
                        icon = { Icon(icons[index], contentDescription = item) },
                        label = { Text(item, style = MaterialTheme.typography.labelMedium) },
                        selected = selectedItem == index,
                        onClick = { selectedItem = index },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = mode.secondary, indicatorColor = mode.secondary.copy(alpha = 0.15f),
                            selectedTextColor = mode.secondary, unselectedIconColor = Color(0xFF94A3B8), unselectedTextColor = Color(0xFF94A3B8)
                        )
                    )
                }
            }
        },
        containerColor = screenBg
    ) { innerPadding ->
        Box(modifier = Modifier.padding(innerPadding)) {
            // Branches 0 to 4 follow the order of items. Any other value falls back to the
            // dashboard through else.
            when (selectedItem) {
                // The dashboard, the settings screen and the top-bar chips all open the account
                // dialog by setting the same flag.
                0 -> DashboardScreen(onOpenAccount = { showAccountModal.value = true })
                1 -> FinancialScreen()
                2 -> MapScreen()
                3 -> HistoryScreen()
                // The overlay-permission intent names this package through a package: URI.
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not an
                // Activity.
                4 -> SettingsScreen(
                    onOverlayPermission = {
                        context.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    },
                    onAccessibilityPermission = { AccessibilityHelper.openAccessibilitySettings(context) },
                    onLogout = onLogout,
                    onOpenAccountModal = { showAccountModal.value = true }
                )
                else -> DashboardScreen(onOpenAccount = { showAccountModal.value = true })
            }
        }
    }

    if (showAccountModal.value) {
        // closeModal hides the dialog and reads the three subscription values from SessionManager
        // again, so a plan bought or renewed inside AccountScreen updates the top-bar badge. It is
        // used both for the system dismiss and for AccountScreen's back action.
        val closeModal = {
            showAccountModal.value = false
            isSubActive = SessionManager.isSubscriptionActive(context)
            daysLeft = SessionManager.getSubscriptionDaysRemaining(context)
            subPlanType = SessionManager.getSubscriptionPlanType(context)
        }
        // usePlatformDefaultWidth = false lets the Surface fill the whole screen instead of being
        // held to the platform's default dialog width.
        Dialog(
            onDismissRequest = closeModal,
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = DarkBackground
            ) {
                // Logging out here does not clear showAccountModal. The dialog disappears because
                // MainContent's logout sets isLoggedInState to false, which replaces this scaffold
                // with AuthScreen.
                AccountScreen(
                    onBack = closeModal,
                    onLogout = onLogout
                )
            }
        }
    }

    if (showCloseAppDialog.value) {
        // Confirm clears the flag first and then asks RadarForegroundService to close the whole
        // app. Cancel and dismiss requests only clear the flag.
        AlertDialog(
            onDismissRequest = { showCloseAppDialog.value = false },
            confirmButton = {
                Button(
                    onClick = {
                        showCloseAppDialog.value = false
                        RadarForegroundService.closeEntireApp(context)
                    },
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = RedDanger)
                ) {
                    Text("Confirmar")
                }
            },
            dismissButton = {
                TextButton(onClick = { showCloseAppDialog.value = false }) {
                    Text("Cancelar", color = Color.Gray)
                }
            },
            title = { Text("Sair do Aplicativo?", color = Color.White, fontWeight = FontWeight.Bold) },
            text = { Text("Ao confirmar, a captura de pedidos será encerrada e todos os serviços de segundo plano pararão completamente.", color = Color(0xFFCBD5E1)) },
            containerColor = DarkSurface
        )
    }
}

// Diálogo Full-Screen com Layout Interno Centralizado, Espaçamentos e Design Ultra-Premium
@Composable
fun InAppUpdateDialog(info: AppVersionCheckDto, onDismiss: () -> Unit) {
    // Shows the update prompt and owns the whole download flow. The button calls startDownload,
    // progress callbacks write state that swaps the buttons for a progress view, and the result
    // either goes to installation or sets an error message that brings back a retry button.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The version code is read once, when the dialog enters composition. The update is mandatory
    // if the server marks it required or this build is below the minimum supported code: for
    // example, current 40 and minSupportedVersionCode 42 give mandatory even when isUpdateRequired
    // is false.
    val currentVersionCode = remember { AppUpdateManager.getCurrentVersionCode(context) }
    val isMandatory = info.isUpdateRequired || currentVersionCode < info.minSupportedVersionCode

    // isDownloading switches between the button view and the progress view, and it also locks
    // every way of dismissing the dialog while true.
    var isDownloading by remember { mutableStateOf(false) }
    var downloadPercent by remember { mutableIntStateOf(0) }
    var downloadBytesText by remember { mutableStateOf("") }
    var downloadedFile by remember { mutableStateOf<File?>(null) }
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    // The error is kept as a State object as well as through a delegate, because
    // InAppUpdateDialogButtonContent receives the State itself while this function reads and
    // writes errorMessage directly.
    var errorMessage by errorMessageState

    // Ao descarregar via botão disparar a função diretamente
    fun startDownload() {
        // Every download field is reset before launching, so a retry after a failure starts at 0%
        // with no old error or file. Setting isDownloading first hides the button at the next
        // recomposition.
        isDownloading = true
        downloadPercent = 0
        downloadBytesText = "Iniciando download..."
        errorMessage = null
        downloadedFile = null
        // The coroutine runs in the dialog's remembered scope, so it is cancelled if the dialog
        // leaves composition.
        scope.launch {
            // The progress callback writes state directly: percent drives the bar and the
            // percentage label, and current and total are formatted into the bytes label.
            val result = AppUpdateManager.downloadApk(
                context,
                info.updateUrl
            ) { current, total, percent ->
                downloadPercent = percent
                downloadBytesText = "${AppUpdateManager.formatBytes(current)} / ${AppUpdateManager.formatBytes(total)}"
            }

            // isDownloading is cleared before the result is handled, so both outcomes return to
            // the button view. After a failure the error text shows above a retry button.
            isDownloading = false
            // On success the file goes straight to installApk. If that returns false and the app
            // cannot request package installs, a long toast asks the user to allow it. No
            // errorMessage is set in that case, so the button simply reappears.
            result.fold(
                onSuccess = { file ->
                    downloadedFile = file
                    // Dispara instalação direta automaticamente
                    val installSuccess = AppUpdateManager.installApk(context, file)
                    if (!installSuccess) {
                        // Se falhar por falta de permissão para instalar pacotes
                        if (!context.packageManager.canRequestPackageInstalls()) {
                            Toast.makeText(context, "Autorize a instalação de atualizações para prosseguir", Toast.LENGTH_LONG).show()
                        }
                    }
                },
                onFailure = { error ->
                    errorMessage = "Falha ao baixar arquivo: ${error.localizedMessage ?: "Erro desconhecido"}"
                }
            )
        }
    }

    // Back press, outside taps and onDismissRequest are all refused while the update is mandatory
    // or a download is running. A mandatory update therefore cannot be closed from this dialog,
    // and an optional one cannot be closed mid-download.
    Dialog(
        onDismissRequest = {
            if (!isMandatory && !isDownloading) onDismiss()
        },
        properties = DialogProperties(
            dismissOnBackPress = !isMandatory && !isDownloading,
            dismissOnClickOutside = !isMandatory && !isDownloading,
            usePlatformDefaultWidth = false
        )
    ) {
        // Container Full-Screen com alinhamento central nativo e padding de borda
        Box(
            modifier = Modifier
                .fillMaxSize() // Preenche a tela limitado pela janela
                .background(Color.Black.copy(alpha = 0.85f)) // Fundo escurecedor
                .padding(20.dp),
            contentAlignment = Alignment.Center
        ) {
            // The border and every accent below use RedDanger for mandatory updates and CyanAccent
            // for optional ones.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(24.dp))
                    .border(
                        width = 2.dp,
                        color = if (isMandatory) RedDanger else CyanAccent,
                        shape = RoundedCornerShape(24.dp)
                    ),
                color = DarkSurface,
                shadowElevation = 16.dp
            ) {
                Column(
                    modifier = Modifier.padding(28.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    val accentColor = if (isMandatory) RedDanger else CyanAccent

                    // Círculo de Ícone Frontal de Destaque
                    Box(
                        modifier = Modifier
                            .size(72.dp)
                            .background(Brush.radialGradient(colors = listOf(accentColor.copy(alpha = 0.8f), accentColor.copy(alpha = 0.1f))), CircleShape)
                            .border(1.dp, accentColor.copy(alpha = 0.4f), CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("⚡", fontSize = 30.sp)
                    }

                    Spacer(modifier = Modifier.height(20.dp))

                    // Título de Atualização
                    Text(
                        text = if (isMandatory) "ATUALIZAÇÃO ESSENCIAL EXIGIDA" else "NOVA VERSÃO DISPONÍVEL!",
                        style = MaterialTheme.typography.titleMedium.copy(
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Black,
                            letterSpacing = 1.0.sp
                        ),
                        color = accentColor,
                        textAlign = TextAlign.Center
                    )

                    Spacer(modifier = Modifier.height(8.dp))

                    // Versão
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = DarkSurfaceVariant,
                        border = BorderStroke(1.dp, accentColor.copy(alpha = 0.15f))
                    ) {
                        Text(
                            text = "VERSÃO ${info.latestVersionName}",
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                            style = MaterialTheme.typography.labelSmall.copy(
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 0.5.sp
                            ),
                            color = accentColor
                        )
                    }

                    Spacer(modifier = Modifier.height(20.dp))

                    // Balão de Descrição
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = DarkBackground,
                        border = BorderStroke(0.5.dp, DarkBorderSubtle),
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // Fixed text is shown when releaseNotes is null.
                        Text(
                            text = info.releaseNotes ?: "• Melhorias funcionais no motor de leitura de precisão.\n• Ajustes de evasão do monitor do Marketplace.",
                            modifier = Modifier.padding(16.dp),
                            color = TextSecondaryLight,
                            style = MaterialTheme.typography.bodySmall.copy(lineHeight = 20.sp),
                            textAlign = TextAlign.Start
                        )
                    }

                    Spacer(modifier = Modifier.height(24.dp))

                    // Set only by a failed download and cleared when the next download starts.
                    if (errorMessage != null) {
                        Text(
                            text = "⚠️ $errorMessage",
                            style = MaterialTheme.typography.labelMedium,
                            color = RedDanger,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.padding(bottom = 12.dp)
                        )
                    }

                    // The progress view replaces the buttons. downloadPercent / 100f maps the 0 to
                    // 100 range onto the 0 to 1 range the indicator expects: 37 gives 0.37.
                    if (isDownloading) {
                        // Interface de Carregamento Linear Premium
                        Column(modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                Text(downloadBytesText, color = Color.White, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
                                Text("$downloadPercent%", color = accentColor, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Black)
                            }
                            Spacer(modifier = Modifier.height(8.dp))
                            LinearProgressIndicator(
                                progress = { downloadPercent / 100f },
                                modifier = Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)),
                                color = accentColor,
                                trackColor = DarkBorderSubtle
                            )
                            Spacer(modifier = Modifier.height(16.dp))
                            // The spinner keeps moving even while percent stays at 0 before the
                            // first progress callback.
                            CircularProgressIndicator(color = accentColor, strokeWidth = 3.dp, modifier = Modifier.size(32.dp))
                        }
                    } else {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Botão principal: baixa e instala a atualização
                            Button(
                                onClick = { startDownload() },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(54.dp),
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = accentColor, contentColor = Color.White)
                            ) {
                                // InAppUpdateDialogButtonContent builds the label from isMandatory
                                // and the error State, and the result is invoked in place inside
                                // the button.
                                InAppUpdateDialogButtonContent(isMandatory, errorMessageState).run { invoke() }
                            }

                            // Only optional updates offer a skip button, which calls onDismiss
                            // directly without touching the download state.
                            if (!isMandatory) {
                                TextButton(
                                    onClick = onDismiss,
                                    modifier = Modifier.padding(top = 4.dp)
                                ) {
                                    Text("Ignorar por agora", color = Color(0xFF94A3B8), fontWeight = FontWeight.SemiBold)
                                }
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(20.dp))

                    // Identidade inferior
                    Text(
                        text = "✨ THE ELITE DELIVERY ✨",
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontSize = 8.5.sp,
                            fontWeight = FontWeight.Black,
                            letterSpacing = 1.5.sp
                        ),
                        color = accentColor.copy(alpha = 0.85f)
                    )
                }
            }
        }
    }
}
