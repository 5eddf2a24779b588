/*
 * JNI part of PcmMp3EncodeNative (library "mp3lame"): encodes 16-bit PCM into MP3 frames
 * with Debian's libmp3lame. One encoder per process, as the Java class holds no handle.
 */
#include <jni.h>
#include <lame/lame.h>

static lame_global_flags *lame = NULL;

JNIEXPORT void JNICALL
Java_com_evvodex_wkz_weex_medialoader_pcmmp3_PcmMp3EncodeNative_init(JNIEnv *env, jobject thiz,
        jint channel, jint samplerate, jint bitRate) {
    if (lame != NULL) lame_close(lame);
    lame = lame_init();
    lame_set_num_channels(lame, channel);
    lame_set_in_samplerate(lame, samplerate);
    lame_set_out_samplerate(lame, samplerate);
    lame_set_brate(lame, bitRate);
    lame_set_mode(lame, channel == 1 ? MONO : STEREO);
    lame_init_params(lame);
}

JNIEXPORT jbyteArray JNICALL
Java_com_evvodex_wkz_weex_medialoader_pcmmp3_PcmMp3EncodeNative_encode(JNIEnv *env, jobject thiz,
        jshortArray buffer, jint samples) {
    if (lame == NULL || samples <= 0) return (*env)->NewByteArray(env, 0);
    int size = (int) (1.25 * samples + 7200);
    unsigned char out[size];
    jshort *pcm = (*env)->GetShortArrayElements(env, buffer, NULL);
    int n = lame_encode_buffer(lame, pcm, pcm, samples, out, size);
    (*env)->ReleaseShortArrayElements(env, buffer, pcm, JNI_ABORT);
    if (n < 0) n = 0;
    jbyteArray result = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, result, 0, n, (jbyte *) out);
    return result;
}

JNIEXPORT void JNICALL
Java_com_evvodex_wkz_weex_medialoader_pcmmp3_PcmMp3EncodeNative_destroy(JNIEnv *env, jobject thiz) {
    if (lame != NULL) lame_close(lame);
    lame = NULL;
}
