/*
 * Plain holder for one media entry's metadata: the constructor stores each argument in the
 * same-named public field without checks, and every field stays writable afterwards.
 */
package com.evvodex.wkz.weex.medialoader.bean;

public class MediaFile {

  public int type;             //1图片，2音频，3视频
  public String DATA;          //该媒体文件在手机中的路径
  public String DISPLAY_NAME;  //媒体名字
  public long DATE_ADDED;      //媒体添加到手机中的时间
  public long _ID;             //媒体id
  public long SIZE;            //媒体文件的大小，以字节为单位（bytes）
  public String MIME_TYPE;     //媒体文件的类型

  public int WIDTH;            //图片宽度（pixels）
  public int HEIGHT;           //图片高度（pixels）
  public long DURATION;        //视频的长度
  public long ALBUM_ID;         //如果是音频，该字段为该音频所属专辑id

  /**
   * Arguments follow field order, and several neighbours share a type (the ints WIDTH and HEIGHT,
   * the longs DATE_ADDED and _ID), so swapping them still compiles.
   */
  public MediaFile(int type, String DATA, String DISPLAY_NAME, long DATE_ADDED, long _ID,
      long SIZE, String MIME_TYPE, int WIDTH, int HEIGHT, long DURATION,
      long ALBUM_ID) {
    this.type = type;
    this.DATA = DATA;
    this.DISPLAY_NAME = DISPLAY_NAME;
    this.DATE_ADDED = DATE_ADDED;
    this._ID = _ID;
    this.SIZE = SIZE;
    this.MIME_TYPE = MIME_TYPE;
    this.WIDTH = WIDTH;
    this.HEIGHT = HEIGHT;
    this.DURATION = DURATION;
    this.ALBUM_ID = ALBUM_ID;
  }
}
