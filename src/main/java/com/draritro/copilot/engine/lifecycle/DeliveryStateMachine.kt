/*
 * Follows one delivery by turning the provider app's detected screen states into AppDeliveryState
 * values and reporting lifecycle events to the backend. Each instance keeps its own offer ID, the
 * time the offer was seen and a state flow. The companion object holds process-wide flows for the
 * state and the order details, and every instance writes to them. setActiveOffer starts tracking
 * an analyzed offer. onScreenStateDetected then moves the state forward, sends events through
 * sendEvent on the coroutine scope, and calls reset when a delivery ends, is cancelled or is
 * rejected, which clears both the instance fields and the global ones.
 */
package com.draritro.copilot.engine.lifecycle

import com.draritro.copilot.DeliveryCopilotApp
import com.draritro.copilot.engine.provider.ProviderScreenState
import com.draritro.copilot.engine.service.RadarForegroundService
import com.draritro.copilot.network.ApiClient
import com.draritro.copilot.network.DeliveryLifecycleEventDto
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Events are launched on this scope, which defaults to the IO dispatcher; a caller can pass its
 * own scope to control how long sends may run.
 */
class DeliveryStateMachine(private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)) {

    /**
     * While this is null, onScreenStateDetected only handles cancellation and recovery of a
     * delivery already under way.
     */
    private var activeOfferId: String? = null
    /**
     * Set when an offer is accepted for tracking; the IDLE branch compares against it for the 15
     * second rejection window.
     */
    private var lastOfferSeenTime: Long = 0L

    private val _currentState = MutableStateFlow(AppDeliveryState.IDLE)
    val currentState: StateFlow<AppDeliveryState> = _currentState.asStateFlow()

    companion object {
        // Transitions in this class assign this flow directly rather than calling
        // updateGlobalState, so they do not trigger the heartbeat.
        private val _globalState = MutableStateFlow(AppDeliveryState.IDLE)
        val globalState: StateFlow<AppDeliveryState> = _globalState.asStateFlow()

        fun updateGlobalState(state: AppDeliveryState) {
            _globalState.value = state
            // Trigger an immediate heartbeat after the state update
            try {
                // Any exception from getting the app instance or triggering the heartbeat is
                // ignored, so the state set above stays in place.
                RadarForegroundService.triggerImmediateHeartbeat(
                    DeliveryCopilotApp.getInstance()
                )
            } catch (_: Exception) {}
        }

        // Puts the global state back to IDLE and clears all six detail flows; it is the only shown
        // way to null a detail once it is set.
        fun resetGlobal() {
            _globalState.value = AppDeliveryState.IDLE
            _globalStoreName.value = null
            _globalOrderCode.value = null
            _globalCustomerAddress.value = null
            _globalDeliveryValue.value = null
            _globalDestination.value = null
            _globalTotalDistance.value = null
        }

        private val _globalStoreName = MutableStateFlow<String?>(null)
        val globalStoreName: StateFlow<String?> = _globalStoreName.asStateFlow()

        private val _globalOrderCode = MutableStateFlow<String?>(null)
        val globalOrderCode: StateFlow<String?> = _globalOrderCode.asStateFlow()

        private val _globalCustomerAddress = MutableStateFlow<String?>(null)
        val globalCustomerAddress: StateFlow<String?> = _globalCustomerAddress.asStateFlow()

        private val _globalDeliveryValue = MutableStateFlow<Double?>(null)
        val globalDeliveryValue: StateFlow<Double?> = _globalDeliveryValue.asStateFlow()
        
        private val _globalDestination = MutableStateFlow<String?>(null)
        val globalDestination: StateFlow<String?> = _globalDestination.asStateFlow()
        
        private val _globalTotalDistance = MutableStateFlow<Double?>(null)
        val globalTotalDistance: StateFlow<Double?> = _globalTotalDistance.asStateFlow()

        // A null argument leaves that field as it was, so calls merge: updateGlobalDetails(code =
        // "A1") changes only the order code.
        fun updateGlobalDetails(store: String? = null, code: String? = null, address: String? = null, value: Double? = null, destination: String? = null, totalDistance: Double? = null) {
            if (store != null) _globalStoreName.value = store
            if (code != null) _globalOrderCode.value = code
            if (address != null) _globalCustomerAddress.value = address
            if (value != null) _globalDeliveryValue.value = value
            if (destination != null) _globalDestination.value = destination
            if (totalDistance != null) _globalTotalDistance.value = totalDistance
        }
    }

    fun setActiveOffer(offerId: String, store: String? = null, value: Double? = null, destination: String? = null, totalDistance: Double? = null) {
        // Only track the offer if we are not already in an active delivery, whose ID, state and
        // details later events keep using
        if (_globalState.value == AppDeliveryState.GOING_TO_RESTAURANT || 
            _globalState.value == AppDeliveryState.ARRIVED_AT_RESTAURANT || 
            _globalState.value == AppDeliveryState.PICKED_UP || 
            _globalState.value == AppDeliveryState.IN_DELIVERY) {
            // Do nothing, keep current details
        } else {
            this.activeOfferId = offerId
            this.lastOfferSeenTime = System.currentTimeMillis()
            this._currentState.value = AppDeliveryState.ANALYZED
            _globalState.value = AppDeliveryState.ANALYZED
            // Store goes in as the first positional argument; code and address are not passed, so
            // they keep their earlier values.
            updateGlobalDetails(store, value = value, destination = destination, totalDistance = totalDistance)
        }
    }

    fun onScreenStateDetected(state: ProviderScreenState) {
        val current = _currentState.value
        
        // Handled before the offer ID check, so a cancel screen resets everything even when
        // nothing was tracked; an event is sent only if an ID exists.
        if (state == ProviderScreenState.CANCELLED) {
            _currentState.value = AppDeliveryState.CANCELLED
            _globalState.value = AppDeliveryState.CANCELLED
            activeOfferId?.let { sendEvent(it, "CANCELLED") }
            reset()
            return
        }
        
        val offerId = activeOfferId
        if (offerId == null) {
            // No offer ID is set but a delivery screen is shown: start tracking with a recovered ID
            if (state == ProviderScreenState.GOING_TO_RESTAURANT) {
                // At 120,000 ms the ID becomes "recovered_2", so two recoveries within the same
                // minute produce the same ID.
                activeOfferId = "recovered_${System.currentTimeMillis() / 60000}" // recovered ID changes once per minute
                _currentState.value = AppDeliveryState.GOING_TO_RESTAURANT
                _globalState.value = AppDeliveryState.GOING_TO_RESTAURANT
            } else if (state == ProviderScreenState.ARRIVED_AT_RESTAURANT) {
                activeOfferId = "recovered_${System.currentTimeMillis() / 60000}"
                _currentState.value = AppDeliveryState.ARRIVED_AT_RESTAURANT
                _globalState.value = AppDeliveryState.ARRIVED_AT_RESTAURANT
            } else if (state == ProviderScreenState.PICKED_UP) {
                activeOfferId = "recovered_${System.currentTimeMillis() / 60000}"
                _currentState.value = AppDeliveryState.PICKED_UP
                _globalState.value = AppDeliveryState.PICKED_UP
            }
            // Recovered transitions send no event, and other screen states with no tracked offer
            // are ignored.
            return
        }

        when (state) {
            ProviderScreenState.GOING_TO_RESTAURANT -> {
                // Reaching the route screen from an analyzed offer counts as acceptance. The state
                // becomes ACCEPTED, and a later detection of this screen moves it to
                // GOING_TO_RESTAURANT without an event.
                if (current == AppDeliveryState.ANALYZED || current == AppDeliveryState.WAITING_DECISION) {
                    _currentState.value = AppDeliveryState.ACCEPTED
                    _globalState.value = AppDeliveryState.ACCEPTED
                    sendEvent(offerId, "ACCEPTED")
                } else {
                    _currentState.value = AppDeliveryState.GOING_TO_RESTAURANT
                    _globalState.value = AppDeliveryState.GOING_TO_RESTAURANT
                }
            }
            ProviderScreenState.ARRIVED_AT_RESTAURANT -> {
                _currentState.value = AppDeliveryState.ARRIVED_AT_RESTAURANT
                _globalState.value = AppDeliveryState.ARRIVED_AT_RESTAURANT
                // Each call with this screen state sends the event again, because the current
                // state is not checked first.
                sendEvent(offerId, "ARRIVED_AT_RESTAURANT")
            }
            ProviderScreenState.PICKED_UP -> {
                _currentState.value = AppDeliveryState.PICKED_UP
                _globalState.value = AppDeliveryState.PICKED_UP
                sendEvent(offerId, "PICKED_UP")
            }
            ProviderScreenState.DELIVERED -> {
                _currentState.value = AppDeliveryState.DELIVERED
                _globalState.value = AppDeliveryState.DELIVERED
                sendEvent(offerId, "DELIVERED")
                // sendEvent already captured offerId, so the launched send still carries it after
                // reset clears activeOfferId.
                reset()
            }
            ProviderScreenState.CANCELLED -> {
                _currentState.value = AppDeliveryState.CANCELLED
                _globalState.value = AppDeliveryState.CANCELLED
                sendEvent(offerId, "CANCELLED")
                reset()
            }
            ProviderScreenState.IDLE -> {
                if (current == AppDeliveryState.ANALYZED || current == AppDeliveryState.WAITING_DECISION) {
                    // Example: an offer seen at t and an IDLE screen at t+10 s keeps ANALYZED. The
                    // same screen at t+16 s sends REJECTED and resets to IDLE without ever setting
                    // a rejected state.
                    val elapsed = System.currentTimeMillis() - lastOfferSeenTime
                    // Reject only if more than 15 seconds passed since the offer was seen
                    if (elapsed > 15_000L) {
                        sendEvent(offerId, "REJECTED")
                        reset()
                    }
                } else if (current == AppDeliveryState.PICKED_UP) {
                    // Safety fallback: if user returns to IDLE while picked_up, mark as DELIVERED
                    _currentState.value = AppDeliveryState.DELIVERED
                    _globalState.value = AppDeliveryState.DELIVERED
                    sendEvent(offerId, "DELIVERED")
                    reset()
                }
            }
            else -> {}
        }
    }

    private fun sendEvent(offerId: String, eventType: String) {
        scope.launch {
            try {
                // Local time in the default locale with no time zone, taken when the coroutine
                // runs rather than when the state changed.
                val timestamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).format(Date())
                ApiClient.api.sendLifecycleEvent(
                    DeliveryLifecycleEventDto(
                        offerId = offerId,
                        eventType = eventType,
                        timestamp = timestamp,
                        confidence = 100
                    )
                )
            } catch (e: Exception) {
                // A failed send is only printed; it is not retried, and the state change stands.
                e.printStackTrace()
            }
        }
    }

    /**
     * Clears this instance and the shared global flows alike, so a reset from any instance wipes
     * details that others may be showing.
     */
    fun reset() {
        activeOfferId = null
        _currentState.value = AppDeliveryState.IDLE
        resetGlobal()
    }
}
