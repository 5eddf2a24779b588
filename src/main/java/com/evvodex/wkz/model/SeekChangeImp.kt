/*
 * Interface default methods make the touch start and stop callbacks do nothing for any listener
 * built on this interface.
 */
package com.evvodex.wkz.model

import android.widget.SeekBar

/**
 * A seek listener where only onProgressChanged has to be written.
 */
interface SeekChangeImp : SeekBar.OnSeekBarChangeListener {
    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }
}
