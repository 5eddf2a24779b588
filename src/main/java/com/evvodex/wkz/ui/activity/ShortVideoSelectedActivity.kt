/*
 * Shows the device's local videos in a three-column grid and returns the one tapped as the
 * activity result. onCreate starts a LocalMediaLoader for videos on the activity's MainScope, with
 * this activity as its listener. The loader's loadAllFirstHundred callback sorts the files and
 * hands them to the adapter. Tapping an item puts its DATA value under the "path" extra, sets
 * RESULT_OK and finishes.
 */
package com.evvodex.wkz.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evvodex.wkz.R
import com.evvodex.wkz.helper.ShortVideoHelper
import com.evvodex.wkz.ui.adapter.ShortVideoSelectedAdapter
import com.evvodex.wkz.weex.medialoader.LocalMediaLoader
import com.evvodex.wkz.weex.medialoader.bean.MediaFile
import com.evvodex.wkz.weex.medialoader.bean.MediaFolder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ShortVideoSelectedActivity : AppCompatActivity(), LocalMediaLoader.LocalMediaLoaderListener, CoroutineScope by MainScope() {

    /**
     * Created lazily on first access in onCreate, so it exists before the loader can deliver
     * files; its click lambda is what ends the activity.
     */
    private val adapter: ShortVideoSelectedAdapter by lazy {
        ShortVideoSelectedAdapter(this) {
            val intent = Intent()
            intent.putExtra("path", it.DATA)
            this@ShortVideoSelectedActivity.setResult(Activity.RESULT_OK, intent)
            this@ShortVideoSelectedActivity.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_short_video_selected)

        findViewById<RecyclerView>(R.id.videos).apply {
            adapter = this@ShortVideoSelectedActivity.adapter
            layoutManager = GridLayoutManager(this@ShortVideoSelectedActivity, 3)
        }

        // The block runs on the main dispatcher of the delegated MainScope, which onDestroy
        // cancels.
        launch {
            LocalMediaLoader(this@ShortVideoSelectedActivity, LocalMediaLoader.TYPE_VIDEO, this@ShortVideoSelectedActivity).loadMediaData()
        }

        ShortVideoHelper.instance().addVideoMember(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the delegated scope stops the loading coroutine with the activity; no new
        // launch can run on it afterwards.
        cancel()
    }

    /**
     * Folder results are ignored; only the file-list callback fills the grid.
     */
    override fun loadComplete(mediaFolders: List<MediaFolder>?) {

    }

    override fun loadAllFirstHundred(mediaFiles: MutableList<MediaFile>?) {
        // A null or empty list leaves the adapter's data untouched.
        if (mediaFiles == null || mediaFiles.isEmpty()) return
        // Newest videos first
        if (mediaFiles.size > 1) mediaFiles.sortByDescending { it.DATE_ADDED }
        // The sort works in place, e.g. DATE_ADDED values 10, 30, 20 become 30, 20, 10 before
        // initData receives the list.
        adapter.initData(mediaFiles)
    }
}
