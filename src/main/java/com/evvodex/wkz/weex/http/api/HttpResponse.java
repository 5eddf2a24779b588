/*
 * Holds the result of one request as handed to an HttpConnectListener. requestCode and requestMsg
 * start as HttpRequest's local outcome; when the transport succeeded, they are replaced by the
 * server's status and message. Gson fills status, message and data from body keys of those names.
 * requestMark and requestType are set by the request's callback before delivery.
 */
package com.evvodex.wkz.weex.http.api;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class HttpResponse<T> implements HttpBaseConfig{
    //服务器返回的请求状态码
    protected int requestCode;
    //服务器返回的请求状态信息
    protected String requestMsg;

    //用来标记请求
    protected int requestMark;
    /**
     * Holds the request URL, as set by HttpRequest's callback.
     */
    protected String requestType;

    //返回的数据内容
    protected int status;
    protected String message;
    protected T data;

    //记录服务端返回的结果
    protected String responseJson;

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public String getRequestMsg() {
        return requestMsg;
    }

    public void setRequestMsg(String requestMsg) {
        this.requestMsg = requestMsg;
    }

    public int getRequestMark() {
        return requestMark;
    }

    public void setRequestMark(int requestMark) {
        this.requestMark = requestMark;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public int getCode() {
        return status;
    }

    public String getInfo() {
        return message;
    }

    public void setResponseJson(String responseJson) {
        this.responseJson = responseJson;
    }

    public String getResponseJson() {
        return responseJson;
    }

    /**
     * Gson first reads data without knowing T, giving generic maps or lists. A round trip through
     * JSON with t rebuilds it as that type, e.g. a map becomes a User. Null data is left
     * unchanged.
     */
    public void parsingData(Type t) {
        if (data != null) {
            data = new Gson().fromJson(new Gson().toJson(data), t);
        }
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        // responseJson is left out of the text.
        return "HttpResponse{" +
                "requestCode=" + requestCode +
                ", requestMsg='" + requestMsg + '\'' +
                ", requestMark=" + requestMark +
                ", requestType='" + requestType + '\'' +
                ", status=" + status +
                ", message='" + message + '\'' +
                ", data=" + data +
                '}';
    }
}
