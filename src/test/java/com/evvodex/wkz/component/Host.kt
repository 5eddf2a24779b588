/*
 * Stands in for the Weex host in the component tests. create builds a component through the
 * constructor registered for a type, attaches its view to the activity's content and then applies
 * the attributes. advance moves the main looper's clock, media registers a fake media file with
 * ShadowMediaPlayer, and fired lists the events a component sent.
 */
package com.evvodex.wkz.component

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.evvodex.wkz.ui.activity.WeexActivity
import com.taobao.weex.WXSDKEngine
import com.taobao.weex.WXSDKInstance
import com.taobao.weex.ui.action.BasicComponentData
import com.taobao.weex.ui.component.WXComponent
import com.taobao.weex.ui.component.WXVContainer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** The Weex host's part for the component tests: makes a registered component of a page and lays it out. */
object Host {
    /** Creates the component registered as [type] on [activity]'s page, makes its view and applies [attrs]. */
    @Suppress("UNCHECKED_CAST")
    fun <C : WXComponent<*>> create(type: String, activity: WeexActivity, attrs: Map<String, Any> = emptyMap(),
                                    events: Set<String> = emptySet(), view: Boolean = true): C {
        // Reflection on the registered class means the type name a page uses picks the class; the
        // parent is null and the ref is always "1".
        val component = WXSDKEngine.getComponentClass(type)!!
            .getConstructor(WXSDKInstance::class.java, WXVContainer::class.java, BasicComponentData::class.java)
            .newInstance(activity.mWXSDKInstance, null, BasicComponentData<View>("1", type, attrs, emptyMap(), events)) as C
        if (view) {
            component.createView()
            // Gives the host view a fixed 300 by 400 size inside the activity's content view.
            activity.findViewById<ViewGroup>(android.R.id.content).addView(component.hostView, 300, 400)
            advance(20)
            // Attributes are applied to the view only when one was made; with view false they
            // exist only as the component's construction data.
            component.updateProperties(attrs)
        }
        return component
    }

    /** Moves the main looper's clock on by [ms], running what falls due. */
    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * MediaInfo takes the length and a 100 ms preparation delay, keyed by the url's DataSource so
     * a player given that url finds them.
     */
    fun media(url: String, duration: Int = 3000): ShadowMediaPlayer.MediaInfo =
        ShadowMediaPlayer.MediaInfo(duration, 100).also { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), it) }

    val WXComponent<*>.fired get() = firedEvents.map { it.key to it.value }
}
