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
    static boolean preloadFlag;
    static boolean stopRequested;
    static Player[] players;
    static boolean useThread;
    static SoundManager instance;
    static int pendingTrack;
    static int currentTrack;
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
    
    public static void loadPlayer(final String s, final int n) {
        SoundManager.players[n] = null;
        final InputStream resourceAsStream = SoundManager.gameRef.getClass().getResourceAsStream(s);
        try {
            String type = "audio/midi";
            if (s.endsWith(".amr")) {
                type = "audio/amr";
            }
            SoundManager.players[n] = Manager.createPlayer(resourceAsStream, type);
            SoundManager.players[n].realize();
            if (!SoundManager.preloadFlag) {
                SoundManager.players[n].prefetch();
            }
        }
        catch (Exception ex) {}
    }
    
    public static void ensurePlayer(final int n) {
        if (SoundManager.debugFlag) {
            GameScreen.soundThreshold = 6;
        }
        if (SoundManager.players == null) {
            SoundManager.players = new Player[GameScreen.soundThreshold + 1];
        }
        if (SoundManager.players[n] != null) {
            return;
        }
        String s = new StringBuffer().append("/").append(n).append(".mid").toString();
        if (n == GameScreen.soundThreshold) {
            s = "/mm.mid";
        }
        loadPlayer(s, n);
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
            if (SoundManager.playerThread.getPriority() != 1) {
                SoundManager.playerThread.setPriority(1);
            }
        }
    }
    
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
    
    public void run() {
        SoundManager.playing = true;
        if (SoundManager.players == null) {
            preloadAll();
        }
        int lastTrack = -1;
        while (SoundManager.running) {
            if (SoundManager.currentTrack >= 0 && lastTrack >= 0 && lastTrack != SoundManager.currentTrack && !isCurrentStopped()) {
                playWithFlag(SoundManager.currentTrack, false);
                SoundManager.lastTrack = SoundManager.currentTrack;
                lastTrack = SoundManager.currentTrack;
            }
            if (SoundManager.preloadFlag && SoundManager.soundOn && SoundManager.currentTrack < 0 && lastTrack >= 0 && !isCurrentStopped()) {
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
    
    public static final void queueTrack(final int pendingTrack) {
        if (SoundManager.players == null) {
            startThread();
        }
        if (SoundManager.useThread) {
            SoundManager.pendingTrack = pendingTrack;
        }
        else {
            playTrack(pendingTrack);
        }
    }
    
    public static final void playTrack(final int n) {
        if (SoundManager.players == null) {
            startThread();
        }
        playWithFlag(n, true);
    }
    
    public static final void closePlayer(final int n) {
        try {
            if (SoundManager.players[n].getState() == 400) {
                SoundManager.players[n].stop();
            }
            SoundManager.players[n].close();
        }
        catch (Exception ex) {}
        SoundManager.players[n] = null;
    }
    
    public static void stopAll() {
        SoundManager.currentTrack = (SoundManager.pendingTrack = -1);
        if (SoundManager.useThread) {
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
        SoundManager.players = null;
    }
    
    public static final void deallocatePlayer(final int n) {
        try {
            if (SoundManager.players[n] != null && SoundManager.players[n].getState() == 300) {
                SoundManager.players[n].deallocate();
            }
        }
        catch (Exception ex) {}
    }
    
    public static final void stopCurrent() {
        if (SoundManager.lastTrack >= 0) {
            stopPlayer(SoundManager.lastTrack);
        }
    }
    
    public static final void preparePlayer(final int n) {
        try {
            if (SoundManager.players[n] == null) {
                ensurePlayer(n);
            }
            if (SoundManager.players[n] != null) {
                if (SoundManager.players[n].getState() == 0) {
                    ensurePlayer(n);
                }
                if (SoundManager.players[n].getState() == 100) {
                    SoundManager.players[n].realize();
                }
                if (SoundManager.players[n].getState() == 200) {
                    SoundManager.players[n].prefetch();
                }
            }
        }
        catch (Exception ex) {}
    }
    
    public static final void playWithFlag(final int lastTrack, final boolean b) {
        if (SoundManager.stopRequested && isCurrentStopped() && lastTrack == SoundManager.lastTrack) {
            return;
        }
        stopCurrent();
        if (SoundManager.preloadFlag && lastTrack != SoundManager.lastTrack) {
            deallocatePlayer(SoundManager.lastTrack);
        }
        preparePlayer(lastTrack);
        try {
            if (b) {
                SoundManager.players[lastTrack].start();
            }
            SoundManager.lastTrack = lastTrack;
        }
        catch (Exception ex) {}
    }
    
    public static final void init(final GameScreen gameRef) {
        SoundManager.instance = new SoundManager(gameRef);
        if (SoundManager.debugFlag) {
            GameScreen.soundThreshold = 6;
        }
    }
    
    public static final boolean isCurrentStopped() {
        try {
            return SoundManager.lastTrack >= 0 && SoundManager.players[SoundManager.lastTrack] != null && SoundManager.players[SoundManager.lastTrack].getState() == 400;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    public static void stopPlayer(final int n) {
        if (n >= 0 && SoundManager.players[n] != null) {
            try {
                if (SoundManager.players[n].getState() == 400) {
                    SoundManager.players[n].stop();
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
    
    public static void vibrate2(final int n, final int n2) {
        final long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis < SoundManager.lastVibrateTime) {
            return;
        }
        try {
            Display.getDisplay(MainMidlet.instance).vibrate(n2);
        }
        catch (Exception ex) {}
        SoundManager.lastVibrateTime = currentTimeMillis + n2 + 7L;
    }
    
    public static void vibrateDefault() {
        vibrate2(35, 110);
    }
}
