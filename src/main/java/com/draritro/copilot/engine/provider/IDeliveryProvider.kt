package com.draritro.copilot.engine.provider

import com.draritro.copilot.network.DeliveryAnalyzeRequest

/**
 * Interface que todo provider de delivery deve implementar.
 */
interface IDeliveryProvider {
    /** Nome legível do provider */
    val providerName: String

    /** ID do provider */
    val providerId: Int

    /** Detecta o estado atual da tela com base nos textos */
    fun detectScreenState(screenTexts: List<String>): ProviderScreenState

    /** Extrai o nome da loja a partir dos textos da tela */
    fun extractStoreName(screenTexts: List<String>): String?

    /** Limpa o cache interno do provider */
    fun clearOfferCache()

    /** Verifica se a tela atual é uma oferta de corrida */
    fun isOfferScreen(screenTexts: List<String>): Boolean

    /** Extrai o endereço do cliente de uma oferta de corrida */
    fun extractCustomerAddress(
        screenTexts   : List<String>,
        excludeStreet : String? = null
    ): CustomerAddress?

    /**
     * Extrai bairro dos textos usando heurística provider-specific.
     * Retorna null se não encontrar bairro na lista de textos da tela.
     */
    fun extractNeighborhoodFromTexts(screenTexts: List<String>): String?

    /**
     * Interpreta os textos da tela e retorna um DeliveryAnalyzeRequest
     * preenchido com os dados relevantes da oferta.
     * Retorna null se os dados forem insuficientes.
     */
    fun parseOffer(screenTexts: List<String>): DeliveryAnalyzeRequest?

    /**
     * Verifica se o texto é um horário, não um endereço.
     */
    fun isTimeOrSchedule(text: String): Boolean

    /**
     * Extrai códigos de entrega baseados em rótulos específicos da plataforma.
     */
    fun extractDeliveryCodes(screenTexts: List<String>): List<String>
}
