// Stand-in for the ffmpeg wrapper library's runner (ffmpeg.FfmpegRunner), which runs an ffmpeg
// command line inside the app and gives its exit code and log. This one runs the ffmpeg program of
// the machine (Debian's ffmpeg package, found on the PATH) with the same arguments, in a separate
// process; its output (standard error and standard output) is the log.
package ffmpeg;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FfmpegRunner {
    private static final String PROGRAM = "ffmpeg";
    /** Exit code when the program cannot be started, as a shell reports a missing command. */
    private static final int NOT_STARTED = 127;

    private static volatile String lastLog = "";
    private static Boolean avcSupported;

    private FfmpegRunner() {
    }

    /**
     * Runs ffmpeg with args (without the program name) and waits for it: 0 on success, else the
     * program's exit code.
     */
    public static int run(Context context, String[] args) {
        List<String> command = new ArrayList<>();
        command.add(PROGRAM);
        command.addAll(Arrays.asList(args));
        try {
            Process process = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .redirectInput(ProcessBuilder.Redirect.from(new java.io.File("/dev/null")))
                    .start();
            lastLog = readAll(process.getInputStream());
            return process.waitFor();
        } catch (IOException e) {
            lastLog = String.valueOf(e);
            return NOT_STARTED;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            lastLog = String.valueOf(e);
            return NOT_STARTED;
        }
    }

    /** The log (standard error) of the last run. */
    public static String getLastLog() {
        return lastLog;
    }

    /** Whether this ffmpeg reads AVC (H.264) video. */
    public static synchronized boolean isAvcSupported() {
        if (avcSupported == null) {
            String log = lastLog;
            avcSupported = run(null, new String[] {"-hide_banner", "-decoders"}) == 0
                    && lastLog.contains(" h264 ");
            lastLog = log;
        }
        return avcSupported;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
