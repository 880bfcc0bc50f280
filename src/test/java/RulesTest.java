/*
 * Calls single game routines directly on the game thread through Phone.sync, with fields set by
 * hand, and checks their results. The routines cover the end-of-level tally, level select digits,
 * unlock codes, the settings record, text wrapping, sprite collision, the camera, resource
 * catalogs, model drawing and the dialog script. Most tests build their own input, such as a level
 * geometry array or a byte script, so each rule is checked apart from a real level. Entities and
 * views come from Phone.create, which passes null for every constructor argument.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RulesTest {

    @Test
    public void fourPipsMultiplyTheScoreAndGiveALife() throws Exception {
        Phone phone = Phone.toMainMenu();
        List<Integer> stages = new ArrayList<>();
        phone.sync(() -> {
            // Sets up three pips, a won event worth a 1000 bonus, and level 2, then opens tally
            // screen 17. The expected 4400 equals (100 + 1000) × 4; lives go from 3 to 4, pips
            // reset to 0, and the level becomes 3.
            phone.set("ScreenController", "pips", 3);
            phone.set("ScreenController", "score", 100);
            phone.set("ScreenController", "lives", 3);
            phone.set("GameLevel", "levelNumber", 2);
            phone.set("GameLevel", "pendingEvent", 1);
            phone.set("GameLevel", "eventBonus", 1000);
            phone.call("ScreenController", "openScreen", 17, 0);
        });
        // Polls every 20 ms from the test thread and records each stage once, however many frames
        // it lasts; a stage shorter than a poll would be missed.
        while (phone.i("ScreenController", "screen") == 17) {
            int stage = phone.i("ScreenController", "stage");
            if (stages.isEmpty() || stages.get(stages.size() - 1) != stage) {
                stages.add(stage);
            }
            Thread.sleep(20);
        }
        assertEquals(Arrays.asList(4, 5, 6, 7, 8, 9, 10, 11), stages);
        assertEquals(4400, phone.i("ScreenController", "score"));
        assertEquals(4, phone.i("ScreenController", "lives"));
        assertEquals(0, phone.i("ScreenController", "pips"));
        assertEquals(3, phone.i("GameLevel", "levelNumber"));
    }

    @Test
    public void theLevelSelectTakesTwoDigitsOfALevelFrom1To13() throws Exception {
        Phone phone = Phone.toMainMenu();
        phone.sync(() -> phone.call("ScreenController", "openScreen", 21, 0));
        phone.waitForScreen(21);
        // 14 is out of range, so both digits are dropped and pendingDigit goes back to -1. 00 is
        // refused the same way.
        phone.press("1", "4");
        assertEquals(21, phone.i("ScreenController", "screen"));
        assertEquals(-1, phone.i("ScreenController", "pendingDigit"));
        phone.press("0", "0");
        assertEquals(21, phone.i("ScreenController", "screen"));
        // A lone 1 waits in pendingDigit until 3 completes 13, which opens screen 11 with
        // levelNumber 13.
        phone.press("1");
        assertEquals(1, phone.i("ScreenController", "pendingDigit"));
        phone.press("3");
        assertEquals(11, phone.i("ScreenController", "screen"));
        assertEquals(13, phone.i("GameLevel", "levelNumber"));
    }

    @Test
    public void eachCodeUnlocksItsBitOutsideTheLanguageMenuAndTheBitsActInPlay() throws Exception {
        Phone phone = Phone.toMainMenu();
        String[] codes = {"267642", "769377", "363749", "663473", "782237"};
        phone.sync(() -> phone.call("ScreenController", "openScreen", 20, 0));
        phone.waitForScreen(20);
        for (int i = 0; i < codes.length; i++) {
            for (char digit : codes[i].toCharArray()) {
                phone.press(String.valueOf(digit));
            }
            // Each code adds one bit, so after code i unlockedBits is (2 << i) - 1: 1, 3, 7, 15,
            // 31.
            assertEquals((2 << i) - 1, phone.i("FantasticFour", "unlockedBits"));
        }
        phone.sync(() -> {
            phone.set("FantasticFour", "unlockedBits", 0);
            phone.call("ScreenController", "openScreen", 0, 0);
        });
        phone.waitForScreen(0);
        for (char digit : codes[0].toCharArray()) {
            phone.press(String.valueOf(digit));
        }
        // On screen 0 the same digits unlock nothing.
        assertEquals(0, phone.i("FantasticFour", "unlockedBits"));
        // bit 0x10 plays hero 0 and keeps the power bar full; bit 4 keeps the health full
        phone.sync(() -> phone.set("FantasticFour", "unlockedBits", 0x14));
        phone.playLevel(1);
        // With the bits set, level 1 plays kind 0, and health set to 10 is back to 100 within a
        // second.
        assertEquals(0, Phone.im(phone.player(), "kind"));
        phone.sync(() -> phone.set("GameLevel", "health", 10));
        phone.waitFor(1000, () -> phone.i("GameLevel", "health") == 100);
        assertEquals(100, phone.i("GameLevel", "powerCharge"));
    }

    @Test
    public void settingsLiveInTheFirstRecordAndAnEmptyStoreKeepsTheDefaults() throws Exception {
        Phone phone = Phone.toMainMenu();
        int[] settings = (int[]) phone.get("FantasticFour", "settings");
        // An empty store gives these eight defaults. Two saves followed by a load over a changed
        // array show that the store holds one record of 32 bytes (eight 4-byte ints), read back
        // into the same array. settings[0] of 0 leaves sound off.
        assertArrayEquals(new int[] {1, 1, 0, 3, 1, 3, 0, 0}, settings);
        phone.sync(() -> {
            settings[0] = 0;
            settings[2] = 77;
            phone.call("FantasticFour", "saveSettings");
            phone.call("FantasticFour", "saveSettings");
            settings[0] = 1;
            settings[2] = 0;
            phone.call("FantasticFour", "loadSettings");
        });
        // The store is opened on the test thread after sync has returned, so both saves are
        // already written.
        RecordStore store = RecordStore.openRecordStore("ffdata", false);
        assertEquals(1, store.getNumRecords());
        assertEquals(32, store.getRecord(1).length);
        store.closeRecordStore();
        assertEquals(0, settings[0]);
        assertEquals(77, settings[2]);
        assertFalse((Boolean) Phone.member(phone.get("FantasticFour", "audio"), "soundEnabled"));
    }

    @Test
    public void wrappedTextCountsItsLinesAndBreaksAtBackslashes() throws Exception {
        Phone phone = Phone.toMainMenu();
        Object font = phone.get("ScreenController", "plainFont");
        int[] lines = new int[4];
        phone.sync(() -> {
            // drawWrappedText draws through the graphics field, and a 10×10 image supplies one.
            // Only the text, width (176 or 60) and the limit (999 or 2) change between calls, and
            // the return value is the line count.
            phone.set("ScreenController", "graphics", Image.createImage(10, 10).getGraphics());
            lines[0] = (Integer) phone.call("ScreenController", "drawWrappedText", "ONE", font, 0, 0, 176, 999, 0, 12, 4, false);
            // In Java source "\\" is one backslash, so the text is ONE\TWO\\FOUR. Each backslash
            // breaks a line and the doubled one leaves an empty line, giving 4.
            lines[1] = (Integer) phone.call("ScreenController", "drawWrappedText", "ONE\\TWO\\\\FOUR", font, 0, 0, 176, 999, 0, 12, 4, false);
            String words = "word word word word word word word word word word word word word word word word";
            lines[2] = (Integer) phone.call("ScreenController", "drawWrappedText", words, font, 0, 0, 60, 999, 0, 12, 4, false);
            // With the limit lowered to 2, the same text that needs more than five lines at width
            // 60 returns 2.
            lines[3] = (Integer) phone.call("ScreenController", "drawWrappedText", words, font, 0, 0, 60, 2, 0, 12, 4, false);
        });
        assertEquals(1, lines[0]);
        assertEquals(4, lines[1]);
        assertTrue(lines[2] > 5);
        assertEquals(2, lines[3]);
    }

    @Test
    public void moveSpriteLandsOnFloorsStopsAtWallsAndStepsUpLowBoxes() throws Exception {
        Phone phone = Phone.toMainMenu();
        Object entity = phone.create("Entity");
        boolean[] landed = new boolean[3];
        int[] at = new int[6];
        phone.sync(() -> {
            // floor -1000..1000 x -100..0, wall 200..300 x 0..500, step -400..-200 x 0..30
            phone.set("GameLevel", "levelData", new int[] {0, 0, 0, 3, 24,
                -1000 << 10, -100 << 10, 1000 << 10, 0,
                200 << 10, 0, 300 << 10, 500 << 10,
                -400 << 10, 0, -200 << 10, 30 << 10});
            phone.set("GameLevel", "hitboxOffset", 5);
            // The sprite's box spans ±20 across and 200 up from its origin. It starts 10 above the
            // floor top and moves 30 down per call.
            Phone.invoke(entity.getClass(), entity, "setBounds", -20 << 10, 0, 20 << 10, 200 << 10);
            Phone.setMember(entity, "y", 10 << 10);
            Phone.setMember(entity, "dy", -30 << 10);
            // It lands: y is clamped to the floor top 0, and dy comes back as -10, not 0.
            landed[0] = (Boolean) phone.call("GameLevel", "moveSprite", entity, true);
            at[0] = Phone.im(entity, "y");
            at[1] = Phone.im(entity, "dy");
            // dx 300 from x 0 would push the right edge (+20) past the wall face at 200, so x
            // stops at 180 and hitWall is set.
            Phone.setMember(entity, "dx", 300 << 10);
            Phone.setMember(entity, "dy", 0);
            phone.call("GameLevel", "moveSprite", entity, true);
            at[2] = Phone.im(entity, "x");
            landed[1] = phone.b("GameLevel", "hitWall");
            Phone.setMember(entity, "dx", 30 << 10);
            // Moving on with false as the second argument returns false, leaves x at 180 against
            // the wall, and sets collided.
            landed[2] = (Boolean) phone.call("GameLevel", "moveSprite", entity, false);
            at[3] = Phone.im(entity, "x");
            // From -160 a move of -30 gives x -190 and brings the left edge to -210, inside the
            // step's span, so y ends at 33, which is the step top 30 plus 3.
            Phone.setMember(entity, "x", -160 << 10);
            Phone.setMember(entity, "dx", -30 << 10);
            Phone.setMember(entity, "dy", -3 << 10);
            phone.call("GameLevel", "moveSprite", entity, true);
            at[4] = Phone.im(entity, "x");
            at[5] = Phone.im(entity, "y");
        });
        assertTrue(landed[0]);
        assertEquals(0, at[0]);
        assertEquals(-10 << 10, at[1]);
        assertEquals(180 << 10, at[2]);
        assertTrue(landed[1]);
        assertFalse(landed[2]);
        assertEquals(180 << 10, at[3]);
        assertTrue(phone.b("GameLevel", "collided"));
        assertEquals(-190 << 10, at[4]);
        // it stands on the step, lifted by the push that also undoes the frame's fall
        assertEquals(33 << 10, at[5]);
    }

    @Test
    public void theCameraClampsItsZoomWidensWithSpeedAndLeadsWhereTheHeroFaces() throws Exception {
        Phone phone = Phone.toMainMenu();
        Object hero = phone.create("Entity");
        int[] seen = new int[6];
        phone.sync(() -> {
            // A fresh entity is made player so updateCamera reads only these fields; it is cleared
            // at the end so later frames do not use it.
            phone.set("GameLevel", "player", hero);
            phone.set("GameLevel", "levelNumber", 1);
            phone.set("GameLevel", "zoom", 0);
            phone.set("GameLevel", "bonusSpeed", 1024);
            phone.set("GameLevel", "targetSpeed", 1024);
            phone.set("GameLevel", "wideView", true);
            // From zoom 0, the first update brings zoom up to zoomMin.
            phone.call("GameLevel", "updateCamera");
            seen[0] = phone.i("GameLevel", "zoom");
            ((byte[]) Phone.member(hero, "animState"))[2] = 1;
            phone.call("GameLevel", "updateCamera");
            seen[1] = phone.i("GameLevel", "cameraLead");
            Phone.setMember(hero, "dx", 300 << 10);
            // Twenty updates at dx 300 widen the zoom past 1000 but never past zoomMax.
            for (int i = 0; i < 20; i++) {
                phone.call("GameLevel", "updateCamera");
            }
            seen[2] = phone.i("GameLevel", "zoom");
            // State 9 gives cullScale 3 and a view range from viewMinX to viewMaxX around cameraX.
            Phone.setMember(hero, "state", 9);
            phone.call("GameLevel", "updateCamera");
            seen[3] = phone.i("GameLevel", "cullScale");
            seen[4] = phone.i("GameLevel", "viewMinX");
            seen[5] = phone.i("GameLevel", "viewMaxX");
            phone.set("GameLevel", "player", null);
        });
        assertEquals(phone.i("GameLevel", "zoomMin"), seen[0]);
        assertTrue(seen[1] < 0);
        assertTrue(seen[2] > 1000 << 10 && seen[2] <= phone.i("GameLevel", "zoomMax"));
        assertEquals(3, seen[3]);
        assertTrue(seen[4] < phone.i("GameLevel", "cameraX") && phone.i("GameLevel", "cameraX") < seen[5]);
    }

    @Test
    public void catalogsFindTheirEntriesByNameOnly() throws Exception {
        Phone phone = Phone.toMainMenu();
        Object[] found = new Object[4];
        phone.sync(() -> {
            // Lookups search only the catalog loaded last: bot1 is found in /Xmen.cat but not
            // after /XmenLvl.cat is loaded, and an unknown name gives null.
            phone.call("GameView", "loadCatalog", "/Xmen.cat");
            found[0] = phone.call("GameView", "loadShortData", "bot1");
            found[1] = phone.call("GameView", "loadShortData", "nothing");
            found[2] = phone.call("GameView", "loadBytes", "cut01i");
            phone.call("GameView", "loadCatalog", "/XmenLvl.cat");
            found[3] = phone.call("GameView", "loadShortData", "bot1");
        });
        short[] sprite = (short[]) found[0];
        assertEquals(1, sprite[0]);
        // The sprite's length follows from its own counts: 1 + 10 header shorts, 2 per entry
        // counted at index 8, then 1 + 5 per entry counted right after those.
        assertEquals(sprite.length, 1 + 10 + 2 * sprite[1 + 7] + 1 + 5 * sprite[1 + 10 + 2 * sprite[1 + 7]]);
        assertNull(found[1]);
        assertArrayEquals(new byte[] {0, 2, 2, 0, 91, 5}, (byte[]) found[2]);
        assertNull(found[3]);
    }

    @Test
    public void aFaceMayNameAVertexOfAnEarlierPartAndNoFramePastTheEndIsDrawn() throws Exception {
        Phone phone = Phone.toMainMenu();
        Object view = phone.create("GameView");
        // part 0: 300 vertices; part 1: 3 vertices; part 2: one face of part 1's vertices 0..2
        short[] data = new short[647];
        // data[0] is the part count, 3; data[1] and data[2] give the starts of parts 1 and 2 (614
        // and 631); start + 7 holds each part's vertex count.
        data[0] = 3;
        data[1] = 614;
        data[2] = 631;
        data[3 + 7] = 300;
        data[614 + 7] = 3;
        data[641] = 1;
        data[643] = 3;
        for (int v = 0; v < 3; v++) {
            // The three negative entries at 644..646 are the face's vertex references, which point
            // outside part 2.
            data[644 + v] = (short) -(2 << 8 | v);
        }
        Throwable[] thrown = new Throwable[1];
        phone.sync(() -> {
            Phone.setMember(view, "overrideColor", 1);
            // positions puts x at 100, and each of the face's three triX values comes out 100.
            Phone.setMember(view, "positions", new int[] {0, 0, 100 << 10, 0, 0, 0});
            // vertexCursor starts at 0, so the parts' vertices collect from the beginning as the
            // three parts are drawn in order.
            phone.set("GameView", "vertexCursor", 0);
            for (int part = 0; part < 3; part++) {
                Phone.invoke(view.getClass(), view, "renderPart", null, 1024, false, data, part, 0, 0);
            }
            // one frame of one bone lasts 66 time units
            Phone.setMember(view, "frame", new short[] {1, 1, 1024, 0, 0, 1024, 0, 0});
            try {
                // Time 66 with a single frame lasting 66 falls past the last frame. renderModel
                // throws ArrayIndexOutOfBoundsException mentioning "beyond the duration", which
                // reflection wraps in InvocationTargetException.
                Phone.invoke(view.getClass(), view, "renderModel", null, 0, 66, 0, 0, false, false);
            } catch (java.lang.reflect.InvocationTargetException e) {
                thrown[0] = e.getCause();
            }
        });
        assertArrayEquals(new int[] {100, 100, 100}, Arrays.copyOf((int[]) phone.get("GameView", "triX"), 3));
        assertTrue(thrown[0] instanceof ArrayIndexOutOfBoundsException);
        assertTrue(thrown[0].getMessage().contains("beyond the duration"));
    }

    @Test
    public void scriptCommandsSetThePortraitAndLinesAndWaitForTheKey() throws Exception {
        Phone phone = Phone.toMainMenu();
        Object face = phone.create("GameView");
        Object[] portraits = (Object[]) java.lang.reflect.Array.newInstance(face.getClass(), 16);
        portraits[3] = face;
        Object[] seen = new Object[6];
        phone.sync(() -> {
            phone.set("GameLevel", "dialogPortraits", portraits);
            phone.set("GameLevel", "scriptData", new byte[] {0, 3, 1, 0, 45, 2, 0, 46, 4, 2, 0, (byte) 205, 5});
            phone.set("GameLevel", "scriptPos", 0);
            phone.set("GameLevel", "outcome", 0);
            // With no key down, the first call stops at the first wait.
            phone.set("FantasticFour", "keysDown", 0);
            // After the first call the portrait is slot 3 and the two lines are texts 45 and 46;
            // after the second, scriptPos is 8.
            phone.call("GameLevel", "advanceScript");
            seen[0] = phone.get("GameLevel", "dialogLine1");
            seen[1] = phone.get("GameLevel", "dialogLine2");
            seen[2] = phone.get("GameLevel", "portrait");
            phone.call("GameLevel", "advanceScript");
            seen[3] = phone.get("GameLevel", "scriptPos");
            // Holding 0x800 for one call and then releasing lets the wait pass, and the next call
            // sets dialogLine2 to text 205.
            phone.set("FantasticFour", "keysDown", 0x800);
            phone.call("GameLevel", "advanceScript");
            phone.set("FantasticFour", "keysDown", 0);
            phone.call("GameLevel", "advanceScript");
            seen[4] = phone.get("GameLevel", "dialogLine2");
            // 0x200 ends the script: scriptData becomes null and cutsceneLevel is -1.
            phone.set("FantasticFour", "keysDown", 0x200);
            phone.call("GameLevel", "advanceScript");
            phone.set("FantasticFour", "keysDown", 0);
            seen[5] = phone.get("GameLevel", "cutsceneLevel");
        });
        assertEquals(phone.text(45), seen[0]);
        assertEquals(phone.text(46), seen[1]);
        assertSame(face, seen[2]);
        assertEquals(8, seen[3]);
        assertEquals(phone.text(205), seen[4]);
        assertEquals(-1, seen[5]);
        assertNull(phone.get("GameLevel", "scriptData"));
    }
}
