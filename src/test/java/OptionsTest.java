/*
 * Checks that Options choices reach storage and take effect: sound, difficulty, and the high score
 * screen with its reset confirm. stored() shows that a settings slot was saved, and toOptions()
 * opens screen 2 from the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {

    /**
     * Overwrites the slot with -99 and reloads it. If loadSettings left -99 or brought back any
     * value other than the kept one, the assertion fails.
     */
    private static int stored(Phone phone, int index) throws Exception {
        int[] settings = (int[]) phone.get("FantasticFour", "settings");
        int kept = settings[index];
        settings[index] = -99;
        phone.call("FantasticFour", "loadSettings");
        assertEquals(kept, settings[index]);
        return settings[index];
    }

    private static Phone toOptions() throws Exception {
        Phone phone = Phone.toMainMenu();
        phone.press("DOWN", "SELECT");
        phone.waitForScreen(2);
        return phone;
    }

    @Test
    public void soundOffStopsTheMusicAndOnStartsItAgain() throws Exception {
        Phone phone = toOptions();
        Object audio = phone.get("FantasticFour", "audio");
        assertNotNull(Phone.member(audio, "music"));
        // Screen 7 opens on the current sound choice: item 0 while sound is on and item 1 while it
        // is off.
        phone.press("SELECT");
        phone.waitForScreen(7);
        assertEquals(0, phone.i("ScreenController", "selected"));
        phone.press("DOWN", "SELECT");
        phone.waitForScreen(2);
        // Item 1 stores 0 in slot 0, disables sound and drops the music player.
        assertEquals(0, stored(phone, 0));
        assertFalse((Boolean) Phone.member(audio, "soundEnabled"));
        assertNull(Phone.member(audio, "music"));
        phone.press("SELECT");
        phone.waitForScreen(7);
        assertEquals(1, phone.i("ScreenController", "selected"));
        phone.press("UP", "SELECT");
        phone.waitForScreen(2);
        assertEquals(1, stored(phone, 0));
        assertNotNull(Phone.member(audio, "music"));
    }

    @Test
    public void difficultyIsSavedAndSetsTheEnemiesAndTheGoal() throws Exception {
        Phone phone = toOptions();
        phone.press("DOWN", "SELECT");
        phone.waitForScreen(8);
        assertEquals(1, phone.i("ScreenController", "selected"));
        phone.press("DOWN", "SELECT");
        phone.waitForScreen(2);
        // Screen 8 opens on item 1, and DOWN picks item 2, which is stored in slot 1.
        assertEquals(2, stored(phone, 1));
        // level 3 asks for 5 goal items that grow by a fifth on hard
        phone.playLevel(3);
        // At difficulty 2 enemies need 100 damage, so unpowered 20-point hits in Entity.hitBy take
        // five shots.
        assertEquals(100, phone.i("GameLevel", "enemyHealth"));
        assertEquals(6, phone.i("GameLevel", "scoreGoal"));
        phone.sync(() -> {
            ((int[]) phone.get("FantasticFour", "settings"))[1] = 0;
            // Setting difficulty 0 and clearing inGame reloads level 3. It then needs 40 damage,
            // two shots, and the goal falls from 5 to 4.
            phone.set("GameLevel", "inGame", false);
        });
        phone.waitFor(5000, () -> phone.b("GameLevel", "inGame") && !phone.b("GameLevel", "spawnPhase"));
        assertEquals(40, phone.i("GameLevel", "enemyHealth"));
        assertEquals(4, phone.i("GameLevel", "scoreGoal"));
    }

    @Test
    public void highScoreScreenAndResetProgressWithItsConfirm() throws Exception {
        Phone phone = toOptions();
        int[] settings = (int[]) phone.get("FantasticFour", "settings");
        phone.sync(() -> {
            settings[2] = 1234;
            settings[4] = 5;
            phone.call("FantasticFour", "saveSettings");
        });
        phone.press("DOWN", "DOWN", "SELECT");
        phone.waitForScreen(20);
        phone.press("SOFT2");
        phone.waitForScreen(2);
        // With a high score and level 5 saved, Options lists four items. From item 2, where SOFT2
        // left the selection, DOWN reaches item 3, the reset confirm on screen 18.
        assertEquals(4, phone.i("ScreenController", "itemCount"));
        phone.press("DOWN", "SELECT");
        phone.waitForScreen(18);
        // The first choice returns without a reset, so 1234 is still stored.
        phone.press("SELECT");
        phone.waitForScreen(2);
        assertEquals(1234, stored(phone, 2));
        phone.press("SELECT");
        phone.waitForScreen(18);
        // The second choice opens screen 19 after storing score 0 and level 1, with levelNumber at
        // 1 and sound enabled.
        phone.press("DOWN", "SELECT");
        phone.waitForScreen(19);
        assertEquals(0, stored(phone, 2));
        assertEquals(1, stored(phone, 4));
        assertEquals(1, phone.i("GameLevel", "levelNumber"));
        assertTrue((Boolean) Phone.member(phone.get("FantasticFour", "audio"), "soundEnabled"));
        phone.press("SOFT2");
        phone.waitForScreen(2);
    }
}
