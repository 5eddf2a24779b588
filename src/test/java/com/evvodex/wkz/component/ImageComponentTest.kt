package com.evvodex.wkz.component

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import android.view.View
import android.widget.ImageView.ScaleType
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.evvodex.wkz.TestSupport
import com.evvodex.wkz.component.Host.create
import com.evvodex.wkz.component.Host.fired
import com.evvodex.wkz.weex.component.WeexImage
import com.taobao.weex.ui.action.BasicComponentData
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StandInServer
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ImageComponentTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var server: StandInServer

    @Before
    fun serve() {
        File(tmp.root, "img").mkdirs()
        File(tmp.root, "img/pic.png").outputStream().use {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        ImageIO.write(BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "gif", File(tmp.root, "img/anim.gif"))
        // The tests reach the temporary files through the server's url followed by files/.
        server = StandInServer(File("stubs/pages"), tmp.root).start()
    }

    @After
    fun stop() = server.stop()

    /**
     * Builds the expected fired list: one load with success and, when sizes are given,
     * naturalWidth and naturalHeight; with no sizes the size is an empty map, as a failed remote
     * load reports.
     */
    private fun load(ok: Boolean, vararg wh: Int) = listOf("load" to mapOf<String, Any>("success" to ok,
        "size" to if (wh.isEmpty()) emptyMap() else mapOf("naturalWidth" to wh[0], "naturalHeight" to wh[1])))

    /** save as the page calls it: on the JS thread, answered through its callback. */
    private fun save(image: WeexImage) = TestSupport.Answers().also { answers ->
        thread { image.save(answers) }.join()
        // join only waits for save to return; the answer can still arrive later through the main
        // looper, hence the polling.
        TestSupport.idleUntil { answers.values.isNotEmpty() }
    }.map

    /** A remote src loads through WeexImageAdapter and fires load {success, size}; save saves what is shown. */
    @Test
    fun remoteSrcLoadsAndSaves() {
        TestSupport.grant(WRITE_EXTERNAL_STORAGE)
        val activity = TestSupport.weexActivity().get()
        // Declaring the load event makes this component fire it.
        val image = create<WeexImage>("img", activity, mapOf("src" to server.url() + "files/img/pic.png"), setOf("load"))
        assertTrue(TestSupport.idleUntil { image.firedEvents.isNotEmpty() })
        assertEquals(load(true, 40, 30), image.fired)

        assertEquals(mapOf("success" to true), save(image))
        // single() also fails if the save left more than one file in Pictures.
        val saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles()!!.single()
        // The first two bytes are the JPEG start-of-image marker, so the PNG is expected to be
        // stored re-encoded as JPEG.
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), saved.readBytes().copyOf(2))
    }

    /** A relative .gif src loads as a gif under DOMAIN_NAME; failed loads answer success false. */
    @Test
    fun gifUnderDomainAndFailedLoads() {
        val activity = TestSupport.weexActivity(domain = server.url()).get()
        // A relative src under the "image" type is resolved against DOMAIN_NAME, which is the
        // server's url here; no load event is declared, yet one is expected.
        val gif = create<WeexImage>("image", activity, mapOf("src" to "files/img/anim.gif"))
        assertTrue(TestSupport.idleUntil { gif.firedEvents.isNotEmpty() })
        assertEquals(load(true, 16, 12), gif.fired)
        assertTrue(gif.hostView.drawable is GifDrawable)

        val missingGif = create<WeexImage>("image", activity, mapOf("src" to "files/img/none.gif"))
        val missing = create<WeexImage>("img", activity, mapOf("src" to server.url() + "files/img/none.png"), setOf("load"))
        assertTrue(TestSupport.idleUntil { missingGif.firedEvents.isNotEmpty() && missing.firedEvents.isNotEmpty() })
        // A missing gif reports zero sizes, while a missing non-gif image reports an empty size
        // map.
        assertEquals(load(false, 0, 0), missingGif.fired)
        assertEquals(load(false), missing.fired)
    }

    @Test
    fun resizeModes() {
        val activity = TestSupport.weexActivity().get()
        val image = create<WeexImage>("img", activity)
        // Both resizeMode and resize are read; an unknown value falls back to FIT_XY, as the last
        // pair shows.
        listOf("resizeMode" to "cover", "resize" to "stretch", "resizeMode" to "contain", "resize" to "other")
            .zip(listOf(ScaleType.CENTER_CROP, ScaleType.FIT_XY, ScaleType.FIT_CENTER, ScaleType.FIT_XY))
            .forEach { (attr, type) ->
                image.updateProperties(mapOf(attr))
                assertEquals(attr.toString(), type, image.hostView.scaleType)
            }
        // The component's own Creator makes this component, not the stock image.
        val data = BasicComponentData<View>("2", "img", emptyMap(), emptyMap(), emptySet())
        // The Creator is called directly, with a second ref, to check that it builds a WeexImage.
        assertTrue(WeexImage.Creator().createInstance(activity.mWXSDKInstance, null, data) is WeexImage)
    }

    /** save refuses without the storage permission, before the view exists, and without src. */
    @Test
    fun saveRefusals() {
        val activity = TestSupport.weexActivity().get()
        val src = mapOf("src" to server.url() + "files/img/pic.png")
        // This save runs before the permission is granted, so it is refused; the two saves that
        // follow run with the permission granted.
        val denied = save(create("img", activity, src))
        TestSupport.grant(WRITE_EXTERNAL_STORAGE)
        // view false leaves the component without a host view, and the third component has no src.
        val errors = listOf(denied, save(create("img", activity, src, view = false)), save(create("img", activity)))
        assertEquals(listOf(
            "Permission denied: android.permission.WRITE_EXTERNAL_STORAGE",
            "Image component not initialized",
            "Image does not have the correct src"), errors.map { assertEquals(false, it["success"]); it["errorDesc"] })
    }
}
