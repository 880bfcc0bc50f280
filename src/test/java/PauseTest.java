/*
 * Drives a running level through its in-play menu by key presses. It checks that the menu's
 * entries open other screens and come back, that resuming keeps the same player object in play,
 * and that screen 9 can end the game at screen 1. The second test calls the view's hideNotify and
 * showNotify on the game thread, then checks that currentTime stands still while hidden and runs
 * again after.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

    @Test
    public void thePauseMenuLeadsToHelpAndOptionsAndBackThenContinuesOrQuits() throws Exception {
        Phone phone = Phone.toMainMenu();
        phone.playLevel(2);
        Object hero = phone.player();
        phone.press("SOFT2");
        phone.waitForScreen(6);
        assertEquals(4, phone.i("ScreenController", "itemCount"));
        // The menu keeps its cursor between openings, so each DOWN, SELECT lands one entry further
        // on: screen 3, then 2, then 9.
        phone.press("DOWN", "SELECT");
        phone.waitForScreen(3);
        phone.press("SOFT2");
        phone.waitForScreen(6);
        phone.press("DOWN", "SELECT");
        phone.waitForScreen(2);
        assertEquals(3, phone.i("ScreenController", "itemCount"));
        phone.press("SOFT2");
        phone.waitForScreen(6);
        phone.press("DOWN", "SELECT");
        phone.waitForScreen(9);
        phone.press("SELECT");
        phone.waitForScreen(6);
        // Back from screen 9 the cursor still rests on index 3, and the DOWN, SELECT that follows
        // relies on that position.
        assertEquals(3, phone.i("ScreenController", "selected"));
        phone.press("DOWN", "SELECT");
        phone.waitFor(2000, () -> phone.i("FantasticFour", "state") == 6);
        assertSame(hero, phone.player());
        assertTrue(phone.b("GameLevel", "inGame"));
        phone.press("SOFT2");
        phone.waitForScreen(6);
        phone.press("UP", "SELECT");
        phone.waitForScreen(9);
        phone.press("DOWN", "SELECT");
        phone.waitForScreen(1);
        assertFalse(phone.b("FantasticFour", "gameInProgress"));
    }

    @Test
    public void hidingThePhoneDuringPlayPausesAndShowingResumesTheClock() throws Exception {
        Phone phone = Phone.toMainMenu();
        phone.playLevel(2);
        Object view = phone.get("FantasticFour", "view");
        phone.sync(() -> Phone.invoke(view.getClass(), view, "hideNotify"));
        assertTrue(phone.b("FantasticFour", "paused"));
        assertEquals(5, phone.i("FantasticFour", "state"));
        assertEquals(6, phone.i("ScreenController", "screen"));
        assertEquals("", Phone.member(view, "leftText"));
        // Without the pause, the 1.5 s sleep below would move currentTime on.
        long time = (Long) phone.get("FantasticFour", "currentTime");
        Thread.sleep(1500);
        assertEquals(time, phone.get("FantasticFour", "currentTime"));
        phone.sync(() -> Phone.invoke(view.getClass(), view, "showNotify"));
        assertFalse(phone.b("FantasticFour", "paused"));
        assertEquals(phone.text(0), Phone.member(view, "leftText"));
        phone.waitFor(1000, () -> (Long) phone.get("FantasticFour", "currentTime") > time);
        // The first frame after resuming must stay under 500, so the time spent hidden is not
        // counted as one frame's step.
        assertTrue(phone.i("FantasticFour", "frameTime") < 500);
        phone.waitForScreen(6);
        phone.press("SELECT");
        phone.waitFor(2000, () -> phone.i("FantasticFour", "state") == 6);
    }
}
