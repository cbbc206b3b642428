/*
 * Key function that uses each studio item's id as its key.
 */
package com.example.ui.screens

import com.example.model.StudioItem

internal object StudioItemIdKey : Function1<StudioItem, Any> {
    override fun invoke(item: StudioItem): Any {
        return item.id
    }
}
