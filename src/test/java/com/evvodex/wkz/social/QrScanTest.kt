/*
 * Runs the QR scan flow end to end under Robolectric. The module's qrCodeScan starts ZxingActivity
 * for a result, and the test builds that activity from the captured intent. It can then pick an
 * image through the scanner's album button, and it feeds the scanner's result back to the weex
 * activity, whose answer lands in TestSupport.Answers. Images are real QR codes drawn with zxing's
 * QRCodeWriter into PNG files in a temporary folder, so decoding works on genuine pixels. The
 * album button is expected only when showAlbum is "true".
 */
package com.evvodex.wkz.social

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evvodex.wkz.TestSupport
import com.evvodex.wkz.weex.zxing.ZxingActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.client.android.Intents
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class QrScanTest {
    @get:Rule val tmp = TemporaryFolder()
    private val weex = TestSupport.weexActivity().get()
    private val answers = TestSupport.Answers()

    /** A PNG of [text] as a QR code (white only when null), made with zxing. */
    private fun png(text: String?): Uri {
        // Starting from all white means a null text yields an image with no code, which is used
        // for the not-recognised path.
        val bmp = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        text?.let { val m = QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, 300, 300)
            // The BitMatrix is read as [x, y], matching setPixel's column and row, and the 300 by
            // 300 matrix covers the same-sized bitmap exactly.
            for (x in 0 until 300) for (y in 0 until 300) if (m[x, y]) bmp.setPixel(x, y, Color.BLACK) }
        // nanoTime keeps names apart, since one test may write several images into the same
        // folder.
        val f = tmp.newFile("${System.nanoTime()}.png")
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(f)
    }

    /** The page asks for a scan; returns the scan request and the scanner started from it. */
    private fun scan(showAlbum: String?): Pair<ShadowActivity.IntentForResult, ZxingActivity> {
        // A null showAlbum sends an empty map, so the test can compare an absent key with an
        // explicit "false".
        TestSupport.appModule(weex).qrCodeScan(showAlbum?.let { mapOf("showAlbum" to it) } ?: mapOf(), answers)
        val req = shadowOf(weex).nextStartedActivityForResult
        // setup takes the scanner through create, start and resume, so its views exist before
        // album searches them.
        return req to Robolectric.buildActivity(ZxingActivity::class.java, req.intent).setup().get()
    }

    /**
     * Only direct children of the content view are searched, for a TextView with the album label,
     * and null means no such button was added.
     */
    private fun album(z: ZxingActivity): View? = z.findViewById<ViewGroup>(android.R.id.content)!!.let { c ->
        (0 until c.childCount).map { c.getChildAt(it) }.firstOrNull { it is TextView && it.text == "相册" }
    }

    /** Picks [image] in the album of [z] (null: the pick is cancelled). */
    private fun pick(z: ZxingActivity, image: Uri?) {
        album(z)!!.performClick()
        val p = shadowOf(z).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, p.intent.action)
        // A cancelled pick carries no data intent.
        shadowOf(z).receiveResult(p.intent, if (image != null) Activity.RESULT_OK else Activity.RESULT_CANCELED,
            image?.let { Intent().setData(it) })
    }

    private fun back(req: ShadowActivity.IntentForResult, code: Int, data: Intent?) =
        shadowOf(weex).receiveResult(req.intent, code, data)

    @Test
    fun albumScanAnswersPage() {
        val (req, z) = scan("true")
        assertEquals(ZxingActivity::class.java.name, req.intent.component?.className)
        assertEquals(IntentIntegrator.REQUEST_CODE, req.requestCode)
        // JSON text is parsed, so the answer's content is a map rather than the raw string.
        pick(z, png("""{"id":7,"name":"x"}"""))
        assertTrue(z.isFinishing)
        // The scanner's own result code and intent are forwarded by hand, because the result of
        // the finished activity is not delivered to the weex activity automatically here.
        back(req, shadowOf(z).resultCode, shadowOf(z).resultIntent)
        // result 0 marks success, and the id arrives as 7.0, a Double, after JSON parsing.
        assertEquals(mapOf("result" to 0, "content" to mapOf("id" to 7.0, "name" to "x")), answers.last)
    }

    @Test
    fun albumOnlyWhenAskedAndStaysOpenWithoutCode() {
        assertNull(album(scan(null).second))
        assertNull(album(scan("false").second))
        // After a cancelled pick and then an image with no code, the scanner keeps running and the
        // page receives nothing.
        val z = scan("true").second
        pick(z, null)
        assertFalse(z.isFinishing)
        pick(z, png(null))
        assertEquals("未识别到二维码", ShadowToast.getTextOfLatestToast())
        assertFalse(z.isFinishing)
        assertTrue(answers.values.isEmpty())
    }

    @Test
    fun textContentAndCancel() {
        val req = scan("false").first
        // Text that is not JSON comes back unchanged as a string content.
        back(req, Activity.RESULT_OK, Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, "plain text 12"))
        assertEquals(mapOf("result" to 0, "content" to "plain text 12"), answers.last)
        back(req, Activity.RESULT_CANCELED, null)
        // A cancel answers only result -1, as the Double -1.0, with no content.
        assertEquals(mapOf("result" to -1.0), answers.last)
    }
}
