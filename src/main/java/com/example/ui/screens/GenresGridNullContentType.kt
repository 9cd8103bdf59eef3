package com.example.ui.screens

/** Content type function that gives no content type for any grid item. */
private object GenresGridNullContentType : Function1<Any, Nothing?> {
  /**
   * Ignores the item and returns null for every input.
   */
  override fun invoke(item: Any): Nothing? = null
}
