/*
 * Records audio on its own thread, passes each buffer through the native encoder and writes the
 * returned bytes to a file, reporting status codes and throttled loudness values to a callback. A
 * single static instance links the static calls: startRecord builds it, maps the caller's quality
 * number to a preset and starts the thread, while stopRecord only sets a volatile flag that the
 * read loop polls. run() owns the recorder, the encoder and the stream, and its finally block
 * releases them and clears audioRecord, which the static methods check to tell whether a recording
 * is still live.
 */
package com.evvodex.wkz.weex.medialoader.pcmmp3;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class VoiceRecord extends Thread {
    /**
     * 语音质量参数信息
     */
    public static final int QUALITY_HIGH = 800000000;// 高：采样率：44100  ；位深度：16；声道数：1
    public static final int QUALITY_MIDDLE = 800000001;// 中：采样率：16000  ；位深度：16；声道数：1
    public static final int QUALITY_LOW = 800000002;// 低：采样率：8000   ；位深度：16；声道数：1
    public static final int QUALITY_VERY_LOW = 800000003;// 极低：采样率：8000  ；位深度：8；声道数：1

    /**
     * A Thread can be started only once, so each recording needs a new instance; this field holds
     * the current one between startRecord and stopRecord.
     */
    private static VoiceRecord voiceRecord;

    private VoiceRecordCallBack voiceRecordCallBack;

    /**
     * audioRecord is non-null only between run() creating it and its finally block releasing it.
     * While it is set, or the old thread has not yet created it, the old run is asked to stop, the
     * caller gets RECORD_LAST_TIME_NO_STOP and no new recording starts.
     */
    public static void startRecord(String outputPath, int quality, VoiceRecordCallBack voiceRecordCallBack) {
        if (voiceRecord != null) {
            if (voiceRecord.audioRecord != null || voiceRecord.isAlive()) {
                if (!voiceRecord.setToStopped) {
                    voiceRecord.stopRecording();
                }
                if (voiceRecordCallBack != null) {
                    voiceRecordCallBack.callBack(VoiceRecordCallBack.RECORD_LAST_TIME_NO_STOP, "上次录音未终止");
                }
                return;
            } else {
                // The previous thread has ended and released its recorder, so its object is
                // dropped and a fresh one is built below.
                voiceRecord = null;//正常流程
            }
        }
        if (voiceRecord == null) {
            try {
                // The constructor throws on a null path or on a file that cannot be created; the
                // assignment then never happens, voiceRecord stays null and RECORD_FILE_FAIL is
                // reported.
                voiceRecord = new VoiceRecord(outputPath);

                int recordQuality;
                // Mapping: 1 gives QUALITY_LOW (8000 Hz), 2 gives QUALITY_MIDDLE (16000 Hz), 3 or
                // more gives QUALITY_HIGH (44100 Hz), and 0 or any negative value gives
                // QUALITY_VERY_LOW (8000 Hz).
                if (quality > 0 && quality != 0) {
                    if (quality == 1) {
                        recordQuality = QUALITY_LOW;
                    } else if (quality == 2) {
                        recordQuality = QUALITY_MIDDLE;
                    } else {
                        recordQuality = QUALITY_HIGH;
                    }
                } else {
                    recordQuality = QUALITY_VERY_LOW;
                }
                voiceRecord.setQuality(recordQuality);

            } catch (Exception e) {
                e.printStackTrace();
                if (voiceRecordCallBack != null) {
                    voiceRecordCallBack.callBack(VoiceRecordCallBack.RECORD_FILE_FAIL, "创建音频文件失败");
                }
                return;
            }
        }
        voiceRecord.setVoiceRecordCallBack(voiceRecordCallBack);
        voiceRecord.startRecording();
    }

    /**
     * Stopping only sets a flag. The instance is cleared here only if run() has already released
     * audioRecord and ended, not while it is still starting; otherwise the next startRecord clears it.
     */
    public static void stopRecord() {
        if (voiceRecord != null) {
            if (!voiceRecord.setToStopped) {
                voiceRecord.stopRecording();
            }
            if (voiceRecord.audioRecord == null && !voiceRecord.isAlive()) {//正常流程
                voiceRecord = null;
            }
        }
    }

    private void setVoiceRecordCallBack(VoiceRecordCallBack voiceRecordCallBack) {
        this.voiceRecordCallBack = voiceRecordCallBack;
    }

    private PcmMp3EncodeNative pcmMp3EncodeNative;
    /**
     * 声音源    default：音频信源    MediaRecorder.AudioSource.DEFAULT
     * MIC       手机麦克风           MediaRecorder.AudioSource.MIC
     * VOICE_UPLINK
     * VOICE_DOWNLINK
     * VOICE_CALL      通话录音        MediaRecorder.AudioSource.VOICE_CALL
     * CAMCORDER       相机          MediaRecorder.AudioSource.CAMCORDER
     * VOICE_RECOGNITION   语音识别    MediaRecorder.AudioSource.VOICE_RECOGNITION
     * VOICE_COMMUNICATION
     */
    private int audioSource = MediaRecorder.AudioSource.MIC;
    /**
     * 采样率，不同的模式不同的采样率
     * 11025、16000、22050、44100
     */
    private int samplerate = 8000;
    /**
     * 声道数
     * AudioFormat.CHANNEL_IN_MONO 单声道  AudioFormat.CHANNEL_IN_STEREO 双声道
     */
    private int channel = AudioFormat.CHANNEL_IN_MONO;
    /**
     * 量化位数，表示最多用多少位来描述数字(如0~65536)
     */
    private int encoding = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * 采样缓存大小
     */
    private int bufferSize = AudioRecord.getMinBufferSize(samplerate, channel, encoding);

    /**
     * Sized from the 8000 Hz defaults when the object is built; setQuality replaces both
     * bufferSize and buffer for the chosen preset.
     */
    private short[] buffer = new short[bufferSize];

    // ---------------------------------- 下面的信息采用默认值处理 ---------------------------------
    private File file;

    private AudioRecord audioRecord;

    private int quality = QUALITY_VERY_LOW;
    /**
     * Written by the caller's thread and read by the recording loop, hence volatile; once set it
     * is never cleared, because every recording uses a new instance.
     */
    private volatile boolean setToStopped = false;

    private long samplingDecibelTime = 0;
    private long samplingDecibelTimeSpace = 10;//分贝探测时间间隔

    /**
     * Creates any missing parent folders and an empty file. A path without a parent makes
     * getParentFile return null, and that or any other failure is rethrown as a RuntimeException,
     * which startRecord turns into RECORD_FILE_FAIL.
     */
    private VoiceRecord(String outputPath) {
        if (outputPath == null) {
            throw new RuntimeException("输入路径不能为 null！");
        }
        file = new File(outputPath);
        try {
            if (!file.exists()) {
                //创建父文件路径
                File parentFile = file.getParentFile();
                //如果父文件不存在，创建父文件夹
                if (!parentFile.exists()) {
                    parentFile.mkdirs();
                }
                file.createNewFile();
            }
            if (!file.exists()) {
                throw new RuntimeException("文件路径不存在！");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("文件创建失败！");
        }
    }

    private void setAudioSource(int audioSource) {
        if (audioSource < 0 || audioSource > 8) {
            logE("未知声源！");
        } else {
            this.audioSource = audioSource;
        }
    }

    /**
     * 设置录制质量
     *
     * @param quality
     */
    private void setQuality(int quality) {
        this.quality = quality;
        // An unknown value is logged and keeps the previous rate, though it is still stored in
        // quality.
        switch (this.quality) {
            case QUALITY_HIGH:
                this.samplerate = 44100;
                this.channel = AudioFormat.CHANNEL_IN_MONO;
                this.encoding = AudioFormat.ENCODING_PCM_16BIT;
                logI("录音质量变更：高");
                break;
            case QUALITY_MIDDLE:
                this.samplerate = 16000;
                this.channel = AudioFormat.CHANNEL_IN_MONO;
                this.encoding = AudioFormat.ENCODING_PCM_16BIT;
                logI("录音质量变更：中");
                break;
            case QUALITY_LOW:
                this.samplerate = 8000;
                this.channel = AudioFormat.CHANNEL_IN_MONO;
                this.encoding = AudioFormat.ENCODING_PCM_16BIT;
                logI("录音质量变更：低");
                break;
            case QUALITY_VERY_LOW:
                this.samplerate = 8000;
                this.channel = AudioFormat.CHANNEL_IN_MONO;
                this.encoding = AudioFormat.ENCODING_PCM_16BIT;
                logI("录音质量变更：极低");
                break;
            default:
                logE("未知录音质量！");
        }
        // getMinBufferSize returns a byte count, or a negative error code; the same number becomes
        // the length of the short array and the byte size that run() hands to AudioRecord.
        bufferSize = AudioRecord.getMinBufferSize(samplerate, channel, encoding);
        buffer = new short[bufferSize];
    }

    private void startRecording() {
        start();
        logI("开始录音指令接受");
    }

    private void stopRecording() {
        setToStopped = true;
        logI("停止录音指令接受");
    }


    @Override
    public void run() {
        OutputStream out = null;
        try {
            pcmMp3EncodeNative = new PcmMp3EncodeNative();
            // audioRecord is assigned first, so the static methods see the recording as live. The
            // encoder gets one channel to match the mono input, and its last argument is 8 only
            // for QUALITY_VERY_LOW and 16 otherwise.
            audioRecord = new AudioRecord(audioSource, samplerate, channel, encoding, bufferSize);
            pcmMp3EncodeNative.init(1, samplerate, (quality == QUALITY_VERY_LOW) ? 8 : 16);

            // FileOutputStream truncates any existing file, so a reused path starts empty.
            out = new FileOutputStream(file);
            // If the recorder did not initialise, RECORD_NOT_READY is reported and the file stays
            // empty.
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                logI("开始录音...");
                if (voiceRecordCallBack != null) {
                    voiceRecordCallBack.callBack(VoiceRecordCallBack.RECORD_START, "开始录音");
                }
                //开始录制
                audioRecord.startRecording();

                int len = 0;
                // The flag is checked once per buffer, so a stop takes effect only after the
                // current blocking read returns and its data is written.
                while (!setToStopped) {
                    //录制大小
                    len = audioRecord.read(buffer, 0, buffer.length);
                    samplingDecibel(len, buffer);
                    out.write(pcmMp3EncodeNative.encode(buffer, len));

                }
                audioRecord.stop();
                logI("录音结束...");
                if (voiceRecordCallBack != null) {
                    voiceRecordCallBack.callBack(VoiceRecordCallBack.RECORD_STOP, "录音结束");
                }
                //刷新缓存
                out.flush();
                //关闭流
                out.close();
                pcmMp3EncodeNative.destroy();
            } else {
                logE("录音设备未准备到位");
                if (voiceRecordCallBack != null) {
                    voiceRecordCallBack.callBack(VoiceRecordCallBack.RECORD_NOT_READY, "录音设备未准备到位");
                }
            }
        } catch (Exception e) {
            logE("输出录音数据异常");
            e.printStackTrace();
            if (voiceRecordCallBack != null) {
                voiceRecordCallBack.callBack(VoiceRecordCallBack.RECORD_ERROR, "输出录音数据异常");
            }
        } finally {
            // The stream and the encoder are closed here too, for the not-ready and error paths.
            try {
                if (out != null) out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (pcmMp3EncodeNative != null) pcmMp3EncodeNative.destroy();
            try {
                // If the AudioRecord constructor threw, audioRecord is null here and the resulting
                // exception is reported as RECORD_RELEASE_ERROR; clearing the field lets
                // startRecord and stopRecord treat the recording as ended.
                audioRecord.release();
                audioRecord = null;
            } catch (Exception e) {
                logE("释放录音资源异常");
                e.printStackTrace();
                if (voiceRecordCallBack != null) {
                    voiceRecordCallBack.callBack(VoiceRecordCallBack.RECORD_RELEASE_ERROR, "释放录音资源异常");
                }
            }
        }
    }

    /**
     * Built while VoiceRecord is constructed, so it binds to the Looper of the thread that calls
     * startRecord; decibel callbacks run on that thread, not on the recording thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                if (voiceRecordCallBack != null) {
                    voiceRecordCallBack.decibel((double) msg.obj);
                }
            }
        }
    };

    /**
     * 探测分贝
     *
     * @param len     缓存内音频数据大小
     * @param arrShort 音频数据
     */
    private void samplingDecibel(final int len, final short[] arrShort) {
        long nowT = System.currentTimeMillis();
        // The slot start advances by the interval, not to the current time. If a value is sampled
        // at 1000 ms, the next comes at 1011 and the slot moves to 1010; after a 100 ms gap
        // between reads, each following buffer passes until the slot catches up.
        if ((nowT - samplingDecibelTime) > samplingDecibelTimeSpace) {
            if (samplingDecibelTime == 0) {
                samplingDecibelTime = nowT;
            } else {
                samplingDecibelTime += samplingDecibelTimeSpace;
            }

            // Only the len samples just read are summed; a failed or empty read gives no value.
            if (audioRecord != null && len > 0) {
                long v = 0;
                for (int i = 0; i < len; i++) {
                    // Each product fits in an int (at most 32768 squared, 1,073,741,824) and is
                    // summed into a long.
                    v = v + (arrShort[i] * arrShort[i]);
                }
                // This is the mean square in decibels: samples all of magnitude 100 give
                // 10·log10(10000) = 40, and an all-zero buffer gives negative infinity.
                double db = 10 * Math.log10(v / (double) len);

                handler.sendMessage(handler.obtainMessage(0, db));

                logI("分贝值：" + db);
            }
        }
    }

    private static final boolean showLog = true;

    private void logI(String msg) {
        if (showLog) {
            Log.i("语音录制", msg);
        }
    }

    private void logE(String msg) {
        if (showLog) {
            Log.e("语音录制", msg);
        }
    }

    /**
     * Non-negative codes mark a normal start and stop, negative ones mark failures. callBack runs
     * on the caller's thread for RECORD_LAST_TIME_NO_STOP and RECORD_FILE_FAIL and on the
     * recording thread for the rest, while decibel runs on the Handler's thread.
     */
    public interface VoiceRecordCallBack {
        int RECORD_START = 0;
        int RECORD_STOP = 1;
        int RECORD_LAST_TIME_NO_STOP = -2;
        int RECORD_NOT_READY = -3;
        int RECORD_ERROR = -4;
        int RECORD_RELEASE_ERROR = -5;
        int RECORD_FILE_FAIL = -1;

        //声音分贝值
        void decibel(double db);

        void callBack(int code, String msg);
    }
}
