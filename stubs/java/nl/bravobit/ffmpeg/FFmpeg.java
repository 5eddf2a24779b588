// Stand-in for bravobit's FFmpeg: reports whether Debian's ffmpeg program (/usr/bin/ffmpeg) is
// there and runs ("ffmpeg -version" exits 0).
package nl.bravobit.ffmpeg;

import android.content.Context;

import java.io.InputStream;

public class FFmpeg {
    private static FFmpeg instance;

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) instance = new FFmpeg();
        return instance;
    }

    public boolean isSupported() {
        try {
            // bravobit's instead checks the CPU architecture and readies its bundled ffmpeg.
            Process process = new ProcessBuilder("/usr/bin/ffmpeg", "-version").redirectErrorStream(true).start();
            InputStream out = process.getInputStream();
            byte[] buffer = new byte[4096];
            while (out.read(buffer) != -1) {
                // drained so the program never blocks on a full pipe
            }
            return process.waitFor() == 0;
        } catch (Exception e) {
            return false;
        }
    }
}
