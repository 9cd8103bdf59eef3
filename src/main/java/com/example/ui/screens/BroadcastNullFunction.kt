package com.example.ui.screens

// Default content type for lazy list items: none.
private object BroadcastNullFunction : Function1<Any?, Any?> {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
