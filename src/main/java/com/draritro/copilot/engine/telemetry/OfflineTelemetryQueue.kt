/*
 * Keeps delivery lifecycle events in a JSON list in shared preferences until the API accepts them.
 * enqueue appends an event and then calls flush. flush sends the whole stored list when the device
 * reports an internet-capable network, and it clears the list only after a successful response. A
 * network callback calls flush again whenever a network becomes available. A single mutex guards
 * every read-modify-write of the stored list.
 */
package com.draritro.copilot.engine.telemetry

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import com.draritro.copilot.network.ApiClient
import com.draritro.copilot.network.DeliveryLifecycleEventDto
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object OfflineTelemetryQueue {
    private const val TAG = "TelemetryQueue"
    private const val PREF_KEY = "offline_pending_lifecycle_events_json"
    private val gson = Gson()
    private val mutex = Mutex()
    /**
     * All work runs on the IO dispatcher, so callers on the main thread never block on preferences
     * or network I/O.
     */
    private val scope = CoroutineScope(Dispatchers.IO + Job())
    /**
     * This is set only after registration succeeds, so a call that threw can be retried.
     */
    private var isNetworkCallbackRegistered = false

    fun enqueue(context: Context, event: DeliveryLifecycleEventDto) {
        scope.launch {
            // The lock makes load, append and save one step, so two concurrent enqueues cannot
            // overwrite each other's additions.
            mutex.withLock {
                val prefs = context.getSharedPreferences("delivery_helper_prefs", Context.MODE_PRIVATE)
                val currentEvents = loadEvents(prefs).toMutableList()
                
                currentEvents.add(event)
                saveEvents(prefs, currentEvents)
                Log.i(TAG, " Evento '${event.eventType}' enfileirado no buffer offline (Total pendente: ${currentEvents.size})")
            }
            // Dispara tentativa de drenagem imediata caso o aparelho tenha conexão ativa
            flush(context)
        }
    }

    fun flush(context: Context) {
        scope.launch {
            // This check runs before taking the lock, so an offline flush returns without waiting
            // for an enqueue in progress.
            if (!isOnline(context)) {
                Log.d(TAG, " Sem conexão com a internet. Os eventos permanecerão salvos com segurança na fila offline.")
                return@launch
            }

            // The lock is held across the API call, so an enqueue made during the send waits until
            // it finishes, and the empty-list save below cannot erase that new event.
            mutex.withLock {
                val prefs = context.getSharedPreferences("delivery_helper_prefs", Context.MODE_PRIVATE)
                val events = loadEvents(prefs)
                if (events.isEmpty()) return@launch

                Log.i(TAG, " Conexão ativa! Enviando ${events.size} eventos acumulados para a API...")
                try {
                    // For example, one pending event goes to the single-event endpoint, while
                    // three go to the batch endpoint in one request.
                    val response = if (events.size == 1) {
                        ApiClient.api.sendLifecycleEvent(events.first())
                    } else {
                        ApiClient.api.sendLifecycleBatch(events)
                    }

                    if (response.isSuccessful) {
                        // This runs only for a 2xx response; error codes and exceptions leave the
                        // stored list unchanged for the next flush.
                        saveEvents(prefs, emptyList())
                        Log.i(TAG, " Sucesso! Todos os ${events.size} eventos pendentes foram sincronizados com o banco de dados!")
                    } else {
                        Log.w(TAG, "\uFE0F API retornou código ${response.code()} ao sincronizar fila offline. Mantendo dados na fila para tentar novamente.")
                    }
                } catch (e: Exception) {
                    Log.w(TAG, " Falha temporária ao sincronizar fila offline (${e.message}). Os eventos continuarão salvos para próximo envio.")
                }
            }
        }
    }

    fun registerNetworkWatcher(context: Context) {
        if (isNetworkCallbackRegistered) return
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            
            // onAvailable can fire for each matching network, and each call only schedules another
            // flush on the shared scope.
            cm.registerNetworkCallback(request, object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    Log.i(TAG, " Internet restabelecida! Disparando sincronização da fila offline...")
                    flush(context)
                }
            })
            isNetworkCallbackRegistered = true
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao registrar NetworkCallback: ${e.message}")
        }
    }

    private fun isOnline(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        // This checks that the network declares internet capability, not that it is validated, so
        // flush may still fail and keep the events.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun loadEvents(prefs: SharedPreferences): List<DeliveryLifecycleEventDto> {
        val json = prefs.getString(PREF_KEY, null) ?: return emptyList()
        return try {
            // The TypeToken keeps the element type, which a plain List class would lose, so Gson
            // builds DeliveryLifecycleEventDto objects.
            val type = object : TypeToken<List<DeliveryLifecycleEventDto>>() {}.type
            gson.fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            // Unreadable JSON is treated as an empty queue, so the next save replaces it.
            emptyList()
        }
    }

    private fun saveEvents(prefs: SharedPreferences, list: List<DeliveryLifecycleEventDto>) {
        val json = gson.toJson(list)
        // apply writes to disk in the background, but it updates the in-memory preferences at
        // once, so the next load under the lock sees this list.
        prefs.edit().putString(PREF_KEY, json).apply()
    }
}
