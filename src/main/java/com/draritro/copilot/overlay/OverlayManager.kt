/*
 * Manages four independent floating overlays drawn over other apps through the WindowManager: the
 * offer-analysis HUD, a waiting-time stopwatch, a destination address HUD and a quick kitchen
 * rating bar. Each show method posts its work to the main looper, checks the draw-over-apps
 * permission, and builds a DraggableOverlayContainer that holds a ComposeView. It gives both views
 * a fresh ServiceLifecycleOwner and drives composition with a dedicated Recomposer running in its
 * own coroutine scope. The matching hide method removes the view, destroys the owner, cancels the
 * scope and nulls the fields, so a non-null container field is the single marker that an overlay
 * is on screen. Delayed Handler runnables close each overlay automatically.
 */
package com.draritro.copilot.overlay

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.platform.compositionContext
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.draritro.copilot.core.theme.DeliveryCopilotTheme
import com.draritro.copilot.engine.audio.VoiceVerdictManager
import com.draritro.copilot.network.DeliveryAnalyzeResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Singleton, so every overlay's views, owners, scopes and timers live in process-wide fields. All
 * mutation is meant to happen on the main looper: the show methods post to handler, and the hide
 * methods run on whatever thread calls them.
 */
object OverlayManager {
    private const val TAG = "DeliveryOverlay"
    /**
     * Fetched lazily by whichever show method runs first, then shared by all four overlays for
     * both addView and removeView.
     */
    private var windowManager: WindowManager? = null
    private var floatingContainer: DraggableOverlayContainer? = null
    private var lifecycleOwner: ServiceLifecycleOwner? = null
    private var recomposerScope: CoroutineScope? = null
    private var waitTimerContainer: DraggableOverlayContainer? = null
    private var waitTimerLifecycleOwner: ServiceLifecycleOwner? = null
    private var waitTimerScope: CoroutineScope? = null
    private var destinationHUDContainer: DraggableOverlayContainer? = null
    private var destinationHUDLifecycleOwner: ServiceLifecycleOwner? = null
    private var destinationHUDScope: CoroutineScope? = null
    private var kitchenRatingContainer: DraggableOverlayContainer? = null
    private var kitchenRatingLifecycleOwner: ServiceLifecycleOwner? = null
    private var kitchenRatingScope: CoroutineScope? = null
    /**
     * Main-looper handler used for every show, for every auto-dismiss delay and for the stopwatch
     * tick. This keeps view work and Compose state writes on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var autoDismissRunnable: Runnable? = null
    private var destinationHUDAutoDismissRunnable: Runnable? = null
    private var kitchenRatingAutoDismissRunnable: Runnable? = null
    /**
     * Identity of the offer the main HUD is showing. show() sets it and hide() clears it, so it is
     * only meaningful while floatingContainer is non-null.
     */
    private var currentActiveSignature: String? = null
    
    private var waitTimerAutoDismissRunnable: Runnable? = null
    private var waitTimerTickerRunnable: Runnable? = null
    /**
     * The stopwatch values are object-level Compose states rather than locals. A second
     * showWaitTimer call can then update the HUD already on screen without rebuilding it.
     * hideWaitTimer does not reset them, so the store, start time and code remain until a later
     * call overwrites them.
     */
    private val waitTimerCodeState = mutableStateOf<String?>(null)
    private val waitTimerStoreState = mutableStateOf("")
    private val waitTimerStartTsState = mutableLongStateOf(0L)
    private val waitTimerCurrentElapsedSecs = mutableLongStateOf(0L)

    /**
     * Address fields read by the destination HUD's composition. They are written before the
     * visibility check in showDestinationHUD, so a visible HUD recomposes with new values in
     * place.
     */
    private val hudStreetState = mutableStateOf("")
    private val hudNumberState = mutableStateOf("")
    private val hudComplementState = mutableStateOf("")
    private val hudNeighborhoodState = mutableStateOf("")

    /**
     * Both conditions must hold. After hide() the container is null, so a stale signature can
     * never report true. Example: show(sig="A") followed by isShowingSignature("A") is true until
     * the HUD closes.
     */
    fun isShowingSignature(signature: String): Boolean {
        return floatingContainer != null && currentActiveSignature == signature
    }

    /**
     * One 70 ms pulse at the default amplitude. From API 31 the vibrator comes from
     * VibratorManager, and older releases use the deprecated VIBRATOR_SERVICE lookup. Any
     * exception, such as a SecurityException when vibration is not permitted, is only logged.
     */
    internal fun triggerHapticFeedback(context: Context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                vibratorManager?.defaultVibrator?.vibrate(VibrationEffect.createOneShot(70, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                vibrator?.vibrate(VibrationEffect.createOneShot(70, VibrationEffect.DEFAULT_AMPLITUDE))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Falha ao acionar vibração tátil do overlay", e)
        }
    }

    /**
     * Shows the offer HUD for one analysis result. An empty signature falls back to data.offerId
     * for tracking, but only a non-empty signature can short-circuit a repeat call. When
     * autoDismissSeconds is null, the stored overlay_duration_seconds preference is used, with a
     * default of 15.
     */
    fun show(context: Context, data: DeliveryAnalyzeResponse, signature: String = "", autoDismissSeconds: Int? = null) {
        // Posting moves all view and state work onto the main looper, so callers may invoke show
        // from any thread.
        handler.post {
            try {
                // Keeps the current HUD, and its running auto-dismiss timer, when the same offer
                // is reported again. A call with an empty signature never matches, so it always
                // rebuilds the HUD.
                if (floatingContainer != null && signature.isNotEmpty() && currentActiveSignature == signature) {
                    Log.d(TAG, "HUD já está visível para esta mesma oferta em andamento. Mantendo na tela.")
                    return@post
                }
                val appContext = context.applicationContext
                // Verifica permissão de sobreposição
                if (!Settings.canDrawOverlays(appContext)) {
                    Log.w(TAG, "Permissão SYSTEM_ALERT_WINDOW não concedida.")
                    // Without the overlay permission, this opens the system settings page for this
                    // package and gives up on this call. FLAG_ACTIVITY_NEW_TASK is required
                    // because the activity is started from the application context, which is not
                    // an Activity.
                    val intent = Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:${appContext.packageName}")
                    ).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    appContext.startActivity(intent)
                    return@post
                }

                // Limpa overlays anteriores antes de mostrar um novo
                hide()
                
                // Stores the identity that isShowingSignature and the repeat check compare
                // against. Example: signature "" with offerId "123" stores "123".
                currentActiveSignature = signature.ifEmpty { data.offerId }

                if (windowManager == null) {
                    windowManager = appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                }

                // Obter a preferência de estilo do SharedPreferences
                val prefs = appContext.getSharedPreferences("delivery_helper_prefs", Context.MODE_PRIVATE)
                // Reads the style id (default 2) and the app theme id (default 1) from the same
                // preferences file. Both are read at show time, so a change only applies to the
                // next HUD.
                val styleId = prefs.getInt("overlay_style", 2)
                val style = OverlayStyle.fromId(styleId)
                
                // Obter a preferência de auto-fechamento
                val finalAutoDismissSeconds = autoDismissSeconds ?: prefs.getInt("overlay_duration_seconds", 15)

                // TYPE_APPLICATION_OVERLAY needs the permission checked above. FLAG_NOT_FOCUSABLE
                // keeps key input and back presses with the app underneath. FLAG_NOT_TOUCH_MODAL
                // lets touches outside the HUD reach that app.
                val layoutParams = WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT
                ).apply {
                    // Centered horizontally and offset 65 px from the top. The destination HUD
                    // uses the same position, so the two overlap when both are shown.
                    gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                    x = 0
                    y = 65
                }

                // Preparar dependências do Compose customizadas
                lifecycleOwner = ServiceLifecycleOwner()

                val themeWrapper = ContextThemeWrapper(
                    appContext,
                    android.R.style.Theme_Material_NoActionBar
                )

                // Runs on the main thread here, because this block executes inside handler.post.
                // The Recomposer and its scope therefore schedule recomposition on the UI thread.
                val coroutineDispatcher = AndroidUiDispatcher.CurrentThread
                // A fresh Job per HUD, so cancelling this scope in hide() stops only this HUD's
                // recompose loop.
                recomposerScope = CoroutineScope(coroutineDispatcher + Job())
                val recomposer = Recomposer(coroutineDispatcher)

                val isDragging = mutableStateOf(false)

                // The fourth argument is the drag-mode state also read by the composable. The
                // first lambda closes the HUD. The second cancels the pending auto-close and
                // schedules it again with the same delay.
                val container = DraggableOverlayContainer(
                    themeWrapper,
                    layoutParams,
                    { windowManager },
                    isDragging,
                    { 
                        Log.d(TAG, " 1 toque no chamado detectado: fechando overlay para liberar a tela.")
                        hide() 
                    },
                    {
                        // Reinicia a contagem do fechamento automático
                        autoDismissRunnable?.let { handler.removeCallbacks(it) }
                        // Reassigning the field lets the later removeCallbacks in show() and here
                        // find the newest runnable, so only one close is ever pending.
                        autoDismissRunnable = Runnable { hide() }
                        handler.postDelayed(autoDismissRunnable!!, finalAutoDismissSeconds * 1000L)
                    }
                ).apply {
                    // The owners are set on the container as well as the ComposeView, because
                    // lookups walk up the view tree from whichever view asks.
                    setViewTreeLifecycleOwner(lifecycleOwner)
                    setViewTreeViewModelStoreOwner(lifecycleOwner)
                    setViewTreeSavedStateRegistryOwner(lifecycleOwner)
                }

                val composeView = ComposeView(themeWrapper).apply {
                    // The composition is disposed when hide() removes the container and the view
                    // detaches from the window.
                    setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
                    setViewTreeLifecycleOwner(lifecycleOwner)
                    setViewTreeViewModelStoreOwner(lifecycleOwner)
                    setViewTreeSavedStateRegistryOwner(lifecycleOwner)
                    // Uses the dedicated Recomposer instead of one derived from the window, so
                    // composition is tied to recomposerScope and ends when that scope is
                    // cancelled.
                    compositionContext = recomposer
                    setContent {
                        DeliveryCopilotTheme(
                            themeId = prefs.getInt("app_theme_id", 1)
                        ) {
                            // data and style are captured once. Showing a different offer always
                            // goes through a full rebuild, while isDragging is live state that
                            // recomposes as move mode toggles.
                            DeliveryOverlayHUD(
                                data = data,
                                style = style,
                                isMoveMode = isDragging.value,
                                onClose = { hide() }
                            )
                        }
                    }
                }

                container.addView(
                    composeView,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                    )
                )

                // Assigned before addView, so a hide() triggered during attachment already finds
                // the container to remove.
                floatingContainer = container

                // runRecomposeAndApplyChanges suspends for as long as the scope lives. Starting it
                // before addView means the first frame composes as soon as the view attaches.
                recomposerScope?.launch {
                    recomposer.runRecomposeAndApplyChanges()
                }

                // Attaching the view is what puts the HUD on screen. Any exception from here is
                // caught and logged below.
                windowManager?.addView(container, layoutParams)
                Log.i(TAG, "HUD Overlay (${style.title}) exibido por ${finalAutoDismissSeconds}s para a oferta ${data.offerId}!")

                // Agendar auto-fechamento (padrão 15s)
                autoDismissRunnable?.let { handler.removeCallbacks(it) }
                autoDismissRunnable = Runnable {
                    hide()
                }
                // Any runnable left from an earlier HUD is removed first. That keeps an older
                // timer from closing this newer HUD early.
                handler.postDelayed(autoDismissRunnable!!, finalAutoDismissSeconds * 1000L)

            } catch (e: Exception) {
                Log.e(TAG, "Falha ao exibir o Overlay no WindowManager", e)
            }
        }
    }

    /**
     * Starts one self-reposting chain that refreshes the elapsed seconds every 1000 ms. Any
     * earlier chain is removed first, so repeated calls never run two tickers at once.
     */
    private fun startWaitTimerTicker() {
        waitTimerTickerRunnable?.let { handler.removeCallbacks(it) }
        waitTimerTickerRunnable = object : Runnable {
            override fun run() {
                val startTs = waitTimerStartTsState.longValue
                if (startTs > 0L) {
                    val nowMs = System.currentTimeMillis()
                    val elapsedMs = nowMs - startTs
                    // Elapsed time is always derived from the fixed start time, so missed ticks do
                    // not drift. Example: a start 95,400 ms ago gives 95 s. A start in the future
                    // clamps to 0.
                    val elapsedSecs = (elapsedMs / 1000L).coerceAtLeast(0L)
                    waitTimerCurrentElapsedSecs.longValue = elapsedSecs
                }
                // The tick still reposts when no start time is set. It then only invalidates the
                // container, and the elapsed value stays unchanged.
                waitTimerContainer?.postInvalidate()
                // The ticker keeps itself alive until stopWaitTimerTicker removes it, which
                // hideWaitTimer does first.
                handler.postDelayed(this, 1000L)
            }
        }
        handler.post(waitTimerTickerRunnable!!)
    }

    /**
     * Nulling the field means a later start has no old runnable to remove.
     */
    private fun stopWaitTimerTicker() {
        waitTimerTickerRunnable?.let { handler.removeCallbacks(it) }
        waitTimerTickerRunnable = null
    }

    fun isWaitTimerShowing(): Boolean {
        return waitTimerContainer != null
    }

    fun isDestinationHUDShowing(): Boolean {
        return destinationHUDContainer != null
    }

    /**
     * Shows the waiting stopwatch, or just updates it when already visible. When startTimestamp is
     * 0 the start is backdated by initialSeconds. On the update path, the new autoDismissSeconds
     * and onFinishedCallback are ignored, because the existing composition keeps the ones it
     * captured when it was built.
     */
    fun showWaitTimer(
        context: Context,
        storeName: String,
        startTimestamp: Long = 0L,
        initialSeconds: Long = 0L,
        deliveryCode: String? = null,
        autoDismissSeconds: Int? = null,
        onFinishedCallback: ((Long) -> Unit)? = null
    ) {
        // The state writes below are on the main looper, which Compose snapshot writes read by a
        // main-thread composition rely on.
        handler.post {
            try {
                // Example: startTimestamp 0 and initialSeconds 30 give a start of now − 30,000 ms,
                // so the HUD opens at 30 s.
                val safeStartTs = if (startTimestamp > 0L) startTimestamp else (System.currentTimeMillis() - (initialSeconds * 1000L))
                waitTimerStoreState.value = storeName
                waitTimerStartTsState.longValue = safeStartTs
                val nowMs = System.currentTimeMillis()
                val elapsedMs = nowMs - safeStartTs
                val elapsedSecs = (elapsedMs / 1000L).coerceAtLeast(0L)
                waitTimerCurrentElapsedSecs.longValue = elapsedSecs

                // A null or blank code leaves a visible stopwatch's code in place rather than
                // clearing it; a new stopwatch starts with the code given, or none.
                if (!deliveryCode.isNullOrBlank() || waitTimerContainer == null) {
                    waitTimerCodeState.value = deliveryCode
                }

                // An already visible stopwatch picks up the new store, start and code through
                // recomposition, so no view is rebuilt.
                if (waitTimerContainer != null) {
                    Log.d(TAG, "Cronômetro flutuante já está visível na tela. Atualizados loja: $storeName, código: $deliveryCode")
                    return@post
                }

                val appContext = context.applicationContext
                // Unlike show(), this silently skips the overlay without opening the permission
                // screen.
                if (!Settings.canDrawOverlays(appContext)) return@post

                if (windowManager == null) {
                    windowManager = appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                }

                val layoutParams = WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT
                ).apply {
                    gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                    x = 0
                    // Placed 60 px from the top, just above the 65 px offer and destination HUDs.
                    y = 60
                }

                waitTimerLifecycleOwner = ServiceLifecycleOwner()
                val themeWrapper = ContextThemeWrapper(
                    appContext,
                    android.R.style.Theme_Material_NoActionBar
                )

                val coroutineDispatcher = AndroidUiDispatcher.CurrentThread
                val recomposer = Recomposer(coroutineDispatcher)
                // Its own Job, so hideWaitTimer can stop this recompose loop without touching the
                // other overlays.
                waitTimerScope = CoroutineScope(coroutineDispatcher + Job())
                val isDragging = mutableStateOf(false)

                val container = DraggableOverlayContainer(
                    themeWrapper,
                    layoutParams,
                    { windowManager },
                    isDragging,
                    {
                        Log.d(TAG, " 1 toque no cronômetro detectado: fechando timer.")
                        hideWaitTimer()
                    },
                    {
                        // Reinicia a contagem do fechamento automático, se configurado
                        if (autoDismissSeconds != null && autoDismissSeconds > 0) {
                            waitTimerAutoDismissRunnable?.let { handler.removeCallbacks(it) }
                            waitTimerAutoDismissRunnable = Runnable { hideWaitTimer() }
                            handler.postDelayed(waitTimerAutoDismissRunnable!!, autoDismissSeconds * 1000L)
                        }
                    }
                ).apply {
                    setViewTreeLifecycleOwner(waitTimerLifecycleOwner)
                    setViewTreeViewModelStoreOwner(waitTimerLifecycleOwner)
                    setViewTreeSavedStateRegistryOwner(waitTimerLifecycleOwner)
                }

                val composeView = ComposeView(themeWrapper).apply {
                    setViewTreeLifecycleOwner(waitTimerLifecycleOwner)
                    setViewTreeViewModelStoreOwner(waitTimerLifecycleOwner)
                    setViewTreeSavedStateRegistryOwner(waitTimerLifecycleOwner)
                    // Disposes the composition when hideWaitTimer removes the container from the
                    // window.
                    setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
                    compositionContext = recomposer
                    setContent {
                        DeliveryCopilotTheme {
                            FloatingWaitTimerHUD(
                                storeName = waitTimerStoreState.value,
                                startTimestamp = waitTimerStartTsState.longValue,
                                currentElapsedSec = waitTimerCurrentElapsedSecs.longValue,
                                deliveryCode = waitTimerCodeState.value,
                                isMoveMode = isDragging.value,
                                onFinished = { elapsed ->
                                    onFinishedCallback?.invoke(elapsed)
                                    hideWaitTimer()
                                },
                                onClose = { hideWaitTimer() }
                            )
                        }
                    }
                }

                container.addView(composeView, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ))
                waitTimerContainer = container

                waitTimerScope?.launch {
                    recomposer.runRecomposeAndApplyChanges()
                }

                windowManager?.addView(container, layoutParams)
                // Started after the view is attached so the first tick's invalidate reaches a live
                // view. The tick immediately refreshes the elapsed value.
                startWaitTimerTicker()
                Log.i(TAG, "\uFE0F Cronômetro Flutuante exibido automaticamente para a loja: $storeName")

                // Agendamento de Fechamento Automático se estiver em modo de teste
                waitTimerAutoDismissRunnable?.let { handler.removeCallbacks(it) }
                // A null or non-positive value means the stopwatch never closes on its own.
                // Example: 10 posts hideWaitTimer after 10,000 ms.
                if (autoDismissSeconds != null && autoDismissSeconds > 0) {
                    waitTimerAutoDismissRunnable = Runnable { hideWaitTimer() }
                    handler.postDelayed(waitTimerAutoDismissRunnable!!, autoDismissSeconds * 1000L)
                    Log.i(TAG, "\uFE0F Cronômetro em modo teste: fechamento automático em ${autoDismissSeconds}s")
                }

            } catch (e: Exception) {
                Log.e(TAG, "Falha ao exibir o Cronômetro Flutuante", e)
            }
        }
    }

    /**
     * Stops the ticker and pending auto-close before removing the view, so no runnable touches a
     * removed container. Safe to call repeatedly, because every step checks for null.
     */
    fun hideWaitTimer() {
        stopWaitTimerTicker()
        waitTimerAutoDismissRunnable?.let { handler.removeCallbacks(it) }
        waitTimerAutoDismissRunnable = null
        waitTimerContainer?.let {
            try {
                windowManager?.removeView(it)
                Log.i(TAG, "Cronômetro Flutuante removido da tela.")
            } catch (e: Exception) {
                Log.e(TAG, "Erro ao remover Cronômetro do WindowManager", e)
            }
            waitTimerContainer = null
        }
        // Destroyed after the view is removed. The scope is then cancelled, which ends
        // runRecomposeAndApplyChanges.
        waitTimerLifecycleOwner?.destroy()
        waitTimerLifecycleOwner = null
        waitTimerScope?.cancel()
        waitTimerScope = null
    }

    /**
     * Shows the destination address HUD, or updates its text in place when it is already visible.
     * On the update path, autoDismissSeconds is ignored and no close timer is scheduled.
     */
    fun showDestinationHUD(
        context: Context,
        street: String,
        number: String,
        complement: String = "",
        neighborhood: String = "",
        autoDismissSeconds: Int? = null
    ) {
        handler.post {
            try {
                // Update the values in state immediately so that if the HUD is already showing,
                // it shifts/resizes smoothly on the fly.
                hudStreetState.value = street
                hudNumberState.value = number
                hudComplementState.value = complement
                hudNeighborhoodState.value = neighborhood

                // Returning here keeps the current HUD, its compact or full mode, and any pending
                // auto-close.
                if (destinationHUDContainer != null) {
                    Log.i(TAG, " Destination HUD atualizado dinamicamente para: $street, $number ($neighborhood)")
                    return@post
                }

                val appContext = context.applicationContext
                if (!Settings.canDrawOverlays(appContext)) return@post

                if (windowManager == null) {
                    windowManager = appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                }

                val layoutParams = WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT
                ).apply {
                    gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                    x = 0
                    y = 65
                }

                destinationHUDLifecycleOwner = ServiceLifecycleOwner()
                val themeWrapper = ContextThemeWrapper(
                    appContext,
                    android.R.style.Theme_Material_NoActionBar
                )

                val coroutineDispatcher = AndroidUiDispatcher.CurrentThread
                val recomposer = Recomposer(coroutineDispatcher)
                destinationHUDScope = CoroutineScope(coroutineDispatcher + Job())
                val isDragging = mutableStateOf(false)
                // Local to this HUD instance, so every newly built destination HUD starts in full
                // mode.
                val isCompact = mutableStateOf(false)

                val container = DraggableOverlayContainer(
                    themeWrapper,
                    layoutParams,
                    { windowManager },
                    isDragging,
                    {
                        Log.d(TAG, " 1 toque no HUD de destino detectado: fechando overlay.")
                        hideDestinationHUD()
                    },
                    {
                        // Agenda fechamento automático se estiver em modo teste
                        if (autoDismissSeconds != null && autoDismissSeconds > 0) {
                            destinationHUDAutoDismissRunnable?.let { handler.removeCallbacks(it) }
                            destinationHUDAutoDismissRunnable = Runnable { hideDestinationHUD() }
                            handler.postDelayed(destinationHUDAutoDismissRunnable!!, autoDismissSeconds * 1000L)
                        }
                    }
                ).apply {
                    setViewTreeLifecycleOwner(destinationHUDLifecycleOwner)
                    setViewTreeViewModelStoreOwner(destinationHUDLifecycleOwner)
                    setViewTreeSavedStateRegistryOwner(destinationHUDLifecycleOwner)
                }

                val composeView = ComposeView(themeWrapper).apply {
                    setViewTreeLifecycleOwner(destinationHUDLifecycleOwner)
                    setViewTreeViewModelStoreOwner(destinationHUDLifecycleOwner)
                    setViewTreeSavedStateRegistryOwner(destinationHUDLifecycleOwner)
                    setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
                    compositionContext = recomposer
                    setContent {
                        DeliveryCopilotTheme {
                            DeliveryDestinationHUD(
                                street = hudStreetState.value,
                                number = hudNumberState.value,
                                complement = hudComplementState.value,
                                neighborhood = hudNeighborhoodState.value,
                                isMoveMode = isDragging.value,
                                isCompact = isCompact.value,
                                onToggleCompact = {
                                    // Alterna entre o modo compacto e o completo
                                    isCompact.value = !isCompact.value
                                },
                                onClose = { hideDestinationHUD() }
                            )
                        }
                    }
                }

                container.addView(composeView, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ))
                destinationHUDContainer = container

                destinationHUDScope?.launch {
                    recomposer.runRecomposeAndApplyChanges()
                }

                windowManager?.addView(container, layoutParams)
                Log.i(TAG, " Destination HUD exibido com sucesso: $street, $number ($neighborhood)")

                // Removes any leftover timer before deciding. With no positive delay, the HUD is
                // left without an auto-close.
                destinationHUDAutoDismissRunnable?.let { handler.removeCallbacks(it) }
                if (autoDismissSeconds != null && autoDismissSeconds > 0) {
                    destinationHUDAutoDismissRunnable = Runnable { hideDestinationHUD() }
                    handler.postDelayed(destinationHUDAutoDismissRunnable!!, autoDismissSeconds * 1000L)
                    Log.i(TAG, " Destination HUD em modo teste: fechamento automático em ${autoDismissSeconds}s")
                }

            } catch (e: Exception) {
                Log.e(TAG, "Falha ao exibir Destination HUD", e)
            }
        }
    }

    /**
     * Removes the pending auto-close, detaches the view, and clears the address states so the next
     * HUD cannot show the previous address before its own values are written.
     */
    fun hideDestinationHUD() {
        destinationHUDAutoDismissRunnable?.let { handler.removeCallbacks(it) }
        destinationHUDAutoDismissRunnable = null
        destinationHUDContainer?.let {
            try {
                windowManager?.removeView(it)
                Log.i(TAG, "Destination HUD removido da tela.")
            } catch (e: Exception) {
                Log.e(TAG, "Erro ao remover Destination HUD do WindowManager", e)
            }
            destinationHUDContainer = null
        }
        // Clean up values to prevent stale states
        hudStreetState.value = ""
        hudNumberState.value = ""
        hudComplementState.value = ""
        hudNeighborhoodState.value = ""

        destinationHUDLifecycleOwner?.destroy()
        destinationHUDLifecycleOwner = null
        destinationHUDScope?.cancel()
        destinationHUDScope = null
    }

    /**
     * Shows a rating bar for one store, replacing any bar already visible. It closes 1.8 s after a
     * rating is submitted, or after 8 s with no rating, whichever comes first. The later close
     * then finds no container and does nothing.
     */
    fun showKitchenRatingBar(
        context: Context,
        storeName: String,
        onRatingSelected: (Int, String) -> Unit
    ) {
        handler.post {
            try {
                // Called directly here because this block is already on the main looper. It tears
                // down the old owner and scope before new ones are assigned.
                if (kitchenRatingContainer != null) hideKitchenRatingBar()

                val appContext = context.applicationContext
                if (!Settings.canDrawOverlays(appContext)) return@post

                if (windowManager == null) {
                    windowManager = appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                }

                val layoutParams = WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT
                ).apply {
                    gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                    x = 0
                    y = 120
                }

                kitchenRatingLifecycleOwner = ServiceLifecycleOwner()
                val themeWrapper = ContextThemeWrapper(
                    appContext,
                    android.R.style.Theme_Material_NoActionBar
                )

                val coroutineDispatcher = AndroidUiDispatcher.CurrentThread
                val recomposer = Recomposer(coroutineDispatcher)
                kitchenRatingScope = CoroutineScope(coroutineDispatcher + Job())
                val isDragging = mutableStateOf(false)

                // Built without the close and restart lambdas the other overlays pass, so
                // interaction does not reschedule the 8 s close.
                val container = DraggableOverlayContainer(
                    themeWrapper,
                    layoutParams,
                    { windowManager },
                    isDragging
                ).apply {
                    setViewTreeLifecycleOwner(kitchenRatingLifecycleOwner)
                    setViewTreeViewModelStoreOwner(kitchenRatingLifecycleOwner)
                    setViewTreeSavedStateRegistryOwner(kitchenRatingLifecycleOwner)
                }

                val composeView = ComposeView(themeWrapper).apply {
                    setViewTreeLifecycleOwner(kitchenRatingLifecycleOwner)
                    setViewTreeViewModelStoreOwner(kitchenRatingLifecycleOwner)
                    setViewTreeSavedStateRegistryOwner(kitchenRatingLifecycleOwner)
                    setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
                    compositionContext = recomposer
                    setContent {
                        DeliveryCopilotTheme {
                            KitchenQuickRatingHUD(
                                storeName = storeName,
                                onSubmit = { rating, tag ->
                                    onRatingSelected(rating, tag)
                                    // Aguardar 1.8 segundos antes de fechar, no lugar do fechamento
                                    // automático, que o próximo painel cancela
                                    kitchenRatingAutoDismissRunnable?.let { this@OverlayManager.handler.removeCallbacks(it) }
                                    kitchenRatingAutoDismissRunnable = Runnable { hideKitchenRatingBar() }
                                    this@OverlayManager.handler.postDelayed(kitchenRatingAutoDismissRunnable!!, 1800L)
                                },
                                onClose = { hideKitchenRatingBar() }
                            )
                        }
                    }
                }

                container.addView(composeView, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ))
                kitchenRatingContainer = container

                kitchenRatingScope?.launch {
                    recomposer.runRecomposeAndApplyChanges()
                }

                windowManager?.addView(container, layoutParams)
                Log.i(TAG, "HUD de Avaliação Relâmpago de Cozinha exibido para: $storeName")

                kitchenRatingAutoDismissRunnable?.let { handler.removeCallbacks(it) }
                kitchenRatingAutoDismissRunnable = Runnable { hideKitchenRatingBar() }
                // Fixed at 8,000 ms and independent of any preference or argument.
                handler.postDelayed(kitchenRatingAutoDismissRunnable!!, 8000L) // Auto-hide after 8 seconds

            } catch (e: Exception) {
                Log.e(TAG, "Erro ao exibir Avaliação Relâmpago de Cozinha", e)
            }
        }
    }

    /**
     * Same teardown order as the other hide methods, and a no-op when nothing is showing.
     */
    fun hideKitchenRatingBar() {
        kitchenRatingAutoDismissRunnable?.let { handler.removeCallbacks(it) }
        kitchenRatingAutoDismissRunnable = null
        kitchenRatingContainer?.let {
            try {
                windowManager?.removeView(it)
                Log.i(TAG, "HUD de Avaliação Relâmpago de Cozinha removido.")
            } catch (e: Exception) {
                Log.e(TAG, "Erro ao remover Avaliação de Cozinha do WindowManager", e)
            }
            kitchenRatingContainer = null
        }
        kitchenRatingLifecycleOwner?.destroy()
        kitchenRatingLifecycleOwner = null
        kitchenRatingScope?.cancel()
        kitchenRatingScope = null
    }

    /**
     * Closes the offer HUD. Runs on the caller's thread; show() calls it from the main looper. The
     * pending auto-close runnable is left queued, and if it fires later it finds nothing to
     * remove.
     */
    fun hide() {
        // Aborta a fala imediatamente se o overlay for removido
        VoiceVerdictManager.stop()

        // Removing the view detaches it, which disposes the composition before its owner is
        // destroyed below.
        floatingContainer?.let {
            try {
                windowManager?.removeView(it)
                Log.i(TAG, "HUD Overlay removido da tela.")
            } catch (e: Exception) {
                Log.e(TAG, "Erro ao remover view do WindowManager", e)
            }
            floatingContainer = null
        }
        // Cleared even when no HUD was showing, so isShowingSignature and the repeat check in
        // show() always fail after a hide.
        currentActiveSignature = null
        lifecycleOwner?.destroy()
        lifecycleOwner = null
        recomposerScope?.cancel()
        recomposerScope = null
    }
}
