package app.launcher.task;

import android.media.MediaPlayer;

import app.cynetor.CyneTorSound;
import app.solvivia.SolviViaEngine;
import gear.voice.GearVoiceAudio;

import java.util.concurrent.atomic.AtomicReference;

public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final int variant;

    public PlaybackCompletionListener(int i) {
        this.variant = i;
    }

    @Override // android.media.MediaPlayer.OnCompletionListener
    public final void onCompletion(MediaPlayer mediaPlayer) {
        switch (this.variant) {
            case 0:
                app.launcher.task.CyneTorSound.INSTANCE.stopAll();
                return;
            case 1:
                // Completions from any player other than CyneTorSound.player are ignored, so an
                // older player finishing cannot stop the current sound.
                if (CyneTorSound.player == mediaPlayer) {
                    CyneTorSound.stopPlayer();
                    return;
                }
                return;
            case 2: {
                // The loop retries only while currentPlayer still holds this player. Once a
                // different player is installed it returns without releasing, so only the caller
                // that clears the reference releases it.
                AtomicReference current = SolviViaEngine.currentPlayer;
                // Only release the player if it is still the current one.
                while (!current.compareAndSet(mediaPlayer, null)) {
                    if (current.get() != mediaPlayer) {
                        return;
                    }
                }
                SolviViaEngine.releasePlayer(mediaPlayer);
                return;
            }
            default:
                // This is handled on the main thread, not on the player's callback. This path
                // posts 3 where the error path posts 2.
                GearVoiceAudio.mainHandler.post(new MediaPlayerReleaseTask(mediaPlayer, 3));
                return;
        }
    }
}
