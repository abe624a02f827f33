package com.galretra.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class Player {
    /**
     * The AudioTrack is static and shared by every instance, so all players drive the same output.
     */
    static int playState;
    private static AudioTrack player;

    private boolean playing;

    private boolean running = false;

    public int getPlayState() {
        // Reports STOPPED only after stop() set running; any other state clears running and, since
        // running is then false, returns 0.
        playState = player.getPlayState();
        if (playState == AudioTrack.PLAYSTATE_PLAYING) {
            return AudioTrack.PLAYSTATE_PLAYING;
        } else if (playState == AudioTrack.PLAYSTATE_PAUSED) {
            return AudioTrack.PLAYSTATE_PAUSED;
        } else if (playState == AudioTrack.PLAYSTATE_STOPPED && running) {
            return AudioTrack.PLAYSTATE_STOPPED;
        } else {
            running = false;
        }
        if (running) {
            return -1;
        } else {
            return 0;
        }
    }

    public Player(int rate, int channel, int buf_time) {
        // Only the first construction, or the first after destroy, creates the track; later calls
        // with other parameters leave it and the playing flag untouched.
        if (player == null) {
            // For example 16000 Hz, 1 channel, 100 ms gives 1600; the track is allocated ten times
            // that in bytes.
            int buf_size = rate * channel * buf_time / 1000;
            player = new AudioTrack(AudioManager.STREAM_MUSIC, rate, channel == 1 ? AudioFormat.CHANNEL_OUT_MONO
                    : AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, buf_size * 10,
                    AudioTrack.MODE_STREAM);
            playing = false;
        }
    }

    /**
     * Relies on a track already created by the three-argument constructor; otherwise every method
     * fails on a null track.
     */
    public Player() {
    }

    public void start() {
        if (!playing) {
            // Flushing first drops data queued before a previous stop so playback begins from
            // fresh input.
            player.flush();
            player.play();
            playing = true;
        }
    }

    public void resume() {
        playing = true;
        if (player.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
            player.play();
        }
    }

    public void stop() {
        running = true;
        if (playing) {
            player.flush();
            player.stop();
        }
        playing = false;
    }

    public void pause() {
        if (player.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            player.pause();
        }
    }

    public int feed(byte[] data) {
        int len = 0;
        // Writes may be partial, so the loop resumes at the offset; it stops early once paused or
        // stopped and returns the bytes actually written.
        while (playing && len < data.length && player.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            int written = player.write(data, len, data.length - len);
            // A negative error code ends the feed.
            if (written < 0) {
                break;
            }
            len += written;
        }

        return len;
    }

    public void destroy() {
        // After release the shared static track is unusable by every instance; it is reset to
        // null, so the next three-argument constructor creates a new one.
        player.release();
        player = null;
    }

    /**
     * 是否结束
     *
     * @return
     */
    public boolean isEnd() {
        if (player.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
            return true;
        }

        return false;
    }
}
