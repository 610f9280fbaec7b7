package com.draritro.copilot.features.vehicle

/** Maps a list index to the content type of the category at that index. */
fun CategoryItemsContentType(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? = { index ->
    contentType(items[index])
}
