package com.draritro.copilot.features.account

/**
 * Each plan holds a code, a preformatted price string in reais and a Portuguese title.
 */
enum class PlanType(val code: String, val price: String, val title: String) {
    WEEKLY("weekly", "R$ 12,90", "Semanal"),
    MONTHLY("monthly", "R$ 34,90", "Mensal"),
    ANNUAL("annual", "R$ 240,90", "Anual")
}
