/*
 * Immutable file record with string id, name, URL, size and type, plus an untyped checksum.
 */
package com.evvodex.wkz.model

data class FileResultData(
        val file_id: String,
        val file_name: String,
        val file_url: String,
        val filemd5: Any,
        val filesize: String,
        val filetype: String
)
