/*
 * Starts a level, forces its end through GameLevel.triggerEvent and follows the screens after it.
 * Event 1 is the win that Entity raises at the exit arrow, and event 2 is the defeat it raises
 * when health runs out. The checks cover the score and pip tally, the retry that costs a life, the
 * game-over and ending pages, and what is saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LevelEndTest {

    @Test
    public void aWonLevelTalliesTheBonusAndAPipThenSavesTheNextLevel() throws Exception {
        Phone phone = Phone.toMainMenu();
        phone.playLevel(2);
        phone.sync(() -> phone.call("GameLevel", "triggerEvent", 1, 0));
        // The win's dialog reaches text 112 with outcome 1, and SELECT then opens screen 17 at
        // stage 4.
        phone.waitFor(4000, () -> phone.text(112).equals(phone.get("GameLevel", "dialogLine2")));
        assertEquals(1, phone.i("GameLevel", "outcome"));
        phone.press("SELECT");
        phone.waitForScreen(17);
        assertEquals(4, phone.i("ScreenController", "stage"));
        // The tally takes time before level 3 starts, ending with a score of 1000 and one pip.
        phone.waitFor(15000, () -> phone.i("ScreenController", "screen") == 11);
        assertEquals(3, phone.i("GameLevel", "levelNumber"));
        assertEquals(1000, phone.i("ScreenController", "score"));
        assertEquals(1, phone.i("ScreenController", "pips"));
        int[] settings = (int[]) phone.get("FantasticFour", "settings");
        // Clearing slot 4 before loadSettings shows that level 3 and score 1000 came back from
        // storage.
        settings[4] = 0;
        phone.call("FantasticFour", "loadSettings");
        assertEquals(3, settings[4]);
        assertEquals(1000, settings[6]);
    }

    @Test
    public void aLostLevelCostsALifeAndRetriesUntilTheGameIsOver() throws Exception {
        Phone phone = Phone.toMainMenu();
        // Two lives, one pip and score 321 let each loss be traced: the first loss leaves one life
        // and no pips and retries level 2.
        phone.sync(() -> {
            phone.set("ScreenController", "lives", 2);
            phone.set("ScreenController", "pips", 1);
            phone.set("ScreenController", "score", 321);
        });
        phone.playLevel(2);
        phone.sync(() -> phone.call("GameLevel", "triggerEvent", 2, 0));
        phone.waitForScreen(17);
        assertEquals(1, phone.i("ScreenController", "stage"));
        phone.waitFor(10000, () -> phone.i("FantasticFour", "state") == 6 && phone.b("GameLevel", "inGame"));
        assertEquals(1, phone.i("ScreenController", "lives"));
        assertEquals(0, phone.i("ScreenController", "pips"));
        assertEquals(2, phone.i("GameLevel", "levelNumber"));
        // The second loss waits until spawnPhase is over, so it falls inside the retried level's
        // play.
        phone.waitFor(3000, () -> !phone.b("GameLevel", "spawnPhase"));
        phone.sync(() -> phone.call("GameLevel", "triggerEvent", 2, 0));
        phone.waitForScreen(17);
        // With no lives left the defeat dialog shows text 130 at outcome 2, and after one page
        // text 151 at outcome 4.
        phone.waitFor(10000, () -> phone.text(130).equals(phone.get("GameLevel", "dialogLine2")));
        assertEquals(2, phone.i("GameLevel", "outcome"));
        // the cutscene key is read from the held keys, so one frame of it ends the page
        phone.sync(() -> {
            phone.set("FantasticFour", "keysDown", 0x800);
            phone.call("GameLevel", "advanceScript");
            phone.set("FantasticFour", "keysDown", 0);
        });
        assertEquals(phone.text(151), phone.get("GameLevel", "dialogLine2"));
        assertEquals(4, phone.i("GameLevel", "outcome"));
        // Leaving the game-over page opens screen 1 with no game in progress and score 321 stored
        // in slot 2.
        phone.press("SELECT");
        phone.waitForScreen(1);
        assertFalse(phone.b("FantasticFour", "gameInProgress"));
        int[] settings = (int[]) phone.get("FantasticFour", "settings");
        settings[2] = 0;
        phone.call("FantasticFour", "loadSettings");
        assertEquals(321, settings[2]);
    }

    @Test
    public void winningTheLastLevelShowsTheEnding() throws Exception {
        Phone phone = Phone.toMainMenu();
        phone.playLevel(13);
        // Winning level 13 plays cutscene 13, then after screen 17 shows text 150 at outcome 3.
        // SELECT opens screen 22 with the game over, and one more SELECT returns to screen 1.
        phone.sync(() -> phone.call("GameLevel", "triggerEvent", 1, 0));
        phone.waitFor(4000, () -> phone.i("GameLevel", "cutsceneLevel") == 13);
        phone.press("SELECT");
        phone.waitForScreen(17);
        phone.waitFor(15000, () -> phone.text(150).equals(phone.get("GameLevel", "dialogLine2")));
        assertEquals(3, phone.i("GameLevel", "outcome"));
        phone.press("SELECT");
        phone.waitForScreen(22);
        assertFalse(phone.b("FantasticFour", "gameInProgress"));
        phone.press("SELECT");
        phone.waitForScreen(1);
    }
}
