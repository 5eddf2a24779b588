// Stand-in for the Weex SDK's BasicComponentData: what a page declares for one component (ref,
// type, attributes, styles and the events it listens to). The host or a test builds it directly.
package com.taobao.weex.ui.action;

import android.view.View;

import com.taobao.weex.dom.WXAttr;
import com.taobao.weex.dom.WXEvent;
import com.taobao.weex.dom.WXStyle;

import java.util.Map;
import java.util.Set;

public class BasicComponentData<T extends View> {
    public final String ref;
    public final String type;
    private final WXAttr attrs;
    private final WXStyle styles;
    private final WXEvent events;

    public BasicComponentData(String ref, String type, Map<String, Object> attrs,
                              Map<String, Object> styles, Set<String> events) {
        this.ref = ref;
        this.type = type;
        this.attrs = new WXAttr(attrs);
        this.styles = new WXStyle(styles);
        this.events = new WXEvent(events);
    }

    public WXAttr getAttrs() {
        return attrs;
    }

    public WXStyle getStyles() {
        return styles;
    }

    public WXEvent getEvents() {
        return events;
    }
}
