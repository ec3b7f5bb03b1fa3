package dev.telneria.tftoverlay.data

/**
 * One entry: its apiName, its display name and the list of apiNames it is composed of.
 */
data class Entry(val apiName: String, val name: String, val composition: List<String>)
