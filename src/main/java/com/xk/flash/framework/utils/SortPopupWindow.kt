/*
 * Shows a sort popup with two options that report 0 or 1 to one listener. The listener is cleared
 * on dismiss, so it has to be set again before each show. Every show override resizes the popup to
 * 170 by 102 dp.
 */
package com.xk.flash.framework.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.PopupWindow

import androidx.constraintlayout.widget.ConstraintLayout

import com.xk.flash.R

class SortPopupWindow(context: Context) : PopupWindow(context) {

    interface IOnClickSort {
        fun onClickSort(sort: Int)
    }

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.view_sort, null, false)
        contentView = view
        view.findViewById<ConstraintLayout>(R.id.sort1).setOnClickListener {
            // The first option reports sort 0 and the second reports 1; with no listener set, a
            // click does nothing.
            listener?.onClickSort(0)
        }
        view.findViewById<ConstraintLayout>(R.id.sort2).setOnClickListener {
            listener?.onClickSort(1)
        }
        val drawable = context.resources.getDrawable(R.drawable.sort_bg)
        setBackgroundDrawable(drawable)
        elevation = 3f
        isOutsideTouchable = true
        isFocusable = true
        setOnDismissListener {
            // Dropping the listener here means a later show has no callback until setOnListener is
            // called again.
            listener = null
        }
    }

    /**
     * This initializer runs after the init block, so init must not assign listener or the
     * assignment would be reset to null.
     */
    private var listener: IOnClickSort? = null
    fun setOnListener(listener: IOnClickSort?) {
        this.listener = listener
    }

    private val pWidth = KtxUtils.dp(170)
    private val pHeight = KtxUtils.dp(102)

    override fun showAtLocation(parent: View?, gravity: Int, x: Int, y: Int) {
        super.showAtLocation(parent, gravity, x, y)
        // update runs after super because it only resizes a popup that is already showing.
        update(pWidth, pHeight)
    }

    override fun showAsDropDown(anchor: View?) {
        super.showAsDropDown(anchor)
        update(pWidth, pHeight)
    }

    override fun showAsDropDown(anchor: View?, xoff: Int, yoff: Int) {
        super.showAsDropDown(anchor, xoff, yoff)
        update(pWidth, pHeight)
    }

    override fun showAsDropDown(anchor: View?, xoff: Int, yoff: Int, gravity: Int) {
        super.showAsDropDown(anchor, xoff, yoff, gravity)
        update(pWidth, pHeight)
    }
}
