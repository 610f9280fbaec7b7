package com.draritro.copilot.engine.provider

/**
 * Estado da corrida detectado no provider
 */
enum class ProviderScreenState {
    /**
     * Declaration order follows the ride from offer to delivery; reordering changes ordinal
     * values.
     */
    IDLE,              // Aguardando próxima corrida
    NEW_OFFER,         // Nova oferta / notificação
    GOING_TO_RESTAURANT, // A caminho do restaurante
    ARRIVED_AT_RESTAURANT, // Chegou ao restaurante
    PICKED_UP,         // Coleta confirmada
    DELIVERED,         // Entrega concluída
    CANCELLED,         // Corrida cancelada
    UNKNOWN            // Estado não identificado
}
