/*
 * Record whose id and nullable account are fixed; name, comeFrom and profile can change.
 */
package com.evvodex.wkz.model

data class FireMan(
        val id:String,
        var name:String,
        var comeFrom: String?,
        var profile:String?,
        val  account :String?
)
