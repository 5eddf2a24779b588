/*
 * Drives the page's pickImage call from a WeexActivity through the permission requests,
 * SelectMediaActivity's tile grid and folder list, and back to the page's callback. Rows are
 * placed in the in-memory media store beforehand. Each test calls pickImage and answers the
 * permission requests in the app's order. It then builds the picker from the intent WeexActivity
 * started, acts on its views, hands the picker's result back with back() and reads what the page
 * got. The crop case adds a crop intent whose output file the test writes itself.
 */
package com.evvodex.wkz.media

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evvodex.wkz.R
import com.evvodex.wkz.TestSupport
import com.evvodex.wkz.media.MediaHost.answer
import com.evvodex.wkz.media.MediaHost.back
import com.evvodex.wkz.media.MediaHost.image
import com.evvodex.wkz.media.MediaHost.item
import com.evvodex.wkz.media.MediaHost.row
import com.evvodex.wkz.media.MediaHost.waitFor
import com.evvodex.wkz.ui.activity.WeexActivity
import com.evvodex.wkz.weex.medialoader.SelectMediaActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** pickImage through SelectMediaActivity, with the system crop for one image. */
@RunWith(RobolectricTestRunner::class)
class PickImageTest {
    /**
     * Each test gets a fresh, empty provider and the ffprobe-backed MediaPlayer info.
     */
    @Before fun setUp() = MediaHost.setUp()

    /** The picker the page's call opened, built from the intent WeexActivity fired. */
    private fun picker(weex: WeexActivity): Pair<Intent, SelectMediaActivity> {
        // The picker's intent is the next started activity only after the permission requests have
        // been consumed by answer(), or when no requests were made.
        val intent = shadowOf(weex).nextStartedActivity
        // setup() takes the picker through create, start and resume, so its loading of the media
        // store begins.
        val picker = Robolectric.buildActivity(SelectMediaActivity::class.java, intent).setup().get()
        return intent to picker
    }

    /**
     * Waits for both the adapter's count and the laid-out children, since item() needs view
     * holders, not just loaded data.
     */
    private fun grid(picker: Activity, n: Int) = picker.findViewById<RecyclerView>(R.id.RecyclerView).also { list ->
        waitFor("$n tiles") { list.adapter!!.itemCount == n && list.childCount == n }
    }

    @Test fun picksImagesByFolderUpToMaxCount() {
        val a = image("DCIM/Camera/a.jpg", 0xffff0000.toInt())
        val b = image("DCIM/Camera/b.jpg", 0xff00ff00.toInt())
        val c = image("Pictures/Shots/c.png", 0xff0000ff.toInt(), Bitmap.CompressFormat.PNG)
        // date_added values of 300, 200 and 100 put a, b and c newest first.
        row(EXTERNAL_CONTENT_URI, a, "image/jpeg", 300, 64, 48)
        row(EXTERNAL_CONTENT_URI, b, "image/jpeg", 200, 64, 48)
        row(EXTERNAL_CONTENT_URI, c, "image/png", 100, 64, 48)
        row(EXTERNAL_CONTENT_URI, MediaHost.file("DCIM/Camera/deleted.jpg"), "image/jpeg", 400) // the file is gone
        // A readable webp with the newest date is still left out of the grid, as the four-tile
        // check shows.
        row(EXTERNAL_CONTENT_URI, image("DCIM/Camera/d.webp", 0, Bitmap.CompressFormat.WEBP_LOSSLESS), "image/webp", 500)

        val weex = TestSupport.weexActivity().get()
        val page = TestSupport.Answers()
        TestSupport.appModule(weex).pickImage(mapOf("maxCount" to 2), page)
        // The app asks for storage read, storage write and then camera, one request at a time, and
        // each answer must match the next request.
        answer(weex, READ_EXTERNAL_STORAGE); answer(weex, WRITE_EXTERNAL_STORAGE); answer(weex, CAMERA)
        val (intent, picker) = picker(weex)
        // maxCount reaches the picker as EXTRA_SELECT_COUNT.
        assertEquals(2, intent.getIntExtra("EXTRA_SELECT_COUNT", 0))

        // camera tile, then a, b, c newest first; the deleted file and the webp are not listed
        val list = grid(picker, 4)
        val folders = picker.findViewById<RecyclerView>(R.id.SlidingRecyclerView)
        // There are three folder entries: the all-images entry counting 3, then one per parent
        // directory name, Camera with a and b and Shots with c.
        waitFor("folders") { folders.childCount == 3 }
        assertEquals(listOf("全部 3", "Camera 2", "Shots 1"), (0..2).map {
            item(folders, it).findViewById<TextView>(R.id.name).text.toString() + " " + item(folders, it).findViewById<TextView>(R.id.count).text
        })
        val albums = picker.findViewById<View>(R.id.layout_title_right)
        // Opening the folder list and choosing Shots reloads the grid with c alone; this view has
        // no camera tile, so one tile remains.
        albums.performClick(); item(folders, 2).performClick()
        grid(picker, 1)
        assertEquals(View.VISIBLE, item(list, 0).findViewById<View>(R.id.select).visibility) // the camera tile's cell, now c.png's, shows its select mark
        // Returning to the all-images entry brings the camera tile back at position 0 and restores
        // four tiles.
        albums.performClick(); item(folders, 0).performClick()
        grid(picker, 4)

        // Selecting a, b and c: the third pick goes past maxCount 2 and is refused with the toast,
        // leaving a and b selected.
        for (pos in 1..3) item(list, pos).findViewById<View>(R.id.select).performClick()
        assertEquals("已达到最高选择数量", ShadowToast.getTextOfLatestToast())
        picker.findViewById<View>(R.id.sliding_confirm_layout).performClick()
        back(weex, intent, picker)
        assertEquals(mapOf("path" to listOf("file://$a", "file://$b")), page.last)
    }

    @Test fun oneImageGoesThroughTheSystemCrop() {
        val a = image("DCIM/Camera/a.jpg", 0xffff0000.toInt())
        row(EXTERNAL_CONTENT_URI, a, "image/jpeg", 300, 64, 48)
        // Granting up front means pickImage makes no permission requests, so the picker's intent
        // is the first started activity.
        TestSupport.grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA)
        val weex = TestSupport.weexActivity().get()
        val page = TestSupport.Answers()
        // maxCount 1 with type 2 sends the single pick through the crop step.
        TestSupport.appModule(weex).pickImage(mapOf("maxCount" to 1, "type" to 2), page)
        val (intent, picker) = picker(weex)
        // There are two tiles, the camera tile and a, so a is at position 1.
        item(grid(picker, 2), 1).findViewById<View>(R.id.select).performClick()
        picker.findViewById<View>(R.id.sliding_confirm_layout).performClick()
        back(weex, intent, picker)
        // The page gets nothing yet; its answer waits for the crop's result.
        assertEquals(emptyList<Any?>(), page.values)

        // The crop app reads the picked image and writes the 16:9 cut where EXTRA_OUTPUT points.
        val crop = shadowOf(weex).nextStartedActivity
        assertEquals("com.android.camera.action.CROP", crop.action)
        assertEquals(16 to 9, crop.getIntExtra("aspectX", 0) to crop.getIntExtra("aspectY", 0))
        assertTrue(crop.data!!.path!!.endsWith("DCIM/Camera/a.jpg"))
        // EXTRA_OUTPUT is a media-store URI ending in a row id, so the query takes the provider's
        // by-id branch and returns that row's _data path.
        val out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        val cropped = weex.contentResolver.query(out, arrayOf("_data"), null, null, null)!!.use { it.moveToFirst(); it.getString(0) }
        // Acts as the crop app by writing a 64×36 JPEG, matching the requested 16:9, at that path.
        java.io.File(cropped).outputStream().use { Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The crop result carries no intent, so the page is answered with the output path the app
        // chose.
        shadowOf(weex).receiveResult(crop, Activity.RESULT_OK, null)
        assertEquals(mapOf("path" to listOf("file://$cropped")), page.last)
    }

    @Test fun deniedStorageCountClampAndCancel() {
        val weex = TestSupport.weexActivity().get()
        val page = TestSupport.Answers()
        // 150 is above the count the picker accepts.
        TestSupport.appModule(weex).pickImage(mapOf("maxCount" to 150), page)
        // Denying the first request, storage read, ends the call: it raises a toast, makes no
        // further permission request and opens no picker.
        answer(weex, READ_EXTERNAL_STORAGE, grant = false)
        assertEquals("获取存储读写权限失败,请赋予权限！", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(weex).nextStartedActivity)

        TestSupport.grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA)
        // With every permission held, the same call opens the picker directly.
        TestSupport.appModule(weex).pickImage(mapOf("maxCount" to 150), page)
        val (intent, picker) = picker(weex)
        // 150 is clamped to 99.
        assertEquals(99, intent.getIntExtra("EXTRA_SELECT_COUNT", 0))
        grid(picker, 1) // an empty store: only the camera tile
        // The left title button leaves the picker without a selection.
        picker.findViewById<View>(R.id.layout_title_left).performClick()
        back(weex, intent, picker)
        // The page is answered once, with an empty map from the cancel; the denied call answered
        // nothing.
        assertEquals(listOf(emptyMap<String, Any>()), page.values)
    }
}
