package com.draritro.copilot.engine.lifecycle

/**
 * Represents the delivery lifecycle states inside the app.
 */
enum class AppDeliveryState {
    /**
     * Declaration order sets ordinals, so reordering changes ordinal comparisons or stored
     * ordinals.
     */
    IDLE,
    OFFER_DETECTED,
    ANALYZING,
    ANALYZED,
    WAITING_DECISION,
    ACCEPTED,
    GOING_TO_RESTAURANT,
    ARRIVED_AT_RESTAURANT,
    PICKED_UP,
    IN_DELIVERY,
    DELIVERED,
    CANCELLED
}
