/*
 * Drives the app's cold start under Robolectric and records each screen. start points DOMAIN_NAME
 * at a StandInServer and builds the launcher activity found through the package manager. It then
 * answers that activity's permission request, builds the WeexActivity it started and waits until
 * the page view is attached. show lays out and draws each window to a PNG and prints its visible
 * texts, after finishAnimations clears views that are fading out.
 */
package com.evvodex.wkz

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.evvodex.wkz.ui.activity.WeexActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubserver.StandInServer
import java.io.File

/**
 * The start, as Android does it: Robolectric has created the app's WeexApplication; the launcher found from the
 * manifest is started, the permissions it asks for are granted, and the screen it opens is followed to the first
 * page, served by the stand-in server that the `DOMAIN_NAME` setting points at. Each screen's texts are printed
 * and its pixels saved under target/screens/. Run: mvn -B -ntp test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartExample {
    @Test
    fun start() {
        // Stopped in finally, so a failing step never leaves the server running.
        val server = StandInServer().start()
        try {
            val app = TestSupport.app
            // Cleared before the put, so values left by earlier runs can't change the start.
            TestSupport.resetKeyStore()
            TestSupport.keyStore().put("DOMAIN_NAME", server.url())
            // Fails at once if the manifest declares no launcher activity.
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val launcherClass = Class.forName(launch.component!!.className) as Class<Activity>
            // setup drives create, start, post-create, resume and visible, as a real launch would.
            val launcher = Robolectric.buildActivity(launcherClass, launch).setup().get()
            show("1-launcher", launcher)

            // The system's permission dialog: the user allows everything asked for.
            val asked = shadowOf(launcher).lastRequestedPermission!!
            // The same permissions are granted here and then reported as granted to the launcher's
            // own callback, since no dialog answers under Robolectric.
            TestSupport.grant(*asked.requestedPermissions)
            launcher.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            println("launcher finishing: ${launcher.isFinishing}")

            // Robolectric records the intent the launcher started instead of starting anything, so
            // the next screen is built from it by hand.
            val opened = shadowOf(launcher).nextStartedActivity
            println("launcher opened: ${opened.component?.shortClassName} tag_launch=${opened.getBooleanExtra("tag_launch", false)}")
            val page = Robolectric.buildActivity(WeexActivity::class.java, opened).setup().get()
            // The page is ready for capture once weexView has been added to a parent.
            TestSupport.idleUntil { page.weexView?.parent != null }
            show("2-page-${page.defaultPage}", page)
            // Lists the paths requested under /dist/app/, the same page root that FileCache maps.
            println("pages fetched: " + server.received("/dist/app/").map { it.path })
        } finally {
            server.stop()
        }
    }

    private fun show(name: String, activity: Activity) {
        val decor = activity.window.decorView
        finishAnimations(decor)
        val metrics = activity.resources.displayMetrics
        // Measured and laid out by hand at the screen size, 720x1280 px for the configured 360x640
        // dp at xhdpi, so the views have a size even if no frame has run.
        decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        val bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // Relative to the working directory, which under Maven is the module folder; a file of the
        // same name is replaced.
        val file = File("target/screens/$name.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screen $name (${activity.javaClass.simpleName}) -> $file")
        texts(decor).forEach { println("   $it") }
    }

    /** Views removed while fading out stay drawn until a later frame ends their animation: end them now. */
    private fun finishAnimations(view: View) {
        if (view is ViewGroup) {
            // Drops children kept only for their exit animation, and the recursion does the same
            // in every subgroup.
            view.clearDisappearingChildren()
            (0 until view.childCount).forEach { finishAnimations(view.getChildAt(it)) }
        }
    }

    private fun texts(view: View): List<String> = when {
        // A view that is invisible or gone hides its whole subtree, as it would on screen.
        view.visibility != View.VISIBLE -> emptyList()
        // Blank texts are dropped, so empty labels don't fill the output.
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ProgressBar -> listOf("[progress]")
        // Walks the children in order, depth first, so the texts print in layout order.
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
