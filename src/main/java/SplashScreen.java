/*
 * Drives the startup and shutdown screens, one frame per draw call: drawSplash steps a stage
 * counter through a timed animation over a background image, drawLogo counts frames before
 * switching game state, and drawExit and drawExitConfirm show a prompt and react to two keys.
 * Splash timing is checked against System.currentTimeMillis, while the logo counts calls instead.
 * Images load lazily on first draw, and getInstance hands out one shared instance.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen {
    /**
     * Screen size is copied from GameState when the object is built, so drawLogo, which uses these
     * copies, does not see later changes.
     */
    private short width = GameState.screenWidth;
    private short height = GameState.screenHeight;
    private Image[] splashImages = new Image[5];
    private byte splashState = 0;
    private Image exitImage;
    private Image exitConfirmImage;
    private Image logoImage;
    /**
     * Current splash step, 0 to 9. A finished step returns at once, so the next step is first
     * drawn on the following call.
     */
    private int stage = 0;
    
    /**
     * Start times in milliseconds, indexed by the timer argument; only slot 0 is used. It starts
     * at 0, so the first check in stage 0 passes at once (0 + 3000 is far below the current time)
     * and stage 0 ends on the first frame.
     */
    private long[] stageTimes = new long[1];
    /**
     * Static, so the count is shared by every instance.
     */
    private static byte logoTicks = 0;
    private static SplashScreen instance = null;

    public SplashScreen() {

    }

    public final void drawSplash(Graphics g) {
        // Loading is tried again on each call for any slot still null.
        for(int i = 0; i < 5; i++) {
            if(this.splashImages[i] == null) {
                splashImages[i] = CollisionUtil.loadImage("/splashImage" + i + ".png");
            }
        }
        
        g.setColor(0x000000);
        g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
        // Stages 2 to 7 cycle images 1, 2, 3 twice at 80 ms each, about 480 ms in all, before
        // stage 8 holds image 4 for 2000 ms.
        switch(stage) {
            case 0: {
                if(hasElapsed(3000, (byte) 0)) {
                    markStageTime((byte) 0);
                    stage++;
                    return;
                }
                break;
            }
            case 1: {
                // The background is shown alone for 1000 ms before the overlay frames start.
                g.drawImage(splashImages[0], 0, 0, 0);
                if(hasElapsed(1000, (byte) 0)) {
                    markStageTime((byte) 0);
                    stage++;
                    return;
                }
                break;
            }
            case 2: {
                g.drawImage(splashImages[0], 0, 0, 0);
                g.drawImage(splashImages[1], (GameState.screenWidth >> 1) - 1, GameState.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                if(hasElapsed(80, (byte) 0)) {
                    markStageTime((byte) 0);
                    stage++;
                    return;
                }
                break;
            }
            case 3: {
                g.drawImage(splashImages[0], 0, 0, 0);
                g.drawImage(splashImages[2], (GameState.screenWidth >> 1) - 1, GameState.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                if(hasElapsed(80, (byte) 0)) {
                    markStageTime((byte) 0);
                    stage++;
                    return;
                }
                break;
            }
            case 4: {
                g.drawImage(splashImages[0], 0, 0, 0);
                g.drawImage(splashImages[3], (GameState.screenWidth >> 1) - 1, GameState.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                if(hasElapsed(80, (byte) 0)) {
                    markStageTime((byte) 0);
                    stage++;
                    return;
                }
                break;
            }
            
            case 5: {
                g.drawImage(splashImages[0], 0, 0, 0);
                g.drawImage(splashImages[1], (GameState.screenWidth >> 1) - 1, GameState.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                if(hasElapsed(80, (byte) 0)) {
                    markStageTime((byte) 0);
                    stage++;
                    return;
                }
                break;
            }
            case 6: {
                g.drawImage(splashImages[0], 0, 0, 0);
                g.drawImage(splashImages[2], (GameState.screenWidth >> 1) - 1, GameState.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                if(hasElapsed(80, (byte) 0)) {
                    markStageTime((byte) 0);
                    stage++;
                    return;
                }
                break;
            }
            case 7: {
                g.drawImage(splashImages[0], 0, 0, 0);
                g.drawImage(splashImages[3], (GameState.screenWidth >> 1) - 1, GameState.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                if(hasElapsed(80, (byte) 0)) {
                    markStageTime((byte) 0);
                    stage++;
                    return;
                }
                break;
            }
            case 8: {
                g.drawImage(splashImages[0], 0, 0, 0);
                g.drawImage(splashImages[4], (GameState.screenWidth >> 1) - 1, GameState.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                if(hasElapsed(2000, (byte) 0)) {
                    markStageTime((byte) 0);
                    stage++;
                    return;
                }
                break;
            }
            case 9: {
                g.drawImage(splashImages[0], 0, 0, 0);
                g.drawImage(splashImages[4], (GameState.screenWidth >> 1) - 1, GameState.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                // The last stage hands control to another game state and drops the splash images.
                // Keys are cleared so a press made during the splash does not carry over.
                GameState.setState((byte) 15);
                splashImages = null;
                this.logoImage = null;
                GameState.clearKeys();
            }
            
        }
    }
    
    private boolean hasElapsed(int delay, byte timer) {
        // Returns true once at least delay ms have passed since the stored start, then resets the
        // slot to 0. Callers follow with markStageTime so the next stage is timed from now.
        if(stageTimes[timer] + delay  > System.currentTimeMillis()) {
            return false;
        }
        stageTimes[timer] = 0;
        return true;
    }
    
    private final void markStageTime(byte timer) {
        stageTimes[timer] = System.currentTimeMillis();
    }

    public final void drawLogo(Graphics g) {
        //draw logo
        if(logoImage == null) {
            logoImage = CollisionUtil.loadImage("/mainlogo.png");
        }
        // The state changes after 21 calls, when logoTicks exceeds 20. The count is not reset
        // here, so a later drawLogo call switches at once.
        logoTicks++;
        g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        
        g.setColor(0x000000);
        // Covers the bottom 80 pixels of the logo with a black band.
        g.fillRect(0, this.height - 80, this.width, 80);
        if(logoTicks > 20) {
            GameState.setState((byte) 50);
        }
    }

    public static SplashScreen getInstance() {
        if(instance == null) {
            instance = new SplashScreen();
        }
        return instance;
    }
    
    public final void drawExit(Graphics g) {
        if(exitImage == null) {
            // Both exit images load together here, so drawExitConfirm needs drawExit to have run
            // first.
            exitImage = CollisionUtil.loadImage("/exit1.png");
            exitConfirmImage = CollisionUtil.loadImage("/exit2.png");
        }
        g.drawImage(exitImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Key 17 is tested first, and key 18 only when 17 was not consumed.
        if(GameState.consumeKey(17)) {
            GameState.setState((byte) 6);
            GameState.clearKeys();
        } else if(GameState.consumeKey(18)) {
            GameState.setState((byte) 53);
            GameState.clearKeys();
        }
    }
    
    public final void drawExitConfirm(Graphics g) {
        g.drawImage(this.exitConfirmImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if(GameState.consumeKey(17)) {
            // Both choices exit; key 17 also asks the platform to open a web page afterwards.
            GameState.instance.exit();
            GameState.clearKeys();
            SplashScreen.openWebsite();
        } else if(GameState.consumeKey(18)) {
            GameState.instance.exit();
            GameState.clearKeys();
        }
    }
    
    public static void openWebsite() {
        try {
            // If the platform cannot handle the request, the exception is swallowed and nothing
            // else happens.
            GameState.midlet.platformRequest("http://wap.mobile-portal.example/?from=game");
        } catch (ConnectionNotFoundException e) {
            
        }
    }
}
