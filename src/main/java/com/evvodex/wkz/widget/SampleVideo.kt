/*
 * Customizes a GSY standard video player in three ways: a cover image stays up until frames reach
 * the surface, playback loops on completion, and drags on the surface do nothing. The cover URL
 * and fallback resource are kept in fields, so startWindowFullscreen can reload the same cover on
 * the new fullscreen instance. cloneParams carries the full-animation flag across to that
 * instance. Visibility changes go through setViewShowState, which refuses to hide the cover
 * layout, so only the surface callbacks remove it, by setting its visibility directly.
 */
package com.evvodex.wkz.widget

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.Surface
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import com.evvodex.wkz.R
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.shuyu.gsyvideoplayer.utils.Debuger
import com.shuyu.gsyvideoplayer.utils.GSYVideoType
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer

import moe.codeest.enviews.ENDownloadView
import moe.codeest.enviews.ENPlayView

import org.xutils.common.util.LogUtil

open class SampleVideo : StandardGSYVideoPlayer {
    /**
     * Stored by loadCoverImage so that a fullscreen copy can reload the same cover; it stays
     * empty, and the resource stays -1, until that call.
     */
    private var mCoverOriginUrl: String = ""
    private var mDefaultRes: Int = -1

    constructor(context: Context?, fullFlag: Boolean?) : super(context, fullFlag)


    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    override fun getLayoutId(): Int {
        return R.layout.sample_video
    }

    override fun init(context: Context) {
        super.init(context)
        initView()
    }

    private fun initView() {
        // Forces the cover visible only while the state is -1, normal or error, so a view set up
        // during playback does not hide the video.
        if (mThumbImageViewLayout != null && (mCurrentState == -1 || mCurrentState == CURRENT_STATE_NORMAL || mCurrentState == CURRENT_STATE_ERROR)) {
            mThumbImageViewLayout!!.visibility = View.VISIBLE
        }
        // Copies the played and buffered values onto the bottom bar, looking it up by id on each
        // callback.
        setGSYVideoProgressListener { progress, secProgress, currentPosition, duration ->
            LogUtil.d("sampplayer  $progress")
            findViewById<ProgressBar>(R.id.bottom_progressbar).progress = progress
            findViewById<ProgressBar>(R.id.bottom_progressbar).secondaryProgress = secProgress
        }
        setIsTouchWiget(false)
        setIsTouchWigetFull(false)
        setHideKey(true)
        setShowDragProgressTextOnSeekBar(false)
    }

    fun loadCoverImage(url: String, res: Int) {
        this.mCoverOriginUrl = url
        this.mDefaultRes = res
        LogUtil.d("currentStatus = $mCurrentState")
        // While playing, the image load is skipped, but the URL and resource are already stored
        // above, so a later fullscreen copy can still use them.
        if (mCurrentState == CURRENT_STATE_PLAYING) {
            return
        }
        // Glide's frame() takes microseconds, so the cover is the frame at one second. res serves
        // as both the placeholder and the error image.
        Glide.with(context.applicationContext)
            .setDefaultRequestOptions(RequestOptions().frame(1000000).fitCenter().error(res).placeholder(res))
            .load(url)
            .into(findViewById<View>(R.id.thumbImage) as ImageView)

    }

    override fun onAutoCompletion() {
        super.onAutoCompletion()
        // Restarting right after the base completion handling makes the video loop.
        startPlayLogic()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        setViewShowState(thumbImageView, View.INVISIBLE)
    }

    override fun showSmallVideo(size: Point?, actionBar: Boolean, statusBar: Boolean): GSYBaseVideoPlayer? {
        val sampleVideo = super.showSmallVideo(size, actionBar, statusBar) as SampleVideo
        // The small window drops its start button. With mStartButton null, later updateStartImage
        // calls match neither branch, and setViewShowState receives null.
        sampleVideo.mStartButton!!.visibility = View.GONE
        sampleVideo.mStartButton = null
        return sampleVideo
    }

    /**
     * This empty body, and the two after it, replace the base handling of surface drags and the
     * seek dialog with nothing.
     */
    protected override fun touchSurfaceMoveFullLogic(absDeltaX: Float, absDeltaY: Float) {
    }

    override fun touchSurfaceMove(deltaX: Float, deltaY: Float, y: Float) {
    }

    override fun showProgressDialog(deltaX: Float, seekTime: String?, seekTimePosition: Int, totalTime: String?, totalTimeDuration: Int) {
    }

    /**
     * 全屏播放器加载同样的封面
     */
    override fun startWindowFullscreen(context: Context?, actionBar: Boolean, statusBar: Boolean): GSYBaseVideoPlayer? {
        val gsyVideoPlayer = super.startWindowFullscreen(context, actionBar, statusBar) as SampleVideo
        // The fullscreen player is a separate instance, so it is given the cover stored by this
        // one's last loadCoverImage call.
        gsyVideoPlayer.loadCoverImage(mCoverOriginUrl, mDefaultRes)
        return gsyVideoPlayer
    }

    protected override fun cloneParams(from: GSYBaseVideoPlayer, to: GSYBaseVideoPlayer) {
        super.cloneParams(from, to)
        val sf = from as SampleVideo
        val st = to as SampleVideo
        st.mShowFullAnimation = sf.mShowFullAnimation
    }

    override fun startAfterPrepared() {
        super.startAfterPrepared()
        Debuger.printfLog("Sample startAfterPrepared")
        // Shows the bottom bar once playback starts; changeUiToNormal hides it again.
        setViewShowState(mBottomProgressBar, View.VISIBLE)
    }

    override fun changeUiToPlayingShow() {
        super.changeUiToPlayingShow()
        setViewShowState(mStartButton, View.INVISIBLE)
    }

    override fun changeUiToNormal() {
        Debuger.printfLog("changeUiToNormal")
        setViewShowState(mTopContainer, View.VISIBLE)
        setViewShowState(mBottomContainer, View.INVISIBLE)
        setViewShowState(mStartButton, View.INVISIBLE)
        setViewShowState(mLoadingProgressBar, View.INVISIBLE)
        // VISIBLE passes the filter in setViewShowState, so returning to normal restores the
        // cover.
        setViewShowState(mThumbImageViewLayout, View.VISIBLE)
        setViewShowState(mBottomProgressBar, View.INVISIBLE)
        setViewShowState(mLockScreen, if (mIfCurrentIsFullscreen && mNeedLockFull) View.VISIBLE else View.GONE)
        updateStartImage()
        if (mLoadingProgressBar is ENDownloadView) {
            (mLoadingProgressBar as ENDownloadView).reset()
        }
    }

    /**
     * 播放按钮，显示icon动画
     */
    override fun updateStartImage() {
        if (mStartButton is ENPlayView) {
            val enPlayView = mStartButton as ENPlayView
            enPlayView.setDuration(500)
            when (mCurrentState) {
                CURRENT_STATE_PLAYING -> enPlayView.play()
                CURRENT_STATE_ERROR -> enPlayView.pause()
                else -> {
                    enPlayView.pause()
                }
            }
        } else if (mStartButton is ImageView) {
            val imageView = mStartButton as ImageView?
            when (mCurrentState) {
                CURRENT_STATE_PLAYING -> imageView!!.setImageResource(R.drawable.video_click_pause_selector)
                CURRENT_STATE_ERROR -> imageView!!.setImageResource(R.drawable.video_click_error_selector)
                else -> {
                    imageView!!.setImageResource(R.drawable.video_click_play_selector)
                }
            }
        }
    }

    override fun onSurfaceUpdated(surface: Surface?) {
        super.onSurfaceUpdated(surface)
        // Direct assignment bypasses setViewShowState, which would refuse to hide the cover.
        if (mThumbImageViewLayout != null && mThumbImageViewLayout!!.visibility == View.VISIBLE) {
            mThumbImageViewLayout!!.visibility = View.INVISIBLE
        }
    }

    override fun onSurfaceAvailable(surface: Surface?) {
        super.onSurfaceAvailable(surface)
        // With texture rendering, the cover is left for onSurfaceUpdated to hide.
        if (GSYVideoType.getRenderType() == GSYVideoType.TEXTURE) {
            return
        }
        if (mThumbImageViewLayout != null && mThumbImageViewLayout!!.visibility == View.VISIBLE) {
            mThumbImageViewLayout!!.visibility = View.INVISIBLE
        }
    }

    protected override fun setViewShowState(view: View?, visibility: Int) {
        // Requests to hide or remove the cover layout are dropped; other views, and VISIBLE on the
        // cover, go to the base method.
        if (view == mThumbImageViewLayout && visibility != View.VISIBLE) {
            // 封面层只允许被设为可见
        } else {
            super.setViewShowState(view, visibility)
        }
    }

}
