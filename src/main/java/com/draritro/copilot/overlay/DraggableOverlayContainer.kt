/*
 * Moves a floating overlay window when the finger drags across it, and otherwise passes touches to
 * its child views. Each gesture starts at ACTION_DOWN, which records the window position and the
 * raw touch point. ACTION_MOVE measures distance from that point, and once it passes the slop it
 * turns on move mode, cancels the children's touch and rewrites params.x/y through the window
 * manager. ACTION_UP either ends the drag and calls onDragEnd, or treats a short, quick touch as a
 * tap and calls onSingleTap after the children handle it. The params object is changed in place,
 * so any caller that holds it sees the new position.
 */
package com.draritro.copilot.overlay

import android.content.Context
import android.util.Log
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.compose.runtime.MutableState
import kotlin.math.hypot

// Container FrameLayout que intercepta arrasto manual via dispatchTouchEvent
class DraggableOverlayContainer(
    context: Context,
    private val params: WindowManager.LayoutParams,
    private val getWindowManager: () -> WindowManager?,
    private val isMoveModeState: MutableState<Boolean>,
    private val onSingleTap: (() -> Unit)? = null,
    private val onDragEnd: (() -> Unit)? = null
) : FrameLayout(context) {

    private var initialX = 0
    private var initialY = 0
    private var initialTouchX = 0f
    private var initialTouchY = 0f
    private var isDragging = false
    private var downTime = 0L
    /**
     * The system slop is raised to at least 16 px, so a device slop of 8 becomes 16.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat().coerceAtLeast(16f)

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                initialX = params.x
                initialY = params.y
                // Raw screen coordinates are used because they stay fixed while the window moves
                // under the finger, which view-relative coordinates would not.
                initialTouchX = ev.rawX
                initialTouchY = ev.rawY
                isDragging = false
                downTime = System.currentTimeMillis()
                // Repassa o toque inicial para as views filhas
                super.dispatchTouchEvent(ev)
                // Returning true whatever the children answer keeps the rest of the gesture coming
                // to this container.
                return true 
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = ev.rawX - initialTouchX
                val dy = ev.rawY - initialTouchY
                val distance = hypot(dx.toDouble(), dy.toDouble())

                // The isDragging guard makes the slop check, haptic feedback and child cancel run
                // only once per gesture.
                if (!isDragging && distance > touchSlop) {
                    isDragging = true
                    isMoveModeState.value = true // Ativa o modo de movimento na UI
                    OverlayManager.triggerHapticFeedback(context) // Vibração sutil ao destravar o arrasto

                    Log.d("DeliveryOverlay", " Arrasto iniciado! Distância: $distance px")
                    
                    // Envia cancelamento para as views filhas para limpar estados de "pressionado"
                    val cancelEvent = MotionEvent.obtain(ev).apply {
                        action = MotionEvent.ACTION_CANCEL
                    }
                    super.dispatchTouchEvent(cancelEvent)
                    // Only the obtained copy is recycled; ev itself stays with the caller.
                    cancelEvent.recycle()
                }

                if (isDragging) {
                    val dm = context.resources.displayMetrics
                    // Travar no limite do celular verticalmente: limites estritos na tela visível com base na altura da área útil
                    val bottomLimit = (dm.heightPixels - 120).coerceAtLeast(200)
                    
                    // Limite horizontal de metade da largura da tela para cada lado
                    val horizontalLimit = (dm.widthPixels / 2)
                    
                    // Width 1080 clamps x to [-540, 540], so initialX 0 plus dx 700 gives 540; y
                    // is clamped between 0 and bottomLimit, where a 2400 px height gives 2280 and
                    // a 300 px height is raised to 200.
                    params.x = (initialX + dx.toInt()).coerceIn(-horizontalLimit, horizontalLimit)
                    params.y = (initialY + dy.toInt()).coerceIn(0, bottomLimit)
                    
                    try {
                        // If the window manager is null, the update is skipped but params still
                        // keeps the new values; an update failure is only logged, and the drag
                        // goes on.
                        getWindowManager()?.updateViewLayout(this, params)
                    } catch (e: Exception) {
                        Log.e("DeliveryOverlay", "Erro ao atualizar layout durante arraste", e)
                    }
                    // Once dragging starts, MOVE events never reach the children.
                    return true // Consome o evento para travar scroll / propagation
                }
            }
            MotionEvent.ACTION_UP -> {
                val holdTime = System.currentTimeMillis() - downTime
                // Both hold time and distance are measured from DOWN; with a 16 px slop, a tap
                // needs at most 25.6 px of travel and under 600 ms.
                val totalDist = hypot((ev.rawX - initialTouchX).toDouble(), (ev.rawY - initialTouchY).toDouble())

                // Se estava arrastando, finaliza o estado
                if (isDragging) {
                    isDragging = false
                    isMoveModeState.value = false // Desativa o modo de movimento
                    onDragEnd?.invoke()
                    Log.d("DeliveryOverlay", " Arrasto finalizado na posição: (${params.x}, ${params.y})")
                    // A finished drag does not send UP to the children, which already got CANCEL.
                    return true
                }

                // Se não arrastou e o toque foi rápido, consideramos o toque como um toque simples no card
                if (totalDist <= touchSlop * 1.6f && holdTime < 600) {
                    Log.d("DeliveryOverlay", " Toque rápido no overlay detectado (${holdTime}ms): fechando...")
                    // Permite repassar o MotionEvent para que os filhos processem o clique primeiro
                    super.dispatchTouchEvent(ev)
                    // onSingleTap runs after the children have handled the UP.
                    onSingleTap?.invoke()
                    return true
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                // A cancelled drag clears move mode without calling onDragEnd, then falls through
                // to the children.
                isDragging = false
                isMoveModeState.value = false
            }
        }
        // MOVE within the slop, a slow or long UP, and all other actions reach the children
        // unchanged.
        return super.dispatchTouchEvent(ev)
    }
}
