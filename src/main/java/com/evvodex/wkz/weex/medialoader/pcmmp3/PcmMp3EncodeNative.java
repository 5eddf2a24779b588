/*
 * Loads the native mp3lame library on first use of the class and exposes native init, encode and
 * destroy, which VoiceRecord calls in that order for each recording.
 */
package com.evvodex.wkz.weex.medialoader.pcmmp3;

public class PcmMp3EncodeNative {


    static {
        System.loadLibrary("mp3lame");
    }

    public native void init(int channel,int samplerate,int bitRate);

    /**
     *  编码
     */
    public native byte[] encode(short[] buffer, int samples);

    public native void destroy();
}
