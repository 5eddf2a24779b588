/*
 * A singleton that tracks the activities of the short-video flow and runs the flow's FFmpeg
 * commands through RxFFmpegInvoke. Each public edit method builds an argument array and hands it
 * to runFFmpeg, which tags the job with a token in runningJobs. A callback fires only while its
 * token is still there, so release() silences every job started before it. Activities are added
 * one at a time while the flow runs and are closed together by clearMember.
 */
package com.evvodex.wkz.helper

import android.app.Activity

import io.microshow.rxffmpeg.RxFFmpegInvoke

import java.lang.ref.WeakReference

/**
 * Keeps the activities of the short-video flow so the flow can be closed at once, and runs the
 * flow's FFmpeg jobs. Job callbacks arrive on the main thread.
 */
class ShortVideoHelper private constructor() {

    companion object {
        /**
         * Created on the first instance() call and shared for the rest of the process.
         */
        private val helper: ShortVideoHelper by lazy { ShortVideoHelper() }

        fun instance(): ShortVideoHelper = helper
    }

    /**
     * The references are weak, so an activity destroyed some other way can still be collected;
     * addVideoMember prunes the cleared references before it adds one.
     */
    private val members = mutableListOf<WeakReference<Activity>>()

    /**
     * Jobs whose result is still wanted; release() empties it, so a job finishing later reports
     * nothing.
     */
    private val runningJobs = mutableSetOf<Any>()

    fun addVideoMember(activity: Activity) {
        members.removeAll { it.get() == null }
        members.add(WeakReference(activity))
    }

    /**
     * Finishes every kept activity and forgets them.
     */
    fun clearMember() {
        members.forEach { it.get()?.finish() }
        members.clear()
    }

    /**
     * Drops the callbacks of the jobs still running.
     */
    fun release() {
        runningJobs.clear()
    }

    /**
     * Sets the video's own volume; a video without sound is copied as it is.
     */
    fun mixVideoOnly(videoPath: String, volume: Float, outPath: String, error: (String) -> Unit, complete: () -> Unit) {
        // -y overwrites an existing outPath, and the picture stream is copied unchanged, so only
        // the sound is rewritten.
        runFFmpeg(arrayOf(
            "ffmpeg", "-y", "-i", videoPath,
            "-map", "0:v", "-map", "0:a?",
            "-filter:a", "volume=$volume",
            "-c:v", "copy", outPath
        ), error, complete)
    }

    /**
     * Mixes the video's sound at videoVolume with the music at musicVolume, for the video's length.
     * When that fails (a video without sound), the music alone, looped, becomes the sound.
     */
    fun mixVideoAndMusic(
        videoPath: String, videoVolume: Float, musicPath: String, musicVolume: Float, outPath: String,
        error: (String) -> Unit, complete: () -> Unit
    ) {
        // normalize=0 keeps each input at its set volume instead of amix dividing the volumes by
        // the input count, and duration=first ends the mix when the video's sound ends.
        runFFmpeg(arrayOf(
            "ffmpeg", "-y", "-i", videoPath, "-i", musicPath,
            "-filter_complex",
            "[0:a]volume=$videoVolume[a0];[1:a]volume=$musicVolume[a1];[a0][a1]amix=inputs=2:duration=first:normalize=0[a]",
            "-map", "0:v", "-map", "[a]",
            "-c:v", "copy", "-shortest", outPath
        ), {
            // This fallback is the first command's error handler and reports to the caller's error
            // and complete. -shortest stops the endless music loop at the end of the video.
            runFFmpeg(arrayOf(
                "ffmpeg", "-y", "-i", videoPath, "-stream_loop", "-1", "-i", musicPath,
                "-map", "0:v", "-map", "1:a",
                "-filter:a", "volume=$musicVolume",
                "-c:v", "copy", "-shortest", outPath
            ), error, complete)
        }, complete)
    }

    /**
     * Mirrors the video left to right (front camera), re-encoding the picture and copying the sound.
     */
    fun flipVideo(inPath: String, outPath: String, error: (String) -> Unit, complete: () -> Unit) {
        runFFmpeg(arrayOf(
            "ffmpeg", "-y", "-i", inPath,
            "-vf", "hflip",
            "-c:a", "copy", outPath
        ), error, complete)
    }

    private fun runFFmpeg(command: Array<String>, error: (String) -> Unit, complete: () -> Unit) {
        // A new object for each run, compared by identity, so every job has its own token.
        val job = Any()
        runningJobs.add(job)
        RxFFmpegInvoke.getInstance().runCommand(command, object : RxFFmpegInvoke.IFFmpegListener {
            override fun onFinish() {
                // remove returns true only for the first outcome of a job that is still tracked,
                // so each job reports at most once and never after release().
                if (runningJobs.remove(job)) complete()
            }

            override fun onProgress(progress: Int, progressTime: Long) {
            }

            override fun onCancel() {
                if (runningJobs.remove(job)) error("处理已取消")
            }

            override fun onError(message: String?) {
                if (runningJobs.remove(job)) error(message ?: "处理失败")
            }
        })
    }
}
