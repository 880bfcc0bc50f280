/*
 * Walks the five-item main menu and the screens behind its items by key presses. It checks the
 * selected index, the soft key labels, scrolling text and that backing out keeps the item that was
 * chosen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    @Test
    public void mainMenuMovesOneItemAPressAndSoftKeysGoBack() throws Exception {
        Phone phone = Phone.toMainMenu();
        Object view = phone.get("FantasticFour", "view");
        assertEquals(5, phone.i("ScreenController", "itemCount"));
        assertEquals("SELECT", Phone.member(view, "leftText"));
        assertEquals("", Phone.member(view, "rightText"));
        phone.press("DOWN");
        assertEquals(1, phone.i("ScreenController", "selected"));
        // Selection wraps. From 1, two UPs give 0 and then 4, the last of five items, and two
        // DOWNs from 4 give 0 and then 1.
        phone.press("UP", "UP");
        assertEquals(4, phone.i("ScreenController", "selected"));
        phone.press("DOWN", "DOWN", "SELECT");
        phone.waitForScreen(2);
        assertEquals("BACK", Phone.member(view, "rightText"));
        // SOFT2 backs out to screen 1 with the selection still on item 1.
        phone.press("SOFT2");
        phone.waitForScreen(1);
        assertEquals(1, phone.i("ScreenController", "selected"));
    }

    @Test
    public void helpShowsTwoScrollingTexts() throws Exception {
        Phone phone = Phone.toMainMenu();
        phone.press("DOWN", "DOWN", "SELECT");
        phone.waitForScreen(3);
        phone.press("SELECT");
        phone.waitForScreen(12);
        // Waits for scrollLimit to turn positive before scrolling. One DOWN then moves
        // scrollOffset above 0 and one UP returns it to 0.
        phone.waitFor(2000, () -> phone.i("ScreenController", "scrollLimit") > 0);
        phone.press("DOWN");
        assertTrue(phone.i("ScreenController", "scrollOffset") > 0);
        phone.press("UP");
        assertEquals(0, phone.i("ScreenController", "scrollOffset"));
        phone.press("SOFT2");
        phone.waitForScreen(3);
        // From screen 3 item 1 opens screen 13, and backing out keeps item 1 selected.
        phone.press("DOWN", "SELECT");
        phone.waitForScreen(13);
        phone.waitFor(2000, () -> phone.i("ScreenController", "scrollLimit") > 0);
        phone.press("SOFT2");
        phone.waitForScreen(3);
        assertEquals(1, phone.i("ScreenController", "selected"));
    }

    @Test
    public void aboutScrollsIntoTheCreditsAndBackToTheMenu() throws Exception {
        Phone phone = Phone.toMainMenu();
        phone.press("DOWN", "DOWN", "DOWN", "SELECT");
        phone.waitForScreen(4);
        int offset = phone.i("ScreenController", "scrollOffset");
        // Screen 4 scrolls by itself, so the offset grows with no key pressed.
        phone.waitFor(2000, () -> phone.i("ScreenController", "scrollOffset") > offset);
        phone.press("SELECT");
        phone.waitForScreen(5);
        // near the end of the credits they close by themselves
        phone.sync(() -> phone.set("ScreenController", "scrollOffset", 400));
        phone.waitForScreen(1);
        assertEquals(3, phone.i("ScreenController", "selected"));
    }

    @Test
    public void exitAsksThenShowsTheSplashAndEnds() throws Exception {
        Phone phone = Phone.toMainMenu();
        // UP from item 0 wraps to item 4, which opens screen 14 with the title ARE YOU SURE?
        phone.press("UP", "SELECT");
        phone.waitForScreen(14);
        assertEquals("ARE YOU SURE?", phone.text(phone.i("ScreenController", "titleIndex")));
        phone.press("SOFT2");
        phone.waitForScreen(1);
        assertEquals(4, phone.i("ScreenController", "selected"));
        phone.press("SELECT");
        phone.waitForScreen(14);
        // The second choice opens screen 16. The emulator's current MIDlet must then change, but
        // only after more than three seconds.
        phone.press("DOWN", "SELECT");
        phone.waitForScreen(16);
        long start = System.currentTimeMillis();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        phone.waitFor(8000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertTrue(System.currentTimeMillis() - start > 3000);
    }
}
