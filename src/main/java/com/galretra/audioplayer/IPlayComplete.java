/*
 * Callback for the end of playback, implemented by AudioPlayer.
 */
package com.galretra.audioplayer;

public interface IPlayComplete {
    
    public void onPlayComplete();
    
}
