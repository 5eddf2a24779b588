/*
 * Exception carrying a string code and message; code "401" means token timeout.
 */
package com.evvodex.wkz.model

data class ErrorResult(
        var errorCode:String = "-1",
        var errorMsg:String = "网络异常"):Exception(){

    fun isTokenTimeOut():Boolean{
        return errorCode == "401"
    }
}
