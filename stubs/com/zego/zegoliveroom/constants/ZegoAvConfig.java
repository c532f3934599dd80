/*
 * Stand-in for Zego's video settings (part of the live-video SDK, not served here): it keeps the
 * quality level and the values set on it.
 */
package com.zego.zegoliveroom.constants;

public class ZegoAvConfig {
    private final int level;
    private int videoBitrate;
    private int videoFPS;
    private int encodeWidth;
    private int encodeHeight;

    public ZegoAvConfig(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    public void setVideoBitrate(int bitrate) {
        videoBitrate = bitrate;
    }

    public int getVideoBitrate() {
        return videoBitrate;
    }

    public void setVideoFPS(int fps) {
        videoFPS = fps;
    }

    public int getVideoFPS() {
        return videoFPS;
    }

    public void setVideoEncodeResolution(int width, int height) {
        encodeWidth = width;
        encodeHeight = height;
    }

    public int getVideoEncodeResolutionWidth() {
        return encodeWidth;
    }

    public int getVideoEncodeResolutionHeight() {
        return encodeHeight;
    }

    /**
     * This stub drops the capture size, unlike Zego's config, which keeps it.
     */
    public void setVideoCaptureResolution(int width, int height) {
    }
}
