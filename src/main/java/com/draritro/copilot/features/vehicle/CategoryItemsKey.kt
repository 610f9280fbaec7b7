package com.draritro.copilot.features.vehicle

/** Maps a list index to the key of the category at that index. */
fun CategoryItemsKey(key: (Any?) -> Any, items: List<Any?>): (Int) -> Any = { index ->
    key(items[index])
}
