/*
 * Lets the user preview a looping video and a background track, then mix them into a new MP4 and
 * open the send page. The video URL from the intent plays in an ExoPlayer view. Tapping a track in
 * the paged horizontal list plays it through MusicService, and two seek bars set the video and
 * music volumes. next() either mixes in the selected track, downloading it first if needed, or
 * only rescales the video's own audio. Both paths end in mixComplete or mixError. The listeners
 * write volumeProgress, bgMusicProgress and newVideoPath, and the mix steps read them later.
 */
package com.evvodex.wkz.ui.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.evvodex.wkz.R
import com.evvodex.wkz.ex.click
import com.evvodex.wkz.helper.ShortVideoHelper
import com.evvodex.wkz.manager.DownManager
import com.evvodex.wkz.model.ErrorResult
import com.evvodex.wkz.model.Music
import com.evvodex.wkz.model.SeekChangeImp
import com.evvodex.wkz.ui.adapter.MusicAdapter
import com.evvodex.wkz.utils.DateUtils
import com.evvodex.wkz.utils.FileUtils
import com.evvodex.wkz.utils.ToastUtils
import com.evvodex.wkz.viewModel.MixMusicViewModel
import com.evvodex.wkz.weex.component.audio.event.AudioEvent
import com.evvodex.wkz.weex.component.audio.service.BackService
import com.evvodex.wkz.weex.component.audio.service.MusicService
import com.evvodex.wkz.weex.dialog.LoadingDialog
import com.evvodex.wkz.weex.util.FreshSystemAlbumUtils
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.gson.Gson
import com.scwang.smart.refresh.header.MaterialHeader
import com.scwang.smart.refresh.layout.wrapper.RefreshFooterWrapper
import java.io.File
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.UUID
import kotlinx.android.synthetic.main.activity_mix_music.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.xutils.common.util.LogUtil

class MixMusicActivity : AppCompatActivity(),CoroutineScope by MainScope() {
    private val TAG ="MixMusicActivity"
    /**
     * Created on first access, which happens in observerData or loadMusic.
     */
    private val model : MixMusicViewModel by lazy { ViewModelProviders.of(this).get(MixMusicViewModel::class.java) }
    /**
     * Falls back to an empty string when the extra is missing. The same URL feeds the preview
     * player, the mix input and the unmixed send path.
     */
    private val url : String by lazy { intent.getStringExtra(TAG_URL) ?: "" }
    private val titleText : String by lazy { intent.getStringExtra(TAG_TITLE) ?: "" }
    private val loading : LoadingDialog by lazy { LoadingDialog(this) }
    /**
     * Built on first use in initializePlayer and released in onDestroy.
     */
    internal val player : SimpleExoPlayer by lazy { SimpleExoPlayer.Builder(this).build() }
    /**
     * Every tap on a track in the list is routed to selected().
     */
    private val adapter : MusicAdapter by lazy { MusicAdapter(this){selected(it)} }
    /**
     * Both volumes are fractions set to progress/100 by the seek bars, and both start at full
     * volume (1f). mixVolumeOnly skips mixing when volumeProgress is exactly 1f.
     */
    private var volumeProgress = 1f
    private var bgMusicProgress = 1f
    /**
     * Set by initNewVideoPath before each mix and read by mixComplete once the mix succeeds.
     */
    private var newVideoPath="" //保存文件的path

    /**
     * BackService is started on every tap. If the tapped track's URL is the one MusicService
     * already holds, playback is paused and released, so a second tap stops it. Otherwise the new
     * URL is handed to the service.
     */
    internal fun selected(musicBean: Music) {
        adapter.selected(musicBean)
        startService(Intent(this, BackService::class.java))
        if (MusicService.getService().url==musicBean.playURL){
            MusicService.getService().pause()
            MusicService.getService().release()
        }else{
            MusicService.getService().setUrl(musicBean.playURL, true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mix_music)
        // Registering lets musicPrepare receive AudioEvent. onDestroy unregisters it.
        EventBus.getDefault().register(this)

        val uuid = UUID.randomUUID().toString()

        LogUtil.d("$TAG  ${url}   ${titleText}  uuid = $uuid  lenght = ${uuid.length}")

        initView()
        initializePlayer()
        ShortVideoHelper.instance().addVideoMember(this)
        // Observers are attached before loadMusic so the first page and any error reach the
        // adapter and close the dialog.
        observerData()
        loadMusic()
    }
    override fun onResume() {
        super.onResume()
        // Resumes both the background track and the video; onPause stops both.
        MusicService.getService().play()
        startPlayer()
    }

    override fun onPause() {
        super.onPause()
        MusicService.getService().pause()
        pausePlayer()
    }
    /**
     * 加载音乐
     */
    private fun loadMusic(showLoading:Boolean = true){
        // Load-more passes false because the list footer already shows progress.
        if (showLoading)loading.show()
        model.loadMusic();
    }

    private fun observerData(){
        model.errorLiveData.observe(this, Observer<ErrorResult> {
            // Both callbacks end the load-more state and hide the dialog, so neither stays
            // spinning after a failure.
            musicFresh.finishLoadMore()
            loading.hide()
            ToastUtils.showToast(this,it.errorMsg)
        })
        model.musicLiveData.observe(this, Observer {
            musicFresh.finishLoadMore()
            loading.hide()
            // Each page holds only its own tracks, so it goes after the pages loaded before it.
            adapter.addDatasToEnd(it)
            Log.d(TAG,"     getMusics  "+it.size+"")
        })
    }

    private fun pausePlayer() {
        mPlayer.onPause()
        player.playWhenReady = false
        player.playbackState
    }

    private fun startPlayer() {
        mPlayer.onResume()
        player.playWhenReady = true
        player.playbackState
    }

    override fun onDestroy() {
        super.onDestroy()
        loading.dismiss()
        // Cancels the MainScope, which stops the downTime loops and any coroutines still pending
        // from this activity.
        cancel()
        MusicService.getService().release()

        player.release()
        EventBus.getDefault().unregister(this)
        ShortVideoHelper.instance().release()
    }

    /**
     * 音乐加载完毕
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun musicPrepare(e : AudioEvent){
        when(e.state){

            // State 0 is handled as the background track becoming ready. The video is prepared
            // again from its URL so it restarts along with the music.
            0->{
                val dataSourceFactory = DefaultDataSourceFactory(this, "x")
                val videoSource = ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(Uri.parse(url))
                player.prepare(videoSource)
                player.playWhenReady = true
                downTime()
            }
        }
    }

    private fun initializePlayer() {
        mPlayer.player =player
        mPlayer.hideController()
        // Loops the single video endlessly while the user previews.
        player.repeatMode = Player.REPEAT_MODE_ONE
        val dataSourceFactory = DefaultDataSourceFactory(this, "x")
        val videoSource = ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(Uri.parse(url))
        player.prepare(videoSource)
        player.playWhenReady = true
        downTime()

        // When the loop wraps, the position jumps. This refreshes the remaining-time label at once
        // instead of waiting up to a second for downTime.
        player.addAnalyticsListener(object : AnalyticsListener{
            override fun onPositionDiscontinuity(eventTime: AnalyticsListener.EventTime, reason: Int) {
                secondTv.text = DateUtils.getTimeCustom(player.duration- player.currentPosition, SimpleDateFormat("mm:ss"))
            }
        })
    }

    /**
     * Every second on the main scope, shows duration minus current position as mm:ss. For example,
     * 15000 ms minus 4000 ms gives 11000 ms, shown as 00:11. It runs until the scope is cancelled.
     */
    private fun downTime(){
        launch {
            delay(1000)
            while (true){
                secondTv.text = DateUtils.getTimeCustom(player.duration- player.currentPosition, SimpleDateFormat("mm:ss"))
                delay(1000)
            }
        }
    }

    /**
     * Prepares the video from its URL again, restarts playback and starts another countdown loop.
     */
    private fun play() {
        val dataSourceFactory = DefaultDataSourceFactory(this, "x")
        val videoSource = ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(Uri.parse(url))
        player.prepare(videoSource)
        player.playWhenReady = true
        downTime()
    }

    private fun initView(){
        backIv.click { finish() }
        // The checkbox shows or hides the volume panel.
        checkControl.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked){
                seekRoot.visibility = View.VISIBLE
            }else{
                seekRoot.visibility = View.GONE
            }
        }
        musicList.adapter =adapter
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation =LinearLayoutManager.HORIZONTAL
        musicList.layoutManager =linearLayoutManager
        // Only load-more is enabled, and auto load is off, so each further page needs a pull from
        // the user.
        musicFresh.setEnableRefresh(false)
        musicFresh.setEnableLoadMore(true)
        musicFresh.setEnableAutoLoadMore(false)
        // The footer is MATCH_PARENT wide and WRAP_CONTENT high.
        musicFresh.setRefreshFooter( RefreshFooterWrapper(MaterialHeader(this@MixMusicActivity)), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        initListener()
    }

    private fun initListener() {
        nextTv.click { next() }
        audioSeek.setOnSeekBarChangeListener(object : SeekChangeImp {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // A progress of 50 gives 0.5, which is applied to the preview right away and used
                // later as the video volume in the mix.
                volumeProgress=progress/100f
                player.volume = volumeProgress
            }
        })

        musicSeek.setOnSeekBarChangeListener(object : SeekChangeImp {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                bgMusicProgress = progress/100f
                // Applied live to MusicService so the preview matches what will be mixed.
                MusicService.getService().volume(bgMusicProgress)
            }
        })
        musicFresh.setOnLoadMoreListener {
            loadMusic(false)
        }
    }

    private fun next() {
        // The dialog is closed by mixComplete, by mixError, by the unchanged-volume path or by a
        // failed download.
        loading.show()
        val selectedMusic = adapter.selectedMusic
        if (selectedMusic!=null){
           mixBgMusic(selectedMusic)
        }else{
            mixVolumeOnly()
        }
    }

    /**
     * Passed to ShortVideoHelper as the success callback. It adds the new file to the system
     * album, then opens the send page with it.
     */
    private val mixComplete = {
        loading.dismiss()
        FreshSystemAlbumUtils.refreshLocalAlbum(WeakReference(this), File(newVideoPath))
        goSendShortVideo(newVideoPath)
    }

    /**
     * Passed to ShortVideoHelper as the failure callback; it shows the message it is given.
     */
    private val mixError:(String)->Unit = {
        loading.dismiss()
        ToastUtils.showToast(this,it)
    }

    private fun initNewVideoPath(){
        // The current time in milliseconds names the file under cacheDir/mix. The parent folder is
        // created if it is missing.
        newVideoPath =  File(cacheDir,"mix" + File.separator + System.currentTimeMillis()+ ".mp4").absolutePath
        if (! File(newVideoPath).parentFile.exists()){
            File(newVideoPath).parentFile.mkdirs()
        }
    }

    private fun goSendShortVideo(videoPath:String){
        launch {
            val firstFrame = FileUtils.getFirstFrame(videoPath)
            val sendVideoIntent =Intent(this@MixMusicActivity,WeexActivity::class.java)
            sendVideoIntent.putExtra("page", "short-video/send-video.js")
            val json = mapOf(Pair("path", "file://$videoPath"),Pair("thumbnail", "file://${firstFrame ?: ""}"))
            sendVideoIntent.putExtra("data", Gson().toJson(json))
            startActivity(sendVideoIntent)
            ShortVideoHelper.instance().clearMember()
        }
    }

    //混音
    private fun mixVolumeOnly(){
        // Exactly 1f means the video volume is unchanged, for example at progress 100. In that
        // case the original URL is sent without mixing.
        if (volumeProgress == 1f){
            loading.dismiss()
            goSendShortVideo(url)
        }else{
            initNewVideoPath()

            // Any file already at the new path is deleted first so the mix writes a fresh output.
            if ( File(newVideoPath).exists()){
                 File(newVideoPath).delete()
            }
            launch {
                ShortVideoHelper.instance().mixVideoOnly(url,volumeProgress,newVideoPath,mixError,mixComplete)
            }
        }
    }
    //添加背景音乐
    private fun mixBgMusic(musicBean: Music){
        // Tracks are cached at musicBean.path(). A cached file is mixed at once; otherwise the
        // track is downloaded to that path and mixed when the download completes.
        val musicPath = musicBean.path()
        if (File(musicPath).exists()){
            mixVideoAndMusic(url,musicPath)
        }else{
            if (!File(musicPath).parentFile.exists())File(musicPath).parentFile.mkdirs()
            musicBean.playURL?.let { playURL ->
                DownManager.startDownFile(playURL,File(musicBean.path()),null,{
                    mixVideoAndMusic(url,musicBean.path())
                },{
                    loading.dismiss()
                    ToastUtils.showToast(this,"音频下载失败")
                })
            }
        }
    }
    private fun mixVideoAndMusic(videoPath:String,musicPath:String){
        initNewVideoPath()
        if ( File(newVideoPath).exists()){
             File(newVideoPath).delete()
        }
        launch {
            // Both volumes are passed with the track path, so the output uses the current seek bar
            // values.
            ShortVideoHelper.instance().mixVideoAndMusic(videoPath,volumeProgress,musicPath,bgMusicProgress,newVideoPath,mixError,mixComplete)
        }
    }

    companion object{
        const val TAG_URL = "tag_url"
        const val TAG_TITLE = "tag_title"

        /**
         * Puts the URL and title into the extras that the lazy fields read.
         */
        fun launch(activity:Activity,url:String,title:String){
            val intent = Intent(activity,MixMusicActivity::class.java)
            intent.putExtra(TAG_URL,url)
            intent.putExtra(TAG_TITLE,title)
            activity.startActivity(intent)
        }
    }

}
