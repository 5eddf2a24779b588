/*
 * Provides the host side that the media tests run against. An in-memory SQL provider registered
 * under the "media" authority serves the app's queries. Real media files are made with ffmpeg
 * under external storage, and their ffprobe readings are fed to Robolectric's MediaPlayer and
 * MediaMetadataRetriever shadows. A test calls setUp first, then creates files, adds rows with
 * row() and, for any video the app will decode, calls decodable(). Once the app starts a screen,
 * answer(), waitFor() and back() move it along, while the provider and the shadows hold the state
 * the app later reads.
 */
package com.evvodex.wkz.media

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.evvodex.wkz.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

/** The phone's media provider ("media"): one table per kind, answering the app's queries with SQL. */
class MediaStoreProvider : ContentProvider() {
    /**
     * The database is in memory (create(null)), so every newly installed provider starts with
     * empty tables, and they last only as long as this provider instance.
     */
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        // Each kind gets one table, named like the second path segment of the external content
        // URIs (external/images/media, external/video/media, external/audio/media), so query and
        // insert take the table straight from the URI; album_id is never filled by row() and stays
        // null.
        for (t in listOf("images", "video", "audio")) db.execSQL("CREATE TABLE $t (_id INTEGER PRIMARY KEY, _data TEXT, " +
                "_display_name TEXT, date_added INTEGER, _size INTEGER, mime_type TEXT, width INTEGER, height INTEGER, duration INTEGER, album_id INTEGER)")
        return true
    }

    // content://media/external/<table>/media[/<id>]
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        if (uri.pathSegments.size > 3) db.query(uri.pathSegments[1], projection, "_id=?", arrayOf(uri.lastPathSegment), null, null, null)
        else db.query(uri.pathSegments[1], projection, selection, args, null, null, sort)

    /**
     * db.insert gives the new row id, which is appended to the table URI; querying that URI later
     * has four segments, so it takes the by-id branch, which matches only _id and ignores
     * selection and sort.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insert(uri.pathSegments[1], null, values))
    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}

/** The host's part for the media jobs: media store, decoders (ffprobe), permission dialog, main looper. */
object MediaHost {
    /**
     * Read on every access rather than cached, so it follows the directory Robolectric gives the
     * current test.
     */
    val ext: File get() = Environment.getExternalStorageDirectory()

    /** Installs the media provider, and lets MediaPlayer know each file's real length. */
    fun setUp() {
        // Registers the provider under "media", the authority the MediaStore URIs use, so the
        // app's content resolver reaches these tables.
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        // The MediaPlayer shadow asks this callback about each data source; the path is taken from
        // DataSource's private dataSource field by reflection, and the duration comes from ffprobe
        // in ms, so a 2 s clip reports about 2000.
        ShadowMediaPlayer.setMediaInfoProvider { ds ->
            val path = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(ds) as String
            ShadowMediaPlayer.MediaInfo(durationMs(File(path)).toInt(), 0)
        }
    }

    /**
     * Runs an external tool with stderr merged into its output; the output is read to the end
     * before waitFor so the tool can't stall on a full pipe, and a non-zero exit fails the test
     * with that output as the message.
     */
    fun run(vararg cmd: String): String {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        assertEquals(out, 0, p.waitFor())
        return out
    }

    /** ffprobe's view of a file: format_name, duration, and codec_name, width, height, sample_rate, channels, bit_rate of its streams. */
    fun probe(f: File): Map<String, String> = run("ffprobe", "-v", "error", "-show_entries",
        "format=format_name,duration:stream=codec_name,width,height,sample_rate,channels,bit_rate", "-of", "default=nw=1", f.path)
        .lines().filter { '=' in it && !it.endsWith("=N/A") }.reversed().associate { it.substringBefore('=') to it.substringAfter('=') }

    /**
     * ffprobe's duration in seconds times 1000, truncated: 2.023 gives 2023 ms, and no duration
     * line gives 0. probe drops lines ending in =N/A and reverses the lines before associate,
     * which keeps the last pair per key, so the earliest line wins and a later stream's width or
     * bit_rate can't replace the first stream's.
     */
    fun durationMs(f: File) = ((probe(f)["duration"] ?: "0").toDouble() * 1000).toLong()

    /**
     * Resolves rel under external storage and creates its parent folders but not the file, so a
     * row for a never-written file records a _size of 0 (File.length of a missing file).
     */
    fun file(rel: String) = File(ext, rel).apply { parentFile!!.mkdirs() }

    /**
     * A 64×48 bitmap filled with one ARGB colour and compressed at quality 90, as JPEG unless
     * another format is given.
     */
    fun image(rel: String, color: Int, format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG) = file(rel).apply {
        outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(format, 90, it) }
    }

    /**
     * A sine tone of the given length from ffmpeg's lavfi source; -y overwrites an existing file,
     * and the container follows the file's extension.
     */
    fun audio(rel: String, seconds: Double) = file(rel).apply { run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "sine=duration=$seconds", path) }

    /**
     * Makes a 2 s, 320×240, 15 fps test pattern plus a 2 s tone, as H.264 in yuv420p with AAC
     * audio, so the clip has both a video and an audio stream.
     */
    fun video(rel: String) = file(rel).apply {
        run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=2:size=320x240:rate=15", "-f", "lavfi", "-i", "sine=duration=2",
            "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", path)
    }

    /** A media-store row for [f], as the media scanner would write it. */
    fun row(table: Uri, f: File, mime: String, dateAdded: Long, width: Int = 0, height: Int = 0, duration: Long = 0) {
        // Inserts through the app's content resolver, so the row lands in the provider installed
        // by setUp, which must have run first; width, height and duration default to 0.
        TestSupport.app.contentResolver.insert(table, ContentValues().apply {
            put("_data", f.path); put("_display_name", f.name); put("date_added", dateAdded); put("_size", f.length())
            put("mime_type", mime); put("width", width); put("height", height); put("duration", duration)
        })
    }

    /** MediaMetadataRetriever's answers for [f], read from the file with ffprobe and its first frame with ffmpeg. */
    fun decodable(f: File) {
        // The shadow retriever answers by path, so every key and the frame are registered under
        // f.path, and the app must open the file by that exact path.
        val p = probe(f)
        val fmt = p.getValue("format_name")
        // ffprobe names MP4 "mov,mp4,…" and Matroska "matroska,…", which map to video/mp4 and
        // video/x-matroska; any other format becomes video/ plus ffprobe's raw name.
        val mime = if (fmt.startsWith("mov,mp4")) "video/mp4" else if (fmt.startsWith("matroska")) "video/x-matroska" else "video/$fmt"
        mapOf(MediaMetadataRetriever.METADATA_KEY_DURATION to durationMs(f).toString(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to p["width"],
            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to p["height"], MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION to "0",
            MediaMetadataRetriever.METADATA_KEY_MIMETYPE to mime).forEach { (k, v) -> ShadowMediaMetadataRetriever.addMetadata(f.path, k, v) }
        // The first frame is written to a PNG beside the file, decoded into a Bitmap and then
        // deleted, so only the in-memory frame remains.
        val frame = File(f.path + ".frame.png")
        run("ffmpeg", "-y", "-v", "error", "-i", f.path, "-frames:v", "1", frame.path)
        // Robolectric's getFrameAtTime() asks for the frame at time 1
        ShadowMediaMetadataRetriever.addFrame(f.path, 1L, BitmapFactory.decodeFile(frame.path))
        frame.delete()
    }

    /** The system's permission dialog: takes the request [activity] started, checks it is for [permission], and answers it. */
    fun answer(activity: Activity, permission: String, grant: Boolean = true) {
        // Robolectric records each runtime permission request as a started activity; each call
        // consumes exactly one, so calls must follow the order in which the app asks.
        val ask = shadowOf(activity).nextStartedActivity
        // The request must name this one permission and nothing else.
        assertEquals(listOf(permission), ask?.getStringArrayExtra(NAMES)?.toList())
        // The grant is changed before the result is delivered, so a permission check in the app's
        // result handler agrees with the answer.
        if (grant) shadowOf(TestSupport.app).grantPermissions(permission) else shadowOf(TestSupport.app).denyPermissions(permission)
        // The result code is RESULT_OK either way; the grant or denial travels in the results
        // array.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, Intent().putExtra(NAMES, arrayOf(permission))
            .putExtra(RESULTS, intArrayOf(if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED)))
    }

    /**
     * These are the intent extra keys for the requested names and the grant results of the
     * platform's permission request.
     */
    private const val NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
    private const val RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"

    /** Runs the main looper (its clock too, for delayed work) until [done] holds. */
    fun waitFor(what: String, timeoutMs: Long = 30000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        // The timeout runs on the wall clock. Each pass moves the looper's clock 50 ms, then
        // sleeps 10 ms so background work such as loaders or ffmpeg can progress; the final check
        // fails with [what] if done() still doesn't hold.
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        assertTrue(what, done())
    }

    /** [screen]'s result, handed back to [to], which started it with [request]. */
    fun back(to: Activity, request: Intent, screen: Activity) =
        shadowOf(to).receiveResult(request, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)

    /** The item view at [pos] of a list, once it is laid out. */
    fun item(list: RecyclerView, pos: Int) = list.findViewHolderForAdapterPosition(pos)!!.itemView

    /**
     * Reads a field declared on the receiver's own class (not an inherited one) by reflection; the
     * cast is unchecked, so a wrong T fails only where the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T
}
