package com.evvodex.wkz.constants

import com.evvodex.wkz.weex.application.WeexApplication

import java.io.File

/**
 * Key of the member account in the JSON map stored under "tokenInfo"; that account is bound as the
 * push account. Not const, so Java reads it through ConstantsKt.getMEMACCNO().
 */
val MEMACCNO: String = "MEMACCNO"

/**
 * Absolute directory of the cached JS bundles, under the app's cache dir. Read on each access, so
 * the application must be created first.
 */
val JS_CACHE_DIR: String
    get() = WeexApplication.application!!.cacheDir.absolutePath + File.separator + "js"

/**
 * When true, pages are loaded from local storage as file:// URLs.
 */
val FROM_SD: Boolean = false
