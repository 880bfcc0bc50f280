/*
 * Runs the game's top-level lifecycle as a state machine kept in static fields. startApp builds
 * the canvas and helper objects once, and then update and paint dispatch each frame on state: 1
 * and 2 are logo screens, 4 is image loading with a progress bar, 5 is the menu screens run by
 * ScreenController, and 6 is gameplay run by GameLevel. hideNotify and showNotify freeze the game
 * clock and move gameplay to a menu screen. loadSettings and saveSettings persist eight ints in a
 * record store, and loadTextFile reads a fixed count of UTF strings into texts.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class FantasticFour extends MIDlet {
    static MainCanvas view;
    static ScreenController screenController;
    static GameLevel gameLevel;
    static SoundManager audio;
    static String versionText;
    /**
     * Top-level mode read by update and paint. It is 0 until startApp finishes setup, and
     * advanceLogos steps over 3 on its way to 4.
     */
    static int state = 0;
    static boolean gameInProgress = false;
    static int frameTime;
    /**
     * currentTime is the game clock with hidden time removed. hiddenAt marks when hideNotify ran,
     * and pausedTotal adds up every hidden span.
     */
    static long currentTime = 1L, hiddenAt, pausedTotal;
    static boolean paused = false;
    static int screenHeight, screenWidth, centerX, centerY, keysDown, keyState, keysPrevious, digitPressed;
    static Image[] images;
    /**
     * Eight ints saved as one record. Index 0 drives audio.soundEnabled, where 0 is off and any
     * other value is on.
     */
    static int[] settings = new int[8];
    static int imageCount;
    static long logoStartTime;
    static Image[] logos = new Image[2];
    static int loadStep = 0, loadProgress = 0;
    static Image splashImage = null, logoImage = null;
    static int loadIndex;
    /**
     * codeBuffer keeps the last six 4-bit key digits, masked to 24 bits. unlockedBits gets bit i
     * set when the buffer equals codeSequence[i].
     */
    static int codeBuffer = 0, unlockedBits = 0;
    /**
     * Frames left after showNotify before title music restarts; 0 means no restart pending.
     */
    static int resumeDelay = 0;
    static Font hudFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    static String savedLeftText, savedRightText;
    static int savedFadeFrames;
    static String titleText = "\u00A92005 Acme", subtitleText = "Studios, Ltd.",
        footerLeftText = "acme.example/",
        footerRightText = "FantasticFour";
    // Key sequences (one key code per 4 bits) that each unlock one bit of unlockedBits
    static int[] codeSequence = {2520642, 7770999, 3553097, 6698099, 7873079};
    /**
     * Parallel arrays indexed by language number, and loadLanguage picks the text file at the same
     * index.
     */
    public static String[] introLines = {"ENGLISH", "FRAN\u00C7AIS", "DEUTSCH", "ESPA\u00D1OL", "ITALIANO", "PORTUGU\u00CAS", "?ESKY"};
    public static String[] menuLabels = {"SELECT", "S\u00C9LECT.", "W\u00C4HLEN", "SELEC.", "SELEZ.", "SELEC.", "VYBRAT"};
    public static String[] exitLabels = {"EXIT", "QUITTER", "BEENDEN", "SALIR", "ESCI", "SAIR", "KONEC"};
    public static String[] languageFiles = {"en_utf.txt", "fr_utf.txt", "de_utf.txt", "es_utf.txt", "it_utf.txt", "pt_utf.txt", "cz_utf.txt"};
    /**
     * Filled entry by entry by loadTextFile, which always reads exactly 217 strings.
     */
    public static String[] texts = new String[217];
    static final String[] musicFiles = {"/title_tune.mid"};
    static String[] soundFiles = {"/beep.wav", "/bonusdown.wav", "/bonusup.wav", "/enemy_laser.wav", "/hit.wav", "/pickup.wav", "/special.wav", "/whoosh.wav"};
    static final String[] imageFiles = { "/fflogo_120.png", "/splash_120.png", "/4.png", "/EB2.png", "/4bottombar.png"};
    /**
     * imageCount is set to this array's length, so loading progress reaches 256 on the last entry.
     */
    static int[] imageOrder = {0, 2, 3, 1};

    /**
     * Setup runs only while state is 0, so a later startApp after a pause just shows the canvas
     * again. The first logo pair is loaded here because advanceLogos loads images only when it
     * changes state, and state 1 is entered directly.
     */
    protected final void startApp() throws MIDletStateChangeException {
        if (state == 0) {
            view = new MainCanvas(this);
            view.setFullScreenMode(true);
            screenWidth = view.getWidth();
            screenHeight = view.getHeight();
            centerX = screenWidth / 2;
            centerY = screenHeight / 2;
            pausedTotal = 0L;
            versionText = "v" + getAppProperty("MIDlet-Version");
            screenController = new ScreenController(this);
            gameLevel = new GameLevel(this);
            audio = new SoundManager();
            new GameView(this);
            // Defaults are written before loadSettings, so a missing or unreadable record leaves
            // sane values in settings.
            resetState();
            loadSettings();
            state = 1;
            try {
                logos[0] = Image.createImage("/mformalogo_120.png");
                logos[1] = Image.createImage("/actlogo_120.png");
            }
            catch (Exception err) {}
            // Starts the 4-second timer for the first logo screen.
            logoStartTime = System.currentTimeMillis();
            paused = false;
            view.requestFrame();
        }
        Display.getDisplay(this).setCurrent(view);
    }

    /**
     * Requires initLoading to have allocated images first.
     */
    static final void clearImages() {
        for (int i = 0; i < imageFiles.length; i++) {
            images[i] = null;
        }
    }

    protected final void destroyApp(boolean unconditional) {
        view.collectGarbage();
    }

    /**
     * Music and clips are stopped before destroyApp and notifyDestroyed, so no sound outlives the
     * app.
     */
    final void exit() {
        audio.stop();
        audio.stopAllClips();
        destroyApp(false);
        notifyDestroyed();
    }

    protected final void pauseApp() {}

    /**
     * Input is synced even while paused, but the clock, state logic and music restart all freeze
     * until showNotify clears paused.
     */
    static final void update() {
        view.syncInput();
        if (paused) return;
        long last = currentTime;
        // Time paused while hidden is subtracted, so currentTime keeps running as if the app
        // never stopped and frameTime does not jump after resume.
        currentTime = System.currentTimeMillis() - pausedTotal;
        // Example: last 1000 and currentTime 1033 gives a frameTime of 33 ms.
        frameTime = (int) (currentTime - last);
        if (resumeDelay > 0) {
            resumeDelay--;
            // Music restarts only on the frame the counter hits exactly 0, which is three updates
            // after showNotify. It does not restart during gameplay.
            if (resumeDelay == 0 && state != 6) audio.play(musicFiles[0]);
        }
        switch (state) {
        case 0:
        case 3:
            break;
        case 1:
        case 2:
            advanceLogos();
            break;
        case 6:
            GameLevel.tick();
            break;
        case 4:
            updateLoading();
            break;
        case 5:
            // Code entry is only tracked while the controller is not on screen 0; the nested if
            // means digitPressed -1 is ignored as "no key".
            if (ScreenController.screen != 0)
            if (digitPressed != -1) {
                // Addition binds tighter than &, so the new digit is appended and then the result
                // is cut to 24 bits. Example: buffer 0x123456 with digit 7 gives 0x1234567 &
                // 0xFFFFFF = 0x234567.
                codeBuffer = (codeBuffer << 4) + digitPressed & 0xFFFFFF;
                for (int i = 0; i < codeSequence.length; i++)
                    if (codeBuffer == codeSequence[i]) {
                        // Entering the same sequence again just sets the same bit again.
                        unlockedBits |= 1 << i;
                    }
            }
            ScreenController.update();
            break;
        }
    }

    /**
     * The Graphics object is handed to GameLevel and ScreenController first, so their
     * parameterless paint methods draw into this frame's context.
     */
    static final void paint(Graphics g) {
        GameLevel.graphics = g;
        ScreenController.graphics = g;
        switch (state) {
        case 0:
        case 3:
            return;

        case 1:
        case 2:
            paintLogos(g);
            return;

        case 6:
            GameLevel.paint();
            return;

        case 4:
            paintLoading(g);
            return;

        case 5:
            ScreenController.paint();
            return;
        }
    }

    /**
     * If gameplay is interrupted, menu screen 6 opens and state drops to 5, so returning shows
     * that screen instead of resuming play; otherwise only the music is stopped. The canvas
     * message is saved and blanked so showNotify can restore it.
     */
    static final void hideNotify() {
        if (state == 6) {
            ScreenController.openScreen(6, 0);
            state = 5;
            audio.stopAllClips();
        }
        else audio.stop();
        System.out.println("************* Hide notify called");
        paused = true;
        hiddenAt = System.currentTimeMillis();
        savedLeftText = view.leftText;
        savedRightText = view.rightText;
        savedFadeFrames = view.fadeFrames;
        view.setMessage("", "", -1);
    }

    static final void showNotify() {
        // Example: hidden at 10000 and shown at 15000 adds 5000 to pausedTotal, so the next
        // currentTime continues from where it froze.
        pausedTotal += System.currentTimeMillis() - hiddenAt;
        resumeDelay = 3;
        paused = false;
        view.setMessage(savedLeftText, savedRightText, savedFadeFrames);
        System.out.println("Show notify called: " + savedLeftText + "; " + savedRightText);
    }

    /**
     * Moves on after 4000 ms or as soon as keyState has any bit of mask 0x20E00 set, and restarts
     * the timer for the next screen.
     */
    static final void advanceLogos() {
        if (System.currentTimeMillis() - logoStartTime > 4000L || (keyState & 0x20E00) != 0) {
            logoStartTime = System.currentTimeMillis();
            state++;
            if (state == 3) {
                // From state 2 the increment gives 3, which is bumped straight to 4, so loading
                // starts right after the second logo screen.
                state++;
            }
            // The old pair is released before the next is created, so both pairs are never held at
            // once.
            logos[0] = null;
            logos[1] = null;
            try {
                switch (state) {
                case 1:
                    logos[0] = Image.createImage("/mformalogo_120.png");
                    logos[1] = Image.createImage("/actlogo_120.png");
                    break;
                case 2:
                    logos[0] = Image.createImage("/marvellogo_120.png");
                    logos[1] = Image.createImage("/foxlogo_120.png");
                    break;
                case 4:
                    initLoading();
                }
            }
            catch (Exception err) {}
        }
    }

    static final void paintLogos(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        switch (state) {
        case 1:
            // Anchor 17 is HCENTER | TOP, so each logo is centred on centerX with its top edge at
            // the given y.
            if (logos[0] != null) g.drawImage(logos[0], centerX, 25, 17);
            // The second logo's top sits 30 pixels below the first logo's bottom edge (25 + height
            // + 30).
            if (logos[1] != null) g.drawImage(logos[1], centerX, logos[0].getHeight() + 55, 17);
            break;

        case 2:
            if (logos[0] != null) g.drawImage(logos[0], centerX, 12, 17);
            ScreenController.drawWrappedText("TM & \u00A9 2005 Brightstar", textFont, 0, 62, screenWidth, 999, 0, textFont.getHeight(), 1, false);
            if (logos[1] != null) g.drawImage(logos[1], centerX, 87, 17);
            ScreenController.drawWrappedText("TM & \u00A9 2005 Silverscreen", textFont, 0, 149, screenWidth, 999, 0, textFont.getHeight(), 1, false);
            break;
        }
    }

    /**
     * Sets loadStep to 1, which paintLoading consumes by drawing the splash once before image
     * loading begins.
     */
    static final void initLoading() {
        images = new Image[imageFiles.length];
        try {
            logoImage = Image.createImage("/fflogo_120.png");
            splashImage = Image.createImage("/splash_120.png");
        } catch (Exception err) {}
        imageCount = imageOrder.length;
        loadStep = 1;
        loadProgress = 0;
        loadIndex = 0;
    }

    /**
     * Step 1 waits for paintLoading to move it on. Steps 2 and 3 each load one image per frame:
     * step 2 ends once progress reaches 128, and step 3 ends at exactly 256.
     */
    static final void updateLoading() {
        switch (loadStep) {
        case 1:
            break;

        case 2:
            loadProgress = loadNextImage();
            if (loadProgress >= 128) {
                loadStep = 3;
            }
            break;

        case 3:
            loadProgress = loadNextImage();
            // With four entries, progress goes 64, 128, 192, 256, and then sounds load and the
            // first menu screen opens.
            if (loadProgress == 256) {
                audio.loadClips(soundFiles);
                ScreenController.openScreen(0, 0);
                state = 5;
            }
            break;
        }
    }

    static final void paintLoading(Graphics g) {
        // Bar width example: a 176-pixel screen gives a barMaxWidth of 156, and a progress of 128
        // fills 78 pixels and shows 50%.
        int barMaxWidth = screenWidth - 20;
        if (loadStep == 1 && splashImage != null) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(33, 43, 94);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(logoImage, screenWidth >> 1, 10, 17);
            // Draw four clipped corners of the splash image around the screen centre
            int imgCenterX = (screenWidth >> 1) - 10;
            int imgCenterY = (screenHeight >> 1) - 18;
            g.setClip(imgCenterX - 5, imgCenterY + 9, 23, 33);
            // Anchor 20 is LEFT | TOP. Shifting by the image size minus the clip size puts the
            // image's bottom-right corner at the clip's bottom-right.
            g.drawImage(splashImage, (imgCenterX - 5) - (splashImage.getWidth() - 23), (imgCenterY + 9) - (splashImage.getHeight() - 33), 20);
            g.setClip(imgCenterX + 12, imgCenterY - 25, 27, 28);
            // Left edge aligned with the clip and bottom edge aligned with the clip's bottom.
            g.drawImage(splashImage, imgCenterX + 12, (imgCenterY - 25) - (splashImage.getHeight() - 28), 20);
            g.setClip(imgCenterX - 30, imgCenterY - 20, 18, 35);
            // Right edge aligned with the clip's right edge and top edge aligned with the clip's
            // top.
            g.drawImage(splashImage, (imgCenterX - 30) - (splashImage.getWidth() - 18), imgCenterY - 20, 20);
            g.setClip(imgCenterX + 22, imgCenterY + 20, 36, 36);
            g.drawImage(splashImage, imgCenterX + 22, imgCenterY + 20, 20);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setFont(textFont);
            g.setColor(255, 255, 255);
            g.drawString(versionText, 10, 148, Graphics.LEFT | Graphics.BOTTOM);
            // Both images are drawn only on this single pass and then released before the
            // memory-heavy image loading starts.
            logoImage = null;
            splashImage = null;
            loadStep = 2;
        }
        if (loadStep > 1) {
            g.setColor(0, 0, 64);
            g.fillRect(10, 150, barMaxWidth, 22);
            g.setColor(32, 32, 192);
            g.fillRect(10, 150, loadProgress * barMaxWidth >> 8, 22);
            g.setColor(64, 64, 224);
            g.fillRect(10, 152, (loadProgress * barMaxWidth) >> 8, 18);
            g.setColor(0);
            g.drawRect(10, 150, barMaxWidth, 22);
            g.setColor(0xFFFFFF);
            g.setFont(hudFont);
            int percent = (loadProgress * 100) >> 8;
            String percentText = percent + "%";
            // Vertical offset that centres the text inside the 22-pixel-high bar.
            int textY = (22 - hudFont.getHeight()) >> 1;
            g.drawString(percentText, centerX, 150 + textY, 17);
        }
    }

    // Loads the next image and returns progress scaled to 0..256
    static final int loadNextImage() {
        // imageOrder lists which imageFiles entries are loaded and in what order. Index 4 is never
        // loaded, so images[4] stays null.
        int imageIndex = imageOrder[loadIndex];
        try {
            images[imageIndex] = Image.createImage(imageFiles[imageIndex]);
        } catch (Exception e) {}
        loadIndex++;
        // Example with four entries: after the second load, (2 << 8) / 4 = 128.
        return (loadIndex << 8) / imageCount;
    }

    static final void loadLanguage(int index) {
        loadTextFile(languageFiles[index]);
    }

    /**
     * Reads strings with DataInputStream.readUTF in file order. Any failure, such as a missing
     * resource or a short file, is swallowed, and entries not yet reached keep their previous
     * text.
     */
    static final void loadTextFile(String path) {
        try {
            InputStream stream = view.getClass().getResourceAsStream(path);
            DataInputStream input = new DataInputStream(stream);
            for (int i = 0; i < 217; i++)
                texts[i] = input.readUTF();
            input.close();
            System.gc();
        } catch (Exception e) {}
    }

    /**
     * Restores default settings and clears every unlocked code bit.
     */
    static final void resetState() {
        setDefaultSettings();
        unlockedBits = 0;
    }

    static final void setDefaultSettings() {
        settings[0] = 1;
        settings[1] = 1;
        settings[2] = 0;
        settings[3] = 3;
        settings[4] = 1;
        settings[5] = 3;
        settings[6] = 0;
        settings[7] = 0;
    }

    /**
     * Opens or creates the store and reads record 1 as eight ints in the same order saveSettings
     * writes them. A partial read keeps the ints already read, plus the old values for the rest.
     */
    static final void loadSettings() {
        RecordStore recordStore = null;
        ByteArrayInputStream baInputStream = null;
        DataInputStream dataInputStream = null;
        try {
            recordStore = RecordStore.openRecordStore("ffdata", true);
        } catch (Exception e) {
            setDefaultSettings();
            return;
        }
        try {
            if (recordStore.getNumRecords() == 0) return;
            byte[] bytes = recordStore.getRecord(1);
            baInputStream = new ByteArrayInputStream(bytes);
            dataInputStream = new DataInputStream(baInputStream);
            for (int i = 0; i < 8; i++)
                settings[i] = dataInputStream.readInt();
        } catch (Exception e) {}
        finally {
            try { recordStore.closeRecordStore(); } catch (Exception e) {}
        }
        if (settings[0] == 0) audio.soundEnabled = false;
        else audio.soundEnabled = true;
    }

    /**
     * Writes the eight ints in index order, 32 bytes in all. Record 1 is replaced if the store has
     * any record; otherwise the record is added as the store's first. Any failure abandons the
     * save silently.
     */
    static final void saveSettings() {
        RecordStore recordStore = null;
        DataOutputStream datastream = null;
        try {
            recordStore = RecordStore.openRecordStore("ffdata", true);
        } catch (Exception e) { return; }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        datastream = new DataOutputStream(buffer);
        try {
            for (int i = 0; i < 8; i++)
                datastream.writeInt(settings[i]);
        }
        catch (IOException ioe) { return; }
        byte[] newData = buffer.toByteArray();
        try {
            if (recordStore.getNumRecords() > 0)
                recordStore.setRecord(1, newData, 0, newData.length);
            else
                recordStore.addRecord(newData, 0, newData.length);
        }
        catch (RecordStoreException rse) {}
        finally {
            try { recordStore.closeRecordStore(); } catch (RecordStoreException rse) {}
        }
    }

    public static final boolean hasSavedProgress() {
        // Progress is saved once settings[4], the level reached, is 2 or more, independent of the
        // key-code bits.
        if (settings[4] > 1) return true; else return false;
    }
}
