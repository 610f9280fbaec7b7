package com.draritro.copilot.features.vehicle

/** Maps a list index to the content type of the preset at that index. */
fun BikeItemsContentType(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? = { index ->
    contentType(items[index])
}
