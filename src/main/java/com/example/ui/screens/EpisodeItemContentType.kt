/*
 * Turns a per-episode content-type function into one that takes a list index.
 */
package com.example.ui.screens

import com.example.data.EpisodeEntity

internal class EpisodeItemContentType(val contentType: (EpisodeEntity) -> Any?, val items: List<EpisodeEntity>) : (Int) -> Any? {
                override fun invoke(index: Int): Any? {
                    // The lookup goes through items, so an index outside its bounds throws.
                    return contentType.invoke(items[index])
                }
            }
