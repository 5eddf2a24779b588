/*
 * Base RecyclerView holder whose subclasses fill their item view from one element of type T.
 */
package com.evvodex.wkz.ui.adapter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

abstract class BaseHolder<T>(val item: View) : RecyclerView.ViewHolder(item) {
    abstract fun bind(bean: T, position: Int)
}
