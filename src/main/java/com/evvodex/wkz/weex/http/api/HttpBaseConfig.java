/*
 * Shared status codes and messages. 200 marks success, 10001 to 10003 are set by HttpRequest for
 * local failures, and ERROR_MES_SERVICE is a prefix that is followed by the HTTP status.
 */
package com.evvodex.wkz.weex.http.api;

public interface HttpBaseConfig {


    /**
     * 服务器返回成功状态码
     */
    int ERROR_NONE = 200;

    String ERROR_MES_NONE = "成功";

    /**
     * 构建请求参数错误
     */
    int ERROR_CODE_PARAMETERS = 10001;

    String ERROR_MES_PARAMETERS = "构建请求参数错误";
    /**
     * 请求服务器失败
     */
    int ERROR_CODE_REQUEST = 10002;
    String ERROR_MES_REQUEST = "请求服务器失败";

    /**
     * 请求服务器返回的数据解析错误
     */
    int ERROR_CODE_PARSE = 10003;

    String ERROR_MES_PARSE = "数据解析错误";

    /**
     * 服务器错误
     */
    String ERROR_MES_SERVICE = "服务器错误，状态码：";

    /**
     * 请求服务器后，异步消耗数据发生错误
     */
    int ERROR_CODE_CONSUME = 10004;

    String ERROR_MES_CONSUME = "内部错误";




}
