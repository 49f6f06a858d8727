/*
 * MediaPlayer error handler whose variant picks which playback owner reacts. Every branch returns
 * true, telling MediaPlayer the error was handled, so the completion listener is not also called.
 */
package app.launcher.task;

import android.media.MediaPlayer;
import android.util.Log;

import app.cynetor.CyneTorSound;
import app.solvivia.SolviViaEngine;
import gear.voice.GearVoiceAudio;

import java.util.concurrent.atomic.AtomicReference;

public final class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
    public final int variant;

    public PlaybackErrorListener(int i) {
        this.variant = i;
    }

    @Override // android.media.MediaPlayer.OnErrorListener
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        switch (this.variant) {
            case 0:
                // This is the CyneTorSound of this package, named in full because the import binds
                // the simple name to app.cynetor.CyneTorSound.
                app.launcher.task.CyneTorSound.INSTANCE.stopAll();
                return true;
            case 1:
                // Errors from a player that is no longer CyneTorSound.player are swallowed
                // without stopping anything.
                if (CyneTorSound.player == mediaPlayer) {
                    CyneTorSound.stopPlayer();
                }
                return true;
            case 2: {
                AtomicReference current = SolviViaEngine.currentPlayer;
                // Only release the player if it is still the current one.
                while (!current.compareAndSet(mediaPlayer, null)) {
                    if (current.get() != mediaPlayer) {
                        return true;
                    }
                }
                SolviViaEngine.releasePlayer(mediaPlayer);
                return true;
            }
            default:
                Log.w("GearVoiceAudio", "play error what=" + what + " extra=" + extra);
                // Release is posted to GearVoiceAudio.mainHandler instead of running inside the
                // callback.
                GearVoiceAudio.mainHandler.post(new MediaPlayerReleaseTask(mediaPlayer, 2));
                return true;
        }
    }
}
