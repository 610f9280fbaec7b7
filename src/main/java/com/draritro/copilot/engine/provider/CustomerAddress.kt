package com.draritro.copilot.engine.provider

/**
 * Representa um endereço de entrega do cliente (rua + bairro + número)
 */
data class CustomerAddress(
    val street      : String,
    val number      : String = "",
    val complement  : String = "",
    val fullDisplay : String = "",
    val neighborhood: String = ""
)
