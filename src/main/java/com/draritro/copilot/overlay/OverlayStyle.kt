/*
 * Lists the overlay layouts, each with a stable numeric id and the title and description shown to
 * the user.
 */
package com.draritro.copilot.overlay

enum class OverlayStyle(val id: Int, val title: String, val description: String) {
    MINIMALIST(1, "Barra Discreta", "Barra compacta no topo da tela para deixar o mapa 100% livre"),
    COCKPIT(2, "Visual Rápido (Recomendado)", "Decisão em 1 segundo: valor por km em destaque, lucro e rota"),
    STANDARD(3, "Card Tradicional", "Card direto ao ponto com valor, lucro e rota sem atrapalhar a navegação"),
    DETAILED(4, "Card com Detalhes", "Mostra todos os cálculos e detalhes da corrida na tela");

    companion object {
        /**
         * fromId(3) gives STANDARD, and any unknown id, such as 0, falls back to COCKPIT.
         */
        fun fromId(id: Int): OverlayStyle = entries.find { it.id == id } ?: COCKPIT
    }
}
