/*
 * Maps a grid index to its item's stable key through the given lambda.
 */
package com.example.ui.screens

private class GenresGridKeyFunction(private val key: (Any) -> Any, private val items: List<Any>) :
  Function1<Int, Any> {
  override fun invoke(index: Int): Any = key(items.get(index))
}
