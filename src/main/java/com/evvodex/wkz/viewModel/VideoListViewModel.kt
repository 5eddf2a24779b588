/*
 * Debounces like and save actions on short videos. videoOption stores the caller's callback under
 * a unique tag and posts a handler message, keyed by the option's ordinal, that fires after
 * MSG_DELAY. When the message fires, the handler runs the matching suspend request in a coroutine,
 * passes the result to the callback, and then removes the callback from optionCallbacks. A newer
 * option from the same group, posted before the delay ends, removes the older pending message, so
 * only the latest action in a quick toggle is sent.
 */
package com.evvodex.wkz.viewModel

import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.widget.Toast

import com.evvodex.wkz.model.OptionResult
import com.evvodex.wkz.model.ShortVideo
import com.evvodex.wkz.model.apiAbout.createCallBack
import com.evvodex.wkz.ui.adapter.VideoListAdapter.Option
import com.evvodex.wkz.weex.application.WeexApplication

import kotlinx.coroutines.launch

import org.xutils.common.util.LogUtil

class VideoListViewModel : BaseViewModel() {
    //存取tag的
    internal val optionCallbacks= mutableMapOf<String,(rid:String,option:Option,isSucc:Boolean)->Unit>()
    /**
     * The tag joins the ordinal, videoId and current millis; for example, ordinal 1, video "v9"
     * and time 1000 give "1v91000". This keeps repeated taps on the same video apart.
     */
    private fun createCallbackTag(option:Option,shortVideo: ShortVideo)=
            option.ordinal.toString()+shortVideo.videoId+System.currentTimeMillis()

    private val saveGroup by lazy { listOf(Option.SAVE,Option.SAVE_CANCEL) }
    private val likeGroup by lazy { listOf(Option.LIKE,Option.LIKE_CANCEL) }
    //判断和上一个操作的关系
    internal var lastOption=Option.NONE
    companion object {
        const val MSG_DELAY= 200L
    }
    private val handler=  Handler(object : Handler.Callback {
        override fun handleMessage(msg: android.os.Message): Boolean {
            // Reset here so that an option arriving after this message has fired does not try to
            // cancel it.
            lastOption=Option.NONE
            val bundle=msg.data
            val tag=bundle.getString("tag")
            val myCallBack=optionCallbacks.get(tag)
            val rId=bundle.getString("rId")
            // When rId is null, no request is made.
            rId?.let { id->
                val what=msg.what
                LogUtil.d("what  tag"+what+"   ")
                // The tag is removed only after the suspend call returns.
                launch{
                    when(what){
                        Option.LIKE.ordinal-> like(id.trim(),myCallBack)
                        Option.LIKE_CANCEL.ordinal-> likeCancel(id.trim(),myCallBack)
                        Option.SAVE.ordinal-> save(id.trim(),myCallBack)
                        Option.SAVE_CANCEL.ordinal-> saveCancel(id.trim(),myCallBack)
                    }
                    //执行完毕 就移除callback缓存
                    optionCallbacks.remove(tag)
                }
            }
            return true
        }
    })
    fun videoOption(option: Option,shortVideo:ShortVideo,callback:((rid:String,option:Option,isSucc:Boolean)->Unit)){
        val tag=createCallbackTag(option,shortVideo)
        optionCallbacks.put(tag,callback)
        // && binds tighter than ||. Removal therefore needs the current and last options to be in
        // the same group: LIKE then LIKE_CANCEL matches, LIKE then SAVE does not.
        if(likeGroup.contains(option)&&likeGroup.contains(lastOption)||
                saveGroup.contains(option)&&saveGroup.contains(lastOption)){
            handler.removeMessages(lastOption.ordinal)
        }
        lastOption=option
        val msg=android.os.Message()
        msg.what=option.ordinal
        val bundle=Bundle()

        bundle.putString("tag",tag)
        // The handler reads only "tag" and "rId", not this value.
        bundle.putString("vId",shortVideo.videoId)
        bundle.putString("rId",shortVideo.cawnewsuid)
        msg.data=bundle
        handler.sendMessageDelayed(msg, VideoListViewModel.MSG_DELAY)
    }

    //  这里的动作是一样的 以后需要改来改去的话 得分开
    internal suspend fun save(rId:String, doNext:((rid:String,option:Option,isSucc:Boolean)->Unit)?){
        tryNet {
            var result=tokenApi.saveVideo(rId).createCallBack()
            // The callback runs before the toast is shown. The Option passed here is the only
            // thing that tells save apart from saveCancel.
            doNext?.invoke(rId,Option.SAVE,isSuccess(result))
            showResult(result,"收藏")
        }
    }

    //  这里的动作是一样的 以后需要改来改去的话 得分开
    internal suspend fun saveCancel(rId:String, doNext:((rid:String,option:Option,isSucc:Boolean)->Unit)?){
        tryNet {
            var result=tokenApi.saveVideo(rId).createCallBack()
            doNext?.invoke(rId,Option.SAVE_CANCEL,isSuccess(result))
            showResult(result,"取消")
        }
    }

    //  这里的动作是一样的 以后需要改来改去的话 得分开
    internal suspend fun like(rId:String, doNext:((rid:String,option:Option,isSucc:Boolean)->Unit)?){
        tryNet {
            var result=tokenApi.likeVideo(rId).createCallBack()
            doNext?.invoke(rId,Option.LIKE,isSuccess(result))
        }
    }

    internal suspend fun likeCancel(rId:String, doNext:((rid:String,option:Option,isSucc:Boolean)->Unit)?){
        tryNet {
            var result=tokenApi.likeVideo(rId).createCallBack()
            doNext?.invoke(rId,Option.LIKE_CANCEL,isSuccess(result))
        }
    }

    /**
     * A result succeeds only when its code is 0; showResult uses the same test.
     */
    private fun isSuccess(result: OptionResult):Boolean{
        return result.code==0
    }

    private fun showResult(result: OptionResult,optionName:String){
        centerToast("${optionName}${if(result.code==0) "成功" else "失败"}" )
    }

    private fun centerToast(msg: String) {
        // This requires WeexApplication.application to be set; the !! throws otherwise.
        val toast = Toast.makeText(WeexApplication.application!!.applicationContext, msg, Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

}
