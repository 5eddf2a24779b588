/*
 * Plain holder pairing a file id string with a file URL string, read and written directly.
 */
package com.evvodex.wkz.weex.http.result;

public class FileInfo {
    public String file_id;
    public String file_url;
}
