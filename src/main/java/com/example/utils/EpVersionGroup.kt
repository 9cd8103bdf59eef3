/*
 * Holds one episode's quality-to-URL maps, split into web, TV, soft-sub and raw sources, each
 * keeping insertion order.
 */
package com.example.utils

internal data class EpVersionGroup(
    val webQualities: LinkedHashMap<String, String> = LinkedHashMap(),
    val tvQualities: LinkedHashMap<String, String> = LinkedHashMap(),
    val ssQualities: LinkedHashMap<String, String> = LinkedHashMap(),
    val rawQualities: LinkedHashMap<String, String> = LinkedHashMap()
)
