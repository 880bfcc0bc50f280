/*
 * Boots the game through Phone, reads its fields by class and field name, and polls until its
 * startup state advances before driving the menus with key presses. The first test follows the
 * state field through 2, 4 and 5, then checks the four-item language menu. The second test enters
 * the game in each language in turn and compares which texts are empty.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

    @Test
    public void logosThenLoadingBarThenLanguageMenu() throws Exception {
        Phone phone = Phone.start();
        assertNotNull(((Object[]) phone.get("FantasticFour", "logos"))[0]);
        phone.waitFor(6000, () -> phone.i("FantasticFour", "state") == 2);
        phone.waitFor(6000, () -> phone.i("FantasticFour", "state") == 4);
        assertEquals("v1.0.0", phone.get("FantasticFour", "versionText"));
        phone.waitFor(5000, () -> phone.i("FantasticFour", "state") == 5);
        // Once state is 5, loading is expected to have reached exactly 256.
        assertEquals(256, phone.i("FantasticFour", "loadProgress"));
        for (int i : new int[] {0, 1, 2, 3}) {
            assertNotNull(((Object[]) phone.get("FantasticFour", "images"))[i]);
        }
        phone.waitForScreen(0);
        assertEquals(4, phone.i("ScreenController", "itemCount"));
        phone.press("DOWN");
        assertEquals(1, phone.i("ScreenController", "selected"));
        // From item 1, two UP presses give 0 and then 3, so selection wraps around the four items.
        phone.press("UP", "UP");
        assertEquals(3, phone.i("ScreenController", "selected"));
        // the soft keys name the language's select and exit
        Object view = phone.get("FantasticFour", "view");
        assertEquals("ESPA\u00d1OL", ((String[]) phone.get("FantasticFour", "introLines"))[3]);
        assertEquals("SALIR", Phone.member(view, "rightText"));
    }

    @Test
    public void eachLanguageLoadsItsOwnTexts() throws Exception {
        Phone phone = Phone.start();
        phone.press("SELECT");
        phone.waitFor(3000, () -> phone.i("FantasticFour", "state") == 2);
        phone.press("SELECT");
        phone.waitForScreen(0);
        String[] play = {"PLAY", "JOUER", "SPIELEN", "JUGAR"};
        String[] english = null;
        for (int language = 0; language < 4; language++) {
            // The DOWN presses count from item 0, e.g. two presses for language 2.
            for (int i = 0; i < language; i++) {
                phone.press("DOWN");
            }
            phone.press("SELECT");
            phone.waitForScreen(1);
            assertEquals(play[language], phone.text(27));
            // Cloned so the kept English copy is a separate array from the field.
            String[] texts = ((String[]) phone.get("FantasticFour", "texts")).clone();
            if (english == null) {
                english = texts;
            }
            // Only emptiness is compared across the first 217 entries, so each language must fill
            // the same entries as English.
            for (int i = 0; i < 217; i++) {
                assertEquals("text " + i, english[i].isEmpty(), texts[i].isEmpty());
            }
            // Screen 0 is reopened inside sync before the next language is chosen.
            phone.sync(() -> phone.call("ScreenController", "openScreen", 0, 0));
            phone.waitForScreen(0);
        }
    }
}
