// Stand-in for the Aliyun VOD upload SDK's VodInfo: the title given with a file to upload.
package com.alibaba.sdk.android.vod.upload.model;

public class VodInfo {
    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
