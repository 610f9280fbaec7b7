package com.draritro.copilot.features.vehicle

/** Maps a list index to the key of the preset at that index. */
fun BikeItemsKey(key: (Any?) -> Any, items: List<Any?>): (Int) -> Any = { index ->
    key(items[index])
}
