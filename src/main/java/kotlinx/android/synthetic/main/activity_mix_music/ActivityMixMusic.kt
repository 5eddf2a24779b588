/*
 * Extension properties on Activity that look up the views of activity_mix_music by id. Nothing is
 * cached, so every read calls findViewById again and walks the view tree. The views resolve only
 * after setContentView with that layout, and reads still reach the new views after the activity
 * rebuilds them.
 */
package kotlinx.android.synthetic.main.activity_mix_music

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evvodex.wkz.R
import com.google.android.exoplayer2.ui.PlayerView
import com.scwang.smart.refresh.layout.SmartRefreshLayout

/*
 * The views of layout activity_mix_music, found by id on each access.
 */

val Activity.mPlayer: PlayerView get() = findViewById(R.id.mPlayer)

/**
 * Any view with this id in the activity's tree is returned, whichever layout it came from.
 */
val Activity.musicFresh: SmartRefreshLayout get() = findViewById(R.id.musicFresh)

val Activity.musicList: RecyclerView get() = findViewById(R.id.musicList)

val Activity.secondTv: TextView get() = findViewById(R.id.secondTv)

val Activity.backIv: ImageView get() = findViewById(R.id.backIv)

val Activity.nextTv: TextView get() = findViewById(R.id.nextTv)

val Activity.checkControl: CheckBox get() = findViewById(R.id.checkControl)

val Activity.seekRoot: View get() = findViewById(R.id.seekRoot)

val Activity.audioSeek: SeekBar get() = findViewById(R.id.audioSeek)

val Activity.musicSeek: SeekBar get() = findViewById(R.id.musicSeek)
