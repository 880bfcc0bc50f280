import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/*
 *  Plays wav sound clips and looping midi music.
 */

public final class SoundManager {

    // ###
    // DATA
    // ###

    public boolean soundEnabled;
    Player clips[];
    Player music;

    // ###
    // CODE
    // ###


    /*
     *  Constructor. Enables sound; no music is playing.
     */

    public SoundManager() {

        soundEnabled = true;
        music = null;

    } // SoundManager


    /*
     *  Loads all the sound clips which are needed. In this case all sound chunks.
     */

    public final void loadClips(String resources[]) {

        // An entry stays null when its resource could not be loaded.
        clips = new Player[resources.length];

        for (int i = 0; i < resources.length; i++)
            clips[i] = createPlayer(resources[i], false);

    } // SoundManager:loadClips


    /*
     *  Plays the clip with the passed index around in the whole sound array.
     *  If sounds are disabled, the operation will be skipped.
     */

    final void play(int clipIndex) {

        if (!soundEnabled) {
            return;
        }

        try {
            // A null entry or a bad index throws here and is swallowed, so the clip is silently
            // skipped.
            clips[clipIndex].start();
        } catch (Exception e) {
        }

    } // SoundManager:play


    /*
     *  Stops the clip with the passed index around in the whole sound array.
     */

    final void stopClip(int clipIndex) {

        try {
            // Guards against clips not yet loaded and entries left null by createPlayer.
            if (clips != null && clips[clipIndex] != null)
                clips[clipIndex].stop();
        } catch (Exception e) {
        }

    } // SoundManager:stopClip


    /*
     *  Stops the first 8 sound clips.
     */

    final void stopAllClips() {

        // Only indices 0 to 7 are stopped. Any clips beyond the eighth keep playing.
        for (int i = 0; i < 8; i++)
            stopClip(i);

    } // SoundManager:stopAllClips


    /*
     *  Here the player objects will be created and returned.
     *  If a exception occurred we ignore it and return null instead.
     */

    final Player createPlayer(String resName, boolean bMidi) {

        Player player = null;
        InputStream inputStream = null;

        try {
            inputStream = getClass().getResourceAsStream(resName);
            if (bMidi) {
                // A missing resource gives a null stream. The exception that follows is swallowed
                // and null is returned.
                player = Manager.createPlayer(inputStream, "audio/midi");
            } else {
                player = Manager.createPlayer(inputStream, "audio/x-wav");
            }
        } catch (Exception e) {
            // the stream that no player took is closed
            try {
                if (inputStream != null) inputStream.close();
            } catch (Exception ignored) {
            }
        }

        return player;

    } // SoundManager:createPlayer


    /*
     *  Stops all clips and starts the midi music in a loop.
     *  Skipped if sounds are disabled or music is already set.
     */

    final void play(String musicFile) {

        if (!soundEnabled) {
            return;
        }

        // Only one music player at a time. Call stopMusic before switching tracks.
        if (music != null) {
            return;
        }

        stopAllClips();

        try {
            // If creation returns null, the next call throws and music stays null. If realize or
            // start fails, music stays set and blocks later calls until stopMusic.
            music = createPlayer(musicFile, true);
            music.realize();
            // A loop count of -1 makes the player repeat indefinitely.
            music.setLoopCount(-1);
            music.start();

        } catch (Exception e) {
        }

    } // SoundManager:play


    /*
     *  The appropriate player object will be stopped and freed.
     */

    final void stop() {

        if (music != null) {

            try {
                music.stop();
                music.close();
            } catch (Exception e) {
            }

            // Cleared even when stop or close failed, so a new track can always be started
            // afterwards.
            music = null;
        }

    } // SoundManager:stop

} // SoundManager
