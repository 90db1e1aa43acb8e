// Stand-in for mobile-ffmpeg com.arthenica.mobileffmpeg.LogCallback.
package com.arthenica.mobileffmpeg;

public interface LogCallback {
    void apply(LogMessage message);
}
