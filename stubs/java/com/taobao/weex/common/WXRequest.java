// Stand-in for the Weex SDK's WXRequest: what the engine asks its http adapter to fetch.
package com.taobao.weex.common;

import java.util.Map;

public class WXRequest {
    public String url;
    public String method;
    public String body;
    public Map<String, String> paramMap;
    public int timeoutMs = 3000;
}
