package com.draritro.copilot.support

import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.draritro.copilot.engine.audio.VoiceVerdictManager
import com.draritro.copilot.engine.capture.DeliveryAccessibilityService
import com.draritro.copilot.engine.lifecycle.DeliveryStateMachine
import com.draritro.copilot.engine.service.RadarForegroundService
import com.draritro.copilot.engine.telemetry.LocalTelemetryManager
import com.draritro.copilot.engine.telemetry.OfflineTelemetryQueue
import com.draritro.copilot.overlay.OverlayManager
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Drives the engine as the host would: the accessibility service gets events whose node trees hold
 * a delivery app's screen texts. The engine's singletons outlive a test, so they start afresh.
 */
object Engine {
    const val IFOOD = "br.com.ifood.driver.app"
    const val NINETY_NINE = "com.taxis99.driver"

    /**
     * On a phone a screen's coroutine goes on on the main thread once the backend answers. Under the
     * test rule's unconfined dispatcher it would go on on OkHttp's thread, beside the composition.
     * So a call made on the main thread runs on the main looper (the tests idle it), as its answer
     * does on a phone; the engine's calls from its own threads keep OkHttp's threads.
     */
    private val mainThreadCallsOnMainLooper by lazy {
        val client = com.draritro.copilot.network.ApiClient::class.java.getDeclaredField("httpClient")
            .apply { isAccessible = true }.get(com.draritro.copilot.network.ApiClient) as okhttp3.OkHttpClient
        val pool = object : java.util.concurrent.ThreadPoolExecutor(
            0, Int.MAX_VALUE, 60, java.util.concurrent.TimeUnit.SECONDS, java.util.concurrent.SynchronousQueue(),
            { work -> Thread(work, "OkHttp").apply { isDaemon = true } }
        ) {
            override fun execute(call: Runnable) {
                if (Looper.myLooper() == Looper.getMainLooper()) android.os.Handler(Looper.getMainLooper()).post(call)
                else super.execute(call)
            }
        }
        okhttp3.Dispatcher::class.java.getDeclaredField("executorServiceOrNull").apply { isAccessible = true }
            .set(client.dispatcher, pool)
    }

    fun reset() {
        mainThreadCallsOnMainLooper
        // No on-device geocoder here: the engine asks the geo stand-in, as a phone without one does.
        org.robolectric.shadows.ShadowGeocoder.setIsPresent(false)
        DeliveryStateMachine.resetGlobal()
        OverlayManager.hide(); OverlayManager.hideWaitTimer(); OverlayManager.hideDestinationHUD(); OverlayManager.hideKitchenRatingBar()
        VoiceVerdictManager.shutdown()
        setStatic(RadarForegroundService::class.java, RadarForegroundService.Companion, "isRadarPaused", false)
        setStatic(RadarForegroundService::class.java, RadarForegroundService.Companion, "isAppExplicitlyClosed", false)
        setStatic(RadarForegroundService::class.java, RadarForegroundService.Companion, "isAccessibilityAlertActive", false)
        setStatic(LocalTelemetryManager::class.java, LocalTelemetryManager, "memoryCachedOffers", null)
        setStatic(LocalTelemetryManager::class.java, LocalTelemetryManager, "memoryCachedTelemetry", null)
        setStatic(LocalTelemetryManager::class.java, LocalTelemetryManager, "isCacheDirty", true)
        setStatic(OverlayManager::class.java, OverlayManager, "windowManager", null)
        setStatic(OfflineTelemetryQueue::class.java, OfflineTelemetryQueue, "isNetworkCallbackRegistered", false)
        online(true)
        // FileProvider keeps each authority's roots statically, and each test has other folders.
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
        // Robolectric drops the looper's queue between tests, and with it the message that runs
        // Compose's main-thread dispatcher: post it again, or the work queued in it (such as
        // applying state changes) never runs.
        val ui = androidx.compose.ui.platform.AndroidUiDispatcher.Main[kotlin.coroutines.ContinuationInterceptor]!!
        fun uiField(name: String) = ui.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(ui)
        val dispatch = uiField("dispatchCallback")
        if (uiField("scheduledTrampolineDispatch") == true) (uiField("handler") as android.os.Handler).post(dispatch as Runnable)
        if (uiField("scheduledFrameDispatch") == true) {
            (uiField("choreographer") as android.view.Choreographer).postFrameCallback(dispatch as android.view.Choreographer.FrameCallback)
        }
    }

    /**
     * Closes the overlays and lets Compose's main-thread dispatcher finish its queued work: the
     * looper's queue is dropped between tests, and work left in it would stall the next test.
     */
    fun settle() {
        OverlayManager.hide(); OverlayManager.hideWaitTimer(); OverlayManager.hideDestinationHUD(); OverlayManager.hideKitchenRatingBar()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
    }

    private fun setStatic(owner: Class<*>, instance: Any, name: String, value: Any?) {
        val field = owner.getDeclaredField(name)
        field.isAccessible = true
        field.set(if (java.lang.reflect.Modifier.isStatic(field.modifiers)) null else instance, value)
    }

    /** The accessibility service, created and connected as the system does once it is switched on. */
    fun service(): DeliveryAccessibilityService {
        val service = Robolectric.setupService(DeliveryAccessibilityService::class.java)
        android.accessibilityservice.AccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
            .apply { isAccessible = true }.invoke(service)
        return service
    }

    /** The courier's position (Pinheiros, São Paulo), with the permission to read it. */
    fun locate(lat: Double = -23.5670, lng: Double = -46.6930) {
        val app = Sessions.app()
        shadowOf(app as android.app.Application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = app.getSystemService(LocationManager::class.java)!!
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; time = System.currentTimeMillis()
        })
    }

    /** Whether the phone's network reaches the internet (Robolectric's default network does not say). */
    fun online(reachable: Boolean) {
        val connectivity = Sessions.app().getSystemService(android.net.ConnectivityManager::class.java)!!
        val capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
        if (reachable) shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        if (reachable) shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
    }

    fun screen(pkg: String, vararg texts: String, type: Int = AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED): AccessibilityEvent {
        val root = AccessibilityNodeInfo.obtain()
        root.packageName = pkg
        texts.forEach { text ->
            val child = AccessibilityNodeInfo.obtain()
            child.packageName = pkg
            child.text = text
            shadowOf(root).addChild(child)
        }
        val event = AccessibilityEvent.obtain(type)
        event.packageName = pkg
        shadowOf(event).setSourceNode(root)
        return event
    }

    /** Sends a screen, past the service's 120 ms event throttle. */
    fun show(service: DeliveryAccessibilityService, event: AccessibilityEvent) {
        Thread.sleep(150)
        service.onAccessibilityEvent(event)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until the condition holds (the engine works on background threads). */
    fun await(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    fun history(token: String) = JSONArray(StandIns.call("GET", "api/v1/delivery/history", null, token))
}
