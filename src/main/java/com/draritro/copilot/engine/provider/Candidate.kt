package com.draritro.copilot.engine.provider

/** Candidato a endereço extraído da tela */
data class Candidate(
    val address     : CustomerAddress,
    val index       : Int,
    val isDelivered : Boolean,
    val isActive    : Boolean,
    val isStorePickup: Boolean
)
