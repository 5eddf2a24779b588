/*
 * Lists Music entries and highlights at most one selected entry. selected() toggles the selection
 * and then redraws every row. bind() compares each row's playURL with the selection's to choose
 * the background, so entries that share a playURL are all highlighted together.
 */
package com.evvodex.wkz.ui.adapter

import android.content.Context
import android.view.View
import android.widget.TextView

import com.evvodex.wkz.R
import com.evvodex.wkz.model.Music
import com.evvodex.wkz.widget.ScrollingTextView

class MusicAdapter(override val context: Context, override val click: (Music) -> Unit): BaseAdapter<Music>(context){

    var selectedMusic:Music? = null


    // Selecting the already selected music clears the selection
    fun selected(music: Music){
        // The check uses Music's equals, while bind() matches rows by playURL only.
        if(music != selectedMusic){
            selectedMusic = music
        }else{
            selectedMusic = null
        }
        // A full refresh is needed because both the old and the new selected rows must change
        // background.
        notifyDataSetChanged()
    }

    override fun bind(bean: Music, position: Int, item: View) {

        if (bean.playURL == selectedMusic?.playURL){
            item.setBackgroundResource(R.drawable.bg_music_selected)
        }else{
            item.setBackgroundResource(R.drawable.bg_music_normal)
        }

        // A missing name or singer shows a fixed placeholder text instead.
        item.findViewById<ScrollingTextView>(R.id.nameTv).text = if(bean.musicname == null) "未知" else bean.musicname
        item.findViewById<TextView>(R.id.authorTv).text = if(bean.singer == null) "未知" else bean.singer
    }

    override fun getLayoutId(): Int {
        return R.layout.item_music
    }
}
