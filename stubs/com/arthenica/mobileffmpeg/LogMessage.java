// Stand-in for mobile-ffmpeg com.arthenica.mobileffmpeg.LogMessage: one log line of an execution.
package com.arthenica.mobileffmpeg;

public class LogMessage {
    private final long executionId;
    private final Level level;
    private final String text;

    public LogMessage(long executionId, Level level, String text) {
        this.executionId = executionId;
        this.level = level;
        this.text = text;
    }

    public long getExecutionId() { return executionId; }
    public Level getLevel() { return level; }
    public String getText() { return text; }

    @Override
    public String toString() {
        return "LogMessage{executionId=" + executionId + ", level=" + level + ", text='" + text + "'}";
    }
}
