// Stand-in for mobile-ffmpeg com.arthenica.mobileffmpeg.Statistics: an execution's progress (time in ms, size in bytes, bitrate in kbit/s).
package com.arthenica.mobileffmpeg;

public class Statistics {
    private long executionId;
    private int videoFrameNumber;
    private float videoFps;
    private float videoQuality;
    private long size;
    private int time;
    private double bitrate;
    private double speed;

    public Statistics() {}

    public Statistics(long executionId, int videoFrameNumber, float videoFps, float videoQuality, long size, int time,
                      double bitrate, double speed) {
        this.executionId = executionId;
        this.videoFrameNumber = videoFrameNumber;
        this.videoFps = videoFps;
        this.videoQuality = videoQuality;
        this.size = size;
        this.time = time;
        this.bitrate = bitrate;
        this.speed = speed;
    }

    public long getExecutionId() { return executionId; }
    public void setExecutionId(long executionId) { this.executionId = executionId; }
    public int getVideoFrameNumber() { return videoFrameNumber; }
    public void setVideoFrameNumber(int videoFrameNumber) { this.videoFrameNumber = videoFrameNumber; }
    public float getVideoFps() { return videoFps; }
    public void setVideoFps(float videoFps) { this.videoFps = videoFps; }
    public float getVideoQuality() { return videoQuality; }
    public void setVideoQuality(float videoQuality) { this.videoQuality = videoQuality; }
    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
    public int getTime() { return time; }
    public void setTime(int time) { this.time = time; }
    public double getBitrate() { return bitrate; }
    public void setBitrate(double bitrate) { this.bitrate = bitrate; }
    public double getSpeed() { return speed; }
    public void setSpeed(double speed) { this.speed = speed; }

    @Override
    public String toString() {
        return "Statistics{executionId=" + executionId + ", videoFrameNumber=" + videoFrameNumber + ", videoFps=" + videoFps
                + ", videoQuality=" + videoQuality + ", size=" + size + ", time=" + time + ", bitrate=" + bitrate
                + ", speed=" + speed + "}";
    }
}
