/*
 * Turns a per-episode key function into one that takes a list index.
 */
package com.example.ui.screens

import com.example.data.EpisodeEntity

internal class EpisodeItemKey(val key: (EpisodeEntity) -> Any, val items: List<EpisodeEntity>) : (Int) -> Any {
                override fun invoke(index: Int): Any {
                    // Returns the non-null key of the episode at that index.
                    return key.invoke(items[index])
                }
            }
