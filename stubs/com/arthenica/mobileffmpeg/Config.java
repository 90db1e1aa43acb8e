// Stand-in for mobile-ffmpeg com.arthenica.mobileffmpeg.Config: runs commands through Debian's ffmpeg program, with log and statistics callbacks.
package com.arthenica.mobileffmpeg;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for mobile-ffmpeg com.arthenica.mobileffmpeg.Config: runs FFmpeg commands through Debian's ffmpeg
 * program (system property mobileffmpeg.ffmpeg names it; default "ffmpeg"), turning its log into LogMessages and
 * its progress lines into Statistics for the callbacks; a cancel kills the process.
 */
public class Config {
    public static final int RETURN_CODE_SUCCESS = 0;
    public static final int RETURN_CODE_CANCEL = 255;
    static final String PROGRAM_PROPERTY = "mobileffmpeg.ffmpeg";

    private static final Pattern LEVEL_PREFIX = Pattern.compile("^\\[(quiet|panic|fatal|error|warning|info|verbose|debug|trace)\\] ?");
    private static final Pattern FIELD = Pattern.compile("(\\w+)=\\s*(\\S+)");

    private static volatile LogCallback logCallback;
    private static volatile StatisticsCallback statisticsCallback;
    private static volatile Level activeLogLevel = Level.AV_LOG_INFO;
    private static volatile Statistics lastReceivedStatistics = new Statistics();
    private static volatile int lastReturnCode;
    private static volatile String lastCommandOutput = "";
    private static final Map<Long, Execution> running = new ConcurrentHashMap<>();

    private Config() {}

    public static void enableLogCallback(LogCallback callback) { logCallback = callback; }

    public static void enableStatisticsCallback(StatisticsCallback callback) { statisticsCallback = callback; }

    public static Statistics getLastReceivedStatistics() { return lastReceivedStatistics; }

    public static void resetStatistics() { lastReceivedStatistics = new Statistics(); }

    public static Level getLogLevel() { return activeLogLevel; }

    public static void setLogLevel(Level level) {
        if (level != null) {
            activeLogLevel = level;
        }
    }

    public static int getLastReturnCode() { return lastReturnCode; }

    public static String getLastCommandOutput() { return lastCommandOutput; }

    /** Writes the last command's output to logcat at this priority (tag "mobile-ffmpeg"), in pieces logcat takes. */
    public static void printLastCommandOutput(int logPriority) {
        String buffer = getLastCommandOutput();
        final int max = 4000;
        while (buffer.length() > max) {
            int cut = buffer.substring(0, max).lastIndexOf('\n');
            cut = cut < 0 ? max : cut;
            android.util.Log.println(logPriority, "mobile-ffmpeg", buffer.substring(0, cut));
            buffer = buffer.substring(cut < max ? cut + 1 : cut);
        }
        if (buffer.length() > 0) {
            android.util.Log.println(logPriority, "mobile-ffmpeg", buffer);
        }
    }

    /** Cancels the execution with this id; 0 cancels every running execution. Returns at once. */
    public static void nativeFFmpegCancel(long executionId) {
        for (Map.Entry<Long, Execution> entry : running.entrySet()) {
            if (executionId == 0 || entry.getKey() == executionId) {
                entry.getValue().cancel();
            }
        }
    }

    private static final class Execution {
        volatile Process process;
        volatile boolean cancelled;

        synchronized void cancel() {
            cancelled = true;
            if (process != null) {
                process.destroy();
            }
        }

        synchronized void started(Process started) {
            process = started;
            if (cancelled) {
                started.destroy();
            }
        }
    }

    /** Runs one command to its end and returns its return code. */
    static int ffmpegExecute(long executionId, String[] arguments) {
        Execution execution = new Execution();
        running.put(executionId, execution);
        StringBuilder output = new StringBuilder();
        int returnCode;
        try {
            List<String> command = new ArrayList<>();
            command.add(System.getProperty(PROGRAM_PROPERTY, "ffmpeg"));
            command.add("-nostdin");
            command.add("-loglevel");
            command.add("level+info");
            command.addAll(Arrays.asList(arguments));
            Process process = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            execution.started(process);
            process.getOutputStream().close();
            try {
                readLog(executionId, process.getErrorStream(), output);
            } catch (IOException e) {
                if (!execution.cancelled) {
                    throw e;
                }
            }
            returnCode = process.waitFor();
        } catch (IOException e) {
            deliverLog(executionId, Level.AV_LOG_ERROR, "Could not run ffmpeg: " + e.getMessage(), output);
            returnCode = 1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            execution.cancel();
            returnCode = RETURN_CODE_CANCEL;
        } finally {
            running.remove(executionId);
        }
        if (execution.cancelled) {
            returnCode = RETURN_CODE_CANCEL;
        }
        lastReturnCode = returnCode;
        lastCommandOutput = output.toString();
        return returnCode;
    }

    /** Reads ffmpeg's log, a line at a time (progress lines end with a carriage return). */
    private static void readLog(long executionId, InputStream stream, StringBuilder output) throws IOException {
        Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = reader.read()) != -1) {
            if (c == '\n' || c == '\r') {
                if (line.length() > 0) {
                    handleLine(executionId, line.toString(), output);
                    line.setLength(0);
                }
            } else {
                line.append((char) c);
            }
        }
        if (line.length() > 0) {
            handleLine(executionId, line.toString(), output);
        }
    }

    private static void handleLine(long executionId, String raw, StringBuilder output) {
        Level level = Level.AV_LOG_INFO;
        String text = raw;
        Matcher prefix = LEVEL_PREFIX.matcher(raw);
        if (prefix.find()) {
            level = levelNamed(prefix.group(1));
            text = raw.substring(prefix.end());
        }
        deliverLog(executionId, level, text, output);
        if (text.startsWith("frame=") || (text.startsWith("size=") && text.contains("time="))) {
            deliverStatistics(parseStatistics(executionId, text));
        }
    }

    private static Level levelNamed(String name) {
        switch (name) {
            case "quiet": return Level.AV_LOG_QUIET;
            case "panic": return Level.AV_LOG_PANIC;
            case "fatal": return Level.AV_LOG_FATAL;
            case "error": return Level.AV_LOG_ERROR;
            case "warning": return Level.AV_LOG_WARNING;
            case "verbose": return Level.AV_LOG_VERBOSE;
            case "debug": return Level.AV_LOG_DEBUG;
            case "trace": return Level.AV_LOG_TRACE;
            default: return Level.AV_LOG_INFO;
        }
    }

    private static void deliverLog(long executionId, Level level, String text, StringBuilder output) {
        if (level.getValue() > activeLogLevel.getValue()) {
            return;
        }
        output.append(text).append('\n');
        LogCallback callback = logCallback;
        if (callback != null) {
            callback.apply(new LogMessage(executionId, level, text));
        } else {
            // With no log callback set, each line that passes the level check is printed to
            // standard error here, unlike mobile-ffmpeg, which writes it to logcat under the tag
            // "mobile-ffmpeg" at a priority matching its level.
            System.err.println(text);
        }
    }

    private static void deliverStatistics(Statistics statistics) {
        lastReceivedStatistics = statistics;
        StatisticsCallback callback = statisticsCallback;
        if (callback != null) {
            callback.apply(statistics);
        }
    }

    /** One progress line, e.g. "frame=  25 fps=0.0 q=2.0 size=  512kB time=00:00:01.00 bitrate=4194.3kbits/s speed=1.99x". */
    static Statistics parseStatistics(long executionId, String line) {
        Statistics statistics = new Statistics();
        statistics.setExecutionId(executionId);
        Matcher field = FIELD.matcher(line);
        while (field.find()) {
            String value = field.group(2);
            if (value.startsWith("N/A")) {
                continue;
            }
            try {
                switch (field.group(1)) {
                    case "frame": statistics.setVideoFrameNumber(Integer.parseInt(value)); break;
                    case "fps": statistics.setVideoFps(Float.parseFloat(value)); break;
                    case "q": statistics.setVideoQuality(Float.parseFloat(value)); break;
                    case "size":
                    case "Lsize": statistics.setSize(bytes(value)); break;
                    case "time": statistics.setTime(milliseconds(value)); break;
                    case "bitrate": statistics.setBitrate(Double.parseDouble(value.replace("kbits/s", ""))); break;
                    case "speed": statistics.setSpeed(Double.parseDouble(value.replace("x", ""))); break;
                    default: break;
                }
            } catch (NumberFormatException ignored) {
                // a field this ffmpeg prints in another form stays 0
            }
        }
        return statistics;
    }

    private static long bytes(String value) {
        String number = value.replaceAll("[^0-9.]", "");
        double amount = Double.parseDouble(number);
        String unit = value.substring(value.indexOf(number) + number.length()).toLowerCase();
        if (unit.startsWith("k")) return (long) (amount * 1024);
        if (unit.startsWith("m")) return (long) (amount * 1024 * 1024);
        if (unit.startsWith("g")) return (long) (amount * 1024 * 1024 * 1024);
        return (long) amount;
    }

    private static int milliseconds(String value) {
        boolean negative = value.startsWith("-");
        String[] parts = (negative ? value.substring(1) : value).split(":");
        double seconds = 0;
        for (String part : parts) {
            seconds = seconds * 60 + Double.parseDouble(part);
        }
        int ms = (int) Math.round(seconds * 1000);
        return negative ? -ms : ms;
    }
}
