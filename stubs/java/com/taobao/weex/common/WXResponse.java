// Stand-in for the Weex SDK's WXResponse: what an http adapter answers a WXRequest with.
package com.taobao.weex.common;

public class WXResponse {
    public String statusCode;
    public byte[] originalData;
    public String data;
    public String errorCode;
    public String errorMsg;
}
