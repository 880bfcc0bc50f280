/*
 * Runs the game twice over the same record store. The first run changes settings through menus,
 * makes a won level's tally record 4321, and leaves through screen 14. Phone.restart then starts a
 * new MIDlet that must read those values back. The second test checks that the audio object holds
 * eight loaded clips and a started music player, and that stop closes the music.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PersistTest {

    @Test
    public void settingsAndTheHighScoreAreKeptAcrossRuns() throws Exception {
        Phone phone = Phone.toMainMenu();
        phone.press("DOWN", "SELECT");
        phone.waitForScreen(2);
        phone.press("SELECT");
        phone.waitForScreen(7);
        phone.press("DOWN", "SELECT");
        phone.waitForScreen(2);
        phone.press("DOWN", "SELECT");
        phone.waitForScreen(8);
        phone.press("DOWN", "SELECT");
        phone.waitForScreen(2);
        // a won level's tally records the high score
        phone.sync(() -> {
            phone.set("ScreenController", "score", 4321);
            phone.set("GameLevel", "pendingEvent", 1);
            phone.call("ScreenController", "finishLevel");
        });
        phone.waitForScreen(11);
        // Screen 14 is opened directly, and its SELECT makes the MIDlet go away.
        phone.sync(() -> phone.call("ScreenController", "openScreen", 14, 1));
        phone.waitForScreen(14);
        Object midlet = MIDletBridge.getCurrentMIDlet();
        phone.press("SELECT");
        // Waits up to 8 s for the MIDlet to be replaced, so restart does not mistake the old
        // instance for the new one.
        phone.waitFor(8000, () -> MIDletBridge.getCurrentMIDlet() != midlet);

        // restart keeps the files under user.home, whereas start deletes them before launching.
        Phone again = Phone.toMainMenu(Phone.restart());
        int[] settings = (int[]) again.get("FantasticFour", "settings");
        assertEquals(0, settings[0]);
        assertEquals(2, settings[1]);
        assertEquals(4321, settings[2]);
        assertEquals(2, settings[4]);
        assertFalse((Boolean) Phone.member(again.get("FantasticFour", "audio"), "soundEnabled"));
    }

    @Test
    public void soundClipsLoadAndTheMusicPlays() throws Exception {
        Phone phone = Phone.toMainMenu();
        Object audio = phone.get("FantasticFour", "audio");
        Player[] clips = (Player[]) Phone.member(audio, "clips");
        assertEquals(8, clips.length);
        for (Player clip : clips) {
            assertNotNull(clip);
        }
        Player music = (Player) Phone.member(audio, "music");
        assertNotNull(music);
        assertEquals(Player.STARTED, music.getState());
        // Both calls run between frames on the game thread, so they cannot overlap a frame's own
        // audio use.
        phone.sync(() -> Phone.invoke(audio.getClass(), audio, "play", 5));
        phone.sync(() -> Phone.invoke(audio.getClass(), audio, "stop"));
        assertEquals(Player.CLOSED, music.getState());
    }
}
