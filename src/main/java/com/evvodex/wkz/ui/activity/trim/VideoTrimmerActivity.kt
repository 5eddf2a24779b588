/*
 * Lets the user pick a span of a local video with two seek bars and cuts that span with FFmpeg.
 * onCreate reads the path and the length limit, sizes both bars to the video's length in ms and
 * previews the video in a VideoView. Each bar's listener drags the other bar along, so the start
 * never passes the end and the span stays within maxDuration. trim() runs the cut and, on success,
 * returns the new file to the caller.
 */
package com.evvodex.wkz.ui.activity.trim

import android.app.Activity
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity

import com.evvodex.wkz.R
import com.evvodex.wkz.weex.dialog.WaitingDialog

import io.microshow.rxffmpeg.RxFFmpegInvoke

import java.io.File
import java.util.Locale

/**
 * Cuts a video down to at most the given length. The kept part is chosen with two seek bars
 * (start and end, in ms) and cut with FFmpeg into cacheDir/trim/; the new path is returned as the
 * single entry of "select_result" for request code 1.
 */
class VideoTrimmerActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_PATH = "path"
        private const val EXTRA_MAX_DURATION = "max_duration"

        @JvmStatic
        fun call(activity: Activity, path: String?, maxDurationMs: Long) {
            val intent = Intent(activity, VideoTrimmerActivity::class.java)
            intent.putExtra(EXTRA_PATH, path)
            intent.putExtra(EXTRA_MAX_DURATION, maxDurationMs)
            // Request code 1 is the code the caller's onActivityResult must check for.
            activity.startActivityForResult(intent, 1)
        }
    }

    private var path = ""
    /**
     * Longest span allowed, in ms.
     */
    private var maxDuration = 0L
    private lateinit var videoView: VideoView
    private lateinit var startBar: SeekBar
    private lateinit var endBar: SeekBar
    private lateinit var durationTv: TextView
    private val waitingDialog by lazy { WaitingDialog(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_trimmer)
        val thePath = intent.getStringExtra(EXTRA_PATH)
        // Without a path there is nothing to trim, so the caller gets RESULT_CANCELED.
        if (thePath == null) {
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }
        path = thePath
        val duration = readDuration(path)
        // call always sets this extra; the video's own length is the default only when the
        // activity is started some other way.
        maxDuration = intent.getLongExtra(EXTRA_MAX_DURATION, duration)

        videoView = findViewById(R.id.trimmer_video)
        startBar = findViewById(R.id.trimmer_start)
        endBar = findViewById(R.id.trimmer_end)
        durationTv = findViewById(R.id.trimmer_duration)

        startBar.max = duration.toInt()
        endBar.max = duration.toInt()
        startBar.progress = 0
        // The end starts at the video's length or at the limit, whichever is smaller: a 90000 ms
        // video with a 60000 ms limit starts with a span of 0 to 60000.
        endBar.progress = minOf(duration, maxDuration).toInt()
        showKeptLength()

        // Moving one end past the other, or past the length limit, pushes the other end along.
        startBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // Setting endBar.progress here fires endBar's listener with fromUser false,
                    // which only refreshes the label, so the two listeners do not loop. With a
                    // 60000 limit, dragging the start to 70000 past an end of 60000 sets the end
                    // to 70000. A start of 5000 with an end of 70000 sets the end to 65000.
                    if (endBar.progress < progress) {
                        endBar.progress = progress
                    } else if (endBar.progress - progress > maxDuration) {
                        endBar.progress = (progress + maxDuration).toInt()
                    }
                    videoView.seekTo(progress)
                }
                showKeptLength()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        endBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    if (startBar.progress > progress) {
                        startBar.progress = progress
                    } else if (progress - startBar.progress > maxDuration) {
                        startBar.progress = (progress - maxDuration).toInt()
                    }
                    videoView.seekTo(progress)
                }
                showKeptLength()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        findViewById<TextView>(R.id.trimmer_cancel).setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
        findViewById<TextView>(R.id.trimmer_confirm).setOnClickListener { trim() }

        videoView.setVideoPath(path)
        videoView.setOnPreparedListener {
            // Playback begins at the chosen start, which may have moved before the video was
            // ready.
            videoView.seekTo(startBar.progress)
            videoView.start()
        }
    }

    private fun readDuration(videoPath: String): Long {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(videoPath)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } catch (e: Exception) {
            0L
        } finally {
            // Runs whether or not the read failed, and frees the retriever.
            retriever.release()
        }
    }

    private fun showKeptLength() {
        // Adding 500 rounds to the nearest second: 1499 ms shows as 00:01 and 1500 ms shows as
        // 00:02.
        val seconds = (endBar.progress - startBar.progress + 500) / 1000
        durationTv.text = String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60)
    }

    /**
     * Re-encodes the kept part, so the cut falls exactly on the chosen times rather than on the
     * nearest key frames.
     */
    private fun trim() {
        videoView.pause()
        val outDir = File(cacheDir, "trim")
        outDir.mkdirs()
        // The current time in ms names the file, so repeated trims do not overwrite each other's
        // output.
        val outPath = File(outDir, "${System.currentTimeMillis()}.mp4").absolutePath
        // Locale.US keeps "." as the decimal mark, which FFmpeg needs; a locale that uses a comma
        // would give "1,500".
        val startSec = String.format(Locale.US, "%.3f", startBar.progress / 1000.0)
        val lengthSec = String.format(Locale.US, "%.3f", (endBar.progress - startBar.progress) / 1000.0)
        // -ss placed before -i seeks in the input, then -t gives the length to keep; ultrafast
        // favours speed over file size.
        val command = arrayOf(
            "ffmpeg", "-y", "-ss", startSec, "-i", path, "-t", lengthSec,
            "-c:v", "libx264", "-preset", "ultrafast", "-c:a", "aac", outPath
        )
        waitingDialog.show("视频处理中...")
        RxFFmpegInvoke.getInstance().runCommand(command, object : RxFFmpegInvoke.IFFmpegListener {
            override fun onFinish() {
                waitingDialog.dismiss()
                setResult(Activity.RESULT_OK, Intent().putStringArrayListExtra("select_result", arrayListOf(outPath)))
                finish()
            }

            override fun onProgress(progress: Int, progressTime: Long) {
            }

            // A cancelled cut leaves the screen open with no result set, so the user can try
            // again.
            override fun onCancel() {
                waitingDialog.dismiss()
            }

            override fun onError(message: String?) {
                waitingDialog.dismiss()
                Toast.makeText(this@VideoTrimmerActivity, "视频裁剪失败：$message", Toast.LENGTH_LONG).show()
            }
        })
    }
}
