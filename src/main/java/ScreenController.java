/*
 * Runs the menu and between-level screens of the game. update() reads keyState once per tick,
 * moves the highlight and acts on the current screen number, while paint() draws that same screen
 * to the shared static graphics. Screen changes go through beginTransition, which makes update
 * count transitionState up to 4 and then call openScreen. openScreen rebuilds the item list and
 * sets transitionState to -4, so the list grows back before input is read again. The pendingParam
 * passed along becomes the highlighted item on the new screen, which is how leaving a screen
 * highlights the item that opened it. Level, lives, score and pips live in static fields and are
 * copied to and from the persistent settings array by saveState and loadSavedState.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All members are static. The constructor only stores the game object and fills the width table,
 * so it must run before drawWrappedText measures any text.
 */
public final class ScreenController
{
    /**
     * Used only to call exit() once the splash screen has been shown for 4 s.
     */
    static FantasticFour game;
    /**
     * Every drawing helper draws to this field, and it is assigned outside this class. Several
     * helpers leave the clip, colour and font changed, so each screen's paint code sets what it
     * needs before drawing.
     */
    static Graphics graphics;
    /**
     * Labels of the current list, rebuilt by clearItems and addItem on every openScreen call; only
     * the first itemCount slots are valid.
     */
    static String[] items;
    /**
     * Pixel width of each item in plainFont, summed per character by addItem. paintMenuItems uses
     * it to size the lines drawn during a transition. Its seven slots match the item cap in
     * addItem.
     */
    static int[] itemWidths = new int[7];
    /**
     * Index into texts of the heading drawn above the list, or -1 for none. openScreen resets it
     * to -1, and only its cases for screens 9, 14 and 18 set one.
     */
    static int titleIndex;
    static int itemCount;
    /**
     * Both update and paint switch on this number. update also assigns it directly for screens 27,
     * 28 and 15, which skips openScreen and leaves the item list and selection as they were.
     */
    static int screen;
    /**
     * Target screen recorded by beginTransition and opened by update once transitionState reaches
     * 4.
     */
    static int pendingScreen;
    /**
     * Y of the title, or of the first item when there is no title; openScreen sets it to 38.
     */
    static int listTop;
    static int selected;
    /**
     * Starting selection for the pending screen. Callers pass the index of the item on the target
     * screen that leads back here, so returning highlights where the user came from.
     */
    static int pendingParam;
    /**
     * Zero when idle and accepting input. Values 1 to 3 mean the old list is collapsing, and
     * update opens the pending screen when the value reaches 4. Values -4 to -1 mean the new list
     * is growing back.
     */
    static int transitionState;
    /**
     * Pixels the content has moved up. On screens 4 and 5 paint raises it by 2 per frame; on the
     * text screens scrollList moves it by key presses and clamps it to scrollLimit.
     */
    static int scrollOffset;
    /**
     * Largest allowed scrollOffset, computed by paintScrollText from the wrapped text height. It
     * goes negative when the text is shorter than the window, and scrollList then treats it as 0.
     */
    static int scrollLimit;
    /**
     * Set just before either transition to the splash screen; update exits the game 4000 ms after
     * this time.
     */
    static long startTime;
    /**
     * Raised by update on every call; its low bits drive the highlight colour cycle and blinking.
     * A selection move sets it to 112, whose low four bits are zero, so the highlight restarts at
     * palette[0].
     */
    static int frame;
    static Font plainFont;
    static Font dialogFont;
    static Font textFont;
    static Font titleFont;
    /**
     * First digit typed on screen 21, or -1 when no digit is waiting for its partner.
     */
    static int pendingDigit;
    static int lives;
    static int score;
    /**
     * Counters shown as up to four slots on the tally screen. A fourth one reached during a won
     * level leads into tally stages 7 to 10.
     */
    static int pips;
    /**
     * Step of the tally on screen 17; the order of steps is traced in update's case 17.
     */
    static int stage;
    /**
     * Ticks spent on the current timed screen or tally stage. openScreen resets it for screens 11
     * and 17, and the tally resets it at each stage change.
     */
    static int stepCounter;
    /**
     * Drives the four-on, five-off blink of the notice on the main menu.
     */
    static int flashCounter;
    /**
     * Eight highlight colours, which paintMenuItems walks forward and then back.
     */
    static int[] palette;
    static int[] heroColors;
    static byte[] levelHero;
    static byte[] levelFiles;
    /**
     * Width of each character code 0 to 255 in plainFont, filled once by initCharWidths.
     * drawWrappedText measures with this table whatever font it draws with.
     */
    static byte[] charWidths;
    static String[] creditLines;
    
    /**
     * Static initialisation has already created plainFont and the charWidths array, which
     * initCharWidths needs.
     */
    ScreenController(final FantasticFour game) {
        ScreenController.game = game;
        initCharWidths();
    }
    
    /**
     * Runs once per tick. While a transition is under way it only advances transitionState, so
     * keys pressed during those ticks are not acted on. Otherwise it moves the selection and
     * handles the current screen. On the screens that test them, mask 0x20A00 acts on the
     * highlighted item and mask 0x400 leaves the screen.
     */
    static final void update() {
        ++ScreenController.frame;
        // Entry phase: counts from -4 up to 0, and input is read again on the tick after it
        // reaches 0.
        if (ScreenController.transitionState < 0) {
            ++ScreenController.transitionState;
        }
        else if (ScreenController.transitionState > 0) {
            // Exit phase: 1 becomes 2, then 3, then 4 over three ticks. At 4 the pending screen
            // opens, and openScreen sets the state to -4.
            ++ScreenController.transitionState;
            if (ScreenController.transitionState == 4) {
                openScreen(ScreenController.pendingScreen, ScreenController.pendingParam);
            }
        }
        else {
            // Selection wraps at both ends. With five items, moving back from 0 gives 4 and moving
            // forward from 4 gives 0.
            if ((FantasticFour.keyState & 0x4004) != 0x0) {
                ScreenController.frame = 112;
                --ScreenController.selected;
                if (ScreenController.selected < 0) {
                    ScreenController.selected = ScreenController.itemCount - 1;
                }
            }
            if ((FantasticFour.keyState & 0x100008) != 0x0) {
                ScreenController.frame = 112;
                ++ScreenController.selected;
                if (ScreenController.selected == ScreenController.itemCount) {
                    ScreenController.selected = 0;
                }
            }
            switch (ScreenController.screen) {
                case 0: {
                    // Loads the language at the highlighted index before moving to the main menu
                    // with its first item highlighted.
                    if ((FantasticFour.keyState & 0x20A00) != 0x0) {
                        FantasticFour.loadLanguage(ScreenController.selected);
                        beginTransition(1, 0);
                        FantasticFour.resumeDelay = 3;
                    }
                    // Mask 0x400 on the language list goes to the splash screen instead. startTime
                    // is set first so the 4 s timer counts from this tick.
                    if ((FantasticFour.keyState & 0x400) != 0x0) {
                        ScreenController.startTime = System.currentTimeMillis();
                        beginTransition(16, 0);
                    }
                    // Soft-key labels follow the highlighted entry on every tick, so they appear
                    // in that language before it is loaded.
                    FantasticFour.view.setMessage(FantasticFour.menuLabels[ScreenController.selected], FantasticFour.exitLabels[ScreenController.selected], -1);
                    break;
                }
                case 1: {
                    if ((FantasticFour.keyState & 0x20A00) != 0x0) {
                        // Indices follow the order openScreen case 1 added the items, so item k
                        // opens screen 15, 2, 3, 4 or 14. Each of those screens passes k back when
                        // it returns.
                        switch (ScreenController.selected) {
                            case 0: {
                                beginTransition(15, 0);
                                break;
                            }
                            case 1: {
                                beginTransition(2, 0);
                                break;
                            }
                            case 2: {
                                beginTransition(3, 0);
                                break;
                            }
                            case 3: {
                                beginTransition(4, 0);
                                break;
                            }
                            case 4: {
                                beginTransition(14, 0);
                                break;
                            }
                        }
                        return;
                    }
                    break;
                }
                case 6: {
                    if ((FantasticFour.keyState & 0x20A00) != 0x0) {
                        // Item 0 resumes play through startGame at once, with no transition. Items
                        // 1 to 3 open screens 3, 2 and 9, and each of those returns with the same
                        // index selected.
                        switch (ScreenController.selected) {
                            case 0: {
                                startGame();
                                break;
                            }
                            case 1: {
                                beginTransition(3, 0);
                                break;
                            }
                            case 2: {
                                beginTransition(2, 0);
                                break;
                            }
                            case 3: {
                                beginTransition(9, 0);
                                break;
                            }
                        }
                    }
                    // Mask 0x400 also resumes play directly.
                    if ((FantasticFour.keyState & 0x400) != 0x0) {
                        startGame();
                        break;
                    }
                    break;
                }
                case 11: {
                    // Shows the level intro for 20 ticks. It then queues the cutscene for this
                    // level with outcome 0 and hands control to the game.
                    ++ScreenController.stepCounter;
                    if (ScreenController.stepCounter >= 20) {
                        GameLevel.cutsceneLevel = GameLevel.levelNumber;
                        GameLevel.outcome = 0;
                        GameLevel.startCutscene();
                        startGame();
                        break;
                    }
                    break;
                }
                case 17: {
                    // Advances one stage every 20 ticks: tick 10 applies the stage's change with a
                    // sound, and tick 20 picks the next stage and restarts the count. A won level
                    // (pendingEvent 1) runs 4, 5 and 6, then 7 to 10 only when pips reaches 4, and
                    // ends at 11. Otherwise it runs 1, then 2 if pips remain, then 3. Stages 3 and
                    // 11, and stage 1 with no lives left, call finishLevel.
                    ++ScreenController.stepCounter;
                    if (ScreenController.stepCounter == 10) {
                        // Worked example: with score 1000, eventBonus 500 and three pips, stage 5
                        // makes the score 1500 and stage 6 makes pips 4. Stage 8 then makes the
                        // score 6000, stage 9 adds a life and stage 10 clears the pips.
                        switch (ScreenController.stage) {
                            case 1: {
                                --ScreenController.lives;
                                FantasticFour.audio.play(1);
                                break;
                            }
                            case 2: {
                                --ScreenController.pips;
                                FantasticFour.audio.play(1);
                                break;
                            }
                            case 5: {
                                ScreenController.score += GameLevel.eventBonus;
                                FantasticFour.audio.play(2);
                                break;
                            }
                            case 6: {
                                ++ScreenController.pips;
                                FantasticFour.audio.play(2);
                                break;
                            }
                            case 8: {
                                ScreenController.score *= 4;
                                FantasticFour.audio.play(2);
                                break;
                            }
                            case 9: {
                                ++ScreenController.lives;
                                FantasticFour.audio.play(2);
                                break;
                            }
                            case 10: {
                                ScreenController.pips = 0;
                                break;
                            }
                        }
                    }
                    if (ScreenController.stepCounter == 20) {
                        ScreenController.stepCounter = 0;
                        switch (ScreenController.stage) {
                            case 0: {
                                if (GameLevel.pendingEvent == 1) {
                                    ScreenController.stage = 4;
                                    break;
                                }
                                ScreenController.stage = 1;
                                break;
                            }
                            case 1: {
                                // Lives are tested after stage 1 has removed one. Losing the last
                                // life therefore ends the tally with no pip stage.
                                if (ScreenController.lives == 0) {
                                    finishLevel();
                                    break;
                                }
                                if (ScreenController.pips > 0) {
                                    ScreenController.stage = 2;
                                    break;
                                }
                                ScreenController.stage = 3;
                                break;
                            }
                            case 2: {
                                ScreenController.stage = 3;
                                break;
                            }
                            case 3: {
                                finishLevel();
                                break;
                            }
                            case 4: {
                                ScreenController.stage = 5;
                                break;
                            }
                            case 5: {
                                ScreenController.stage = 6;
                                break;
                            }
                            case 6: {
                                if (ScreenController.pips == 4) {
                                    ScreenController.stage = 7;
                                    break;
                                }
                                ScreenController.stage = 11;
                                break;
                            }
                            case 7: {
                                ScreenController.stage = 8;
                                break;
                            }
                            case 8: {
                                ScreenController.stage = 9;
                                break;
                            }
                            case 9: {
                                ScreenController.stage = 10;
                                break;
                            }
                            case 10: {
                                ScreenController.stage = 11;
                                break;
                            }
                            case 11: {
                                finishLevel();
                                break;
                            }
                        }
                        return;
                    }
                    break;
                }
                case 16: {
                    // Exits only after more than 4000 ms have passed since startTime; no key is
                    // read here.
                    if (System.currentTimeMillis() - ScreenController.startTime > 4000L) {
                        ScreenController.game.exit();
                        break;
                    }
                    break;
                }
                case 2: {
                    if ((FantasticFour.keyState & 0x20A00) != 0x0) {
                        switch (ScreenController.selected) {
                            case 0: {
                                // Passes 1 - settings[0] as the selection. Screen 7 stores 1 -
                                // selected, so the highlighted item matches the stored value.
                                beginTransition(7, 1 - FantasticFour.settings[0]);
                                break;
                            }
                            case 1: {
                                // settings[1] holds the index last chosen on screen 8, so that
                                // item starts highlighted.
                                beginTransition(8, FantasticFour.settings[1]);
                                break;
                            }
                            case 2: {
                                // Item 3 exists only when no game is running, because openScreen
                                // case 2 adds it only then.
                                beginTransition(20, 0);
                                break;
                            }
                            case 3: {
                                beginTransition(18, 0);
                                break;
                            }
                        }
                    }
                    // Returns to the pause list (screen 6) when a game is running, otherwise to
                    // the main menu. In both cases the second argument highlights the item that
                    // opened this screen.
                    if ((FantasticFour.keyState & 0x400) != 0x0) {
                        if (FantasticFour.gameInProgress) {
                            beginTransition(6, 2);
                            return;
                        }
                        beginTransition(1, 1);
                        return;
                    }
                    break;
                }
                case 18: {
                    if ((FantasticFour.keyState & 0x20A00) != 0x0) {
                        // Item 0 returns to the settings list. The other item clears the game
                        // state, sets level 1, saves, clears unlockedBits and turns sound back on
                        // with the first music track, then shows screen 19.
                        if (ScreenController.selected == 0) {
                            beginTransition(2, 3);
                        }
                        else {
                            FantasticFour.resetState();
                            GameLevel.levelNumber = 1;
                            FantasticFour.saveSettings();
                            FantasticFour.unlockedBits = 0;
                            FantasticFour.audio.soundEnabled = true;
                            FantasticFour.audio.play(FantasticFour.musicFiles[0]);
                            beginTransition(19, 0);
                        }
                    }
                    if ((FantasticFour.keyState & 0x400) != 0x0) {
                        beginTransition(2, 3);
                    }
                    break;
                }
                case 3: {
                    if ((FantasticFour.keyState & 0x20A00) != 0x0) {
                        // Item k opens screen 12 + k, and screens 12 and 13 hand k back when they
                        // return.
                        beginTransition(12 + ScreenController.selected, 0);
                    }
                    if ((FantasticFour.keyState & 0x400) != 0x0) {
                        if (FantasticFour.gameInProgress) {
                            beginTransition(6, 1);
                            return;
                        }
                        beginTransition(1, 2);
                        return;
                    }
                    break;
                }
                case 21: {
                    // two digit presses select a level directly
                    if (FantasticFour.digitPressed != -1) {
                        // Worked example: pressing 1 then 3 gives level 13 and opens its intro at
                        // once. Pressing 1 then 4 gives 14 and is rejected, as is 0 then 0. In
                        // every case the waiting digit is cleared, so the next press starts a new
                        // number. The bounds keep levelNumber inside the 14-entry levelFiles table
                        // read by screen 11.
                        if (ScreenController.pendingDigit == -1) {
                            ScreenController.pendingDigit = FantasticFour.digitPressed;
                        }
                        else {
                            GameLevel.levelNumber = ScreenController.pendingDigit * 10 + FantasticFour.digitPressed;
                            ScreenController.pendingDigit = -1;
                            if (GameLevel.levelNumber < 14 && GameLevel.levelNumber != 0) {
                                openScreen(11, 0);
                            }
                        }
                    }
                    // Opens screen 15 at once, with no transition, and highlights item 2, the
                    // entry that led here.
                    if ((FantasticFour.keyState & 0x400) != 0x0) {
                        openScreen(15, 2);
                        break;
                    }
                    break;
                }
                case 15: {
                    // Item 2 exists only when bit 0 of unlockedBits was set as the list was built,
                    // so selected can only be 2 in that case.
                    if ((FantasticFour.keyState & 0x20A00) != 0x0) {
                        switch (ScreenController.selected) {
                            case 0: {
                                // Restores level, lives, score and pips from storage before the
                                // intro for that level.
                                loadSavedState();
                                openScreen(11, 0);
                                break;
                            }
                            case 1: {
                                // Switches screen directly with no transition or item list. Screen
                                // 27 either asks for confirmation or, when no progress is
                                // saved, falls through to 28 on the next tick.
                                ScreenController.screen = 27;
                                break;
                            }
                            case 2: {
                                // Starts from level 1 with three lives, then asks for a level
                                // number on screen 21.
                                resetGame();
                                openScreen(21, 0);
                                break;
                            }
                        }
                    }
                    if ((FantasticFour.keyState & 0x400) != 0x0) {
                        beginTransition(1, 0);
                        break;
                    }
                    break;
                }
                case 14: {
                    // Item 0 returns to the main menu. The other item leaves through the splash
                    // screen, which exits the game.
                    if ((FantasticFour.keyState & 0x20A00) != 0x0) {
                        if (ScreenController.selected == 0) {
                            beginTransition(1, 4);
                        }
                        else {
                            ScreenController.startTime = System.currentTimeMillis();
                            beginTransition(16, 0);
                        }
                    }
                    if ((FantasticFour.keyState & 0x400) != 0x0) {
                        beginTransition(1, 4);
                        break;
                    }
                    break;
                }
                case 8: {
                    if ((FantasticFour.keyState & 0x20A00) != 0x0) {
                        // Stores the chosen index directly as settings[1] and saves it before
                        // returning.
                        FantasticFour.settings[1] = ScreenController.selected;
                        FantasticFour.saveSettings();
                        beginTransition(2, 1);
                    }
                    if ((FantasticFour.keyState & 0x400) != 0x0) {
                        beginTransition(2, 1);
                        break;
                    }
                    break;
                }
                case 7: {
                    if ((FantasticFour.keyState & 0x20A00) != 0x0) {
                        // Item 0 stores 1 and item 1 stores 0. With 0 the music stops and sound is
                        // disabled; with 1 sound is enabled and the first music track starts
                        // again.
                        FantasticFour.settings[0] = 1 - ScreenController.selected;
                        FantasticFour.saveSettings();
                        if (FantasticFour.settings[0] == 0) {
                            FantasticFour.audio.stop();
                            FantasticFour.audio.soundEnabled = false;
                        }
                        else {
                            FantasticFour.audio.soundEnabled = true;
                            FantasticFour.audio.play(FantasticFour.musicFiles[0]);
                        }
                        beginTransition(2, 0);
                    }
                    if ((FantasticFour.keyState & 0x400) != 0x0) {
                        beginTransition(2, 0);
                        break;
                    }
                    break;
                }
                case 12:
                case 13: {
                    // The text window is screenHeight - 47 tall, the same height paintScrollText
                    // uses to compute scrollLimit.
                    scrollList(FantasticFour.screenHeight - 47);
                    if ((FantasticFour.keyState & 0x400) != 0x0) {
                        // Screen 12 returns with item 0 highlighted and screen 13 with item 1.
                        beginTransition(3, ScreenController.screen - 12);
                        break;
                    }
                    break;
                }
                case 22: {
                    scrollList(FantasticFour.screenHeight - 47);
                    if ((FantasticFour.keyState & 0x20A00) != 0x0) {
                        beginTransition(1, 0);
                    }
                    // resumeDelay is set to 3 on every tick this screen is shown, not only when it
                    // is left.
                    FantasticFour.resumeDelay = 3;
                    break;
                }
                case 5: {
                    if ((FantasticFour.keyState & 0x400) != 0x0) {
                        beginTransition(1, 3);
                        break;
                    }
                    break;
                }
                case 4: {
                    if ((FantasticFour.keyState & 0x20A00) != 0x0) {
                        // Acting here skips the rest of the scrolling text and opens the credits
                        // at once.
                        openScreen(5, 0);
                    }
                    if ((FantasticFour.keyState & 0x400) != 0x0) {
                        beginTransition(1, 3);
                        break;
                    }
                    break;
                }
                case 20: {
                    if ((FantasticFour.keyState & 0x400) != 0x0) {
                        beginTransition(2, 2);
                        break;
                    }
                    break;
                }
                case 9: {
                    if ((FantasticFour.keyState & 0x20A00) != 0x0) {
                        // Item 0 returns to the pause list. The other item ends the running game
                        // and goes to the main menu.
                        if (ScreenController.selected == 0) {
                            beginTransition(6, 3);
                        }
                        else {
                            FantasticFour.gameInProgress = false;
                            beginTransition(1, 0);
                            FantasticFour.resumeDelay = 3;
                        }
                    }
                    if ((FantasticFour.keyState & 0x400) != 0x0) {
                        beginTransition(6, 3);
                        break;
                    }
                    break;
                }
                case 19: {
                    if ((FantasticFour.keyState & 0x400) != 0x0) {
                        beginTransition(2, 3);
                        break;
                    }
                    break;
                }
                case 27: {
                    // Soft-key labels are set again on every tick while this screen waits.
                    FantasticFour.view.setMessage(FantasticFour.texts[7], FantasticFour.texts[8], -1);
                    // Without saved progress there is nothing to confirm, so the game starts
                    // anew right away.
                    if (!FantasticFour.hasSavedProgress()) {
                        ScreenController.screen = 28;
                    }
                    // Confirming replaces the stored settings with defaults and saves them before
                    // screen 28 starts a new game.
                    if ((FantasticFour.keyState & 0x20A00) != 0x0) {
                        ScreenController.screen = 28;
                        FantasticFour.setDefaultSettings();
                        FantasticFour.saveSettings();
                    }
                    // Returns to screen 15 directly. The item list and selection built for screen
                    // 15 are still in place, because screen 27 was entered without openScreen.
                    if ((FantasticFour.keyState & 0x400) != 0x0) {
                        ScreenController.screen = 15;
                        FantasticFour.view.setMessage(FantasticFour.texts[0], FantasticFour.texts[8], -1);
                        break;
                    }
                    break;
                }
                case 28: {
                    // Lasts one tick: it resets progress and opens the intro for level 1.
                    resetGame();
                    openScreen(11, 0);
                    break;
                }
            }
        }
    }
    
    /**
     * Settles the end of a level. The best score in settings[2] is raised here and reaches storage
     * through the save calls in the branches below. A won level (pendingEvent 1) moves to the next
     * level, or after level 13 plays the final cutscene with outcome 3. A lost level (pendingEvent
     * 2) plays the outcome-2 cutscene when no lives remain; otherwise it returns to play with
     * state 6 and inGame cleared. pendingEvent 0 changes nothing further.
     */
    static final void finishLevel() {
        if (FantasticFour.settings[2] < ScreenController.score) {
            FantasticFour.settings[2] = ScreenController.score;
        }
        switch (GameLevel.pendingEvent) {
            case 1: {
                ++GameLevel.levelNumber;
                // This test comes before saveState, so level 14 is never stored and never used to
                // index the 14-entry levelFiles table on screen 11.
                if (GameLevel.levelNumber == 14) {
                    GameLevel.cutsceneLevel = GameLevel.levelNumber;
                    GameLevel.outcome = 3;
                    GameLevel.startCutscene();
                    FantasticFour.saveSettings();
                    startGame();
                    break;
                }
                // Progress is saved as each new level begins, and that saved state is what
                // loadSavedState restores.
                saveState();
                openScreen(11, 0);
                break;
            }
            case 2: {
                if (ScreenController.lives == 0) {
                    FantasticFour.saveSettings();
                    GameLevel.cutsceneLevel = GameLevel.levelNumber;
                    GameLevel.outcome = 2;
                    GameLevel.startCutscene();
                    startGame();
                    break;
                }
                GameLevel.inGame = false;
                FantasticFour.state = 6;
                break;
            }
            case 0: {
                break;
            }
        }
    }
    
    /**
     * Starting values for a new game: level 1, three lives, zero score and no pips.
     */
    static final void resetGame() {
        GameLevel.levelNumber = 1;
        ScreenController.lives = 3;
        ScreenController.score = 0;
        ScreenController.pips = 0;
    }
    
    /**
     * Reloads the settings array first, then copies slots 4 to 7 into level, lives, score and
     * pips. saveState writes the same four slots.
     */
    static final void loadSavedState() {
        FantasticFour.loadSettings();
        GameLevel.levelNumber = FantasticFour.settings[4];
        ScreenController.lives = FantasticFour.settings[5];
        ScreenController.score = FantasticFour.settings[6];
        ScreenController.pips = FantasticFour.settings[7];
    }
    
    /**
     * Writes slots 4 to 7, then persists the whole array, including any best score finishLevel has
     * just raised.
     */
    static final void saveState() {
        FantasticFour.settings[5] = ScreenController.lives;
        FantasticFour.settings[6] = ScreenController.score;
        FantasticFour.settings[7] = ScreenController.pips;
        FantasticFour.settings[4] = GameLevel.levelNumber;
        FantasticFour.saveSettings();
    }
    
    /**
     * Hands control from the menus to the game. It stops the menu audio, clears pending input and
     * sets the soft keys. It then sets state 6 and gameInProgress; the latter makes leaving the
     * settings and options screens return to the pause list rather than the main menu.
     */
    static final void startGame() {
        FantasticFour.audio.stop();
        FantasticFour.view.resetInput();
        // cutsceneLevel != -1 means a cutscene was queued, so the soft-key labels differ.
        if (GameLevel.cutsceneLevel != -1) {
            FantasticFour.view.setMessage(FantasticFour.texts[7], FantasticFour.texts[20], -1);
        }
        else {
            FantasticFour.view.setMessage(FantasticFour.texts[44], FantasticFour.texts[20], -1);
        }
        GameLevel.powerFull = true;
        FantasticFour.state = 6;
        FantasticFour.gameInProgress = true;
        GameLevel.dialogPending = true;
        GameLevel.powerMessageShown = false;
    }
    
    /**
     * Draws the current screen. Any screen without a case of its own gets the frame and the item
     * list. Screens 4 and 5 also advance their scroll and open the next screen from here, so they
     * move at the paint rate.
     */
    static final void paint() {
        switch (ScreenController.screen) {
            case 0: {
                paintLogoBackground();
                paintMenuItems();
                break;
            }
            // about
            case 4: {
                paintFrame(true);
                drawTitle(ScreenController.listTop);
                // Text is clipped to a window from y 32 down to screenHeight - 15. It starts at
                // the window's bottom edge, so it scrolls up into view.
                graphics.setClip(0, 32, FantasticFour.screenWidth, FantasticFour.screenHeight - 47);
                graphics.setFont(ScreenController.textFont);
                graphics.setColor(16777215);
                final int textY = FantasticFour.screenHeight - 15 - ScreenController.scrollOffset;
                final int lineCount = drawWrappedText(FantasticFour.texts[51], ScreenController.textFont, 5, textY, FantasticFour.screenWidth - 10, 999, 0, ScreenController.textFont.getHeight() + 1, 1, false);
                // The two extra strings sit two and four rows below the wrapped text, with anchor
                // 17 centring them horizontally.
                graphics.drawString("help@support.example", FantasticFour.centerX, textY + 2 * ScreenController.textFont.getHeight() + lineCount * ScreenController.textFont.getHeight(), 17);
                graphics.drawString(FantasticFour.versionText, FantasticFour.centerX, textY + (ScreenController.textFont.getHeight() << 1) + 2 * ScreenController.textFont.getHeight() + lineCount * ScreenController.textFont.getHeight(), 17);
                ScreenController.scrollOffset += 2;
                // Ends when the offset reaches lineCount + 5 rows plus screenHeight - 32, once the
                // last string has passed above the window. For example, 10 lines, 14 px rows and
                // screenHeight 208 end at offset 15·14 + 176 = 386, after 193 frames.
                if (ScreenController.scrollOffset >= (lineCount + 5) * ScreenController.textFont.getHeight() + (FantasticFour.screenHeight - 32)) {
                    openScreen(5, 0);
                }
                graphics.setClip(0, 0, FantasticFour.screenWidth, FantasticFour.screenHeight);
                break;
            }
            // scrolling credits
            case 5: {
                paintFrame(true);
                drawTitle(ScreenController.listTop);
                graphics.setClip(0, 32, FantasticFour.screenWidth, FantasticFour.screenHeight - 47);
                graphics.setFont(ScreenController.textFont);
                graphics.setColor(16777215);
                int lineY = FantasticFour.screenHeight - 15 - ScreenController.scrollOffset;
                for (int i = 0; i < ScreenController.creditLines.length; ++i) {
                    graphics.drawString(ScreenController.creditLines[i], FantasticFour.centerX, lineY, 17);
                    lineY += ScreenController.textFont.getHeight();
                }
                ScreenController.scrollOffset += 2;
                // Ends once the row after the last line reaches y 32. With 27 lines, 14 px rows
                // and screenHeight 208 that is offset 27·14 + 161 = 539, reached after 270 frames;
                // the main menu then opens with item 3 highlighted.
                if (ScreenController.scrollOffset >= ScreenController.creditLines.length * ScreenController.textFont.getHeight() + (FantasticFour.screenHeight - 47)) {
                    openScreen(1, 3);
                }
                graphics.setClip(0, 0, FantasticFour.screenWidth, FantasticFour.screenHeight);
                break;
            }
            case 11: {
                paintBackground();
                graphics.drawImage(FantasticFour.images[0], FantasticFour.centerX, 10, 17);
                // levelFiles turns the level number into a per-level index for the colour band, the
                // description text and the label. Indexing levelFiles needs levelNumber in 0–13.
                drawBand(50, ScreenController.heroColors[ScreenController.levelHero[ScreenController.levelFiles[GameLevel.levelNumber]]], 30);
                graphics.setColor(16777215);
                // The first call passes align 4, which only counts rows. A two-row description is
                // then drawn from y 56 and a one-row one from y 62. For level 5, levelFiles gives
                // 6, so the text is texts[70] and the levelHero index is levelHero[6], which is 3.
                if (drawWrappedText(FantasticFour.texts[64 + ScreenController.levelFiles[GameLevel.levelNumber]], ScreenController.textFont, 5, 60, FantasticFour.screenWidth - 10, 2, 0, ScreenController.textFont.getHeight() + 1, 4, false) > 1) {
                    drawWrappedText(FantasticFour.texts[64 + ScreenController.levelFiles[GameLevel.levelNumber]], ScreenController.textFont, 5, 56, FantasticFour.screenWidth - 10, 2, 0, ScreenController.textFont.getHeight() + 1, 1, false);
                }
                else {
                    drawWrappedText(FantasticFour.texts[64 + ScreenController.levelFiles[GameLevel.levelNumber]], ScreenController.textFont, 5, 62, FantasticFour.screenWidth - 10, 2, 0, ScreenController.textFont.getHeight() + 1, 1, false);
                }
                graphics.drawString(FantasticFour.texts[45], FantasticFour.centerX, 120, 17);
                // Uses the same levelHero index that picked the band colour, offset into texts
                // from 46.
                graphics.drawString(FantasticFour.texts[46 + ScreenController.levelHero[ScreenController.levelFiles[GameLevel.levelNumber]]], FantasticFour.centerX, 140, 17);
                break;
            }
            case 12: {
                paintScrollText(12);
                break;
            }
            case 13: {
                paintScrollText(50);
                break;
            }
            case 16: {
                paintSplash();
                break;
            }
            // end-of-level tally
            case 17: {
                paintBackground();
                // Draws a black box 33 px high with a white panel 2 px inside it. Labels are
                // anchored right at centerX + 4 (anchor 24) and values left at centerX + 7 (anchor
                // 20), so the two meet at the centre.
                final int boxWidth = FantasticFour.screenWidth - 24;
                graphics.setColor(0);
                graphics.fillRect(FantasticFour.centerX - (boxWidth >> 1), 4, boxWidth, 33);
                graphics.setColor(16777215);
                graphics.fillRect(FantasticFour.centerX - (boxWidth >> 1) + 2, 6, boxWidth - 4, 29);
                graphics.setColor(0);
                graphics.setFont(ScreenController.titleFont);
                graphics.drawString(FantasticFour.texts[37], FantasticFour.centerX + 4, 9, 24);
                graphics.drawString(FantasticFour.texts[38], FantasticFour.centerX + 4, 21, 24);
                graphics.setColor(16711680);
                // The value being changed blinks: the score in stages 5 and 8, lives in stages 1
                // and 9, and pips in stages 2 and 6. Bit 1 of frame hides it for two frames out of
                // every four.
                if (ScreenController.stage != 5 && ScreenController.stage != 8 || (ScreenController.frame & 0x2) != 0x0) {
                    graphics.drawString("" + ScreenController.score, FantasticFour.centerX + 4 + 3, 9, 20);
                }
                if (ScreenController.stage != 1 && ScreenController.stage != 9 || (ScreenController.frame & 0x2) != 0x0) {
                    graphics.drawString("" + ScreenController.lives, FantasticFour.centerX + 4 + 3, 21, 20);
                }
                graphics.setColor(16777215);
                graphics.setFont(ScreenController.textFont);
                // Stages 7 to 9, the bonus run after a fourth pip, show texts[62] at the bottom;
                // every other stage shows texts[61].
                if (ScreenController.stage == 7 || ScreenController.stage == 8 || ScreenController.stage == 9) {
                    drawWrappedText(FantasticFour.texts[62], ScreenController.textFont, 0, 130, FantasticFour.screenWidth - 2, 2, 0, ScreenController.textFont.getHeight(), 1, false);
                }
                else {
                    drawWrappedText(FantasticFour.texts[61], ScreenController.textFont, -1, 130, FantasticFour.screenWidth + 2, 3, 0, ScreenController.textFont.getHeight(), 1, false);
                }
                // Each stage picks a message drawn in a band coloured for the level. Stage 0 has
                // no entry, so no band is drawn for it.
                int messageIndex = -1;
                switch (ScreenController.stage) {
                    case 1: {
                        messageIndex = 59;
                        break;
                    }
                    case 2: {
                        messageIndex = 56;
                        break;
                    }
                    case 3: {
                        messageIndex = 54;
                        break;
                    }
                    case 4: {
                        messageIndex = 55;
                        break;
                    }
                    case 5: {
                        messageIndex = 55;
                        break;
                    }
                    case 6: {
                        messageIndex = 57;
                        break;
                    }
                    case 7: {
                        messageIndex = 57;
                        break;
                    }
                    case 8: {
                        messageIndex = 58;
                        break;
                    }
                    case 9: {
                        messageIndex = 60;
                        break;
                    }
                    case 10: {
                        messageIndex = 60;
                        break;
                    }
                    case 11: {
                        messageIndex = 63;
                        break;
                    }
                }
                if (messageIndex != -1) {
                    drawBand(46, ScreenController.heroColors[ScreenController.levelHero[ScreenController.levelFiles[GameLevel.levelNumber]]], 26);
                    graphics.setColor(16777215);
                    graphics.setFont(ScreenController.textFont);
                    drawWrappedText(FantasticFour.texts[messageIndex], ScreenController.plainFont, 5, 55, FantasticFour.screenWidth - 10, 2, 0, ScreenController.plainFont.getHeight(), 1, false);
                }
                if (ScreenController.stage != 2 && ScreenController.stage != 6 || (ScreenController.frame & 0x2) != 0x0) {
                    graphics.setColor(0);
                    // Four slots sit at centerX - 30, -10, +10 and +30. Empty slots are black 24
                    // px circles centred on y 99, and filled slots use images[2] centred there
                    // with anchor 3.
                    for (int j = ScreenController.pips; j < 4; ++j) {
                        graphics.fillArc(FantasticFour.centerX + j * 20 - 30 - 12, 87, 24, 24, 0, 360);
                    }
                    for (int k = 0; k < ScreenController.pips; ++k) {
                        graphics.drawImage(FantasticFour.images[2], FantasticFour.centerX + k * 20 - 30, 99, 3);
                    }
                }
                break;
            }
            case 19: {
                paintFrame(false);
                graphics.setColor(16777215);
                graphics.setFont(ScreenController.textFont);
                drawWrappedText(FantasticFour.texts[40], ScreenController.plainFont, 5, 70, FantasticFour.screenWidth - 10, 2, 0, ScreenController.plainFont.getHeight(), 1, false);
                break;
            }
            case 20: {
                paintFrame(false);
                final int color = 12632319;
                drawShadowText(FantasticFour.texts[35], FantasticFour.centerX, FantasticFour.centerY - 10, color, 17);
                // The best score, zero-padded to six digits.
                drawPaddedNumber(FantasticFour.settings[2], 6, FantasticFour.centerX, FantasticFour.centerY + 10, color, 17);
                break;
            }
            case 21: {
                paintFrame(true);
                graphics.setClip(0, 0, FantasticFour.screenWidth, FantasticFour.screenHeight);
                graphics.setFont(ScreenController.textFont);
                graphics.setColor(16777215);
                graphics.drawString(FantasticFour.texts[211], FantasticFour.centerX, 40, 17);
                graphics.drawString(FantasticFour.texts[212], FantasticFour.centerX, 56, 17);
                break;
            }
            case 22: {
                paintScrollText(205);
                break;
            }
            case 27: {
                // Drawn only when progress is saved. Otherwise update moves to screen 28 on its
                // first tick here, and this case draws nothing.
                if (FantasticFour.hasSavedProgress()) {
                    paintFrame(false);
                    graphics.setClip(0, 0, FantasticFour.screenWidth, FantasticFour.screenHeight);
                    graphics.setFont(ScreenController.textFont);
                    graphics.setColor(16777215);
                    drawWrappedText(FantasticFour.texts[214], ScreenController.textFont, 10, FantasticFour.screenHeight >> 2, FantasticFour.screenWidth - 20, 7, 0, ScreenController.textFont.getHeight(), 1, false);
                }
                break;
            }
            default: {
                paintFrame(false);
                paintMenuItems();
                break;
            }
        }
        // main menu: blink a notice while unlocked bits are set
        if (ScreenController.screen == 1) {
            // flashCounter rises only while unlockedBits is nonzero. The notice shows while the
            // counter was 0 to 3 and hides for 4 to 8. After it reaches 9 it wraps to 0, giving
            // four frames on and five off.
            if (FantasticFour.unlockedBits != 0 && ScreenController.flashCounter++ < 4) {
                graphics.setFont(ScreenController.plainFont);
                graphics.setClip(0, 0, FantasticFour.screenWidth, FantasticFour.screenHeight);
                graphics.setColor(16777215);
                graphics.drawString(FantasticFour.texts[30], FantasticFour.centerX, FantasticFour.screenHeight - 0 - ScreenController.plainFont.getHeight(), 17);
            }
            if (ScreenController.flashCounter > 8) {
                ScreenController.flashCounter = 0;
            }
        }
    }
    
    /**
     * Pads with ten zeros and keeps the last digits characters. For example, 1234 with 6 gives
     * "001234", while a longer value loses its leading digits, so 1234567 gives "234567".
     */
    static final void drawPaddedNumber(final int value, final int digits, final int x, final int y, final int color, final int anchor) {
        final String padded = "0000000000" + value;
        drawShadowText(padded.substring(padded.length() - digits), x, y, color, anchor);
    }
    
    /**
     * Draws a black copy offset one pixel down and right, then the coloured text on top. It always
     * uses titleFont.
     */
    static final void drawShadowText(final String s, final int x, final int y, final int color, final int anchor) {
        graphics.setFont(ScreenController.titleFont);
        graphics.setColor(0);
        graphics.drawString(s, x + 1, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(s, x, y, anchor);
    }
    
    /**
     * Fills a strip across the full width that is height + 6 px tall, with black 3 px edges. For
     * example, top 50 and height 30 give black at 50 to 52, colour at 53 to 82 and black at 83 to
     * 85.
     */
    static final void drawBand(final int top, final int color, final int height) {
        graphics.setColor(color);
        graphics.fillRect(0, top + 3, FantasticFour.screenWidth, height);
        graphics.setColor(0);
        graphics.fillRect(0, top, FantasticFour.screenWidth, 3);
        graphics.fillRect(0, top + height + 3, FantasticFour.screenWidth, 3);
    }
    
    /**
     * Switches screen at once. It clears the list, sets the starting selection and starts the
     * entry animation at -4. Soft-key labels are cleared first and then set per screen, so screens
     * without a case keep them empty.
     */
    static final void openScreen(final int screen, final int selected) {
        clearItems();
        ScreenController.screen = screen;
        ScreenController.selected = selected;
        ScreenController.listTop = 38;
        ScreenController.titleIndex = -1;
        ScreenController.transitionState = -4;
        FantasticFour.view.setMessage("", "", 0);
        resetScroll();
        switch (ScreenController.screen) {
            case 11: {
                FantasticFour.view.setMessage("", "", -1);
                ScreenController.stepCounter = 0;
                break;
            }
            case 6: {
                addItem(FantasticFour.texts[7]);
                addItem(FantasticFour.texts[5]);
                addItem(FantasticFour.texts[3]);
                addItem(FantasticFour.texts[13]);
                FantasticFour.view.setMessage(FantasticFour.texts[0], FantasticFour.texts[8], -1);
                break;
            }
            case 20: {
                FantasticFour.view.setMessage("", FantasticFour.texts[8], -1);
                break;
            }
            case 2: {
                addItem(FantasticFour.texts[10]);
                addItem(FantasticFour.texts[31]);
                addItem(FantasticFour.texts[36]);
                // The reset item is offered only outside a game. This keeps index 3 on screen 2
                // out of reach during play.
                if (!FantasticFour.gameInProgress) {
                    addItem(FantasticFour.texts[39]);
                }
                FantasticFour.view.setMessage(FantasticFour.texts[0], FantasticFour.texts[8], -1);
                break;
            }
            case 3: {
                addItem(FantasticFour.texts[24]);
                addItem(FantasticFour.texts[25]);
                FantasticFour.view.setMessage(FantasticFour.texts[0], FantasticFour.texts[8], -1);
                break;
            }
            case 22: {
                FantasticFour.view.setMessage(FantasticFour.texts[7], "", -1);
                break;
            }
            case 12:
            case 13: {
                FantasticFour.view.setMessage("", FantasticFour.texts[8], -1);
                break;
            }
            case 5: {
                FantasticFour.view.setMessage("", FantasticFour.texts[8], -1);
                break;
            }
            case 14: {
                ScreenController.titleIndex = 21;
                addItem(FantasticFour.texts[22]);
                addItem(FantasticFour.texts[23]);
                FantasticFour.view.setMessage(FantasticFour.texts[0], FantasticFour.texts[8], -1);
                break;
            }
            case 4: {
                FantasticFour.view.setMessage(FantasticFour.texts[7], FantasticFour.texts[8], -1);
                break;
            }
            case 21: {
                FantasticFour.view.setMessage("", FantasticFour.texts[8], -1);
                break;
            }
            case 15: {
                addItem(FantasticFour.texts[28]);
                addItem(FantasticFour.texts[2]);
                // The level-select item appears only when bit 0 of unlockedBits is set.
                if ((FantasticFour.unlockedBits & 0x1) != 0x0) {
                    addItem(FantasticFour.texts[29]);
                }
                FantasticFour.view.setMessage(FantasticFour.texts[0], FantasticFour.texts[8], -1);
                break;
            }
            case 1: {
                addItem(FantasticFour.texts[27]);
                addItem(FantasticFour.texts[3]);
                addItem(FantasticFour.texts[5]);
                addItem(FantasticFour.texts[6]);
                addItem(FantasticFour.texts[9]);
                FantasticFour.view.setMessage(FantasticFour.texts[0], "", -1);
                break;
            }
            case 8: {
                addItem(FantasticFour.texts[32]);
                addItem(FantasticFour.texts[33]);
                addItem(FantasticFour.texts[34]);
                FantasticFour.view.setMessage(FantasticFour.texts[0], FantasticFour.texts[8], -1);
                break;
            }
            case 7: {
                addItem(FantasticFour.texts[15]);
                addItem(FantasticFour.texts[16]);
                FantasticFour.view.setMessage(FantasticFour.texts[0], FantasticFour.texts[8], -1);
                break;
            }
            case 9: {
                ScreenController.titleIndex = 21;
                addItem(FantasticFour.texts[22]);
                addItem(FantasticFour.texts[23]);
                FantasticFour.view.setMessage(FantasticFour.texts[0], FantasticFour.texts[8], -1);
                break;
            }
            case 17: {
                FantasticFour.view.setMessage("", "", -1);
                // Stage 0 is replaced at once: 4 for a won level, 1 otherwise.
                ScreenController.stage = 0;
                if (GameLevel.pendingEvent == 1) {
                    ScreenController.stage = 4;
                }
                else {
                    ScreenController.stage = 1;
                }
                ScreenController.stepCounter = 0;
                break;
            }
            case 18: {
                ScreenController.titleIndex = 39;
                addItem(FantasticFour.texts[22]);
                addItem(FantasticFour.texts[23]);
                FantasticFour.view.setMessage(FantasticFour.texts[0], FantasticFour.texts[8], -1);
                break;
            }
            case 0: {
                addItem(FantasticFour.introLines[0]);
                addItem(FantasticFour.introLines[1]);
                addItem(FantasticFour.introLines[2]);
                addItem(FantasticFour.introLines[3]);
                FantasticFour.view.setMessage(FantasticFour.menuLabels[0], FantasticFour.exitLabels[0], -1);
                break;
            }
            case 16: {
                // Frees the game's images and loads only the logo. A failed load leaves logos[0]
                // null, which paintSplash checks. The splash screen leads nowhere but exit, which
                // update performs after 4 s.
                FantasticFour.clearImages();
                FantasticFour.images = null;
                try {
                    FantasticFour.logos[0] = Image.createImage("/mformalogo_120.png");
                }
                catch (Exception ex) {}
                break;
            }
            case 19: {
                FantasticFour.view.setMessage("", FantasticFour.texts[8], -1);
                break;
            }
        }
    }
    
    /**
     * Fills the screen black and draws the logo above the centre. The header strings go at the
     * top, and the footer strings go 10 px either side of the centre at the bottom. Three more
     * strings start at centerY - 2 only when texts[206] is loaded. All text uses the game's own
     * textFont.
     */
    static final void paintSplash() {
        graphics.setClip(0, 0, FantasticFour.screenWidth, FantasticFour.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, FantasticFour.screenWidth, FantasticFour.screenHeight);
        if (FantasticFour.logos[0] != null) {
            graphics.drawImage(FantasticFour.logos[0], FantasticFour.centerX, FantasticFour.centerY - 32, 17);
        }
        final int height = FantasticFour.textFont.getHeight();
        graphics.setColor(16777215);
        graphics.setFont(FantasticFour.textFont);
        graphics.drawString(FantasticFour.titleText, FantasticFour.centerX, 4, 17);
        graphics.drawString(FantasticFour.subtitleText, FantasticFour.centerX, 4 + height - 1, 17);
        graphics.drawString(FantasticFour.footerLeftText, FantasticFour.centerX - 10, FantasticFour.screenHeight - 2 - height * 2 + 1, 17);
        graphics.drawString(FantasticFour.footerRightText, FantasticFour.centerX + 10, FantasticFour.screenHeight - height - 2, 17);
        int lineY = FantasticFour.centerY - 2;
        if (FantasticFour.texts[206] != null) {
            graphics.drawString(FantasticFour.texts[206], FantasticFour.centerX, lineY, 17);
            lineY += height;
            graphics.drawString(FantasticFour.texts[207], FantasticFour.centerX, lineY, 17);
            graphics.drawString(FantasticFour.texts[208], FantasticFour.centerX, lineY + height, 17);
        }
    }
    
    /**
     * Only records the target; update opens it on the third tick after this call. Input is not
     * read during those ticks, so update cannot start a second transition meanwhile.
     */
    static final void beginTransition(final int pendingScreen, final int pendingParam) {
        ScreenController.transitionState = 1;
        ScreenController.pendingScreen = pendingScreen;
        ScreenController.pendingParam = pendingParam;
    }
    
    /**
     * Starts a fresh seven-slot array and empties the list; openScreen relies on this for every
     * screen.
     */
    static final void clearItems() {
        if (ScreenController.items != null) {
            ScreenController.items = null;
        }
        ScreenController.items = new String[7];
        ScreenController.itemCount = 0;
    }
    
    /**
     * Items after the seventh are dropped without notice. The width is summed from
     * plainFont.charWidth per character, which is the font paintMenuItems draws with.
     */
    static final void addItem(final String s) {
        if (ScreenController.itemCount == 7) {
            return;
        }
        ScreenController.items[ScreenController.itemCount] = s;
        ScreenController.itemWidths[ScreenController.itemCount] = 0;
        for (int i = 0; i < s.length(); ++i) {
            ScreenController.itemWidths[ScreenController.itemCount] += ScreenController.plainFont.charWidth(s.charAt(i));
        }
        ++ScreenController.itemCount;
    }
    
    static final void resetScroll() {
        ScreenController.scrollOffset = 0;
        ScreenController.scrollLimit = 0;
    }
    
    /**
     * Each press moves a page of three quarters of the view: viewHeight 161 gives 161 - 40 = 121
     * px. The offset is then clamped to 0 through scrollLimit. scrollLimit comes from the last
     * paint and is 0 just after openScreen, so the first tick on a screen cannot scroll.
     */
    static final void scrollList(final int viewHeight) {
        final int step = viewHeight - (viewHeight >> 2);
        if (ScreenController.scrollLimit < 0) {
            ScreenController.scrollLimit = 0;
        }
        if ((FantasticFour.keyState & 0x4) != 0x0) {
            ScreenController.scrollOffset -= step;
        }
        if ((FantasticFour.keyState & 0x8) != 0x0) {
            ScreenController.scrollOffset += step;
        }
        if (ScreenController.scrollOffset < 0) {
            ScreenController.scrollOffset = 0;
        }
        if (ScreenController.scrollOffset >= ScreenController.scrollLimit) {
            ScreenController.scrollOffset = ScreenController.scrollLimit;
        }
    }
    
    /**
     * Resets the clip to the full screen before filling, which also undoes a clip left by an
     * earlier helper.
     */
    static final void paintBackground() {
        graphics.setClip(0, 0, FantasticFour.screenWidth, FantasticFour.screenHeight);
        graphics.setColor(2173790);
        graphics.fillRect(0, 0, FantasticFour.screenWidth, FantasticFour.screenHeight);
    }
    
    /**
     * Draws the images[0] logo 6 px from the top, only when it is loaded.
     */
    static final void paintLogoBackground() {
        paintBackground();
        if (FantasticFour.images[0] != null) {
            graphics.drawImage(FantasticFour.images[0], FantasticFour.centerX, 6, 17);
        }
    }
    
    /**
     * With plain set, only the background and the images[0] logo are drawn, and the method returns
     * before any clip is set.
     */
    static final void paintFrame(final boolean plain) {
        paintBackground();
        final Image image = FantasticFour.images[1];
        graphics.setColor(33, 43, 94);
        graphics.fillRect(0, 0, FantasticFour.screenWidth, FantasticFour.screenHeight);
        graphics.drawImage(FantasticFour.images[0], FantasticFour.screenWidth >> 1, 10, 17);
        if (plain) {
            return;
        }
        // Shows four pieces of images[1] at the edges. Each clip is set first and the image offset
        // so that a chosen corner falls inside it: the bottom-left 27×28 on the left, the
        // bottom-right 23×33 and the top-right 18×35 on the right, and the top-left 36×36 at the
        // lower left.
        graphics.setClip(-2, 37, 27, 28);
        graphics.drawImage(image, -2, 37 - (image.getHeight() - 28), 20);
        graphics.setClip(FantasticFour.screenWidth - 22, 48, 23, 33);
        graphics.drawImage(image, FantasticFour.screenWidth - 22 - (image.getWidth() - 23), 48 - (image.getHeight() - 33), 20);
        graphics.setClip(FantasticFour.screenWidth - 23, 87, 18, 35);
        graphics.drawImage(image, FantasticFour.screenWidth - 23 - (image.getWidth() - 18), 87, 20);
        graphics.setClip(2, 96, 36, 36);
        graphics.drawImage(image, 2, 96, 20);
        // Restores the full clip so later drawing is not cut to the last piece.
        graphics.setClip(0, 0, FantasticFour.screenWidth, FantasticFour.screenHeight);
    }
    
    /**
     * Returns where the list starts: top itself when there is no title, or top + 30 below a title.
     * On screen 14 with listTop 38, the title sits at 38 and the items at 68 and 88.
     */
    static final int drawTitle(final int top) {
        if (ScreenController.titleIndex == -1) {
            return top;
        }
        int y = top;
        graphics.setFont(ScreenController.titleFont);
        graphics.setColor(9284584);
        graphics.drawString(FantasticFour.texts[ScreenController.titleIndex], FantasticFour.centerX, y, 17);
        y += 30;
        return y;
    }
    
    /**
     * Draws the items centred and 20 px apart. The highlighted item cycles through palette over 16
     * frames: indices 0 to 7 while bit 3 of frame is clear, and 7 to 0 while it is set. Other
     * items are grey.
     */
    static final void paintMenuItems() {
        final int top = ScreenController.listTop;
        // The size of transitionState picks the look: 0 draws text, 1 three lines, 2 one line, and
        // 3 or 4 nothing. Leaving a screen passes through 1, 2 and 3; entering passes through 4,
        // 3, 2 and 1, so the list shrinks away and then grows back.
        int phase = ScreenController.transitionState;
        if (phase < 0) {
            phase = -phase;
        }
        int y = drawTitle(top);
        graphics.setFont(ScreenController.plainFont);
        for (int k = 0; k < ScreenController.itemCount; ++k) {
            if (k == ScreenController.selected) {
                if ((ScreenController.frame & 0x8) == 0x0) {
                    graphics.setColor(ScreenController.palette[ScreenController.frame & 0x7]);
                }
                else {
                    graphics.setColor(ScreenController.palette[7 - (ScreenController.frame & 0x7)]);
                }
            }
            else {
                graphics.setColor(8421504);
            }
            final int width = ScreenController.itemWidths[k];
            // during a transition the items collapse into lines
            if (phase == 0) {
                graphics.drawString(ScreenController.items[k], FantasticFour.centerX, y, 17);
            }
            else if (phase == 1) {
                graphics.fillRect(FantasticFour.centerX - (width >> 1), y + 3, width, 1);
                graphics.fillRect(FantasticFour.centerX - (width >> 1), y + 6, width, 1);
                graphics.fillRect(FantasticFour.centerX - (width >> 1), y + 9, width, 1);
            }
            else if (phase == 2) {
                graphics.fillRect(FantasticFour.centerX - (width >> 1), y + 6, width, 1);
            }
            y += 20;
        }
    }
    
    /**
     * Draws texts[textIndex] wrapped and moved up by scrollOffset, inside a window that starts at
     * y 32 and is viewHeight tall. It then sets scrollLimit for scrollList and draws a scrollbar.
     * drawWrappedText spaces rows one pixel less than the lineHeight passed, so rows are exactly
     * plainFont.getHeight() apart, which the limit and thumb arithmetic assume.
     */
    static final void paintScrollText(final int textIndex) {
        final int viewHeight = FantasticFour.screenHeight - 47;
        paintFrame(true);
        drawTitle(ScreenController.listTop);
        graphics.setColor(16777215);
        graphics.setClip(0, 32, FantasticFour.screenWidth, viewHeight);
        // The +1 leaves one blank row below the last line when the text is scrolled to its end.
        final int lineCount = drawWrappedText(FantasticFour.texts[textIndex], ScreenController.plainFont, 5, 32 - ScreenController.scrollOffset, FantasticFour.screenWidth - 20, 999, 0, ScreenController.plainFont.getHeight() + 1, 1, false) + 1;
        ScreenController.scrollLimit = lineCount * ScreenController.plainFont.getHeight() - viewHeight;
        // The thumb's height is the view's share of the text. viewHeight 161, 14 px rows and 30
        // lines give 161·161/14/30 = 61. lineCount is at least 1, so the division is defined.
        int thumbHeight = viewHeight * viewHeight / ScreenController.plainFont.getHeight() / lineCount;
        if (thumbHeight > viewHeight) {
            thumbHeight = viewHeight;
        }
        graphics.setClip(0, 0, FantasticFour.screenWidth, FantasticFour.screenHeight);
        graphics.setColor(410501);
        graphics.drawRect(FantasticFour.screenWidth - 8, 32, 6, viewHeight);
        // The thumb top moves in proportion to scrollOffset over the full text height, and the
        // thumb is inset 2 px at each end.
        final int thumbY = 32 + ScreenController.scrollOffset * viewHeight / (lineCount * ScreenController.plainFont.getHeight());
        graphics.setColor(5470384);
        graphics.fillRect(FantasticFour.screenWidth - 6, thumbY + 2, 3, thumbHeight - 4);
    }
    
    /**
     * Relies on plainFont and the charWidths array from the static block, which runs before the
     * constructor calls this.
     */
    static final void initCharWidths() {
        for (int i = 0; i < 256; ++i) {
            ScreenController.charWidths[i] = (byte)ScreenController.plainFont.charWidth((char)i);
        }
    }
    
    /**
     * Word-wraps s into rows no wider than width minus two widths of 'A', and returns how many
     * rows it used. Once maxLines rows are reached, the rest is dropped. align 0 left-aligns at x;
     * 1 and 3 centre on x + width/2; 2 right-aligns at x plus the usable width; 4 or more only
     * counts rows. Rows are lineHeight - 1 apart, and an empty s returns 0.
     */
    static final int drawWrappedText(final String s, final Font font, final int x, final int y, final int width, final int maxLines, int skipLines, final int lineHeight, final int align, final boolean flag) {
        String remaining = s;
        int lineSpacing = lineHeight - 1;
        final int centerX = x + (width >> 1);
        int lineY = y;
        int lines = 0;
        graphics.setFont(font);
        final int maxWidth = width - ScreenController.charWidths[65] * 2;
        while (remaining.length() > 0 && lines - skipLines < maxLines) {
            int indent = 0;
            // With align 3 or 5, rows starting within 29 px of y are narrowed by 24 px, and
            // centred text on them shifts right by half that.
            if ((align == 3 || align == 5) && lineY - y < 29) {
                indent = 24;
            }
            int lineWidth = 0;
            int end = 0;
            // '\\' marks a forced line break
            while (lineWidth < maxWidth - indent && end < remaining.length() && remaining.charAt(end) != '\\') {
                char ch;
                // Characters above 0xFF are measured as 'M', because the table covers only codes 0
                // to 255.
                if ((ch = remaining.charAt(end)) > '\u00ff') {
                    lineWidth += ScreenController.charWidths['M'];
                }
                else {
                    lineWidth += ScreenController.charWidths[ch];
                }
                ++end;
            }
            final int halfIndent = indent >> 1;
            // The rest of the text fits on this row, so it is drawn whole and counted.
            if (end == remaining.length()) {
                if (skipLines == 0 && align < 4) {
                    switch (align) {
                        case 0: {
                            graphics.drawString(remaining, x, lineY, 20);
                            break;
                        }
                        case 1:
                        case 3: {
                            graphics.drawString(remaining, centerX + halfIndent, lineY, 17);
                            break;
                        }
                        case 2: {
                            graphics.drawString(remaining, x + maxWidth, lineY, 24);
                            break;
                        }
                    }
                }
                return lines + 1;
            }
            // back up to the last space or forced break
            final int measured = end;
            // Worked example: for "AB CD EF", if measuring stops at index 6 ('E'), backing up
            // finds the space at 5. "AB CD" is drawn and the next row starts at "EF".
            while (end > 0) {
                final char ch;
                if ((ch = remaining.charAt(end)) == ' ' || ch == '\\') {
                    break;
                }
                --end;
            }
            int next = end + 1;
            // A word wider than the line has no break to back up to: it is split where the
            // measure stopped, and no character is dropped.
            if (end == 0 && remaining.charAt(0) != ' ' && remaining.charAt(0) != '\\') {
                end = next = measured;
            }
            // Skipped rows are consumed and counted but not drawn, and lineY stays where it is.
            if (skipLines > 0) {
                --skipLines;
            }
            else {
                if (end != 0 && align < 4) {
                    switch (align) {
                        case 0: {
                            graphics.drawString(remaining.substring(0, end), x, lineY, 20);
                            break;
                        }
                        case 1:
                        case 3: {
                            graphics.drawString(remaining.substring(0, end), centerX + halfIndent, lineY, 17);
                            break;
                        }
                        case 2: {
                            graphics.drawString(remaining.substring(0, end), x + maxWidth, lineY, 24);
                            break;
                        }
                    }
                }
                // Only drawn rows move lineY, so skipped rows leave no gap.
                lineY += lineSpacing;
            }
            // next is one past a space or backslash break, which drops it so the next line does
            // not start with it.
            remaining = remaining.substring(next);
            ++lines;
        }
        return lines;
    }
    
    static {
        // plainFont and textFont request the same face, style and size, as do dialogFont and
        // titleFont. Text drawn in textFont is therefore measured with the plainFont width table.
        ScreenController.plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        ScreenController.dialogFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        ScreenController.textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        ScreenController.titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

        // -1 means no first digit is waiting on screen 21.
        ScreenController.pendingDigit = -1;
        // Highlight colours indexed by the low three bits of frame in paintMenuItems.
        ScreenController.palette = new int[] { 16777215, 16777215, 15463414, 14149613, 12835556, 11521755, 10207954, 8959433 };
        // Band colours indexed by the values in levelHero, which run from 0 to 3.
        ScreenController.heroColors = new int[] { 2458546, 12654116, 7251404, 12612119 };
        // Indexed by a levelFiles value rather than by the level number. Its value also offsets
        // the label text from texts[46].
        ScreenController.levelHero = new byte[] { 2, 2, 1, 0, 2, 1, 3, 0, 1, 3, 0, 1, 3, 2 };
        // Maps level number to level file number, which also picks the description text and the
        // hero in levelHero. It has 14 entries, covering levels 0–13.
        ScreenController.levelFiles = new byte[] { 0, 1, 2, 3, 4, 6, 5, 7, 9, 8, 10, 13, 11, 12 };
        ScreenController.flashCounter = 0;
        // Allocated here so the constructor's initCharWidths call can fill it.
        ScreenController.charWidths = new byte[256];
        // Every entry, empty ones included, takes one text row on screen 5. The length of this
        // list therefore sets how long the credits scroll before the main menu returns.
        ScreenController.creditLines = new String[] { "", "Lead Programmer", "Alex Harrow", "", "Programmers", "Ben Carver", "Chris Dalton", "", "Lead Artist", "Dana Fenwick", "", "Artist", "Evan Morrow", "", "Head of QA", "Farah Quill, EMEA", "Gina Selby, America", "", "Head of Porting", "Hugh Lane", "", "Design & Production", "Ivan Brook", "", "Production", "Jack Wren", "" };
    }
}
