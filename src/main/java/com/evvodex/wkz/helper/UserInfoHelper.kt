/*
 * Gives a per-install client id, which ApiHeaders sends as clientid.
 */
package com.evvodex.wkz.helper

import com.evvodex.wkz.weex.application.WeexApplication
import com.evvodex.wkz.weex.util.KeyStore

import java.util.UUID

object UserInfoHelper {
    /**
     * A random id made on first use and kept in the KeyStore under "customUUID", so it stays the
     * same for this install.
     */
    val customUUID: String by lazy {
        val keyStore = KeyStore.getInstance(WeexApplication.application!!)
        val stored = keyStore.get<String?>("customUUID", null)
        // An empty stored value counts as absent, so a new id is made and written over it.
        if (stored.isNullOrEmpty()) {
            UUID.randomUUID().toString().also { keyStore.put("customUUID", it) }
        } else stored
    }
}
