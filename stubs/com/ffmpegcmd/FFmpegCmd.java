/*
 * Stand-in for the app's FFmpeg JNI library (com.ffmpegcmd.FFmpegCmd); its native part is not
 * available here. It runs the machine's `ffmpeg` program as a process with the same arguments
 * (the first, "ffmpeg", names the program), reads ffmpeg's progress output (time=...) for
 * nativeGetCurrTime, and nativeStopSave ends the process.
 */
package com.ffmpegcmd;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpegCmd {

    /** What run returns when ffmpeg succeeds, and when it fails (as the callers read it). */
    private static final int RESULT_SUCCESS = 100;
    private static final int RESULT_ERROR = 1;

    private static final Pattern TIME = Pattern.compile("time=(-?)(\\d+):(\\d+):(\\d+)\\.(\\d+)");

    private static volatile Process sProcess;
    private static volatile int sCurrTime;

    /** Runs one ffmpeg command and blocks until it ends: 100 on success, 1 on failure. */
    public static int run(String[] cmd) {
        sCurrTime = 0;
        Process process;
        try {
            ProcessBuilder builder = new ProcessBuilder(cmd);
            builder.redirectErrorStream(true);
            process = builder.start();
        } catch (IOException e) {
            e.printStackTrace();
            return RESULT_ERROR;
        }
        sProcess = process;
        try {
            try {
                // ffmpeg reads keys from stdin; an ended stdin leaves it alone.
                process.getOutputStream().close();
                readProgress(process.getInputStream());
            } catch (IOException e) {
                // The output closes under the reader when nativeStopSave ends the process.
            }
            return process.waitFor() == 0 ? RESULT_SUCCESS : RESULT_ERROR;
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            return RESULT_ERROR;
        } finally {
            sProcess = null;
        }
    }

    /** ffmpeg ends its status lines with '\r' and its messages with '\n'. */
    private static void readProgress(InputStream in) throws IOException {
        Reader reader = new InputStreamReader(in, "UTF-8");
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = reader.read()) != -1) {
            if (c == '\r' || c == '\n') {
                parseTime(line);
                line.setLength(0);
            } else {
                line.append((char) c);
            }
        }
        parseTime(line);
    }

    private static void parseTime(CharSequence line) {
        Matcher m = TIME.matcher(line);
        if (m.find()) {
            if (m.group(1).length() > 0) {
                sCurrTime = 0;
                return;
            }
            String fraction = (m.group(5) + "00").substring(0, 3);
            long ms = ((Long.parseLong(m.group(2)) * 60 + Long.parseLong(m.group(3))) * 60
                    + Long.parseLong(m.group(4))) * 1000 + Integer.parseInt(fraction);
            sCurrTime = (int) ms;
        }
    }

    /** Position the running command has reached in its output, in milliseconds. */
    public static int nativeGetCurrTime() {
        return sCurrTime;
    }

    /** Ends the running command; its run then returns 1. */
    public static void nativeStopSave() {
        Process process = sProcess;
        if (process != null) {
            process.destroy();
        }
    }
}
