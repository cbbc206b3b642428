/*
 * Maps every input to null; the Void? return type allows nothing else.
 */
package com.example.ui.screens

public object NullItemKey : Function1<Any?, Void?> {
    override fun invoke(it: Any?): Void? {
        return null
    }
}
