/*
 * Groups MediaFile entries that belong to one folder. Each constructor takes type, MIME_TYPE and
 * FIRST_DATA from the first file. The folder path and name come from that file's parent directory,
 * except in the named constructor, which uses the caller's name and leaves DATA null. Files are
 * kept in a private list, and num is recomputed from its size by the constructors and add only.
 */
package com.evvodex.wkz.weex.medialoader.bean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaFolder {

  public final int type;            //1图片，2音频，3视频
  public final String MIME_TYPE;    //第一个媒体文件的类型
  public final String DATA;         //文件夹的路径
  public final String DISPLAY_NAME; //文件夹的名字
  public int num;                   //该文件夹下总的媒体数量
  public String FIRST_DATA;         //第一个媒体文件的路径

  private List<MediaFile> mediaFiles;

  public MediaFolder(MediaFile file) {
    if(file == null) throw new RuntimeException("MediaFile can not null");
    type = file.type;
    MIME_TYPE = file.MIME_TYPE;
    FIRST_DATA = file.DATA;
    // For FIRST_DATA "/sdcard/DCIM/a.jpg" this gives DATA "/sdcard/DCIM" and DISPLAY_NAME "DCIM";
    // a path with no parent yields null here, and the next line throws.
    File dir = new File(FIRST_DATA).getParentFile();
    DATA = dir.getAbsolutePath();
    DISPLAY_NAME = dir.getName();
    mediaFiles = new ArrayList<>();
    mediaFiles.add(file);
    num = mediaFiles.size();
  }
  public MediaFolder(List<MediaFile> list) {
    if(list == null || list.size() == 0) throw new RuntimeException("List<MediaFile> can not empty");
    MediaFile file = list.get(0);
    type = file.type;
    MIME_TYPE = file.MIME_TYPE;
    FIRST_DATA = file.DATA;
    File dir = new File(FIRST_DATA).getParentFile();
    DATA = dir.getAbsolutePath();
    DISPLAY_NAME = dir.getName();
    mediaFiles = new ArrayList<>();
    mediaFiles.addAll(list);
    num = mediaFiles.size();
  }
  public MediaFolder(String pathName, List<MediaFile> list) {
    if(list == null || list.size() == 0) throw new RuntimeException("List<MediaFile> can not empty");
    MediaFile file = list.get(0);
    type = file.type;
    MIME_TYPE = file.MIME_TYPE;
    FIRST_DATA = file.DATA;
    new File(FIRST_DATA).getParentFile();
    DATA = null;
    DISPLAY_NAME = pathName;
    mediaFiles = new ArrayList<>();
    mediaFiles.addAll(list);
    num = mediaFiles.size();
  }

  public void add(MediaFile file) {
    if(file != null) {
      // The duplicate test runs only while exactly one file is held; MediaFile does not override
      // equals, so it matches only the same object.
      if(num == 1 && mediaFiles.contains(file)) return;
      mediaFiles.add(file);
      num = mediaFiles.size();
    }
  }

  public List<MediaFile> getMediaFiles() {
    return mediaFiles;
  }

  public void setMediaFiles(List<MediaFile> mediaFiles) {
    this.mediaFiles = mediaFiles;
  }
}
