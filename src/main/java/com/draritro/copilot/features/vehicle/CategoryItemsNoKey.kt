/*
 * Supplies a key selector that returns null for every category.
 */
package com.draritro.copilot.features.vehicle

val CategoryItemsNoKey: (Any?) -> Nothing? = { null }
