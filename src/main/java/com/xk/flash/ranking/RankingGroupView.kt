/*
 * A ConstraintLayout that turns a list of RankingData into a grid of RankingItemView tiles, three
 * per row. setData replaces the stored list and rebuilds every child view from scratch. Each row
 * is its own ConstraintLayout placed under the previous row, and the tiles in a row are chained
 * start to end.
 */
package com.xk.flash.ranking

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.xk.flash.framework.utils.KtxUtils

class RankingGroupView : ConstraintLayout {
	constructor(context: Context) : super(context)
	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
	constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
		context,
		attrs,
		defStyleAttr
	)

	interface IOnClickListener{
		fun onClick()
	}

	var listener:IOnClickListener? = null

	fun setOnClick(listener: IOnClickListener){
		this.listener = listener
	}

	var rankingDatas = ArrayList<RankingData>()



	fun setData(list: List<RankingData>) {
		rankingDatas.clear()
		rankingDatas.addAll(list)
		updateUI()
	}

	// Lays the items out in rows of three, each row below the previous one
	private fun updateUI() {
		removeAllViews()
		// Rounds up: 7 items give (7+2)/3 = 3 rows, the last holding one tile.
		val rowCount = (rankingDatas.size + 2) / 3
		var topId: Int = 0
		for (i in 0 until rowCount) {
			val row = ConstraintLayout(context).apply {
				id = generateViewId()
				val params = ConstraintLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT
				).apply {
					marginStart = KtxUtils.dp(26)
					marginEnd = KtxUtils.dp(26)
					// 0 is ConstraintLayout's PARENT_ID, so the first row pins to the parent's top
					// and later rows sit below the previous row.
					if (topId == 0) {
						topToTop = topId
					} else {
						topToBottom = topId
					}
					startToStart = LayoutParams.PARENT_ID
				}
				layoutParams = params
			}
			var startId = 0
			for (j in 0 until 3) {
				val data = rankingDatas.getOrNull(j + (i * 3)) ?: break
				RankingItemView(context).apply {
					id = generateViewId()
					// Splits the screen width minus 86dp (two 26dp row margins plus two 17dp gaps)
					// into three equal tiles; this requires the view's context to be an Activity.
					val width =
						(KtxUtils.getScreenSize(context as Activity)[0] -
								KtxUtils.dp(86)) / 3
					val params = ConstraintLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
						if (startId == 0) {
							startToStart = startId
						} else {
							marginStart = KtxUtils.dp(17)
							startToEnd = startId
						}
						startId = id
						topToTop = LayoutParams.PARENT_ID
					}
					setData(data)
					layoutParams = params
					// The listener is not told which item was tapped; without a listener (the rank
					// list screen) a tap opens that list's rankings.
					setOnClickListener {
						listener?.onClick() ?: context.startActivity(Intent(context, RankingActivity::class.java).putExtra("data", data))
					}
					row.addView(this)
				}

			}
			addView(row)
			topId = row.id
		}
	}
}
