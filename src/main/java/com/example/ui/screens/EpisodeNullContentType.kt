/*
 * A content-type function that ignores its item and always returns null.
 */
package com.example.ui.screens

internal object EpisodeNullContentType : (Any) -> Nothing? {
                override fun invoke(item: Any): Nothing? {
                    return null
                }
            }
