package com.example.ui

import kotlin.comparisons.compareValues

class DownloadedSongsByLastModifiedDesc() : Comparator<DownloadedSongItem> {
  /**
   * Arguments are swapped, so larger lastModified values sort first.
   */
  override fun compare(p0: DownloadedSongItem, p1: DownloadedSongItem) : Int = 
      compareValues(p1.lastModified, p0.lastModified)
}
