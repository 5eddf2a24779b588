/*
 * Generic RecyclerView adapter. Subclasses supply a layout and a bind method, and the base keeps
 * the list, builds the holders and routes row taps.
 */
package com.evvodex.wkz.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

/**
 * Rows are inflated from getLayoutId() and filled by bind; a tap on a row passes its element to
 * click.
 */
abstract class BaseAdapter<T>(open val context: Context, open val click: ((T) -> Unit)? = null) :
    RecyclerView.Adapter<BaseHolder<T>>() {

    val datas: MutableList<T> = mutableListOf()

    /**
     * Replaces all elements.
     */
    open fun initData(data: MutableList<T>) {
        datas.clear()
        datas.addAll(data)
        // Announces a full change, so every visible row is bound again.
        notifyDataSetChanged()
    }

    /**
     * Appends the elements after the current ones.
     */
    fun addDatasToEnd(data: List<T>) {
        val start = datas.size
        datas.addAll(data)
        // Only the new rows are announced: with 3 rows and 2 added, positions 3 and 4 are reported
        // as inserted.
        notifyItemRangeInserted(start, data.size)
    }

    abstract fun bind(bean: T, position: Int, item: View)

    abstract fun getLayoutId(): Int

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseHolder<T> {
        val view = LayoutInflater.from(context).inflate(getLayoutId(), parent, false)
        val holder = object : BaseHolder<T>(view) {
            override fun bind(bean: T, position: Int) {
                this@BaseAdapter.bind(bean, position, item)
            }
        }
        // The position is read at the moment of the tap, not at bind time, so a recycled row
        // reports its current element. NO_POSITION, which occurs for example while a row is being
        // removed, is ignored.
        view.setOnClickListener {
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) click?.invoke(datas[position])
        }
        return holder
    }

    override fun onBindViewHolder(holder: BaseHolder<T>, position: Int) {
        holder.bind(datas[position], position)
    }

    override fun getItemCount(): Int = datas.size
}
