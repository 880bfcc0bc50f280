/*
 * Drives the game by key presses from the main menu and checks how a game starts: a new game, the
 * question asked when saved progress exists, continuing saved progress, and a digit code that
 * opens a level select. Each test gets a fresh phone at the main menu, presses keys, then waits on
 * screen numbers and reads game fields by class and field name. SELECT on the main menu opens
 * screen 15, where the second item starts a new game and the first continues. Screen 11 is reached
 * once a level is set up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class GameStartTest {

    @Test
    public void newGameShowsTheLevelIntroThenTheCutsceneThenTheLevel() throws Exception {
        Phone phone = Phone.toMainMenu();
        phone.press("SELECT");
        phone.waitForScreen(15);
        phone.press("DOWN", "SELECT");
        // A new game must bring level 1 and three lives with screen 11.
        phone.waitFor(3000, () -> phone.i("ScreenController", "screen") == 11);
        assertEquals(1, phone.i("GameLevel", "levelNumber"));
        assertEquals(3, phone.i("ScreenController", "lives"));
        // While FantasticFour's state is 6 the cutscene of level 1 shows text 91 as its second
        // line, the third portrait and CONTINUE on the left soft key.
        phone.waitFor(5000, () -> phone.i("FantasticFour", "state") == 6);
        assertEquals(1, phone.i("GameLevel", "cutsceneLevel"));
        assertEquals(phone.text(91), phone.get("GameLevel", "dialogLine2"));
        assertSame(((Object[]) phone.get("GameLevel", "dialogPortraits"))[2], phone.get("GameLevel", "portrait"));
        assertEquals("CONTINUE", Phone.member(phone.get("FantasticFour", "view"), "leftText"));
        // Half a second with no key leaves cutsceneLevel at 1, so the cutscene does not end on its
        // own that soon.
        Thread.sleep(500);
        assertEquals(1, phone.i("GameLevel", "cutsceneLevel"));
        phone.press("SELECT");
        // After SELECT the level runs, cutsceneLevel returns to -1 and the player is kind 2, the
        // hero whose down key gives the shield state in Entity.updatePlayer.
        phone.waitFor(5000, () -> phone.b("GameLevel", "inGame"));
        assertEquals(-1, phone.i("GameLevel", "cutsceneLevel"));
        assertEquals(2, Phone.im(phone.player(), "kind"));
    }

    @Test
    public void everyLevelIntroNamesTheHeroTheLevelGives() throws Exception {
        Phone phone = Phone.toMainMenu();
        byte[] levelFiles = (byte[]) phone.get("ScreenController", "levelFiles");
        byte[] levelHero = (byte[]) phone.get("ScreenController", "levelHero");
        for (int level = 1; level <= 13; level++) {
            int file = levelFiles[level];
            // The loop variable changes each pass, so it is copied to a local the lambda can
            // capture, as Java lets a lambda use only effectively final locals.
            int levelNumber = level;
            phone.sync(() -> {
                phone.set("GameLevel", "levelNumber", levelNumber);
                // For each level the catalog, the level data and the hero are set up in that
                // order. The hero must equal levelHero at the level's file index, and text 64 plus
                // that index must not be empty.
                phone.call("GameView", "loadCatalog", "/XmenLvl.cat");
                phone.call("GameLevel", "loadLevelData");
                phone.call("GameLevel", "resolveHero");
            });
            assertEquals("level " + level, levelHero[file], phone.i("GameLevel", "heroIndex"));
            assertEquals(phone.text(64 + file).isEmpty(), false);
        }
    }

    @Test
    public void newGameAsksFirstOnceProgressExists() throws Exception {
        Phone phone = Phone.toMainMenu();
        int[] settings = (int[]) phone.get("FantasticFour", "settings");
        // Slot 4 of the settings holds the saved level, and at 4 a new game first shows screen 27.
        phone.sync(() -> settings[4] = 4);
        phone.press("SELECT");
        phone.waitForScreen(15);
        phone.press("DOWN", "SELECT");
        Thread.sleep(500);
        assertEquals(27, phone.i("ScreenController", "screen"));
        // SOFT2 backs out to screen 15 with the selection still on the new-game item, so SELECT
        // shows screen 27 again.
        phone.press("SOFT2");
        phone.waitForScreen(15);
        phone.press("SELECT");
        phone.waitFor(500, () -> phone.i("ScreenController", "screen") == 27);
        phone.press("SELECT");
        phone.waitFor(3000, () -> phone.i("ScreenController", "screen") == 11);
        assertEquals(1, settings[4]);
        assertEquals(1, phone.i("GameLevel", "levelNumber"));
    }

    @Test
    public void continueResumesTheSavedProgress() throws Exception {
        Phone phone = Phone.toMainMenu();
        int[] settings = (int[]) phone.get("FantasticFour", "settings");
        phone.sync(() -> {
            // Slots 4 to 7 hold level, lives, score and pips. They are saved, then the in-memory
            // level is set to 1, so a level of 5 afterwards shows the saved record was read.
            settings[4] = 5;
            settings[5] = 2;
            settings[6] = 700;
            settings[7] = 1;
            phone.call("FantasticFour", "saveSettings");
            settings[4] = 1;
        });
        phone.press("SELECT");
        phone.waitForScreen(15);
        phone.press("SELECT");
        phone.waitFor(3000, () -> phone.i("ScreenController", "screen") == 11);
        assertEquals(5, phone.i("GameLevel", "levelNumber"));
        assertEquals(2, phone.i("ScreenController", "lives"));
        assertEquals(700, phone.i("ScreenController", "score"));
        assertEquals(1, phone.i("ScreenController", "pips"));
    }

    @Test
    public void aDigitCodeUnlocksTheLevelSelect() throws Exception {
        Phone phone = Phone.toMainMenu();
        phone.press("2", "6", "7", "6", "4", "2");
        assertEquals(1, phone.i("FantasticFour", "unlockedBits"));
        // 2 also moves the selection up, so two presses down lead back to PLAY
        phone.press("DOWN", "DOWN", "SELECT");
        phone.waitForScreen(15);
        assertEquals(3, phone.i("ScreenController", "itemCount"));
        phone.press("UP", "SELECT");
        phone.waitForScreen(21);
        // Screen 21 takes two digits, so 0 then 7 starts level 7.
        phone.press("0", "7");
        phone.waitFor(3000, () -> phone.i("ScreenController", "screen") == 11);
        assertEquals(7, phone.i("GameLevel", "levelNumber"));
    }
}
