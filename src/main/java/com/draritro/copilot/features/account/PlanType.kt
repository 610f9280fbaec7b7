package com.draritro.copilot.features.account

/**
 * Each code is a distinct single bit, so several plans can share one OR-ed mask.
 */
enum class PlanType(
    val title: String,
    val price: String,
    val period: String,
    val badge: String?,
    val discountNote: String,
    val code: Int
) {
    WEEKLY("Semanal", "R$ 14,90", "/ 7 dias", null, "Ideal para testar na semana", 0x01),
    MONTHLY("Mensal", "R$ 29,90", "/ 30 dias", "MAIS ESCOLHIDO", "Menos de R$ 1,00 por dia", 0x02),
    /**
     * Notes are hard-coded: 99,90 / 12 ≈ 8,32, and versus 12 × 29,90 = 358,80 saves ≈72%.
     */
    ANNUAL("Anual", "R$ 99,90", "/ 365 dias", "ECONOMIZE 72%", "Apenas R$ 8,32 por mês", 0x04)
}
