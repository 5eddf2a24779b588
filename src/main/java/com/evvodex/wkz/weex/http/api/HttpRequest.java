/*
 * A POST request that carries one of three bodies, fixed by the constructor used: URL-encoded form
 * pairs, a JSON string, or multipart text fields plus files. executeHttpRequest reads the
 * listener's type argument and passes this request and that type to ThreadPool.
 * executeHttpRequestAsynchronous then builds the body, sends it and turns the reply into an
 * HttpResponse, writing requestCode, requestMsg and responseJson along the way. The callback
 * stamps the response with the caller's mark and the URL, then hands it to
 * interceptRequestResults, which chooses between the listener's success and failure methods.
 * Because the body is built only at send time, body errors arrive as failure responses rather than
 * exceptions.
 */
package com.evvodex.wkz.weex.http.api;

import com.evvodex.wkz.weex.util.Logger;
import com.evvodex.wkz.weex.util.ThreadPool;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class HttpRequest extends HttpPost implements HttpBaseConfig {

    /**
     * Body kinds: each constructor sets one, and setEntityData and the read-timeout choice branch
     * on it.
     */
    private static final int REQUEST_TYPE_PARAMETER = 0;
    private static final int REQUEST_TYPE_JSON = 1;
    private static final int REQUEST_TYPE_FILE = 2;
    //参数类型，0为param，1json，2文件
    private int requestType = REQUEST_TYPE_PARAMETER;

    //链接超时，default为5秒
    private static final int CONNECTION_TIMEOUT = 5000;
    //数据传输超时，default为5秒
    private static final int SO_TIMEOUT = 5000;


    //记录请求
    private int requestCode;
    /**
     * Paired with requestCode when no parsed body is available, e.g. the service-error prefix
     * followed by the HTTP status.
     */
    private String requestMsg;
    /**
     * Kept so the logs and each response's requestType can show the target address.
     */
    private String url;

    //记录服务端返回的结果
    protected String responseJson;

    /**
     * Form pairs, used only for REQUEST_TYPE_PARAMETER.
     */
    private List<BasicNameValuePair> parameters;
    /**
     * JSON body, used only for REQUEST_TYPE_JSON.
     */
    private String requestJson;
    /**
     * Files and text fields for REQUEST_TYPE_FILE; either may be null, but not both.
     */
    private List<File> files;
    private Map<String, String> parametersMap;

    /**
     * Builds a form POST. A null list is rejected, but an empty one is accepted and sends an empty
     * form. A blank URL throws at once.
     */
    public HttpRequest(String url, List<BasicNameValuePair> parameters) {
        super();
        if (url == null || url.trim().length() == 0) {
            throw new RuntimeException("url can not null !");
        }

        if (parameters == null) {
            throw new RuntimeException("parameters object can not null !");
        }

        this.requestType = REQUEST_TYPE_PARAMETER;
        this.parameters = parameters;
        setUrl(url);
        setHeaderData();
    }

    /**
     * Builds a JSON POST. The JSON must be non-blank, though its syntax is not checked here.
     */
    public HttpRequest(String url, String jsonMsg) {
        super();
        if (url == null || url.trim().length() == 0) {
            throw new RuntimeException("url can not null !");
        }

        if (jsonMsg == null || jsonMsg.trim().length() == 0) {
            throw new RuntimeException("json can not null !");
        }

        this.requestType = REQUEST_TYPE_JSON;
        this.requestJson = jsonMsg;

        setUrl(url);
        setHeaderData();
    }

    /**
     * Builds a multipart POST. An empty map or an empty list counts as non-null and passes the
     * check.
     */
    public HttpRequest(String url, Map<String, String> parametersMap,
                       List<File> files) {
        super();
        if (url == null || url.trim().length() == 0) {
            throw new RuntimeException("url can not null !");
        }


        if (parametersMap == null && files == null) {
            throw new RuntimeException(
                    "parameters and files can not all be null !");
        }

        this.requestType = REQUEST_TYPE_FILE;
        this.parametersMap = parametersMap;

        this.files = files;

        setUrl(url);
        setHeaderData();
    }

    /**
     * URI.create throws IllegalArgumentException for a malformed address, so a bad URL fails
     * inside the constructor.
     */
    private void setUrl(String url) {
        this.url = url;
        super.setURI(URI.create(url));
    }

    /**
     * Called at the end of every constructor; a subclass may override it to add further headers.
     */
    protected void setHeaderData() {

        addHeader("device-type", "Android");
    }

    /**
     * Returns this so that several headers can be chained before executeHttpRequest.
     */
    public HttpRequest addHeaderThis(String name, String value) {
        super.addHeader(name, value);

        return this;
    }

    /**
     * Uses mark 0; callers that need to tell responses apart should use the overload with a mark.
     */
    public <T> void executeHttpRequest(final HttpConnectListener<T> listener) {
        executeHttpRequest(0, listener);
    }

    public <T> void executeHttpRequest(final int requestMark, final HttpConnectListener<T> listener) {
        Type type = null;

        if (listener != null) {
            // The listener's direct superclass must be a parameterized HttpConnectListener. For
            // example, new HttpConnectListener<User>(){} yields User; otherwise this cast throws.
            // A null listener leaves type null, so data is not converted.
            ParameterizedType t = (ParameterizedType) listener.getClass().getGenericSuperclass();
            Type[] typeParameters = t.getActualTypeArguments();
            if (typeParameters != null && typeParameters.length > 0) {
                type = typeParameters[0];
            }
        }
        //使用一个线程池来执行请求
        ThreadPool.executorMethod(new ThreadPool.ThreadPoolMethodCallBack() {
            @Override
            public void callBack(String method, Object data) {
                // Anything other than an HttpResponse, including null, is dropped and the listener
                // is never called.
                if (data == null || !(data instanceof HttpResponse)) {
                    return;
                }
                HttpResponse response = (HttpResponse<T>) data;
                response.setRequestMark(requestMark);
                // The response's requestType field receives the URL, not the body kind.
                response.setRequestType(url);
                interceptRequestResults(response, listener);
            }
        }, this, "executeHttpRequestAsynchronous", type);
    }

    /**
     * At most one branch applies, since requestType holds a single value. If none yields an
     * entity, the thrown UnsupportedEncodingException is mapped to ERROR_CODE_PARAMETERS by
     * executeHttpRequestAsynchronous.
     */
    private void setEntityData() throws UnsupportedEncodingException {
        log(url);
        HttpEntity entity = null;
        if (requestType == REQUEST_TYPE_PARAMETER && parameters != null) {
            entity = setEntityDataNormalParameter(parameters);
        }
        if (requestType == REQUEST_TYPE_JSON && requestJson != null) {
            entity = setEntityDataJsonParameter(requestJson);
        }
        if (requestType == REQUEST_TYPE_FILE && (parametersMap != null || files != null)) {
            entity = setEntityDataFileParameter(parametersMap, files);
        }

        if (entity == null) {
            throw new UnsupportedEncodingException("entity is null");
        }
        setEntity(entity);
    }


    protected HttpEntity setEntityDataNormalParameter(List<BasicNameValuePair> parameters)
            throws UnsupportedEncodingException {
        UrlEncodedFormEntity entity;
        // Encodes the pairs as an application/x-www-form-urlencoded body in UTF-8; each pair is
        // then logged in plain form.
        entity = new UrlEncodedFormEntity(parameters, "UTF-8");
        for (BasicNameValuePair basicNameValuePair : parameters) {
            log(basicNameValuePair.getName() + ":" + basicNameValuePair.getValue());
        }
        return entity;
    }

    protected HttpEntity setEntityDataJsonParameter(String requestJson)
            throws UnsupportedEncodingException {
        // 实体构建
        StringEntity stringEntity;
        stringEntity = new StringEntity(requestJson, "UTF-8");
        // Replaces the content type set by the constructor with application/json.
        stringEntity.setContentType("application/json");

        log("json:" + requestJson);
        return stringEntity;
    }

    protected HttpEntity setEntityDataFileParameter(Map<String, String> parametersMap, List<File> files)
            throws UnsupportedEncodingException {
        MultipartEntity entity = new MultipartEntity(
                HttpMultipartMode.BROWSER_COMPATIBLE);


        if (parametersMap != null) {
            for (String key : parametersMap.keySet()) {
                // Each map entry becomes a UTF-8 text part named by its key.
                entity.addPart(key, new StringBody(
                        parametersMap.get(key), Charset.forName("UTF-8")));
                log(key + ":" + parametersMap.get(key));
            }
        }

        if (files != null) {
            for (File file : files) {
                // Every file uses the part name files, so several files arrive under one field.
                entity.addPart("files", new FileBody(file));
                log("files:" + file.getAbsolutePath());
            }
        }

        return entity;
    }

    protected HttpResponse<?> executeHttpRequestAsynchronous(Type type) {

        HttpResponse<?> response = null;
        // A new client is created per call, so no connection or cookie state carries over between
        // requests.
        DefaultHttpClient mHttpClient = new DefaultHttpClient();

        mHttpClient.getParams().setParameter(
                CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);

        //上传文件时使用更长的数据传输超时
        if (requestType == REQUEST_TYPE_FILE) {
            // File uploads allow 600 * 1000 = 600000 ms (ten minutes) of read timeout, instead of
            // the 5000 ms used for other bodies.
            mHttpClient.getParams().setParameter(
                    CoreConnectionPNames.SO_TIMEOUT, 600 * 1000);
        } else {
            mHttpClient.getParams().setParameter(
                    CoreConnectionPNames.SO_TIMEOUT, SO_TIMEOUT);
        }


        try {
            // The body is built here on the worker thread, so a missing entity shows up as a
            // parameter-error response.
            setEntityData();
            org.apache.http.HttpResponse mHttpResponse = mHttpClient.execute(this);

            // requestCode holds the HTTP status until a parse result replaces it.
            requestCode = mHttpResponse.getStatusLine().getStatusCode();
            responseJson = mHttpResponse.getEntity() == null ? null : EntityUtils.toString(mHttpResponse.getEntity(), "UTF-8");
            // With an empty or missing body, response stays null and the fallback below reports the
            // HTTP status, e.g. 502 gives requestCode 502.
            if (responseJson == null || responseJson.length() == 0) {
                requestMsg = ERROR_MES_SERVICE + requestCode;

                log(url);
                log("StatusCode:" + requestCode + "; ResponseResult:" + responseJson);
            } else {
                log(url);
                log(responseJson);

                response = getHttpBaseResponsefromJson(type);
                if (response == null) {
                    // An unreadable body gets code 10003, with the raw text attached so a listener
                    // can still inspect it.
                    requestCode = ERROR_CODE_PARSE;
                    requestMsg = ERROR_MES_PARSE;
                    response = new HttpResponse();
                    response.setRequestCode(requestCode);
                    response.setRequestMsg(requestMsg);
                    response.setResponseJson(responseJson);
                } else {
                    // Any body Gson can read counts as success at this level, whatever the HTTP
                    // status. For example, a 500 with a JSON body still gets 200 here; the
                    // server's own status is judged later in interceptRequestResults.
                    response.setRequestCode(ERROR_NONE);
                    response.setRequestMsg(ERROR_MES_NONE);
                }
            }

        } catch (UnsupportedEncodingException e) {
            // Reached from setEntityData's null entity or from an encoding failure. As a subclass
            // of IOException, this clause must come before the IOException one for the code to
            // compile.
            e.printStackTrace();
            requestCode = ERROR_CODE_PARAMETERS;
            requestMsg = ERROR_MES_PARAMETERS;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            // ClientProtocolException and other IOExceptions, such as timeouts, both map to 10002.
            requestCode = ERROR_CODE_REQUEST;
            requestMsg = ERROR_MES_REQUEST;
        } catch (IOException e) {
            e.printStackTrace();
            requestCode = ERROR_CODE_REQUEST;
            requestMsg = ERROR_MES_REQUEST;
        } finally {
            // Runs on every path and aborts this request, releasing its connection.
            abort();
        }


        // Also covers the exception paths; here only the code and message are set and no
        // responseJson is attached.
        if (response == null) {
            response = new HttpResponse();
            response.setRequestCode(requestCode);
            response.setRequestMsg(requestMsg);
        }
        return response;
    }

    private boolean isServiceError() {

        return requestCode != ERROR_NONE;
    }

    protected HttpResponse<?> getHttpBaseResponsefromJson(Type type) {

        if (responseJson == null) {
            return null;
        }
        HttpResponse<?> response = null;
        try {
            // The body is parsed as a raw HttpResponse, so status, message and data come from keys
            // of those names. data holds Gson's generic maps, lists or primitives until
            // parsingData converts it.
            response = new Gson().fromJson(responseJson, HttpResponse.class);
            // Without a type, data stays generic and responseJson is not attached.
            if (response != null && type != null) {
                response.parsingData(type);
                response.setResponseJson(responseJson);
            }
        } catch (Exception e) {
            // Malformed JSON is printed and yields null, which the caller reports as
            // ERROR_CODE_PARSE.
            e.printStackTrace();
        }

        return response;
    }

    protected <T> void interceptRequestResults(HttpResponse<T> response, HttpConnectListener<T> listener) {

        // A true from onRequestIntercept, or a null listener, ends delivery here.
        if (listener != null && !listener.onRequestIntercept(response)) {
            //判断请求成功还是失败
            if (response.getRequestCode() != ERROR_NONE) {
                // A code other than 200 here is a local or HTTP-level failure and keeps its own
                // code, e.g. 10002 after a timeout.
                listener.onRequestFailure(response);
            } else {
                //应用后台返回正确
                response.setRequestCode(response.getCode());
                response.setRequestMsg(response.getInfo());
                if (response.getRequestCode() == 0) {
                    listener.onRequestSucceed(response);
                } else {
                    listener.onRequestFailure(response);
                }
            }
        }
    }

    /**
     * Splits long messages into 3000-character pieces for Logger. For example, 7000 characters are
     * logged as 0-3000, 3000-6000 and 6000-7000, while exactly 3000 are logged in one call. Null
     * is ignored.
     */
    private void log(String msg) {
        if (msg == null) {
            return;
        }
        int strLength = msg.length();
        int start = 0;
        int end = 3000;
        if(strLength > end) {
            while(start < strLength) {
                if (end > strLength) {
                    end = strLength;
                    Logger.i(this, msg.substring(start, end));
                    start = end;
                } else {
                    Logger.i(this, msg.substring(start, end));
                    start = end;
                    end = start + 3000;
                }
            }
        }else{
            Logger.i(this, msg);
        }
    }
}
