package com.calvirio.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatEditText

/**
 * An EditText that reports keys pressed while the soft keyboard is open (e.g. back, which closes
 * the keyboard) to the listener set with [setKeyImeChangeListener].
 */
class CustomEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {

    private var keyImeChangeListener: ((keyCode: Int, event: KeyEvent) -> Unit)? = null

    fun setKeyImeChangeListener(listener: (keyCode: Int, event: KeyEvent) -> Unit) {
        keyImeChangeListener = listener
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        keyImeChangeListener?.invoke(keyCode, event)
        return super.onKeyPreIme(keyCode, event)
    }
}
