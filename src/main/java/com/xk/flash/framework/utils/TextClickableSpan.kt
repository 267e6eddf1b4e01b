package com.xk.flash.framework.utils

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

/**
 * A clickable part of a text, drawn in the given colour, that runs the action when tapped.
 */
class TextClickableSpan(private val onClick: () -> Unit, private val textColor: Int) : ClickableSpan() {
    override fun onClick(widget: View) = onClick()

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = textColor
    }
}
