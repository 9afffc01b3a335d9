/*
 * Plays the game's MIDI and AMR tracks through MMAPI players held in one static array indexed by
 * track number. Players are created lazily from resources named after the track, with the last
 * slot (soundThreshold) using its own file. Playback starts either directly from queueTrack or,
 * when useThread is set, from a background loop that picks up pendingTrack. Both paths end in
 * playWithFlag, which stops the previous track and moves the new player through realize and
 * prefetch before starting it. The class also rate-limits device vibration.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundManager implements Runnable
{
    static boolean soundOn;
    static GameScreen gameRef;
    static boolean playing;
    static boolean running;
    static boolean debugFlag;
    /**
     * When set, players are only realized at load time and are deallocated when another track
     * takes over.
     */
    static boolean preloadFlag;
    static boolean stopRequested;
    static Player[] players;
    static boolean useThread;
    static SoundManager instance;
    /**
     * Track waiting for the loop to start; set to -1 once it has been handled.
     */
    static int pendingTrack;
    static int currentTrack;
    /**
     * Last track handed to playWithFlag; stopCurrent and isCurrentPlaying act on it.
     */
    static int lastTrack;
    static Thread playerThread;
    static long lastVibrateTime;
    
    static {
        SoundManager.stopRequested = false;
        SoundManager.preloadFlag = false;
        SoundManager.debugFlag = false;
        SoundManager.soundOn = false;
        SoundManager.useThread = false;
        SoundManager.currentTrack = -1;
        SoundManager.playing = false;
        SoundManager.running = true;
        SoundManager.lastTrack = -1;
        SoundManager.lastVibrateTime = 0L;
    }
    
    public SoundManager(final GameScreen gameRef) {
        SoundManager.gameRef = gameRef;
        if (SoundManager.debugFlag) {
            GameScreen.soundThreshold = 6;
        }
    }
    
    /**
     * The MIME type follows the file extension: .amr means AMR, anything else MIDI. A failure
     * leaves the slot null, so later play attempts fail inside their own catch blocks.
     */
    public static void loadPlayer(final String path, final int track) {
        SoundManager.players[track] = null;
        final InputStream resourceAsStream = SoundManager.gameRef.getClass().getResourceAsStream(path);
        try {
            String type = "audio/midi";
            if (path.endsWith(".amr")) {
                type = "audio/amr";
            }
            SoundManager.players[track] = Manager.createPlayer(resourceAsStream, type);
            SoundManager.players[track].realize();
            if (!SoundManager.preloadFlag) {
                SoundManager.players[track].prefetch();
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Allocates soundThreshold + 1 slots on first use, so valid tracks run from 0 to
     * soundThreshold; debugFlag forces 7 slots. An already loaded slot is reused.
     */
    public static void ensurePlayer(final int track) {
        if (SoundManager.debugFlag) {
            GameScreen.soundThreshold = 6;
        }
        if (SoundManager.players == null) {
            SoundManager.players = new Player[GameScreen.soundThreshold + 1];
        }
        if (SoundManager.players[track] != null) {
            return;
        }
        // Track n loads "/n.mid", and the top slot loads "/mm.mid" instead.
        String path = new StringBuffer().append("/").append(track).append(".mid").toString();
        if (track == GameScreen.soundThreshold) {
            path = "/mm.mid";
        }
        loadPlayer(path, track);
    }
    
    public static void startThread() {
        if (SoundManager.players == null) {
            preloadAll();
        }
        if (SoundManager.useThread) {
            SoundManager.running = true;
            if (SoundManager.playerThread == null) {
                (SoundManager.playerThread = new Thread(SoundManager.instance)).start();
            }
            // Priority 1 is the lowest Java thread priority.
            if (SoundManager.playerThread.getPriority() != 1) {
                SoundManager.playerThread.setPriority(1);
            }
        }
    }
    
    /**
     * Loads every missing slot, so each later play finds its player already created.
     */
    public static void preloadAll() {
        if (SoundManager.players == null) {
            SoundManager.players = new Player[GameScreen.soundThreshold + 1];
        }
        for (int i = 0; i < SoundManager.players.length; ++i) {
            if (SoundManager.players[i] == null) {
                ensurePlayer(i);
            }
        }
    }
    
    /**
     * Each pass sleeps about 20 ms, split into two parts. The local lastTrack remembers what the
     * loop last handled, separately from the static lastTrack. When currentTrack differs from it
     * and nothing is playing, that track is prepared but not started. In preload mode, with sound
     * on and no current track, the finished track is deallocated. A waiting pendingTrack is played
     * and then cleared.
     */
    public void run() {
        SoundManager.playing = true;
        if (SoundManager.players == null) {
            preloadAll();
        }
        int lastTrack = -1;
        while (SoundManager.running) {
            if (SoundManager.currentTrack >= 0 && lastTrack >= 0 && lastTrack != SoundManager.currentTrack && !isCurrentPlaying()) {
                playWithFlag(SoundManager.currentTrack, false);
                SoundManager.lastTrack = SoundManager.currentTrack;
                lastTrack = SoundManager.currentTrack;
            }
            if (SoundManager.preloadFlag && SoundManager.soundOn && SoundManager.currentTrack < 0 && lastTrack >= 0 && !isCurrentPlaying()) {
                deallocatePlayer(lastTrack);
                lastTrack = -1;
            }
            try {
                Thread.sleep(3L);
            }
            catch (Exception ex) {}
            if (SoundManager.pendingTrack >= 0) {
                playTrack(SoundManager.pendingTrack);
                lastTrack = SoundManager.pendingTrack;
                SoundManager.pendingTrack = -1;
            }
            try {
                Thread.sleep(17L);
            }
            catch (Exception ex2) {}
        }
        SoundManager.playing = false;
    }
    
    /**
     * With the loop running, the track is only recorded and starts on the loop's next pass;
     * otherwise it plays at once on the caller's thread. A second call before the loop wakes
     * replaces the first track.
     */
    public static final void queueTrack(final int track) {
        if (SoundManager.players == null) {
            startThread();
        }
        if (SoundManager.useThread) {
            SoundManager.pendingTrack = track;
        }
        else {
            playTrack(track);
        }
    }
    
    public static final void playTrack(final int track) {
        if (SoundManager.players == null) {
            startThread();
        }
        playWithFlag(track, true);
    }
    
    public static final void closePlayer(final int track) {
        try {
            if (SoundManager.players[track].getState() == Player.STARTED) {
                SoundManager.players[track].stop();
            }
            SoundManager.players[track].close();
        }
        catch (Exception ex) {}
        // The slot is cleared even if stop or close fails, so ensurePlayer will reload it.
        SoundManager.players[track] = null;
    }
    
    public static void stopAll() {
        SoundManager.currentTrack = (SoundManager.pendingTrack = -1);
        if (SoundManager.useThread) {
            // The 33 ms wait is longer than one 20 ms pass, giving the loop time to see running
            // turn false before the players are closed.
            SoundManager.running = false;
            try {
                Thread.sleep(33L);
            }
            catch (Exception ex) {}
            SoundManager.playerThread = null;
        }
        if (SoundManager.players != null) {
            try {
                for (int i = 0; i < SoundManager.players.length; ++i) {
                    closePlayer(i);
                }
            }
            catch (Exception ex2) {}
        }
        // With players null, the next play call rebuilds every player through startThread.
        SoundManager.players = null;
    }
    
    /**
     * Only a PREFETCHED player is deallocated, which returns it to REALIZED; preparePlayer
     * prefetches it again before the next start.
     */
    public static final void deallocatePlayer(final int track) {
        try {
            if (SoundManager.players[track] != null && SoundManager.players[track].getState() == Player.PREFETCHED) {
                SoundManager.players[track].deallocate();
            }
        }
        catch (Exception ex) {}
    }
    
    public static final void stopCurrent() {
        if (SoundManager.lastTrack >= 0) {
            stopPlayer(SoundManager.lastTrack);
        }
    }
    
    /**
     * Steps through the MMAPI states one at a time, UNREALIZED to REALIZED to PREFETCHED, so it
     * works from whatever state the player was left in.
     */
    public static final void preparePlayer(final int track) {
        try {
            if (SoundManager.players[track] == null) {
                ensurePlayer(track);
            }
            if (SoundManager.players[track] != null) {
                if (SoundManager.players[track].getState() == Player.CLOSED) {
                    ensurePlayer(track);
                }
                if (SoundManager.players[track].getState() == Player.UNREALIZED) {
                    SoundManager.players[track].realize();
                }
                if (SoundManager.players[track].getState() == Player.REALIZED) {
                    SoundManager.players[track].prefetch();
                }
            }
        }
        catch (Exception ex) {}
    }
    
    public static final void playWithFlag(final int track, final boolean start) {
        // With stopRequested set, asking again for the track that is still playing leaves it
        // running instead of restarting it.
        if (SoundManager.stopRequested && isCurrentPlaying() && track == SoundManager.lastTrack) {
            return;
        }
        stopCurrent();
        if (SoundManager.preloadFlag && track != SoundManager.lastTrack) {
            deallocatePlayer(SoundManager.lastTrack);
        }
        preparePlayer(track);
        try {
            if (start) {
                SoundManager.players[track].start();
            }
            // lastTrack changes only when start, if requested, does not throw; with start false
            // the player is only prepared.
            SoundManager.lastTrack = track;
        }
        catch (Exception ex) {}
    }
    
    public static final void init(final GameScreen gameRef) {
        SoundManager.instance = new SoundManager(gameRef);
        if (SoundManager.debugFlag) {
            GameScreen.soundThreshold = 6;
        }
    }
    
    /**
     * Any failure, for example players being null, reads as not playing.
     */
    public static final boolean isCurrentPlaying() {
        try {
            return SoundManager.lastTrack >= 0 && SoundManager.players[SoundManager.lastTrack] != null && SoundManager.players[SoundManager.lastTrack].getState() == Player.STARTED;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    public static void stopPlayer(final int track) {
        // A negative track means nothing has played yet, and the call is ignored.
        if (track >= 0 && SoundManager.players[track] != null) {
            try {
                if (SoundManager.players[track].getState() == Player.STARTED) {
                    SoundManager.players[track].stop();
                }
            }
            catch (Exception ex) {}
        }
    }
    
    public static void stopAllPlayers() {
        if (SoundManager.players != null) {
            try {
                for (int i = 0; i < SoundManager.players.length; ++i) {
                    stopPlayer(i);
                }
            }
            catch (Exception ex) {}
        }
    }
    
    public static void vibrate(final int n, final int duration) {
        final long currentTimeMillis = System.currentTimeMillis();
        // Calls made before the previous vibration plus 7 ms has passed are dropped. Example: a
        // 110 ms vibration at time 1000 blocks further calls until 1117.
        if (currentTimeMillis < SoundManager.lastVibrateTime) {
            return;
        }
        try {
            Display.getDisplay(MainMidlet.instance).vibrate(duration);
        }
        catch (Exception ex) {}
        SoundManager.lastVibrateTime = currentTimeMillis + duration + 7L;
    }
    
    public static void vibrateDefault() {
        vibrate(35, 110);
    }
}
