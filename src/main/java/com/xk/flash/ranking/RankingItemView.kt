/*
 * Shows one ranking as a background image chosen from its type, a description and a name, all
 * taken from an optional RankingData. Each constructor inflates the layout into this view and then
 * calls updateUI. A new view therefore shows cleared fields until setData stores data and triggers
 * another refresh.
 */
package com.xk.flash.ranking

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.xk.flash.R
import com.xk.flash.framework.utils.KtxUtils

class RankingItemView : ConstraintLayout {
    /**
     * Stays null until setData is called, and updateUI treats null as the empty state.
     */
    private var data: RankingData? = null

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.ranking_view, this, true)
        updateUI()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.ranking_view, this, true)
        updateUI()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        LayoutInflater.from(context).inflate(R.layout.ranking_view, this, true)
        updateUI()
    }

    fun setData(data: RankingData) {
        this.data = data
        updateUI()
    }

    /**
     * Looks up the child views on every call, so it needs the layout to be inflated first.
     */
    private fun updateUI() {
        this.data?.let { data ->
            findViewById<ImageView>(R.id.iv_ranking).setImageResource(KtxUtils.getTypeBG(data.type))
            findViewById<AppCompatTextView>(R.id.tv_ranking_type).text = data.des
            findViewById<TextView>(R.id.tv_ranking_title).text = data.name

        } ?: run {
            findViewById<ImageView>(R.id.iv_ranking).setImageResource(R.color.transparent)
            findViewById<AppCompatTextView>(R.id.tv_ranking_type).text = ""
            findViewById<TextView>(R.id.tv_ranking_title).text = ""
        }
    }
}
