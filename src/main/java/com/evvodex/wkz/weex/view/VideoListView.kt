/*
 * Hosts a vertically paging video feed as a Weex component: a RecyclerView with a PagerSnapHelper,
 * so each scroll settles on one item. Items arrive through the "items" prop and are converted on
 * the view model's coroutine scope. They are then loaded into the adapter, and playback starts at
 * currentPosition. When a scroll comes to rest, the snapped page starts playing, is saved in
 * currentPosition and is reported as "videoChange". Adapter callbacks fire comment or author
 * events or route like and save actions through the view model, and activity resume and pause are
 * passed on to GSYVideoManager.
 */
package com.evvodex.wkz.weex.view

import android.content.Context
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.evvodex.wkz.model.convertToFireVideoList
import com.evvodex.wkz.ui.activity.WeexActivity
import com.evvodex.wkz.ui.adapter.VideoListAdapter
import com.evvodex.wkz.ui.adapter.VideoListAdapter.Option
import com.evvodex.wkz.viewModel.VideoListViewModel
import com.evvodex.wkz.widget.VideoRecyclerView
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.taobao.weex.WXSDKInstance
import com.taobao.weex.ui.action.BasicComponentData
import com.taobao.weex.ui.component.WXComponent
import com.taobao.weex.ui.component.WXComponentProp
import com.taobao.weex.ui.component.WXVContainer
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.xutils.common.util.LogUtil

class VideoListView(instance: WXSDKInstance?, parent: WXVContainer<*>?, basicComponentData: BasicComponentData<*>?
) : WXComponent<VideoRecyclerView>(instance, parent, basicComponentData) {


    companion object {
        private const val TAG = "VideoListView"

    }



    init {
        LogUtil.d("VideoListView  constructor")
    }

    /**
     * Index of the page last started by a settled scroll; starts at 0 and changes only when the
     * list comes to rest on a different page.
     */
    var currentPosition = 0

    /**
     * Scoped to the hosting activity, so the context must be a WeexActivity, and other callers in
     * that activity share this instance.
     */
    val model: VideoListViewModel by lazy {
        ViewModelProviders.of(context as WeexActivity).get(VideoListViewModel::class.java)
    }

    internal val videoAdapter: VideoListAdapter by lazy {
        VideoListAdapter(context) { pos, item, option ->
            when(option) {
               Option.COMMENT -> {
                   fireEvent("videoComment" , mapOf("index" to pos))
               }
                Option.PORTRAIT ->{
                    fireEvent("videoAuthor" , mapOf("index" to pos))
                }

                Option.LIKE,Option.LIKE_CANCEL, Option.SAVE, Option.SAVE_CANCEL -> {
                    // The adapter item is refreshed only when the callback reports success, so a
                    // failed request leaves the shown like or save state unchanged.
                    model.videoOption(option, item) { id, op, success ->
                        if (success) {
                            videoAdapter.freshItem(id, op)
                        }
                    }
                }
                else -> {}
            }
        }
    }

    private val layoutManager by lazy {
        LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
    }

    private val snapHelper by lazy {
        PagerSnapHelper()
    }
    private val videoList by lazy {
        VideoRecyclerView(context).apply {
            (itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
            layoutManager = this@VideoListView.layoutManager
            adapter = videoAdapter
        }
    }

    @WXComponentProp(name = "items")
    fun setItems(videos: List<Map<String, Any>>) {
        LogUtil.d("items ${videos.size}")
        model.launch {
            val shortVideos = videos.convertToFireVideoList()
            videoAdapter.initData(shortVideos)
            // On a load at position 0, playback waits 200 ms; a reload after the user has scrolled
            // plays at the saved page at once.
            if(currentPosition == 0) delay(200)
            videoAdapter.playByPosition(currentPosition, model)
        }
    }

    override fun onActivityResume() {
        super.onActivityResume()
        GSYVideoManager.onResume()
    }

    override fun onActivityPause() {
        super.onActivityPause()
        GSYVideoManager.onPause()
    }


    override fun initComponentHostView(context: Context): VideoRecyclerView {
        // Attaching the snap helper gives one-page-per-fling paging, and the idle listener below
        // depends on it to find the current page.
        snapHelper.attachToRecyclerView(videoList)
        addListener()
        return videoList
    }

    private fun addListener() {
        videoList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // An empty list has no page to settle on.
                    val view = snapHelper.findSnapView(layoutManager) ?: return
                    val position = recyclerView.getChildAdapterPosition(view)
                    // Coming to rest on the same page does nothing, so a drag that springs back
                    // neither restarts playback nor fires a duplicate event.
                    if (currentPosition != position) {
                        videoAdapter.playByPosition(position, model)
                        // setItems reads this, so a new items list resumes at the page the user
                        // is on.
                        currentPosition = position
                        fireEvent("videoChange" , mapOf("index" to currentPosition))
                    }
                }
            }
        })
    }

}
