// Stand-in for RxFFmpeg's RxFFmpegInvoke: runs Debian's ffmpeg program (/usr/bin/ffmpeg) with the
// command's arguments (a leading "ffmpeg" element is dropped), so real files go in and out.
// runCommand works on a background thread and tells the listener, on the main thread, the
// progress (percent of the input's duration, and the time done in ms) read from ffmpeg's stderr,
// then onFinish on exit code 0 or onError with the last stderr lines. runCommandSync runs on the
// calling thread and returns the exit code.
package io.microshow.rxffmpeg;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RxFFmpegInvoke {
    private static final String TAG = "RxFFmpegInvoke";
    private static final String FFMPEG = "/usr/bin/ffmpeg";
    private static final int ERROR_LINES = 3;
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    private static final RxFFmpegInvoke INSTANCE = new RxFFmpegInvoke();

    private volatile boolean debug;

    public interface IFFmpegListener {
        void onFinish();

        void onProgress(int progress, long progressTime);

        /**
         * Never called here, since this stub has no exit() to stop a run, and a stopped run is
         * when RxFFmpeg calls it.
         */
        void onCancel();

        void onError(String message);
    }

    public static RxFFmpegInvoke getInstance() {
        return INSTANCE;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void runCommand(final String[] command, final IFFmpegListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayDeque<String> lastLines = new ArrayDeque<>();
                final int code = execute(command, lastLines, new ProgressSink() {
                    @Override
                    public void progress(final int percent, final long timeMs) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onProgress(percent, timeMs);
                            }
                        });
                    }
                });
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (code == 0) {
                            listener.onFinish();
                        } else {
                            listener.onError(String.join("\n", lastLines));
                        }
                    }
                });
            }
        }).start();
    }

    public int runCommandSync(String[] command) {
        return execute(command, new ArrayDeque<String>(), null);
    }

    private interface ProgressSink {
        void progress(int percent, long timeMs);
    }

    /** Runs ffmpeg and returns its exit code (-1 if it could not run), keeping the last stderr lines. */
    private int execute(String[] command, ArrayDeque<String> lastLines, ProgressSink sink) {
        List<String> args = new ArrayList<>(Arrays.asList(command));
        if (!args.isEmpty() && "ffmpeg".equals(args.get(0))) args.remove(0);
        args.add(0, FFMPEG);
        if (debug) Log.d(TAG, String.join(" ", args));
        try {
            // A child process of the system binary, where RxFFmpeg runs its bundled FFmpeg through
            // JNI in the app's own process.
            Process process = new ProcessBuilder(args).start();
            process.getOutputStream().close();
            InputStream err = process.getErrorStream();
            StringBuilder line = new StringBuilder();
            long durationMs = 0;
            int c;
            while ((c = err.read()) != -1) {
                if (c != '\r' && c != '\n') {
                    line.append((char) c);
                    continue;
                }
                if (line.length() == 0) continue;
                String text = line.toString();
                line.setLength(0);
                if (debug) Log.d(TAG, text);
                lastLines.addLast(text);
                if (lastLines.size() > ERROR_LINES) lastLines.removeFirst();
                Matcher duration = DURATION.matcher(text);
                if (durationMs == 0 && duration.find()) durationMs = millis(duration);
                Matcher time = TIME.matcher(text);
                if (sink != null && time.find()) {
                    long timeMs = millis(time);
                    int percent = durationMs > 0 ? (int) Math.min(100, timeMs * 100 / durationMs) : 0;
                    sink.progress(percent, timeMs);
                }
            }
            if (line.length() > 0) lastLines.addLast(line.toString());
            return process.waitFor();
        } catch (IOException | InterruptedException e) {
            lastLines.addLast(String.valueOf(e.getMessage()));
            return -1;
        }
    }

    private static long millis(Matcher m) {
        return (Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60) * 1000
                + Math.round(Double.parseDouble(m.group(3)) * 1000);
    }
}
