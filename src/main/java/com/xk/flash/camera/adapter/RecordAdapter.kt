/*
 * Lists saved XkResult records, each row showing a type icon tinted white, a name, a formatted
 * time and a star marker. setData replaces the whole list and redraws it. Taps on a row, its
 * delete icon or its star icon are passed to the one registered IOnItemClickListener along with
 * that row's record. The adapter changes no records itself; deleting or starring is up to the
 * listener, which must then call setData again to show the result.
 */
package com.xk.flash.camera.adapter

import android.graphics.Color
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.xk.flash.R
import com.xk.flash.camera.model.XkResult
import com.xk.flash.framework.utils.KtxUtils

class RecordAdapter : RecyclerView.Adapter<RecordAdapter.RecordViewHolder>() {

    /**
     * The adapter's own copy of the records, so later changes to the list passed in do not reach
     * it.
     */
    private val results = ArrayList<XkResult>()

    /**
     * Clears the copy and then adds everything, so an empty list empties the view and
     * notifyDataSetChanged rebinds every row.
     */
    fun setData(results: List<XkResult>) {
        this.results.clear()
        this.results.addAll(results)
        notifyDataSetChanged()
    }

    /**
     * Stays null until set; while it is null, all three taps do nothing.
     */
    private var onItemClickListener: IOnItemClickListener? = null

    fun setOnItemClickListener(onItemClickListener: IOnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecordViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val itemView = inflater.inflate(R.layout.view_record, parent, false)
        return RecordViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return results.size
    }

    override fun onBindViewHolder(holder: RecordViewHolder, position: Int) {
        val xkResult = results[position]
        holder.itemView.findViewById<ImageView>(R.id.iv_type).setImageResource(KtxUtils.getTypeIcon(xkResult.type))
        holder.itemView.findViewById<ImageView>(R.id.iv_type).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        holder.itemView.findViewById<TextView>(R.id.tv_create_name).text = xkResult.name
        holder.itemView.findViewById<TextView>(R.id.tv_time).text = KtxUtils.getFormattedTime(xkResult.createTime)

        // iv_is_star appears only for starred records, and GONE also removes its space from the
        // layout.
        holder.itemView.findViewById<ImageView>(R.id.iv_is_star).visibility = if (xkResult.isStar) View.VISIBLE else View.GONE

        // Listeners are set again on every bind, so a recycled row always reports the record it
        // shows now and not an earlier one.
        holder.itemView.findViewById<ConstraintLayout>(R.id.record_container).setOnClickListener {
            onItemClickListener?.onItemClick(xkResult)
        }

        holder.itemView.findViewById<ImageView>(R.id.iv_delete).setOnClickListener {
            onItemClickListener?.onItemDeleteClick(xkResult)
        }

        holder.itemView.findViewById<ImageView>(R.id.iv_star).setOnClickListener {
            onItemClickListener?.onItemStarClick(xkResult)
        }

    }

    class RecordViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * The three callbacks match the row container, the star icon and the delete icon.
     */
    interface IOnItemClickListener {
        fun onItemClick(xkResult: XkResult)

        fun onItemStarClick(xkResult: XkResult)

        fun onItemDeleteClick(xkResult: XkResult)
    }

}
