/*
 * Music track record whose path() names an .mp3 file under the app cache's music folder.
 */
package com.evvodex.wkz.model

import com.evvodex.wkz.weex.application.WeexApplication

import java.io.File

data class Music(
        val musicfileurl: String?,
        val musicid: Int,
        val musicname: String?,
        val musictag: String?,
        val musictime: Int,
        val musictype: String?,
        val musictypename: String?,
        val musicuse: Int,
        val playURL:String?,
        val singer: String?,
        val sortby: Int
) : FileImp{
    override fun path(): String {
        // The file name is playURL's hashCode, so equal URLs share one file; a null URL gives
        // "0.mp3". WeexApplication.application must already be set, or this throws.
        return WeexApplication.application!!.cacheDir.path + File.separator +"music"+File.separator+
                "${playURL?.hashCode()?:0}"+".mp3"
    }
}
