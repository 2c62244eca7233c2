package unnamed;

import javax.microedition.media.Controllable;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Runs one stream at a time. open() arms state 10 and advance() moves it on. The loader thread
 * hands finished players over through pendingPlayer and pendingStart. Every state change is
 * reported to app through showState(state, 0).
 */
public final class MusicPlayer implements PlayerListener {
    int state;
    public long contentLength;
    boolean downloadDone;
    boolean pendingStart;
    Player pendingPlayer;
    private String url;
    private MusicLoader loader;
    private Player player;
    private MediaPlayerScreen app;
    private long mediaTime;
    private long resumeOffset;
    private int buffersPlayed;
    private VolumeControl volumeControl;

    public MusicPlayer(MediaPlayerScreen app) {
        this.app = app;
    }

    /**
     * Restarts the download at resumeOffset; stopDownload() sets it to the loader's byte count, so
     * a stop/start pair continues from there instead of from byte 0.
     */
    public final void startDownload() {
        app.focusItem.start = 300;
        loader = new MusicLoader(this, url, resumeOffset);
        loader.start();
    }

    /**
     * Precondition: startDownload() has run, since loader is used without a null check.
     */
    public final void stopDownload() {
        // Once the whole stream is in players the network is no longer needed: only free the slot.
        if (downloadDone) {
            app.focusItem.start = 0;
            return;
        }
        loader.requestStop();
        resumeOffset = loader.bytesLoaded;
        app.focusItem.type = 3000;
        app.focusItem.start = 100;
    }

    /**
     * reset() runs first so the previous loader, players and counters are released before the new
     * url is stored. A null url still reaches setState(10), and advance() then sees the null and
     * leaves state 70.
     */
    public final void open(String url) {
        reset();
        this.url = url;
        if (url == null) {
            fail();
        }
        setState(10);
        advance();
    }

    /**
     * Acts as a toggle. In states 10, 60 and 70 it advances, which starts or resumes. In 40 and 50
     * it moves to 60, or to 70 when the player fails to stop. Any other state is ignored.
     */
    public final void pause() {
        MusicPlayer self;
        switch (state) {
            case 10:
            case 60:
            case 70:
                advance();
                return;
            case 40:
            case 50:
                self = this;
                break;
            default:
                return;
        }

        if (self.state == 60 || self.state == 70 || self.state == 10) {
            return;
        }

        // Only state 50 has a running player. Its position is saved so advance() can seek back to
        // it on resume.
        if (self.state == 50) {
            self.mediaTime = self.player.getMediaTime();

            try {
                self.player.stop();
            } catch (Exception e) {
                self.fail();
                return;
            }
        }

        self.setState(60);
    }

    /**
     * States 10 and 70 begin loading (40). State 60 resumes into 50. States 40 and 50 are already
     * under way and stay as they are.
     */
    private void advance() {
        switch (state) {
            case 10:
            case 70:
                if (url == null) {
                    fail();
                    return;
                }
                setState(40);
                app.focusItem.type = 3000;
                app.focusItem.start = 100;
                return;
            case 60:
                // Paused with no player and nothing queued: go back to loading rather than to 50
                // with nothing to play.
                if (player == null && !pendingStart) {
                    setState(40);
                    return;
                }
                setState(50);
                if (player != null) {
                    try {
                        // A failed seek is ignored so playback still starts, from wherever the
                        // player stands.
                        player.setMediaTime(mediaTime);
                    } catch (Exception e) {
                    }

                    // Cleared so a later resume does not seek back to this old position.
                    mediaTime = 0L;

                    try {
                        player.start();
                    } catch (Exception e) {
                        fail();
                    }
                } else if (pendingStart) {
                    try {
                        startPlayer();
                    } catch (Exception e) {
                        fail();
                    }
                }
                return;
            case 40:
            case 50:
                return;
        }
    }

    /**
     * Releases everything tied to the current stream but leaves state and url alone, so callers
     * set the state themselves. The loader is only asked to stop; its thread does its own cleanup.
     */
    public final void reset() {
        app.focusItem.start = 0;

        if (loader != null) {
            loader.requestStop();
            loader = null;
        }

        volumeControl = null;

        if (player != null) {
            player.close();
            player = null;
        }

        if (pendingPlayer != null) {
            pendingPlayer.close();
            pendingPlayer = null;
        }

        pendingStart = false;
        downloadDone = false;
        mediaTime = 0L;
        buffersPlayed = 0;
        contentLength = 0L;
        resumeOffset = 0L;
    }

    /**
     * Only endOfMedia matters, and each one counts a finished buffer for getProgress(). A queued
     * player takes over at once. While the download is still running, the spent player is dropped
     * and state returns to 40 until the next one arrives. Once downloadDone is set, playback ends
     * in state 10.
     */
    public final void playerUpdate(Player source, String event, Object data) {
        if (!event.equals("endOfMedia")) {
            return;
        }

        buffersPlayed++;
        if (pendingStart) {
            try {
                startPlayer();
            } catch (Exception e) {
                fail();
            }

            return;
        }

        if (!downloadDone) {
            setState(40);
            player.close();
            player = null;
            return;
        }

        MusicPlayer self = this;
        if (this.state != 10) {
            self.setState(10);
            self.reset();
        }
    }

    /**
     * Precondition: pendingPlayer is not null. realize() must come before getControl(), which the
     * media API refuses on an unrealized player. The volume is therefore applied before start().
     */
    final void startPlayer() throws MediaException {
        if (player != null) {
            player.close();
        }

        player = pendingPlayer;
        player.realize();
        player.prefetch();
        volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
        if (volumeControl != null) {
            volumeControl.setLevel(Application.a.volume);
        }

        player.addPlayerListener(this);
        player.start();
        // pendingPlayer and pendingStart are cleared only after start() succeeds. If it throws,
        // the queued player is kept.
        setState(50);
        pendingPlayer = null;
        pendingStart = false;
    }

    public final int getProgress() {
        if (contentLength <= 0L) {
            return 0;
        }
        // Counts each finished buffer as memoryLimit units against contentLength, scaled to 0..10.
        // Example: buffersPlayed 2, memoryLimit 100000, contentLength 1000000 gives
        // 2*100000*10/1000000 = 2.
        int progress = (int) (buffersPlayed * Application.a.memoryLimit * 10 / contentLength);
        return progress > 10 ? 10 : progress;
    }

    public final void volumeUp() {
        // Steps by 20; a value already at 100 or more is set to 100.
        Application.a.volume = Application.a.volume >= 100 ? 100 : Application.a.volume + 20;
        if (volumeControl != null) {
            volumeControl.setLevel(Application.a.volume);
        }
    }

    public final void volumeDown() {
        // Steps by 20; a value already at 0 or less is set to 0.
        Application.a.volume = Application.a.volume <= 0 ? 0 : Application.a.volume - 20;
        if (volumeControl != null) {
            volumeControl.setLevel(Application.a.volume);
        }
    }

    /**
     * Every failure ends in state 70 with all stream resources released.
     */
    final void fail() {
        setState(70);
        reset();
    }

    /**
     * Buffer percentages are shown only while loading, in state 40.
     */
    final void onBufferProgress(int percent) {
        if (state != 40) {
            return;
        }

        app.showState(40, percent);
    }

    private void setState(int newState) {
        state = newState;
        app.showState(state, 0);
    }
}
