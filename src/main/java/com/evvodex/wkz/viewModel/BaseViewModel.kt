/*
 * Runs network calls in coroutines on the main scope and turns any failure into an ErrorResult
 * posted to errorLiveData. Subclasses pass suspend blocks to tryNet, usually calling the lazily
 * built tokenApi, and may keep a jsCallback for answering script calls. On failure the optional
 * doFail hook runs first, then the error is logged and classified before it is posted.
 */
package com.evvodex.wkz.viewModel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.evvodex.wkz.model.ErrorResult
import com.evvodex.wkz.model.apiAbout.ApiHelper
import com.evvodex.wkz.model.apiAbout.WithTokenApi
import com.taobao.weex.bridge.JSCallback

import java.net.ConnectException
import java.text.ParseException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import org.xutils.common.util.LogUtil

import retrofit2.HttpException

open class BaseViewModel : ViewModel(),CoroutineScope by MainScope() {
    var jsCallback: JSCallback? = null
    val tokenApi: WithTokenApi by lazy {
        ApiHelper.createTokenApi()
    }

    val errorLiveData: MutableLiveData<ErrorResult> by lazy {
        MutableLiveData<ErrorResult>()
    }



    /**
     * Each call launches its own coroutine, and only an exception thrown inside func reaches the
     * handler below.
     */
    fun tryNet(doFail:((Throwable)-> Unit)?=null,func: suspend () -> Unit) {
        launch {
            try {
                func.invoke()
            } catch (t: Throwable) {
                // Connection errors and unclassified errors keep this code "-1" and its default
                // message.
                var result = ErrorResult("-1", "网络异常")
                doFail?.invoke(t)

                t.printStackTrace()
                LogUtil.e(t.message.toString())

                when (t) {
                    is ConnectException -> {

                        //网络连接异常
                    }

                    is HttpException -> {

                        // For example, a 503 gives code "503" with the server message, a 404 gets
                        // the request message, and a 302 keeps the default message.
                        result.errorCode = "${t.code()}"

                        //服务器异常
                        if (t.code() in 500..Int.MAX_VALUE) {
                            result.errorMsg = "服务器内部异常"
                            LogUtil.e("${t.code()}服务器内部异常")
                        }

                        //请求异常
                        else if (t.code() in 400..499) {
                            result.errorMsg = "请求异常"
                            LogUtil.e("${t.code()}请求异常")
                        }

                        //网络异常
                        else {
                            LogUtil.e("${t.code()}网络异常")
                        }

                    }

                    is ParseException -> {

                        result.errorMsg = "数据异常"
                        LogUtil.e("${t}数据异常")
                    }

                    else -> {

                        LogUtil.e("${t}网络异常")
                    }
                }

                errorLiveData.postValue(result)
            }


        }


    }


}
