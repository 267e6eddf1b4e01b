/*
 * Shows one ranking list: the screen reads a RankingData from the launching intent, fills the
 * header from it, then fetches the entries by the ranking's id and hands them to RankingAdapter. A
 * compare button switches the adapter into select mode, where taps toggle rows and a check mark
 * replaces the rank number. The confirm button sends the chosen RankingItems to ChartActivity and
 * leaves select mode. The activity keeps the compare and confirm buttons' visibility in step with
 * the adapter's selectMode, including on back presses.
 */
package com.xk.flash.ranking

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.xk.flash.R
import com.xk.flash.framework.FrameworksActivity
import com.xk.flash.framework.utils.KtxUtils
import kotlinx.coroutines.launch
import java.io.Serializable

class RankingActivity : FrameworksActivity() {

	private val adapter = RankingAdapter()

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setFullScreen(true)
		setContentView(R.layout.activity_ranking)
		// The cast throws if the extra is missing or is not a RankingData, so the launcher must
		// put one under "data", as RankingGroupView does.
		val data: RankingData = intent.getSerializableExtra("data") as RankingData
		findViewById<ImageView>(R.id.iv_back).setOnClickListener {
			onBackPressed()
		}
		findViewById<TextView>(R.id.tv_compare).setOnClickListener {
			adapter.selectMode = true
			findViewById<TextView>(R.id.tv_compare).visibility = View.GONE
			findViewById<ImageView>(R.id.iv_sure).visibility = View.VISIBLE
		}
		findViewById<ImageView>(R.id.iv_sure).setOnClickListener {
			// With nothing chosen the tap is ignored and select mode stays on.
			if (adapter.selectItem.isEmpty()) return@setOnClickListener
			// Copied before selectMode is set to false below, because that setter clears the same
			// list that selectItem exposes.
			val list = adapter.selectItem.toMutableList()
			findViewById<TextView>(R.id.tv_compare).visibility = View.VISIBLE
			findViewById<ImageView>(R.id.iv_sure).visibility = View.GONE
			adapter.selectMode = false
			startActivity(Intent(this, ChartActivity::class.java).apply {
				putExtra("data", list as Serializable)
			})
		}
		findViewById<ConstraintLayout>(R.id.ranking_top).setBackgroundResource(KtxUtils.getTypeTopBG(data.type))
		findViewById<TextView>(R.id.tv_title).text = data.des
		findViewById<TextView>(R.id.tv_time).text = "更新于：${KtxUtils.getFormattedDateTime(data.createTime)}"
		findViewById<RecyclerView>(R.id.rv_ranking).layoutManager = LinearLayoutManager(this)
		findViewById<RecyclerView>(R.id.rv_ranking).adapter = adapter
		loadData(data.id)
	}

	/**
	 * Runs on the activity's lifecycle scope, so the request stops with the activity; on an
	 * exception the stack trace is printed and the adapter keeps its previous rows.
	 */
	private fun loadData(id: Int) {
		lifecycleScope.launch {
			try {
				val data = XkApi.getService(true).getRankByID(id)
				Log.d("ldh", data.data.rankings.joinToString(","))
				// Entries are ordered ascending by ranking_index converted to Int, the score is
				// likewise converted with toInt(), and each item starts with an empty svmList.
				val list = data.data.rankings.sortedBy { it.ranking_index.toInt() }.map {
					RankingItem(
						it.brand + " " + it.name,
						it.score.toInt(),
						mutableListOf()
					)
				}
				adapter.setList(list)
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
	}

	class RankingAdapter : RecyclerView.Adapter<RankingAdapter.RankingViewHolder>() {

		private val list = arrayListOf<RankingItem>()

		/**
		 * Setting this rebinds every row; turning it off also drops the selection, which is why
		 * callers copy selectItem first.
		 */
		var selectMode = false
			set(value) {
				field = value
				if (!value) {
					selectItems.clear()
				}
				notifyDataSetChanged()
			}

		private var selectItems = arrayListOf<RankingItem>()

		/**
		 * A read-only view of the live selection list, not a copy, so it changes as rows are
		 * toggled.
		 */
		val selectItem: List<RankingItem>
			get() = selectItems

		fun setList(items: List<RankingItem>) {
			list.clear()
			list.addAll(items)
			notifyDataSetChanged()
		}

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RankingViewHolder {
			val view = LayoutInflater.from(parent.context)
				.inflate(R.layout.view_ranking_item, parent, false)
			return RankingViewHolder(view)
		}

		override fun getItemCount(): Int {
			return list.size
		}

		override fun onBindViewHolder(holder: RankingViewHolder, position: Int) {
			val item = list[position]
			// The shown rank is the row position plus one, not the server's ranking_index, which
			// only decided the order.
			holder.itemView.findViewById<TextView>(R.id.tv_ranking_index).text = "${position + 1}"
			holder.itemView.findViewById<TextView>(R.id.tv_ranking_index).visibility = if (selectMode) View.GONE else View.VISIBLE
			holder.itemView.findViewById<ImageView>(R.id.iv_select).visibility = if (selectMode) View.VISIBLE else View.GONE
			// Selection is tested with data-class equality, so rows with equal name, point and
			// svmList show and toggle as one.
			holder.itemView.findViewById<ImageView>(R.id.iv_select).setImageResource(if (selectItems.contains(item)) R.drawable.ic_is_selected else R.drawable.ic_is_unselected)
			// Outside select mode a tap does nothing.
			holder.itemView.setOnClickListener {
				if (selectMode) {
					if (selectItems.contains(item)) {
						selectItems.remove(item)
					} else {
						selectItems.add(item)
					}
					notifyDataSetChanged()
				}
			}
			holder.itemView.findViewById<TextView>(R.id.tv_name).text = item.name
			holder.itemView.findViewById<TextView>(R.id.tv_ranking_score).text = item.point.toString()
		}

		class RankingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

	}

	/**
	 * In select mode back only leaves selection and restores the compare button; otherwise the
	 * screen closes.
	 */
	override fun onBackPressed() {
		if (adapter.selectMode) {
			adapter.selectMode = false
			findViewById<ImageView>(R.id.iv_sure).visibility = View.GONE
			findViewById<TextView>(R.id.tv_compare).visibility = View.VISIBLE
		} else {
			super.onBackPressed()
		}
	}
}
