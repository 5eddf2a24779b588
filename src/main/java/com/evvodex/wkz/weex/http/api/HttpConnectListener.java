package com.evvodex.wkz.weex.http.api;

/**
 * Subclass with a concrete T; HttpRequest reads T reflectively to convert the data field.
 */
public abstract class HttpConnectListener<T> {

    /**
     * 当请求得到响应
     * @param response
     */
    public void onRequestSucceed(HttpResponse<T> response){

    }

    /**
     * 当请求不成功
     * @param response
     */
    public void onRequestFailure(HttpResponse<T> response){

    }

    /**
     * 当收到响应，对结果的拦截
     * @param response
     * @return 返回true，请求结果就不往下传递
     */
    public boolean onRequestIntercept(HttpResponse<T> response){
        return false;
    }
}
