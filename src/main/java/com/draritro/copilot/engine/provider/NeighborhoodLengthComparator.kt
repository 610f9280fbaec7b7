package com.draritro.copilot.engine.provider

/**
 * Comparador para ordenar bairros por tamanho (bairros longos primeiro).
 */
class NeighborhoodLengthComparator : Comparator<String> {
    /**
     * Arguments are swapped so longer names sort first; equal lengths tie.
     */
    override fun compare(o1: String, o2: String): Int = 
        compareValues(o2.length, o1.length) // Descending order
}
