/*
 * Orders downloaded song items newest first; compare swaps its arguments to reverse lastModified
 * order.
 */
package com.example.ui

import kotlin.comparisons.compareValues

class DownloadedSongsByLastModifiedDesc() : Comparator<DownloadedSongItem> {
  override fun compare(a: DownloadedSongItem, b: DownloadedSongItem) : Int = 
      compareValues(b.lastModified, a.lastModified)
}
