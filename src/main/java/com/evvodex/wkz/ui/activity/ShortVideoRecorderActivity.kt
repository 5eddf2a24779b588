/*
 * Records a short video with the legacy Camera API and MediaRecorder, plays it back for review,
 * and passes the accepted file, or one picked from the gallery, on to VideoTrimmerActivity.
 * onCreate requests camera access, reads the save directory, quality and limits from the intent
 * and sets up the controls. The SurfaceHolder callbacks then open the camera, apply size, frame
 * rate and focus, start the preview, and release the camera when the surface goes away. Once audio
 * is granted, the record button unlocks the camera into a MediaRecorder while a one-second Timer
 * updates the time label and stops at the limit. Stopping swaps the recorder controls for the
 * VideoView and its confirm, cancel and play buttons. The camera, its chosen size, savePath and
 * the isRecording/isDownTime flags are shared by all these paths, and the camera is locked again
 * after each recorder release before it is previewed or freed.
 */
package com.evvodex.wkz.ui.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.hardware.Camera
import android.media.CamcorderProfile
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.evvodex.wkz.R
import com.evvodex.wkz.ex.gone
import com.evvodex.wkz.ex.show
import com.evvodex.wkz.helper.ShortVideoHelper
import com.evvodex.wkz.ui.activity.trim.VideoTrimmerActivity
import com.evvodex.wkz.utils.GlideUtils
import com.evvodex.wkz.weex.dialog.LoadingDialog
import com.evvodex.wkz.weex.medialoader.LocalMediaLoader
import com.evvodex.wkz.weex.medialoader.bean.MediaFile
import com.evvodex.wkz.weex.medialoader.bean.MediaFolder
import com.evvodex.wkz.weex.util.DisplayUtils
import com.evvodex.wkz.weex.util.ThreadPool
import com.makeramen.roundedimageview.RoundedImageView

import java.io.File
import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.xutils.common.util.LogUtil

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

@RuntimePermissions
class ShortVideoRecorderActivity : AppCompatActivity(), SurfaceHolder.Callback, View.OnClickListener, View.OnTouchListener,
    MediaRecorder.OnInfoListener, LocalMediaLoader.LocalMediaLoaderListener, CoroutineScope by MainScope() {
    /**
     * Created on first use, which happens only while a front-camera clip is being flipped in
     * initVideoPlay.
     */
    private val loading by lazy {
        LoadingDialog(this, Color.LTGRAY)
    }
    /**
     * These defaults are replaced by the screen size in initParameters and drive the picture-size
     * search in the camera setup blocks.
     */
    private var videoWidth = 1080
    private var videoHeight = 1920
    private var camera: Camera? = null

    /**
     * CameraInfo.CAMERA_FACING_BACK 后置 0
     * CameraInfo.CAMERA_FACING_FRONT 前置 1
     */
    private var cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK

    /**
     * The picture size chosen for the current camera; it feeds the preview aspect ratio, the
     * VideoView layout and the front-camera recording profile.
     */
    private var size: Camera.Size? = null
    private var mMediaRecorder: MediaRecorder? = null
    /**
     * The desired frame rate; each setup block moves it to a rate the camera lists.
     */
    private var videoFrameRates = 25

    /**
     * Full path of the output .mp4, built in initParameters and replaced by the flipped copy after
     * a front-camera recording.
     */
    private var savePath: String = ""

    //视频质量(清晰度)
    private var videoQuality = VIDEO_QUALITY_1920_1080P

    /**
     * The quality values are what the VIDEO_QUALITY extra is checked against, and the string
     * constants are the intent keys read in initParameters.
     */
    companion object {
        //最小
        const val VIDEO_QUALITY_LOW = 0

        //最高
        const val VIDEO_QUALITY_HIGH = 1

        //176x144
        const val VIDEO_QUALITY_176_144P = 2

        //352x288
        const val VIDEO_QUALITY_352_288P = 3

        //720x480
        const val VIDEO_QUALITY_720_480P = 4

        //1280x720
        const val VIDEO_QUALITY_1280_720P = 5

        //1920x1080
        const val VIDEO_QUALITY_1920_1080P = 6

        //文件存放地址
        const val VIDEO_SAVE_PATH = "VIDEO_SAVE_PATH"

        //清晰度
        const val VIDEO_QUALITY = "VIDEO_QUALITY"

        //宽
        const val VIDEO_WIDTH = "VIDEO_WIDTH"

        //高
        const val VIDEO_HEIGHT = "VIDEO_HEIGHT"

        //最大录制时长
        const val LIMITED_TIME_LENGTH = "LIMITED_TIME_LENGTH"

        //最大录制大小
        const val LIMITED_FILE_LENGTH = "LIMITED_FILE_LENGTH"

        //默认最大录制时长 毫秒
        const val LIMIT_TIME_DEFAULT = (1 * 60 * 1000).toLong()

        //选择视频请求码
        private const val CODE_REQUEST_VIDEO = 12
    }

    /**
     * limitedTime is in milliseconds and limitedFile in bytes; 0, the default when the extra is
     * absent, means no limit.
     */
    private var limitedTime: Long = 0
    private var limitedFile: Long = 0

    /**
     * Set on the first timer tick of a recording and cleared in stopTime; onClick treats it as
     * "recording in progress" when choosing between stop and start.
     */
    private var isDownTime = false

    /**
     * Time of the last ACTION_DOWN on the VideoView, used by onTouch to detect a short tap.
     */
    var touchTime: Long = 0

    /**
     * Wall-clock start of the current recording in milliseconds, captured on the first timer tick.
     */
    private var timeRun: Long = 0

    private var isRecording = false

    /**
     * There is only one timer: runTime cancels any previous one before scheduling, and stopTime
     * cancels and clears it.
     */
    private var timeRunTimer: Timer? = null

    private var toast: Toast? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature has to come before setContentView, because Android throws once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_short_video)

        // If the camera permission is already held, openCamera runs right here, before
        // initParameters, so its size search sees the default 1080x1920 values rather than the
        // screen size.
        openCameraWithPermissionCheck()
        initParameters()
        initOperateLayout()

        ShortVideoHelper.instance().addVideoMember(this)
    }

    private fun initParameters() {
        videoWidth = DisplayUtils.getScreenSize(this)[0]
        videoHeight = DisplayUtils.getScreenSize(this)[1]

        savePath = intent.getStringExtra(VIDEO_SAVE_PATH) ?: ""
        limitedTime = intent.getLongExtra(LIMITED_TIME_LENGTH, 0)
        limitedFile = intent.getLongExtra(LIMITED_FILE_LENGTH, 0)
        // The fallback is the current videoQuality, so a missing extra keeps
        // VIDEO_QUALITY_1920_1080P, and any value outside 0..8 is ignored.
        val quality = intent.getIntExtra(VIDEO_QUALITY, videoQuality)
        if (quality in 0..8) {
            videoQuality = quality
        }

        // The extra is treated as a directory, so "/sdcard/clips" becomes
        // "/sdcard/clips/wkz_video_<current millis>.mp4". An empty extra puts the file in the
        // app's external cache directory instead.
        savePath = if (savePath.isEmpty()) {
            externalCacheDir!!.absolutePath + "/wkz_video_" + System.currentTimeMillis() + ".mp4"
        } else {
            val file = File(savePath)
            // If the directory neither exists nor can be created, the activity cancels and
            // finishes. The return only leaves this method, so onCreate still goes on to
            // initOperateLayout.
            if (!(file.exists() || file.mkdirs())) {
                showToast("创建存储目录失败！")
                setResult(Activity.RESULT_CANCELED)
                finish()
                return
            }
            file.path + "/wkz_video_" + System.currentTimeMillis() + ".mp4"
        }
    }

    /**
     * Resets the controls to the idle recording state: button images, the play symbol and the time
     * label. It is called again from cancel and confirm to prepare the screen for another take.
     */
    private fun initOperateLayout() {
        findViewById<TextView>(R.id.toTime).setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.video_recorder_btn_bg_red_spot,
            0, 0, 0
        )
        findViewById<ImageView>(R.id.startAndStopRecorder).apply {
            setBackgroundResource(R.drawable.video_recorder_btn_bg_recorder_c)
            scaleType = ImageView.ScaleType.CENTER
            setImageResource(R.drawable.video_recorder_btn_bg_start_recorder)
        }
        findViewById<ImageView>(R.id.toBack).apply {
            setImageResource(R.mipmap.no)
            scaleType = ImageView.ScaleType.CENTER
        }
        findViewById<ImageView>(R.id.toCancel).apply {
            setBackgroundResource(R.drawable.video_recorder_btn_bg_circle_normal)
        }
        findViewById<ImageView>(R.id.toConfirm).apply {
            setImageResource(R.mipmap.yes)
            scaleType = ImageView.ScaleType.CENTER
            setBackgroundResource(R.drawable.video_recorder_btn_bg_circle_normal)
        }
        findViewById<TextView>(R.id.toPlay).apply {
            text = "▶"
            textSize = 25f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            setPadding(5, 0, 0, 0)
            setBackgroundResource(R.drawable.video_recorder_btn_bg_circle_play)
        }
        findViewById<TextView>(R.id.toTime).apply {
            text = "00:00"
            textSize = 15f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            compoundDrawablePadding = 15
            setPadding(0, 15, 0, 20)
        }
        // Shows the limit before recording starts, so 60000 ms reads "01:00" and no limit reads
        // "00:00"; runTime then counts down from it.
        initTime(limitedTime)
        initOperateLogic()
    }

    private fun initOperateLogic() {
        // hideVideo runs first so the playback controls start hidden and any clip is paused.
        hideVideo()
        findViewById<ImageView>(R.id.startAndStopRecorder).setOnClickListener(this)
        findViewById<ImageView>(R.id.toFlash).setOnClickListener(this)
        findViewById<ImageView>(R.id.toBack).setOnClickListener(this)
        findViewById<ImageView>(R.id.toConfirm).setOnClickListener(this)
        findViewById<TextView>(R.id.toPlay).setOnClickListener(this)
        findViewById<ImageView>(R.id.toCancel).setOnClickListener(this)
        // The VideoView gets a touch listener rather than a click listener, because onTouch times
        // the press to tell a tap from a hold.
        findViewById<VideoView>(R.id.videoView).setOnTouchListener(this)
        findViewById<ImageView>(R.id.switchIv).setOnClickListener(this)
        findViewById<RoundedImageView>(R.id.toSelected).setOnClickListener(this)
    }

    //初始化SurfaceView
    private fun initSurfaceView() {
        findViewById<SurfaceView>(R.id.mSurfaceView).apply {
            holder.setFormat(PixelFormat.TRANSPARENT)
            // setType is deprecated and ignored by the platform from API 11 on, where preview
            // buffers are set up automatically.
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
            holder.addCallback(this@ShortVideoRecorderActivity)
        }
    }

    /**
     * The ratio is the picture size's width over its height, and the layout height is the screen
     * width times that ratio. A 1920x1080 size on a 1080-pixel-wide screen gives 1080 * 1.777,
     * about 1920. The resulting centred params go to the VideoView, so playback takes the
     * preview's proportions.
     */
    private fun adjustmentSurfaceViewSize() {
        if (size != null) {
            val width = size!!.width
            val height = size!!.height
            val valueRatio = (width * 1.0f / height)
            val pxW: Int = resources.displayMetrics.widthPixels
            val pxH: Int = resources.displayMetrics.heightPixels
            val previewHeight: Int = (pxW * valueRatio).toInt()

            // The early return compares integer division with the truncated ratio. A 1080x1920
            // surface gives 1080 / 1920 = 0 while 1.777 truncates to 1, so the layout still runs
            // in that case.
            if (findViewById<SurfaceView>(R.id.mSurfaceView).height > 0 && findViewById<SurfaceView>(R.id.mSurfaceView).width / findViewById<SurfaceView>(
                    R.id.mSurfaceView
                ).height == valueRatio.toInt()) {
                return
            }

            val layoutParams: ConstraintLayout.LayoutParams = ConstraintLayout.LayoutParams(pxW, previewHeight)
            // Every side is constrained to PARENT_ID, so the view is centred in its parent on
            // both axes.
            layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            findViewById<VideoView>(R.id.videoView).layoutParams = layoutParams
        }
    }

    /**
     * Chooses the picture size in three steps: a size whose height equals videoHeight and width
     * equals videoWidth, else the first with a matching height, else the first with height no
     * greater than videoHeight. With videoHeight 1920 and sizes [2560x1920, 1440x1080], 2560x1920
     * is taken. The fallbacks apply only while size is null, so an earlier pick survives later
     * runs unless an exact match appears. The same block is repeated in surfaceCreated, openCamera
     * and the switch branch of onClick.
     */
    private fun initCamera() {
        if (camera != null) {
            val parameters: Camera.Parameters = camera!!.parameters
            val supportedPictureSizes = parameters.supportedPictureSizes
            val tempPictureSizes: MutableList<Camera.Size> = mutableListOf()
            for (supportedSize in supportedPictureSizes) {
                if (supportedSize.height == videoHeight) {
                    tempPictureSizes.add(supportedSize)
                    if (supportedSize.width == videoWidth) {
                        size = supportedSize
                        break
                    }
                }
            }
            if (size == null) {
                if (tempPictureSizes.size > 0) {
                    size = tempPictureSizes[0]
                } else {
                    for (supportedSize in supportedPictureSizes) {
                        if (supportedSize.height <= videoHeight) {
                            size = supportedSize
                            break
                        }
                    }
                }
            }

            //校验视频帧率
            val preFrames = parameters.supportedPreviewFrameRates
            // Takes the first listed rate not below the current videoFrameRates, else the last
            // listed one. Starting from 25, [15, 24, 30] gives 30, while [15, 20] has no
            // qualifying rate and gives 20. A null or empty list leaves the value unchanged.
            if (preFrames != null && preFrames.size > 0) {
                for (index in 0 until preFrames.size) {
                    if (videoFrameRates <= preFrames[index]) {
                        videoFrameRates = preFrames[index]
                        break
                    }
                    if (index == preFrames.size - 1) {
                        videoFrameRates = preFrames[preFrames.size - 1]
                    }
                }
            }
        }
    }

    /**
     * This runs every time the surface is recreated, for example after showRecorder, so the camera
     * released in surfaceDestroyed is opened again here. A camera still held, such as the one
     * openCamera opened, is kept.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        // Opens the camera for cameraFacing only when none is held. It then runs the same size and
        // frame-rate selection as initCamera before refreshCamera starts the preview on the new
        // surface.
        camera = (camera ?: Camera.open(cameraFacing))?.also {
            val parameters: Camera.Parameters = it.parameters
            val supportedPictureSizes = parameters.supportedPictureSizes
            val tempPictureSizes: MutableList<Camera.Size> = mutableListOf()
            for (supportedSize in supportedPictureSizes) {
                if (supportedSize.height == videoHeight) {
                    tempPictureSizes.add(supportedSize)
                    if (supportedSize.width == videoWidth) {
                        size = supportedSize
                        break
                    }
                }
            }
            if (size == null) {
                if (tempPictureSizes.size > 0) {
                    size = tempPictureSizes[0]
                } else {
                    for (supportedSize in supportedPictureSizes) {
                        if (supportedSize.height <= videoHeight) {
                            size = supportedSize
                            break
                        }
                    }
                }
            }

            //校验视频帧率
            val preFrames = parameters.supportedPreviewFrameRates
            if (preFrames != null && preFrames.size > 0) {
                for (index in 0 until preFrames.size) {
                    if (videoFrameRates <= preFrames[index]) {
                        videoFrameRates = preFrames[index]
                        break
                    }
                    if (index == preFrames.size - 1) {
                        videoFrameRates = preFrames[preFrames.size - 1]
                    }
                }
            }
        }

        refreshCamera(holder)
    }

    /**
     * A failure while reapplying parameters or restarting the preview releases the camera and
     * clears the field, so later calls see no camera until the surface is created again.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        try {
            Log.i(javaClass.simpleName, "width:$width;height:$height")
            refreshCamera(holder)
        } catch (e: Exception) {
            e.printStackTrace()
            camera?.let {
                it.release()
                camera = null
            }
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // The recorder is stopped first because it is using the unlocked camera. stopRecorder
        // releases it and locks the camera before the camera itself is released here.
        stopRecorder()
        camera?.let {
            //停止预览并释放摄像头资源
            it.stopPreview()
            it.release()
            camera = null
        }
    }

    //刷新相机
    private fun refreshCamera(holder: SurfaceHolder) {
        // The parameters are read, edited and written back as one object before the preview
        // display is attached and started; changes to the Parameters copy take effect only when it
        // is assigned back.
        camera?.let {
            val parameters = it.parameters
            //设置预览最小及最大帧率
            setPreviewFpsRange(parameters)
            //设置预览显示尺寸
            setPreviewSizes(parameters)
            // Continuous picture focus is used only when the camera lists it; otherwise the
            // current focus mode stays.
            if (parameters.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            }
            it.parameters = parameters
            //调整surfaceView宽高(等比例缩放)
            adjustmentSurfaceViewSize()
            //修正页面纵横比,设定摄像头视角
            initDisplayOrientation(it)
            it.setPreviewDisplay(holder)
            it.startPreview()
            it.cancelAutoFocus()
        }
    }

    //修正页面纵横比,设定摄像头视角
    private fun initDisplayOrientation(it: Camera) {
        // The preview is always rotated 90 degrees; neither the camera's facing nor the device
        // rotation is queried.
        it.setDisplayOrientation(90)
    }

    //设置预览最小及最大帧率
    private fun setPreviewFpsRange(parameters: Camera.Parameters) {
        // Uses the first supported range exactly as listed, in the platform's
        // frames-per-second-times-1000 units, such as [7000, 30000]. The range is not matched to
        // videoFrameRates.
        val fpsRange = parameters.supportedPreviewFpsRange
        if (fpsRange != null && fpsRange.size > 0) {
            if (fpsRange[0] != null && fpsRange[0].size >= 2) {
                parameters.setPreviewFpsRange(fpsRange[0][0], fpsRange[0][1])
            }
        }
    }

    //设置预览显示尺寸
    private fun setPreviewSizes(parameters: Camera.Parameters) {
        // Keeps only preview sizes whose width/height ratio equals the ratio of size, compared as
        // floats. Each kept size is inserted before the first kept size of smaller height, so the
        // list ends up ordered by height, largest first.
        if (size != null) {
            val valueRatio = (size!!.width * 1.0f / size!!.height)
            val previewHeight: Int = resources.displayMetrics.heightPixels

            val support = parameters.supportedPreviewSizes
            val tempSupport: MutableList<Camera.Size> = mutableListOf()
            for (index in support.indices) {
                if (support[index].width * 1.0f / support[index].height == valueRatio) {
                    var indexFlag = -1
                    for (tempIndex in tempSupport.indices) {
                        if (support[index].height > tempSupport[tempIndex].height) {
                            indexFlag = tempIndex
                            break
                        }
                    }
                    if (indexFlag == -1) {
                        tempSupport.add(support[index])
                    } else {
                        tempSupport.add(indexFlag, support[index])
                    }
                }
            }

            //首选适配尺寸
            if (tempSupport.size > 0) {
                // The list is non-empty here, so the index always starts at 0.
                var indexSupport = if (tempSupport.size <= 0) tempSupport.size - 1 else 0
                if (indexSupport < 0) {
                    indexSupport = 0
                }
                if (previewHeight > 0) {
                    while (tempSupport[indexSupport].height > previewHeight && indexSupport < tempSupport.size - 1) {
                        indexSupport++
                    }
                }
                Log.i(
                    "CameraActivity",
                    "setPreviewSizes:${tempSupport[indexSupport].width}x${tempSupport[indexSupport].height}"
                )
                parameters.setPreviewSize(tempSupport[indexSupport].width, tempSupport[indexSupport].height)
            }
        }
    }

    //flash light on/off
    private fun cameraFlashOnOff() {
        // Toggles between torch and off only when the camera lists both modes. The mode is
        // compared with TextUtils.equals, so a null current mode counts as not torch and turns the
        // torch on.
        camera?.let {
            it.parameters?.also { parameters ->
                val flashModes = parameters.supportedFlashModes
                if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH) &&
                    flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)
                ) {
                    if (TextUtils.equals(parameters.flashMode, Camera.Parameters.FLASH_MODE_TORCH)) {
                        parameters.flashMode = Camera.Parameters.FLASH_MODE_OFF
                        Log.i(javaClass.simpleName, "off flash")
                    } else {
                        parameters.flashMode = Camera.Parameters.FLASH_MODE_TORCH
                        Log.i(javaClass.simpleName, "on flash")
                    }
                    camera?.let { c->
                        c.parameters = parameters
                    }
                }

            }

        }
    }

    /**
     * Reached through toStartRecorderWithPermissionCheck from the record button, and only once
     * RECORD_AUDIO is granted.
     */
    @NeedsPermission(Manifest.permission.RECORD_AUDIO)
    fun toStartRecorder() {
        startRecorder()
    }

    @OnPermissionDenied(Manifest.permission.RECORD_AUDIO)
    fun audioRecorderDenied() {
        showToast("未授予录音权限，请到应用设置页面打开录音权限")
    }

    /**
     * Both audio denial paths only show a toast and leave the activity open, unlike the camera and
     * storage denial handlers, which finish it.
     */
    @OnNeverAskAgain(Manifest.permission.RECORD_AUDIO)
    fun audioRecorderNeverAsk() {
        showToast("未授予录音权限，请到应用设置页面打开录音权限")
    }

    /**
     * Runs once CAMERA is granted. It registers the surface callback, opens the camera if needed,
     * runs the shared size and frame-rate selection, and applies the parameters to the holder.
     * surfaceCreated later finds this camera already open and keeps it.
     */
    @NeedsPermission(Manifest.permission.CAMERA)
    fun openCamera() {
        initSurfaceView()
        if (camera == null) {
            camera = Camera.open(cameraFacing)
        }
        camera?.also {
            val parameters: Camera.Parameters = it.parameters
            val supportedPictureSizes = parameters.supportedPictureSizes
            val tempPictureSizes: MutableList<Camera.Size> = mutableListOf()
            for (supportedSize in supportedPictureSizes) {
                if (supportedSize.height == videoHeight) {
                    tempPictureSizes.add(supportedSize)
                    if (supportedSize.width == videoWidth) {
                        size = supportedSize
                        break
                    }
                }
            }
            if (size == null) {
                if (tempPictureSizes.size > 0) {
                    size = tempPictureSizes[0]
                } else {
                    for (supportedSize in supportedPictureSizes) {
                        if (supportedSize.height <= videoHeight) {
                            size = supportedSize
                            break
                        }
                    }
                }
            }

            //校验视频帧率
            val preFrames = parameters.supportedPreviewFrameRates
            if (preFrames != null && preFrames.size > 0) {
                for (index in 0 until preFrames.size) {
                    if (videoFrameRates <= preFrames[index]) {
                        videoFrameRates = preFrames[index]
                        break
                    }
                    if (index == preFrames.size - 1) {
                        videoFrameRates = preFrames[preFrames.size - 1]
                    }
                }
            }
        }

        val holder: SurfaceHolder = findViewById<SurfaceView>(R.id.mSurfaceView).holder
        refreshCamera(holder)
    }

    @OnShowRationale(
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )
    fun requestPermissionAgain(request: PermissionRequest) {
        // The rationale step shows nothing and continues the request at once.
        request.proceed()
    }

    @OnPermissionDenied(
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )
    /**
     * Without camera or storage access the screen cannot be used, so it closes.
     */
    fun alertAfterDenied() {
        showToast("缺少相机或文件读取权限，无法拍摄短视频")
        finish()
    }

    @OnNeverAskAgain(
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )
    fun alertAfterNeverAsk() {
        showToast("缺少相机或文件读取权限，无法拍摄短视频")
        finish()
    }

    @NeedsPermission(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )
    /**
     * Runs after storage permission is granted, which is checked on every onResume. The loader
     * reports back through loadAllFirstHundred and loadComplete, and the launch puts the call on
     * the main scope.
     */
    fun initLoader() {
        launch {
            LocalMediaLoader(this@ShortVideoRecorderActivity, LocalMediaLoader.TYPE_VIDEO, this@ShortVideoRecorderActivity).loadMediaData()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards to the generated overload, which routes the grant results to the
        // @NeedsPermission, @OnPermissionDenied or @OnNeverAskAgain functions in this class.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    /**
     * The order follows MediaRecorder's rules: camera, preview surface and sources come before
     * setProfile, setProfile comes before setOutputFile and the limits, and start is valid only
     * after prepare. Any exception in this chain goes to stopRecorder, which releases the partly
     * set-up recorder.
     */
    private fun startRecorder() {
        try {
            mMediaRecorder = MediaRecorder()
            mMediaRecorder?.also {
                //解锁相机给录制器使用
                camera?.also { c ->
                    c.unlock()
                    it.setCamera(c)
                }
                it.setPreviewDisplay(findViewById<SurfaceView>(R.id.mSurfaceView).holder.surface)

                it.setVideoSource(MediaRecorder.VideoSource.CAMERA)
                it.setAudioSource(MediaRecorder.AudioSource.DEFAULT)

                // 前置摄像头按尺寸选录制质量并旋转270度，其余旋转90度
                if (cameraFacing != Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    it.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH))
                    it.setOrientationHint(90)
                } else {
                    it.setOrientationHint(270)
                    // The front profile follows size.height. A 1920x1080 size picks 1080P if the
                    // device has that profile, a 1280x720 size picks 720P, and smaller sizes fall
                    // to 480P or LOW. When size is null, no profile is set on this path.
                    size?.let { s ->
                        if (s.height >= 1080 && CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P)) {
                            it.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_1080P))
                        } else if (s.height >= 720 && CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)) {
                            it.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_720P))
                        } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
                            it.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_480P))
                        } else {
                            it.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_LOW))
                        }
                    }

                }

                //输出文件地址
                it.setOutputFile(savePath)

                // When either limit is reached, the recorder reports through onInfo.
                if (limitedFile > 0) {
                    it.setMaxFileSize(limitedFile)
                }
                if (limitedTime > 0) {
                    it.setMaxDuration(limitedTime.toInt())
                }
                it.setOnInfoListener(this)
                it.prepare()
                it.start()
            }
            // The UI changes only after start succeeds: the gallery and switch buttons hide, the
            // record button shows the stop image, and the timer begins.
            findViewById<RoundedImageView>(R.id.toSelected).gone()
            findViewById<ImageView>(R.id.switchIv).gone()
            findViewById<ImageView>(R.id.startAndStopRecorder).setImageResource(R.drawable.video_recorder_btn_bg_stop_recorder)
            isRecording = true
            runTime()
        } catch (e: Exception) {
            stopRecorder()
            e.printStackTrace()
            LogUtil.d("recorderError ${e.message}")
        }
    }

    /**
     * stopRecorder is a no-op apart from clearing isRecording when no recorder exists, so
     * surfaceDestroyed can call it at any time. stop() can throw when nothing usable was recorded;
     * the recorder is still released, the camera locked and the timer stopped, and the exception is
     * caught and only printed, leaving the recording UI as it is.
     */
    private fun stopRecorder() {
        try {
            isRecording = false
            mMediaRecorder?.let {
                try {
                    it.stop()
                } finally {
                    it.release()
                    mMediaRecorder = null
                    camera?.also { c ->
                        c.lock()
                    }
                    stopTime()
                }
                // Reached only when a recorder existed; it swaps the recorder controls for the
                // playback controls, and showVideo loads the recorded file.
                hideRecorder()
                showVideo()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Clearing isDownTime and timeRun makes the next runTime capture a fresh start time.
     */
    private fun stopTime() {
        isDownTime = false
        timeRun = 0L
        timeRunTimer?.let {
            it.cancel()
            timeRunTimer = null
        }
    }

    /**
     * Making the SurfaceView visible again recreates its surface, which calls surfaceCreated and
     * reopens the camera.
     */
    private fun showRecorder() {
        findViewById<SurfaceView>(R.id.mSurfaceView).show()
        findViewById<RoundedImageView>(R.id.toSelected).show()
        findViewById<ImageView>(R.id.startAndStopRecorder).show()
        findViewById<ImageView>(R.id.toFlash).show()
        findViewById<TextView>(R.id.toTime).show()
        findViewById<ImageView>(R.id.switchIv).show()
    }

    private fun hideRecorder() {
        if (findViewById<SurfaceView>(R.id.mSurfaceView).visibility != View.GONE) {
            findViewById<SurfaceView>(R.id.mSurfaceView).gone()
        }
        findViewById<RoundedImageView>(R.id.toSelected).gone()
        findViewById<ImageView>(R.id.switchIv).gone()
        findViewById<ImageView>(R.id.startAndStopRecorder).gone()
        findViewById<ImageView>(R.id.toFlash).gone()
        findViewById<TextView>(R.id.toTime).gone()
    }

    /**
     * The clip is paused before it is hidden so it does not keep playing out of sight.
     */
    private fun hideVideo() {
        findViewById<VideoView>(R.id.videoView).pause()
        findViewById<VideoView>(R.id.videoView).gone()
        findViewById<ImageView>(R.id.toConfirm).gone()
        findViewById<TextView>(R.id.toPlay).gone()
        findViewById<ImageView>(R.id.toCancel).gone()
    }

    private fun showVideo() {
        findViewById<VideoView>(R.id.videoView).show()
        findViewById<ImageView>(R.id.toConfirm).show()
        findViewById<TextView>(R.id.toPlay).show()
        findViewById<ImageView>(R.id.toCancel).show()
        initVideoPlay()
    }

    /**
     * Ticks every second starting now. The timer thread posts each tick to the UI thread because
     * it touches views. The first tick while recording stores the start time. With a limit the
     * label counts down; without one it counts up.
     */
    private fun runTime() {
        val task = object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    val now = System.currentTimeMillis()
                    if (!isDownTime && isRecording) {
                        isDownTime = true
                        timeRun = now
                    }

                    // With a 60000 ms limit and 59400 ms elapsed, left is 600 and the label reads
                    // "00:00". Once left reaches 0 or below, the tick clicks the record button,
                    // which stops because isDownTime is true; the recorder's own max duration runs
                    // alongside this.
                    val timeLong: Long = if (limitedTime > 0) {
                        val left = (timeRun + limitedTime) - now
                        if (left <= 0) {
                            findViewById<ImageView>(R.id.startAndStopRecorder).performClick()
                        }
                        left
                    } else {
                        now - timeRun
                    }

                    // Minutes and seconds are truncated, so 75000 ms gives minute 1, surplus
                    // 15000, second 15 and the label "01:15". Values of 10 or more are shown
                    // without padding.
                    val minute = (timeLong / (1000) / 60).toInt()
                    val surplus = timeLong - (minute * 60 * 1000)
                    val second = (surplus / (1000)).toInt()
                    var minuteStr = "0"
                    minuteStr = if (minute > 9) "$minute" else minuteStr + minute
                    var secondStr = "0"
                    secondStr = if (second > 9) "$second" else secondStr + second
                    findViewById<TextView>(R.id.toTime).text = "$minuteStr:$secondStr"
                }
            }

        }
        timeRunTimer?.cancel()
        timeRunTimer = Timer()
        timeRunTimer?.schedule(task, 0, 1000)
    }

    /**
     * The camera list is scanned and the last id seen for each facing wins. The current camera is
     * released before the other one is opened. The method returns null, leaving cameraFacing
     * unchanged, when there is no camera facing the other way.
     */
    private fun switchCamera(): Camera? {
        val numberOfCameras = Camera.getNumberOfCameras()
        var frontCameraId = -1
        var backCameraId = -1
        val cameraInfo = Camera.CameraInfo()
        for (i in 0 until numberOfCameras) {
            Camera.getCameraInfo(i, cameraInfo)
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                frontCameraId = i
            } else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                backCameraId = i
            }
        }
        return when {
            cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK && frontCameraId != -1 -> {
                cameraFacing = frontCameraId
                camera?.let {
                    it.stopPreview()
                    it.release()
                    camera = null
                }
                Camera.open(frontCameraId)
            }
            cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT && backCameraId != -1 -> {
                cameraFacing = backCameraId
                camera?.let {
                    it.stopPreview()
                    it.release()
                    camera = null
                }
                Camera.open(backCameraId)
            }
            else -> null
        }
    }

    /**
     * Each branch matches the clicked view by comparing it with the findViewById result for that
     * id.
     */
    override fun onClick(v: View) {
        when (v) {
            findViewById<ImageView>(R.id.startAndStopRecorder) -> {
                // isDownTime is true once the timer has ticked during a recording, so the button
                // stops. Otherwise it requests audio permission and then starts recording.
                if (isDownTime) {
                    stopRecorder()
                    // With the SurfaceView gone its surface is destroyed, so surfaceDestroyed
                    // releases the camera while the clip is reviewed.
                    findViewById<SurfaceView>(R.id.mSurfaceView).visibility = View.GONE
                } else {
                    toStartRecorderWithPermissionCheck()
                }
            }
            findViewById<ImageView>(R.id.toFlash) -> {
                //开启手电筒
                cameraFlashOnOff()
            }
            findViewById<ImageView>(R.id.toBack) -> {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
            findViewById<ImageView>(R.id.toCancel) -> {
                //重拍
                findViewById<VideoView>(R.id.videoView).pause()
                // initOperateLayout hides the playback controls and resets the label. showRecorder
                // brings the preview back, and the camera reopens through surfaceCreated.
                initOperateLayout()
                showRecorder()
            }
            findViewById<ImageView>(R.id.switchIv) -> {
                // If no camera faces the other way the click does nothing. Otherwise the new
                // camera is stored and the shared selection runs for it. Because size is already
                // set, only an exact match replaces the previous camera's size before the preview
                // restarts on the current holder.
                camera = switchCamera() ?: return
                camera?.also {
                    val parameters: Camera.Parameters = it.parameters
                    val supportedPictureSizes = parameters.supportedPictureSizes
                    val tempPictureSizes: MutableList<Camera.Size> = mutableListOf()
                    for (supportedSize in supportedPictureSizes) {
                        if (supportedSize.height == videoHeight) {
                            tempPictureSizes.add(supportedSize)
                            if (supportedSize.width == videoWidth) {
                                size = supportedSize
                                break
                            }
                        }
                    }
                    if (size == null) {
                        if (tempPictureSizes.size > 0) {
                            size = tempPictureSizes[0]
                        } else {
                            for (supportedSize in supportedPictureSizes) {
                                if (supportedSize.height <= videoHeight) {
                                    size = supportedSize
                                    break
                                }
                            }
                        }
                    }

                    //校验视频帧率
                    val preFrames = parameters.supportedPreviewFrameRates
                    if (preFrames != null && preFrames.size > 0) {
                        for (index in 0 until preFrames.size) {
                            if (videoFrameRates <= preFrames[index]) {
                                videoFrameRates = preFrames[index]
                                break
                            }
                            if (index == preFrames.size - 1) {
                                videoFrameRates = preFrames[preFrames.size - 1]
                            }
                        }
                    }
                }

                val holder = findViewById<SurfaceView>(R.id.mSurfaceView).holder
                refreshCamera(holder)

            }
            findViewById<ImageView>(R.id.toConfirm) -> {
                //完成
                hideVideo()
                showRecorder()
                initOperateLayout()
                //刷新相册
                val contentUri = Uri.fromFile(File(savePath))
                sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri))
                savePath?.let {
                    VideoTrimmerActivity.call(this,savePath,LIMIT_TIME_DEFAULT)
                }
            }
            findViewById<TextView>(R.id.toPlay) -> {
                //播放
                findViewById<VideoView>(R.id.videoView).start()
                findViewById<TextView>(R.id.toPlay).visibility = View.GONE
            }
            findViewById<RoundedImageView>(R.id.toSelected) -> {
                // A picked video comes back through onActivityResult with CODE_REQUEST_VIDEO.
                val intent = Intent(this, ShortVideoSelectedActivity::class.java)
                startActivityForResult(intent, CODE_REQUEST_VIDEO)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results other than RESULT_OK are ignored.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                CODE_REQUEST_VIDEO -> {
                    // 视频编辑
                    if (data != null) {
                        // The chosen file arrives under the "path" extra and goes straight to
                        // trimming with the same 60000 ms default.
                        val selectVideoPath = data.getStringExtra("path")
                        VideoTrimmerActivity.call(this, selectVideoPath, LIMIT_TIME_DEFAULT)
                    }
                }
                1 -> {
                    if (data != null) {
                        // For request code 1, only the first entry of "select_result" is used; it
                        // is passed to MixMusicActivity with an empty second argument.
                        val mResults = data.getStringArrayListExtra("select_result")
                        if (mResults != null && mResults.isNotEmpty()) {
                            var audioPath = mResults[0]
                            MixMusicActivity.launch(this, audioPath, "")
                        }
                    }
                }
            }
        }
    }

    /**
     * Back-camera clips play as recorded. Front-camera clips are flipped by ShortVideoHelper into
     * a new cache file while the loading dialog shows. Of the two callbacks, the first plays the
     * unflipped savePath, and the second deletes it, points savePath at the new file and plays
     * that.
     */
    private fun initVideoPlay() {
        val finalPath = externalCacheDir!!.absolutePath + "/wkz_video_" + System.currentTimeMillis() + ".mp4"
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            loading.show()
            ShortVideoHelper.instance().flipVideo(savePath, finalPath, {
                loading.dismiss()
                playVideo(savePath)
            }, {
                //删除旧文件
                val oldFile = File(savePath)
                if (oldFile.exists()) {
                    oldFile.delete()
                }
                savePath = finalPath
                loading.dismiss()
                playVideo(savePath)
            })
        } else playVideo(savePath)
    }

    private fun playVideo(path: String) {
        findViewById<VideoView>(R.id.videoView).setVideoPath(path)
        // Seeking to 1 ms positions the clip at its start, so a frame can show before play is
        // pressed.
        findViewById<VideoView>(R.id.videoView).seekTo(1)
        // When playback ends the play button comes back, so the clip can be replayed.
        findViewById<VideoView>(R.id.videoView).setOnCompletionListener {
            findViewById<TextView>(R.id.toPlay).show()
        }
    }

    override fun onResume() {
        super.onResume()
        // The loader runs on every resume, which refreshes the gallery thumbnail.
        initLoaderWithPermissionCheck()
        // When returning to the review screen, the clip is reloaded after 500 ms if its file still
        // exists, and the play button is shown.
        if (findViewById<VideoView>(R.id.videoView).visibility == View.VISIBLE) {
            launch {
                delay(500)
                if (File(savePath).exists()) {
                    playVideo(savePath)
                    findViewById<TextView>(R.id.toPlay).show()
                }
                findViewById<VideoView>(R.id.videoView).requestFocus()
                findViewById<VideoView>(R.id.videoView).invalidate()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        if (findViewById<VideoView>(R.id.videoView).isPlaying) {
            findViewById<VideoView>(R.id.videoView).pause()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the MainScope stops the loader coroutine and any pending onResume delay.
        cancel()
    }

    fun showToast(msg: String?) {
        // The previous toast is cancelled first, so a new message replaces it instead of queuing
        // behind it.
        if (toast != null) {
            toast!!.cancel()
            toast = null
        }
        toast = Toast.makeText(this, msg, Toast.LENGTH_LONG)
        toast?.show()
    }

    /**
     * On the VideoView, a press shorter than 1000 ms pauses the clip and shows play. Returning
     * true consumes every event on each view this listener is set on.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (v == findViewById<VideoView>(R.id.videoView)) {
            if (event.action == MotionEvent.ACTION_DOWN) {
                touchTime = System.currentTimeMillis()
            }
            if (event.action == MotionEvent.ACTION_UP) {
                if (System.currentTimeMillis() - touchTime < 1000) {
                    //pause
                    findViewById<VideoView>(R.id.videoView).pause()
                    findViewById<TextView>(R.id.toPlay).visibility = View.VISIBLE
                }
            }
        }

        return true
    }

    /**
     * Uses the same formatting as runTime's tick for the initial label: 0 gives "00:00", 90000
     * gives "01:30" and 660000 gives "11:00".
     */
    private fun initTime(timeLong: Long) {

        val minute = (timeLong / (1000) / 60).toInt()
        val surplus = timeLong - (minute * 60 * 1000)
        val second = (surplus / (1000)).toInt()
        var minuteStr = "0"
        minuteStr = if (minute > 9) "$minute" else minuteStr + minute
        var secondStr = "0"
        secondStr = if (second > 9) "$second" else secondStr + second
        findViewById<TextView>(R.id.toTime).text = "$minuteStr:$secondStr"
    }

    /**
     * Both limit notifications wait 500 ms and then click the record button, the same route as a
     * manual stop, followed by a toast.
     */
    override fun onInfo(mr: MediaRecorder, what: Int, extra: Int) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            ThreadPool.executeDelay(500, object : ThreadPool.ThreadPoolMethodCallBack {
                override fun callBack(value: String, obj: Any?) {
                    findViewById<ImageView>(R.id.startAndStopRecorder).performClick()
                    showToast("已超过录制文件大小，录制已结束！")
                }
            })
        }
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            ThreadPool.executeDelay(500, object : ThreadPool.ThreadPoolMethodCallBack {
                override fun callBack(value: String, obj: Any?) {
                    findViewById<ImageView>(R.id.startAndStopRecorder).performClick()
                    showToast("已超过录制限制时间，录制已结束！")
                }
            })
        }
    }

    /**
     * Only the first entry is used: its path loads into the gallery button, with the default video
     * icon as placeholder. A null or empty list leaves the button as it is.
     */
    override fun loadAllFirstHundred(mediaFiles: MutableList<MediaFile>?) {
        if (mediaFiles == null || mediaFiles.isEmpty()) {
            return
        }
        LogUtil.d("load... loadAllFirstHundred ${mediaFiles[0].DATA}")
        GlideUtils.loadNormalImage(
            this,
            mediaFiles[0].DATA,
            findViewById<RoundedImageView>(R.id.toSelected),
            R.mipmap.ic_default_video_gray
        )
    }

    /**
     * Logs the folder count and has no other effect.
     */
    override fun loadComplete(mediaFolders: MutableList<MediaFolder>?) {
        LogUtil.d("load... loadComplete ${mediaFolders?.size}")
        if (mediaFolders == null || mediaFolders.isEmpty()) {
            return
        }
    }
}
