/*
 * Declaration-only stand-in: the read that starts mobile-ffmpeg's FFmpeg class (its static
 * initializer loads the library) before a cancel, which the optimizer inlined into
 * app/ffmpeg/FfmpegCallbackTask kind 1 under this name. The FFmpeg stand-in needs no loading.
 */
package execution;

public final class FFmpegStatus {
    public static int state;

    private FFmpegStatus() {}
}
