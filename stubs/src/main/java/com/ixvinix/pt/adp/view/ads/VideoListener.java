// Stand-in for the TWM ad SDK's VideoListener: one listener for a video ad's prepared, completion
// and error events; it logs them, and leaves errors unhandled so the player reports them.
package com.ixvinix.pt.adp.view.ads;

import android.media.MediaPlayer;

import com.ixvinix.pt.util.Logger;

public class VideoListener implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    @Override
    public void onPrepared(MediaPlayer player) {
        Logger.debug("TWMVideoView", "video prepared");
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        Logger.debug("TWMVideoView", "video completed");
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        Logger.error("TWMVideoView", "video error " + what + "/" + extra);
        return false;
    }
}
