// Stand-in for the Weex SDK's WXStyle: a component's styles as the page gave them.
package com.taobao.weex.dom;

import java.util.HashMap;
import java.util.Map;

public class WXStyle extends HashMap<String, Object> {

    public WXStyle(Map<String, Object> styles) {
        if (styles != null) {
            putAll(styles);
        }
    }

    /** The "filter" style, e.g. "blur(10px)", or null. */
    public String getBlur() {
        Object filter = get("filter");
        return filter == null ? null : filter.toString();
    }
}
