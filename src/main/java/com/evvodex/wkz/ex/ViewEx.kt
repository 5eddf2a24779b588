/*
 * Shorthands for setting a click listener and for switching a view between GONE and VISIBLE.
 */
package com.evvodex.wkz.ex

import android.view.View

fun View.click(action: (View) -> Unit) {
    setOnClickListener { action(it) }
}

fun View.gone() {
    visibility = View.GONE
}

fun View.show() {
    visibility = View.VISIBLE
}
