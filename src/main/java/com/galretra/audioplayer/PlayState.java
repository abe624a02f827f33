/*
 * Playback states AudioPlayer posts: uninitialised, prepared, playing, paused and ended.
 */
package com.galretra.audioplayer;

public interface PlayState {
    public static final int MPS_UNINIT = 0x0000;
    public static final int MPS_PREPARE = 0x0001;
    public static final int MPS_PLAYING = 0x0002;
    public static final int MPS_PAUSE = 0x0003;
    public static final int MPS_END = 0x0004;

}
