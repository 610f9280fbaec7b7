/*
 * Supplies a key selector that returns null for every item.
 */
package com.draritro.copilot.features.vehicle

val BikeItemsNoKey: (Any?) -> Nothing? = { null }
