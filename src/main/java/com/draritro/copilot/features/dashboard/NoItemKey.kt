/*
 * Key function that returns null for every item, so no key is given.
 */
package com.draritro.copilot.features.dashboard

object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
