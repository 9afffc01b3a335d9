import org.microemu.app.Headless;

// Starts the MIDlet in MicroEmulator's headless phone and drives its GameScreen with key codes
abstract class Phone {

    interface Condition {
        boolean holds();
    }

    static GameScreen game;

    static void start() {
        Headless.main(new String[]{"--usesystemclassloader", "--quiet", "MainMidlet"});
        waitFor("the main menu", new Condition() {
            public boolean holds() {
                return MainMidlet.gameScreen != null && GameScreen.inConfig && !GameScreen.loadingLevel;
            }
        });
        game = MainMidlet.gameScreen;
    }

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void hold(int key, long millis) {
        game.keyPressed(key);
        pause(millis);
        game.keyReleased(key);
        pause(250);
    }

    static void tap(int key) {
        hold(key, 30);
    }
}
