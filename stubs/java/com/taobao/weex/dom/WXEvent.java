// Stand-in for the Weex SDK's WXEvent: the event names a page listens to on a component.
package com.taobao.weex.dom;

import java.util.Collection;
import java.util.HashSet;

public class WXEvent extends HashSet<String> {

    public WXEvent(Collection<String> events) {
        if (events != null) {
            addAll(events);
        }
    }
}
