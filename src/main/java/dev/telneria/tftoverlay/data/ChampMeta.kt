package dev.telneria.tftoverlay.data

/** Champion metadata: display name, trait apiNames and icon. */
data class ChampMeta(val name: String, val traits: List<String>, val icon: String)
