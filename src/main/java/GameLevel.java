/*
 * Runs a level and its cutscenes through static routines: tick advances either the cutscene script
 * or the play state, and paint draws the matching picture. Play starts lazily, since updateState
 * calls startLevel while inGame is false; startLevel loads shapes, hitboxes and object entries,
 * builds the player, shots and particles and places the camera, and releaseLevel drops them again.
 * Positions are fixed point with 1024 per unit and y growing upward; toScreenX and toScreenY map
 * them through cameraX, cameraY and zoomScale, which updateCamera recomputes each frame. Timers
 * and goals set pendingEvent, which leads into cutscenes or other screens.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameLevel
{
    /**
     * Zeroed at the start of the background pass of drawLayer and raised for each block,
     * background or foreground, that passes both culling tests in that frame.
     */
    static int visibleBlockCount;
    /**
     * Shift that drawLayer applies to the shorts read from spriteData, turning level units into
     * the 10-bit fixed point used for positions.
     */
    static int fixedShift = 10;
    static FantasticFour game;
    static Graphics graphics;
    /**
     * Filled once by the constructor; randomIndex walks randomTable with wraparound, so the
     * sequence from nextRandomByte and randomInt repeats after 256 draws.
     */
    static Random random = new Random();
    static byte randomTable[] = new byte[256];
    static int randomIndex;
    /**
     * Screen size and centre in pixels, copied in the constructor; originX and originY are where
     * the camera point lands on screen.
     */
    static int viewHeight;
    static int viewWidth;
    static int originX;
    static int originY;
    /**
     * Wider box around the camera, cullScale times the half view, used by isOnScreen, the coarse
     * block test in drawLayer and the shot hit test.
     */
    static int cullMaxX;
    static int cullMinX;
    static int cullMaxY;
    static int cullMinY;
    /**
     * World bounds of the visible area, set by updateCamera and used by isInView and the fine
     * block test in drawLayer.
     */
    static int viewMaxX;
    static int viewMinX;
    static int viewMaxY;
    static int viewMinY;
    /**
     * Set by updateCamera to 3 while the player is in state 9 and to 2 otherwise.
     */
    static int cullScale = 2;
    static int levelNumber = 1;
    /**
     * -1 during play; any other value makes tick and paint run the cutscene script instead, and it
     * picks the level file used in the script name.
     */
    static int cutsceneLevel = -1;
    /**
     * Chooses the script in startCutscene (0 to 2 through scriptSuffixes, 3 and 4 fixed names) and
     * what endCutscene does after the script finishes.
     */
    static int outcome = 0;
    /**
     * Set whenever the cutscene page changes; paintCutscene redraws only when it is set and clears
     * it straight away.
     */
    static boolean dialogPending;
    static boolean powerFull = true;
    static boolean inGame;
    static boolean timerEnabled;
    /**
     * Counted down by updateTimers while timerEnabled; going below zero raises event 2.
     */
    static int timeLeftMs;
    static boolean challengeMode;
    static int difficulty;
    static int scoreGoal;
    static int collectedCount;
    static int activeCount;
    static long nextEventTime;
    static int waveTick;
    static boolean spawnEnabled;
    static int topEntityIndex;
    static int hitDamage;
    static int fireChance;
    static int enemySpeed;
    static int enemyHealth;
    /**
     * Zero during normal play; 1 or 2 freezes play, shows a message and after two seconds leaves
     * the level, as handled in updateState.
     */
    static int pendingEvent;
    static int eventBonus;
    static int cutsceneKeyT;
    static int frameCount;
    /**
     * Created by spawnPlayer and set to null by releasePlayer, which releaseLevel calls.
     */
    static Entity player;
    static Entity spareEntity;
    /**
     * Milliseconds of power left while the player is in state 6 or 7; updateState derives
     * powerCharge from it.
     */
    static long powerTimeLeft;
    static int startX;
    static int startY;
    static int heroIndex;
    static int forcedHero;
    static short heroExtraData[];
    static short heroExtraDataRef[];
    static int pulseShift = 1;
    static int playerPulseColor;
    static int greenPulseColor;
    static boolean exitTriggered;
    static boolean messageToast;
    static boolean bonusActive;
    static int bonusTimer;
    static boolean hitWall;
    static boolean extraFlag;
    static boolean reserveFlag;
    static int reserveX;
    static int reserveY;
    static int reserveZ;
    static boolean collided;
    static int gravity;
    static short spriteCache[][];
    /**
     * Six slots built in startLevel. Slots 0 to 2 get flags 0 and are tested against objects in
     * updateShots; slots 3 to 5 get flags 2 and only move. State 1 means in flight and kind counts
     * the frames left.
     */
    static Entity shot[];
    static final int shotReach[] = {
        15360, 15360, 15360, 15360
    };
    static final int shotSpread[] = {
        8192, 4096, 8192, 8192
    };
    /**
     * Five slots built in startLevel; kind is the remaining life, lowered by 8 per frame in
     * updatePlayingFrame, and render draws a particle while it is above zero.
     */
    static Entity particle[];
    /**
     * One slot per level entry; entries of type 9 or lower and objects removed by updateEnemies
     * leave null slots, so loops such as drawEnemies and resetEnemies check for null.
     */
    static Entity enemyList[];
    static int enemyCount;
    static int backgroundColor;
    static int shakeDecayShift = 3;
    static int cameraX = 0;
    static int cameraY = 0;
    /**
     * World span the camera tries to fit, eased and clamped to zoomMin..zoomMax in updateCamera;
     * zoomScale is derived from it.
     */
    static int zoom = 1024;
    /**
     * Pixels per world unit in 10-bit fixed point: with zoomScale 512 a 40-unit width draws as 20
     * pixels.
     */
    static int zoomScale;
    static int cameraLead;
    static int initialZoom;
    /**
     * Camera shake amount; updateCamera applies it while it is above 1024 and removes an eighth of
     * it on each call.
     */
    static int shakeStrength = 0;
    /**
     * bonusSpeed eases toward targetSpeed in updateCamera and scales the span used for zoom;
     * baseSpeed comes from a level entry of type 1, with 1024 meaning 100 percent.
     */
    static int bonusSpeed;
    static int baseSpeed;
    static int targetSpeed;
    static boolean wideView;
    /**
     * Two x,y points written by setCameraTarget: slot 0 near the player, slot 1 ahead of the
     * player; the camera aims at their midpoint.
     */
    static int cameraTargets[] = new int[4];
    static short spriteData[];
    /**
     * Holds the five header values, the block triples, the object entries and the hitboxes, laid
     * out by loadLevelData.
     */
    static int levelData[];
    /**
     * Indexes into levelData of the first background block triple, the first foreground triple,
     * the first object entry and the first hitbox.
     */
    static int headerOffset;
    static int entryOffset;
    static int spriteOffset;
    static int hitboxOffset;
    /**
     * Cutscene command bytes loaded by startCutscene; scriptPos indexes the command advanceScript
     * is waiting on.
     */
    static byte scriptData[];
    static int scriptPos;
    static GameView dialogPortraits[];
    static GameView portrait;
    static String dialogLine1;
    static String dialogLine2;
    static String timerText;
    static String counterLabel;
    static int timeWidth;
    static int timeHeight;
    static int messageBoxWidth = 106;
    static int counterWidth;
    static int counterHeight;
    static boolean showingDialog;
    static Entity focusEntity;
    static boolean respawning;
    static boolean spawnPhase;
    static long lastEventTime;
    static int dialogIndex;
    static int health;
    static int hudMargin = 50;
    static int powerCharge = 0;
    static int nextShotIndex = 0;
    static int dialogBoxWidth = 104;
    /**
     * Largest upward push, 50 units, that moveSprite accepts for climbing onto a box.
     */
    static int stepHeight = 51200;

    // number of argument bytes following each cutscene script command
    static final byte scriptArgCounts[] = new byte[] {
        1, 2, 2, 1, 0, 0
    };

    /**
     * Distance, in fixed point, by which the look-ahead camera target leads the player; leadScale
     * multiplies player speed to widen this while wideView is set.
     */
    static int cameraBase = 184320;
    static int cameraOffsetY = 204800;
    static int cameraOffsetAlt = 204800;
    /**
     * Numerator of zoomScale in updateCamera: when zoom equals leadX, zoomScale equals
     * initialZoom.
     */
    static int leadX = 51200;
    static int leadScale = 3072;
    /**
     * Bounds on zoom, 75 to 2500 units, so the view never shrinks or widens beyond these spans.
     */
    static int zoomMin = 76800;
    static int zoomMax = 2560000;

    /**
     * Indexed by outcome 0 to 2 when startCutscene builds a script name.
     */
    static final String scriptSuffixes[] = {
        "i", "s", "f"
    };

    static boolean powerMessageShown = false;
    /**
     * Size of the arc render draws around the player, its offsets from the player position and its
     * sweep in degrees.
     */
    static int shieldWidth = 174080;
    static int shieldHeight = 215040;
    static int shieldSweep = 100;
    static int shieldOffsetX = -shieldWidth;
    static int shieldOffsetY = 0;

    // quarter sine wave, 64 steps scaled to 1024
    private static final short sinTable[] = new short[] {
        0, 25, 50, 76, 101, 126, 151, 176, 201, 225, 250, 274, 299, 323, 346, 370, 394, 417, 440, 462,
        485, 507, 529, 550, 571, 592, 612, 632, 652, 671, 690, 709, 727, 744, 761, 778, 794, 810, 825, 840, 854,
        868, 881, 893, 905, 917, 928, 938, 948, 957, 966, 974, 982, 989, 995, 1000, 1006, 1010, 1014, 1017,
        1020, 1022, 1023, 1024
    };

    /**
     * Command byte that ends a cutscene script; the portrait scan in startCutscene and
     * advanceScript stop on it.
     */
    public static final int SCRIPT_CMD_FINISH = 5;

    static
    {
        String portraitNames[] = {
            "f_head_a", "h_head_a", "i_head_a",
            "t_head_a", "d_head_a", "j_head_a",
            "bax", "ship"
        };
    }

    public GameLevel()
    {
    }

    GameLevel(FantasticFour fantasticFour)
    {
        // Copies the screen size and centre so later drawing does not read them from the game
        // class.
        game = fantasticFour;
        viewHeight = FantasticFour.screenHeight;
        viewWidth = FantasticFour.screenWidth;
        originX = FantasticFour.centerX;
        originY = FantasticFour.centerY;
        // The table is filled once; casting nextInt to byte keeps its low 8 bits, giving values
        // from -128 to 127.
        for(int i = 0; i < 256; i++)
        {
            randomTable[i] = (byte)random.nextInt();
        }
        randomIndex = 0;
    }

    static final void tick()
    {
        // frameCount counts ticks in cutscenes and in play alike.
        frameCount++;
        // A cutscene takes the whole tick; the play state is not advanced while cutsceneLevel is
        // set.
        if(cutsceneLevel != -1)
        {
            advanceScript();
        } else
        {
            updateState();
        }
        // Checked after the update in either mode; bit 0x400 of keysDown opens screen 6 and sets
        // the game state to 5.
        if((FantasticFour.keysDown & 0x400) != 0)
        {
            FantasticFour.audio.play(0);
            ScreenController.openScreen(6, 0);
            FantasticFour.state = 5;
        }
    }

    static final void paint()
    {
        // Cutscene drawing replaces the level picture completely.
        if(cutsceneLevel != -1)
        {
            paintCutscene();
            return;
        }
        render();
        // Before startLevel has run, render draws nothing, so a 40-pixel band across the screen
        // centre shows text 213 instead.
        if(!inGame)
        {
            graphics.setClip(0, 0, viewWidth, viewHeight);
            graphics.setColor(0xffffff);
            graphics.fillRect(0, originY - 20, FantasticFour.screenWidth, 40);
            graphics.setColor(0xff202020);
            graphics.fillRect(0, originY - 17, FantasticFour.screenWidth, 34);
            graphics.setColor(0xffffff);
            graphics.setFont(FantasticFour.hudFont);
            // Anchor 17 is TOP | HCENTER, so the text is centred on originX with its top at
            // originY.
            graphics.drawString(FantasticFour.texts[213], originX, originY, 17);
        }
    }

    static final void paintCutscene()
    {
        // The page is drawn once per change; clearing the flag first means later frames leave the
        // picture as it is until advanceScript sets it again.
        if(dialogPending)
        {
            dialogPending = false;
            graphics.setColor(0xffffff);
            // The lowest 16 pixels are kept for a separate dark strip, so each frame and panel
            // height subtracts 16.
            graphics.fillRect(0, 0, viewWidth, viewHeight - 16);
            graphics.setColor(0);
            graphics.drawRect(2, 2, viewWidth - 4, viewHeight - 4 - 16);
            graphics.drawRect(3, 3, viewWidth - 4 - 2, viewHeight - 4 - 2 - 16);
            graphics.setColor(0xff212b5d);
            graphics.fillRect(5, 5, viewWidth - 4 - 5, viewHeight - 4 - 5 - 16);
            graphics.setColor(0xff0c1322);
            graphics.fillRect(0, viewHeight - 16 + 1, viewWidth + 1, 17);
            GameView.graphics = graphics;
            // dialogLine2 wins over dialogLine1: it goes into the speech box with a portrait,
            // while dialogLine1 only gets a plain text box.
            if(dialogLine2 != null)
            {
                drawDialog(dialogLine2);
            } else
            if(dialogLine1 != null)
            {
                // Anchor 3 keeps the given x and y, so the 98-pixel box is centred: with viewWidth
                // 176, x is 39.
                drawWrappedText(FantasticFour.hudFont, dialogLine1, viewWidth - 98 >> 1, 11, 3, -1);
            }
        }
    }

    static final void applyKeyFlags()
    {
        // Debug flags 8 and 0x10 force hero 1 or 0 and also set flag 2, which fills the power bar.
        if((FantasticFour.unlockedBits & 8) != 0)
        {
            forcedHero = 1;
            FantasticFour.unlockedBits |= 2;
        }
        if((FantasticFour.unlockedBits & 0x10) != 0)
        {
            forcedHero = 0;
            FantasticFour.unlockedBits |= 2;
        }
        // applyKeyFlags runs every frame from updateState, so bit 2 keeps power full and bit 4
        // keeps health at 100 for as long as the bits stay set.
        if((FantasticFour.unlockedBits & 2) != 0)
        {
            powerCharge = 100;
            powerTimeLeft = FantasticFour.currentTime;
        }
        if((FantasticFour.unlockedBits & 4) != 0)
        {
            health = 100;
        }
    }

    static final void updateState()
    {
        // startLevel runs on the first play tick and again after endCutscene clears inGame for
        // outcome 0.
        if(!inGame)
        {
            startLevel();
        }
        applyKeyFlags();
        if(player.state == 6 || player.state == 7)
        {
            // In states 6 and 7, powerTimeLeft is the time the power has left, in ms.
            // Subtracting frame time and dividing by 100 gives a count in percent that drops to
            // zero.
            powerTimeLeft -= FantasticFour.frameTime;
            // Example: 10000 ms left gives a charge of 100; after a 50 ms frame 9950 ms gives 99.
            powerCharge = (int)(powerTimeLeft / 100L);
            if(powerCharge < 0)
            {
                powerCharge = 0;
            }
        }
        // The old value is kept so the message changes only on the frame that powerFull flips, not
        // every frame.
        boolean flag = powerFull;
        if(powerCharge == 100)
        {
            powerFull = true;
        } else
        {
            powerFull = false;
        }
        if(flag != powerFull)
        {
            if(powerFull)
            {
                FantasticFour.view.setMessage(FantasticFour.texts[44], FantasticFour.texts[20], -1);
            } else
            {
                FantasticFour.view.setMessage("", FantasticFour.texts[20], -1);
            }
        }
        if(player.state == 6 || player.state == 7)
        {
            // powerMessageShown makes the power message appear once per use of the power and be
            // cleared once when it ends.
            if(!powerMessageShown)
            {
                FantasticFour.view.setMessage(FantasticFour.texts[216], FantasticFour.texts[20], -1);
                powerMessageShown = true;
            }
        } else
        if(powerMessageShown)
        {
            FantasticFour.view.setMessage("", FantasticFour.texts[20], -1);
            powerMessageShown = false;
            // Clearing powerFull here means a charge of 100 on a later frame counts as a change
            // and brings back the full-power message.
            powerFull = false;
        }
        if(pendingEvent != 0)
        {
            showingDialog = true;
            // Text 181 is shown for event 1 and text 182 for event 2.
            dialogIndex = 181 + pendingEvent - 1;
            // For two seconds after the event the game keeps drawing; afterwards the level is torn
            // down.
            if(FantasticFour.currentTime - lastEventTime > 2000L)
            {
                // releaseLevel sets player, shots and particles to null, so the return after the
                // switch keeps the rest of this method from touching them.
                releaseLevel();
                switch(pendingEvent)
                {
                case 1:
                    // Starts this level's cutscene with outcome 1, so startCutscene picks the
                    // script ending in "s".
                    cutsceneLevel = levelNumber;
                    outcome = 1;
                    startCutscene();
                    break;

                case 2:
                    ScreenController.openScreen(17, 0);
                    FantasticFour.state = 5;
                    break;
                }
                return;
            }
            // Only event 2 lets the player keep moving during the wait; event 1 leaves the player
            // still and only the camera moves.
            if(pendingEvent == 2)
            {
                player.updatePlayer();
            }
            updateCamera();
            return;
        }
        if(spawnPhase)
        {
            // The spawn phase lasts 1 second after the level start or event time, and pushes the
            // player by gravity each frame unless it is kind 1.
            if(FantasticFour.currentTime - lastEventTime > 1000L)
            {
                spawnPhase = false;
            }
            if(player.kind != 1)
            {
                player.dy += gravity;
            }
            moveSprite(player, true);
            updateCamera();
        } else
        if(showingDialog)
        {
            updateCamera();
            if(focusEntity != null)
            {
                focusEntity.update();
            }
        } else
        if(respawning)
        {
            // Respawning lasts one second from player.spawnTime.
            if(FantasticFour.currentTime - player.spawnTime > 1000L)
            {
                respawning = false;
                // Sets the zoom speed halfway between the level's base and 1024: a baseSpeed of
                // 1536 gives 1280.
                targetSpeed = baseSpeed + 1024 >> 1;
            }
            player.updatePlayer();
            updateCamera();
        } else
        {
            // Normal play order: player, shots, particles and objects first, then the camera that
            // follows them, then timers that may raise an event.
            updatePlayingFrame();
            updateCamera();
            updateTimers();
        }
    }

    static final void render()
    {
        if(!inGame)
        {
            return;
        }
        // Layers are drawn back to front: background colour and blocks, objects, particles,
        // player, shots, foreground blocks, the kind-30 object and the HUD.
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, viewWidth, viewHeight);
        drawLayer(graphics, true);
        drawEnemies();
        for(int i = 0; i < 5; i++)
        {
            if(particle[i].kind > 0)
            {
                particle[i].drawEffect(graphics, i);
            }
        }

        if(player.kind == 1 || player.kind == 2)
        {
            // cosFixed reads only the low 8 bits of the time shifted by pulseShift, so the pulse
            // repeats every 512 ms; the sum plus 1024 halved gives a blend factor from 0 to 1024.
            int phase = cosFixed((int)(FantasticFour.currentTime >> pulseShift)) + 1024 >> 1;
            if(player.kind == 2)
            {
                playerPulseColor = blendColor(phase, 0, 0, 0, 255, 255, 255);
            } else
            {
                playerPulseColor = blendColor(phase, 83, 10, 10, 195, 22, 22);
            }
        }
        // Without the shift this pulse repeats every 256 ms.
        int phase = cosFixed((int)FantasticFour.currentTime) + 1024 >> 1;
        greenPulseColor = blendColor(phase, 48, 255, 32, 208, 255, 144);
        if(player != null)
        {
            player.view.render(graphics);
            if(levelNumber > 1 && player.kind == 2 && player.state == 4)
            {
                // toScreenX and toScreenY return fixed point, so the shift by 10 gives pixels; the
                // size uses two shifts because it multiplies two fixed-point values.
                int arcX = toScreenX(player.x + shieldWidth / 2 + shieldOffsetX) >> 10;
                int arcY = toScreenY(player.y + shieldHeight / 2 + 102400 + shieldOffsetY) >> 10;
                int arcWidth = shieldWidth * zoomScale >> 20;
                int arcHeight = shieldHeight * zoomScale >> 20;
                graphics.setColor(-1);
                int startAngle;
                // animState[2] equal to 1 marks the mirrored facing, so the 100-degree arc starts
                // on the other side.
                if(player.animState[2] == 1)
                {
                    startAngle = 130;
                } else
                {
                    startAngle = 310;
                }
                graphics.drawArc(arcX, arcY, arcWidth, arcHeight, startAngle, shieldSweep);
            }
        }
        for(int i = 0; i < 6; i++)
        {
            if(shot[i].state == 1)
            {
                shot[i].drawEffect(graphics, i);
            }
        }

        drawLayer(graphics, false);
        Entity entity;
        if(topEntityIndex != -1 && (entity = enemyList[topEntityIndex]).animState[0] > 0)
        {
            // Its size is divided by zoomScale, so it keeps its size on screen while the
            // camera zooms.
            int size = divFixed(entity.animState[0] << 5, zoomScale) >> 2;
            GameView.drawSpriteFrame(graphics, size, entity.animState[2] == 1, entity.frameData, entity.x, entity.y, entity.animState[1], 1, 0);
        }
        drawHud();
    }

    static final void drawEnemies()
    {
        // Reset each frame, so a kind-30 object is drawn on top only while it passes the checks
        // below in this pass; with several, the last one found wins.
        topEntityIndex = -1;
        if(enemyList == null)
        {
            return;
        }
        for(int i = 0; i < enemyCount; i++)
        {
            Entity entity;
            // Objects in state 1 are drawn, and kind 32 is drawn whatever its state.
            if((entity = enemyList[i]) != null && (entity.state == 1 || entity.kind == 32))
            {
                if(entity.view != null && entity.view.frame != null)
                {
                    entity.view.updateFrame();
                }
                if(entity.isVisible())
                {
                    if(entity.view != null)
                    {
                        entity.view.renderModel(graphics, 0, entity.view.frameTime, entity.x, entity.y, false, false);
                    } else
                    if(entity.frameData != null)
                    {
                        // Bit 0 of animState[3] is passed to drawSpriteFrame as its last argument.
                        int flash = entity.animState[3] & 1;
                        // Entries whose first data value is -2 are drawn only while their flash bit
                        // is set.
                        if(entity.entryData[0] != -2 || flash != 0)
                        {
                            // animState[0] shifted by 5 becomes the size: 32 gives 1024.
                            int size = entity.animState[0] << 5;
                            // this one is drawn on top of the level in render()
                            if(entity.kind == 30)
                            {
                                topEntityIndex = i;
                            } else
                            {
                                GameView.drawSpriteFrame(graphics, size, entity.animState[2] == 1, entity.frameData, entity.x, entity.y, entity.animState[1], 1, flash);
                            }
                        }
                    }
                }
            }
        }

    }

    static final void updateShots()
    {
        int i;
        // Only the first three slots hit objects; the loop over targets runs for each shot in
        // flight.
        for(i = 0; i < 3; i++)
        {
            Entity bullet;
            if((bullet = shot[i]).state == 1)
            {
                bullet.x += bullet.dx;
                bullet.y += bullet.dy;
                //proj vs enemy
                for(int j = 0; j < enemyCount; j++)
                {
                    Entity target;
                    if(Entity.isType(target = enemyList[j], 1, 8))
                    {
                        // A target must lie inside the cull box and overlap the shot; hitBy then
                        // decides whether the shot is used up.
                        if(isOnScreen(target.x, target.y) && bullet.overlaps(target))
                        {
                            if(target.hitBy(bullet))
                            {
                                bullet.state = 0;
                                // nextShotIndex cycles 0,1,2 whenever a player shot ends, by a
                                // hit or by lifetime.
                                nextShotIndex = (nextShotIndex + 1) % 3;
                            }
                        }
                    } else
                    if(Entity.isType(target, 0, 16) && isOnScreen(target.x, target.y) && bullet.overlaps(target))
                    {
                        bullet.state = 0;
                        target.state = 1;
                    }
                }
                //proj lifecycle
                bullet.kind--;
                // kind counts the frames a shot has left; at zero or below the slot is freed.
                if(bullet.kind <= 0)
                {
                    bullet.state = 0;
                    nextShotIndex = (nextShotIndex + 1) % 3;
                }
            }
        }

        // Slots 3 to 5 are only moved and aged here; no hit test is made for them in this method.
        for(i = 3; i < 6; i++)
        {
            Entity bullet;
            if((bullet = shot[i]).state == 1)
            {
                bullet.x += bullet.dx;
                bullet.y += bullet.dy;
                bullet.kind--;
                if(bullet.kind <= 0)
                {
                    bullet.state = 0;
                }
            }
        }

    }

    static final void startLevel()
    {
        // Must run first so the forced hero from the key flags is known when applyLevelEntry reads
        // the start entry.
        applyKeyFlags();
        nextEventTime = FantasticFour.currentTime;
        powerFull = true;
        bonusSpeed = 1024;
        targetSpeed = 1024;
        baseSpeed = 1024;
        wideView = true;
        
        showingDialog = false;
        respawning = false;
        spawnPhase = true;
        lastEventTime = FantasticFour.currentTime;
        exitTriggered = false;
        challengeMode = false;
        timerEnabled = false;
        GameView.particlesReady = false;
        GameView.initParticles();
        // spriteCache exists only between startLevel and releaseLevel, so getSprite must not be
        // called outside that time.
        spriteCache = new short[19][];

        // The catalog is switched before each group of loads: level data is read with the first
        // catalog, objects and the player with the second.
        GameView.loadCatalog("/XmenLvl.cat");
        loadLevelData();
        GameView.loadCatalog("/Xmen.cat");
        // buildEnemies must come before spawnPlayer, because it runs applyLevelEntry, which sets
        // startX, startY and heroIndex from the level's type-0 entry.
        buildEnemies();
        GameView.loadCatalog("/Xmen.cat");
        spawnPlayer();
        player.setAnimation(0 + player.kind);
    
        shot = new Entity[6];
        for(int i = 0; i < 6; i++)
        {
            Entity entity = shot[i] = new Entity(game);
            entity.state = 0;

            // Slots 0 to 2 get flags 0 and slots 3 to 5 get flags 2, matching the two loops in
            // updateShots.
            if(i < 3)
            {
                entity.flags = 0;
            } else
            {
                entity.flags = 2;
            }
        }

        particle = new Entity[5];
        for(int j = 0; j < 5; j++)
        {
            particle[j] = new Entity(game);
            particle[j].animState = new byte[4];
        }
        initHud();
        // Negative because world y grows upward; moveSprite and the spawn phase add it to dy.
        gravity = -3072;
        frameCount = 0;
        pendingEvent = 0;
        cameraX = player.x;
        // The camera starts 150 units above the player, and zoom starts at 0 so the first
        // updateCamera clamps it up to zoomMin.
        cameraY = player.y + 0x25800;
        zoom = 0;
        // Screen width in pixels over 176 units: a 176-pixel screen gives 1024, so that width maps
        // 176 world units onto the screen.
        initialZoom = divFixed(FantasticFour.screenWidth << 10, 0x2c000);
        // Needs initialZoom and the player in place, since it derives zoomScale and the view
        // bounds from both.
        updateCamera();
        // Keys held during loading are dropped so they do not act on the first frame.
        FantasticFour.keyState = 0;
        FantasticFour.keysDown = 0;
        resetEnemies();
        setDifficulty();
        FantasticFour.view.setMessage(FantasticFour.texts[44], FantasticFour.texts[20], -1);
        spawnEnabled = false;
        waveTick = 0;
        // Set last so render and updateState treat the level as running only once every part above
        // exists.
        inGame = true;
    }

    static final void releaseLevel()
    {
        // unloadLevelData also releases the objects, so only the player, shots, particles and
        // sprite cache remain to drop here.
        unloadLevelData();
        releasePlayer();
        for(int i = 0; i < 6; i++)
        {
            shot[i] = null;
        }

        shot = null;
        for(int i = 0; i < 5; i++)
        {
            particle[i].animState = null;
            particle[i] = null;
        }

        particle = null;
        for(int i = 0; i < 19; i++)
        {
            if(spriteCache[i] != null)
            {
                spriteCache[i] = null;
            }
        }

        spriteCache = null;
        GameView.unloadAnimations();
    }

    static final void triggerEvent(int event, int value)
    {
        // Rejected by nothing: a later call replaces the event and restarts the two-second wait.
        // eventBonus is 500 per level, so level 3 gives 1500.
        pendingEvent = event;
        eventBonus = levelNumber * 500;
        lastEventTime = FantasticFour.currentTime;
    }

    static final void loadLevelData()
    {
        byte levelByte;
        String levelSuffix;
        // Level file numbers below 10 get a leading zero: 5 becomes "05", 12 stays "12".
        if((levelByte = ScreenController.levelFiles[levelNumber]) < 10)
        {
            levelSuffix = "0" + levelByte;
        } else
        {
            levelSuffix = "" + levelByte;
        }
        spriteData = GameView.loadShortData("ent_" + levelSuffix);
    
        // The header holds background block count, foreground block count, entry count, hitbox
        // count and entry size in bytes; the entry stride in values is that size divided by 4.
        short raw[] = GameView.loadShortData("lev_" + levelSuffix);
        levelData = new int[raw.length];
    
        // Example with header 2, 1, 3, 4, 24: background triples start at 5, foreground at 11,
        // entries at 14 with stride 6, hitboxes at 32.
        headerOffset = 5;
        entryOffset = headerOffset + raw[0] * 3;
        spriteOffset = 5 + (raw[0] + raw[1]) * 3;
        hitboxOffset = spriteOffset + raw[2] * (raw[4] / 4);
        // Block triples are copied as they are; drawLayer shifts their x and y and divides their
        // pointer by 4 when drawing.
        int i = headerOffset;
        for(int j = 0; j < raw[0] + raw[1]; j++)
        {
            levelData[i] = raw[i];
            i++;
            levelData[i] = raw[i];
            i++;
            levelData[i] = raw[i];
            i++;
        }
    
        // Each hitbox edge is shifted by 10 into world fixed point so moveSprite compares it
        // directly with entity bounds.
        for(int k = 0; k < raw[3]; k++)
        {
            levelData[hitboxOffset + k * 4 + 0] = raw[hitboxOffset + k * 4 + 0];
            levelData[hitboxOffset + k * 4 + 0] <<= 10;
            levelData[hitboxOffset + k * 4 + 1] = raw[hitboxOffset + k * 4 + 1];
            levelData[hitboxOffset + k * 4 + 1] <<= 10;
            levelData[hitboxOffset + k * 4 + 2] = raw[hitboxOffset + k * 4 + 2];
            levelData[hitboxOffset + k * 4 + 2] <<= 10;
            levelData[hitboxOffset + k * 4 + 3] = raw[hitboxOffset + k * 4 + 3];
            levelData[hitboxOffset + k * 4 + 3] <<= 10;
        }
    
        // Only x and y, the second and third values of each entry, are converted to fixed point;
        // the type and extra fields stay in their raw form.
        int stride = raw[4] / 4;
        for(int entry = 0; entry < raw[2]; entry++)
        {
            levelData[spriteOffset + entry * stride + 0] = raw[spriteOffset + entry * stride + 0];
            for(int field = 0; field < stride - 3; field++)
            {
                levelData[spriteOffset + entry * stride + 3 + field] = raw[spriteOffset + entry * stride + 3 + field];
            }
    
            levelData[spriteOffset + entry * stride + 1] = raw[spriteOffset + entry * stride + 1];
            levelData[spriteOffset + entry * stride + 1] <<= 10;
            levelData[spriteOffset + entry * stride + 2] = raw[spriteOffset + entry * stride + 2];
            levelData[spriteOffset + entry * stride + 2] <<= 10;
        }
    
        // The header is copied last and the offsets are recomputed from levelData, giving the same
        // values as computed from raw above.
        levelData[0] = raw[0];
        levelData[1] = raw[1];
        levelData[2] = raw[2];
        levelData[3] = raw[3];
        levelData[4] = raw[4];
        headerOffset = 5;
        entryOffset = headerOffset + levelData[0] * 3;
        spriteOffset = 5 + (levelData[0] + levelData[1]) * 3;
        hitboxOffset = spriteOffset + levelData[2] * (levelData[4] / 4);
    }

    static final void unloadLevelData()
    {
        spriteData = null;
        levelData = null;
        releaseEnemies();
    }

    static final void buildEnemies()
    {
        // Entry stride in values, as in loadLevelData.
        int i = levelData[4] / 4;
        // Starts as opaque black; entries of types 3, 4 and 5 add the red, green and blue parts.
        backgroundColor = 0xff000000;
        enemyCount = levelData[2];
        enemyList = new Entity[enemyCount];
        for(int j = 0; j < enemyCount; j++)
        {
            int k;
            // entry types up to 9 are level settings, not entities
            if((k = levelData[spriteOffset + j * i + 0]) <= 9)
            {
                applyLevelEntry(j, i);
            } else
            {
                enemyList[j] = new Entity(game);
                enemyList[j].kind = k;
                enemyList[j].x = levelData[spriteOffset + j * i + 1];
                enemyList[j].y = levelData[spriteOffset + j * i + 2];
                // Every object gets a 60-unit square hit box centred on its position; initObject
                // may change it.
                enemyList[j].setBounds(-30720, -30720, 30720, 30720);
                // The extra fields after type, x and y are copied into entryData so the level data
                // can be dropped on release.
                enemyList[j].entryData = new int[i - 3];
                for(int l = 0; l < i - 3; l++)
                {
                    enemyList[j].entryData[l] = levelData[spriteOffset + j * i + 3 + l];
                }

                enemyList[j].initObject();
            }
        }

    }

    static final void applyLevelEntry(int j, int k)
    {
        switch(levelData[spriteOffset + j * k + 0])
        {
        case 0:
            // Start position is already in fixed point, converted in loadLevelData.
            startX = levelData[spriteOffset + j * k + 1];
            startY = levelData[spriteOffset + j * k + 2];
            heroIndex = levelData[spriteOffset + j * k + 3];
            if((FantasticFour.unlockedBits & 8) != 0 || (FantasticFour.unlockedBits & 0x10) != 0)
            {
                heroIndex = forcedHero;
            }
            break;

        case 1:
            bonusSpeed = levelData[spriteOffset + j * k + 3 + 0];
            wideView = levelData[spriteOffset + j * k + 3 + 1] == 1;
            // A value of 0 counts as 100 percent.
            if(bonusSpeed == 0)
            {
                bonusSpeed = 100;
            }
            // Percent to fixed point: 150 gives 1536 for both baseSpeed and targetSpeed.
            baseSpeed = targetSpeed = (bonusSpeed << 10) / 100;
            break;

        case 2:
            cutsceneKeyT = levelData[spriteOffset + j * k + 3];
            break;

        case 3:
            // The mask keeps the top five bits of each channel: a value of 0x7F adds 0x78 to the
            // red byte.
            backgroundColor += (levelData[spriteOffset + j * k + 3] & 0xf8) << 16;
            break;

        case 4:
            backgroundColor += (levelData[spriteOffset + j * k + 3] & 0xf8) << 8;
            break;

        case 5:
            backgroundColor += levelData[spriteOffset + j * k + 3] & 0xf8;
            break;
        }
    }

    static final void resetEnemies()
    {
        // activeCount is zeroed before each pass over the objects.
        activeCount = 0;
        for(int i = 0; i < enemyCount; i++)
        {
            Entity entity;
            if((entity = enemyList[i]) != null)
            {
                entity.update();
            }
        }

    }

    static final void releaseEnemies()
    {
        for(int i = 0; i < enemyCount; i++)
        {
            // View resources are released explicitly before the slot is cleared.
            if(enemyList[i] != null)
            {
                enemyList[i].entryData = null;
                enemyList[i].bounds = null;
                if(enemyList[i].view != null)
                {
                    enemyList[i].view.release();
                }
                if(enemyList[i].frameData != null)
                {
                    enemyList[i].frameData = null;
                }
                enemyList[i] = null;
            }
        }

        enemyList = null;
    }

    static final void updateEnemies()
    {
        for(int i = 0; i < enemyCount; i++)
        {
            Entity entity;
            if((entity = enemyList[i]) != null)
            {
                // State -1 objects with flag 0x40 are kept and faded; others are removed and their
                // slot becomes null.
                if(entity.state == -1)
                {
                    if((entity.flags & 0x40) != 0)
                    {
                        entity.fade();
                    } else
                    {
                        enemyList[i].view = null;
                        enemyList[i].animState = null;
                        enemyList[i] = null;
                    }
                } else
                if(entity.state == 3 && FantasticFour.currentTime > entity.spawnTime)
                {
                    entity.expire();
                }
            }
        }

    }

    static final void resolveHero()
    {
        // The last type-0 entry sets heroIndex; forced hero flags override it, and the hero's
        // animation list is loaded last.
        int stride = levelData[4] / 4;
        for(int i = 0; i < levelData[2]; i++)
        {
            if(levelData[spriteOffset + i * stride + 0] == 0)
            {
                heroIndex = levelData[spriteOffset + i * stride + 3];
            }
        }

        if((FantasticFour.unlockedBits & 8) != 0 || (FantasticFour.unlockedBits & 0x10) != 0)
        {
            heroIndex = forcedHero;
        }
        GameView.loadAnimations("animlist", heroIndex);
    }

    static final void spawnPlayer()
    {
        String prefix;
        int frameRate;
        // Hero 1 gets frame rate 9, the others 1; any index above 2 uses the "T" model.
        switch(heroIndex)
        {
        case 0:
            prefix = "F";
            frameRate = 1;
            break;

        case 1:
            prefix = "H";
            frameRate = 9;
            break;

        case 2:
            prefix = "I";
            frameRate = 1;
            break;

        default:
            prefix = "T";
            frameRate = 1;
            break;
        }
        Entity hero = new Entity(game);
        player = hero;
        hero.kind = heroIndex;
        hero.view = new GameView(game);
        hero.view.owner = hero;
        hero.view.loadModel(prefix, "animlist", hero.kind);
        // Hero 2 keeps a second reference to its model data; releasePlayer clears it.
        if(hero.kind == 2)
        {
            heroExtraData = hero.view.modelData;
            heroExtraDataRef = heroExtraData;
        }
        // Runs after loadModel, so the model uses the kind already set from heroIndex while
        // resolveHero reloads animations for the resolved index.
        resolveHero();
        hero.x = startX;
        hero.y = startY;
        hero.view.scale = 1024;
        hero.animState = new byte[4];
        hero.flags = 0;
        hero.view.renderFlags = frameRate;
        hero.init();
        // Kind 3 has a wider box, 54 units instead of 40; both rise 200 units from the player's
        // position.
        if(hero.kind == 3)
        {
            hero.setBounds(-27648, 0, 27648, 204800);
        } else
        {
            hero.setBounds(-20480, 0, 20480, 204800);
        }
        hero.view.updateFrame();
        // Targeting state in Entity is cleared so nothing from a previous level stays locked.
        Entity.targetIndex = -1;
        Entity.targetLocked = false;
        Entity.lastTargetIndex = -1;
        Entity.target = null;
        health = 100;
        nextShotIndex = 0;
        health = 100;
        powerCharge = 0;
    }

    static final void releasePlayer()
    {
        // The view is released first; afterwards player is null until the next spawnPlayer.
        player.view.release();
        if(heroIndex == 2)
        {
            heroExtraDataRef = null;
        }
        player.view = null;
        player.animState = null;
        player = null;
    }

    // Moves the entity by its speed in sub-steps and resolves collisions with the level boxes.
    // Returns true when the entity was pushed up onto a box.
    static final boolean moveSprite(Entity entity, boolean resolve)
    {
        // extraDy holds the player's extra gravity; it applies only when a long frame makes speed
        // exceed 1024.
        int extraDy = 0;
        collided = false;
        hitWall = false;
        boolean landed = false;
        int speed;
        if(entity == player)
        {
            if(entity.kind != 1)
            {
                extraDy = gravity;
            }
            // Frame time over 66 ms, times 1.5: a 44 ms frame gives 682 and then 1023, so about
            // one unit of velocity per frame; objects other than the player move at exactly 1024.
            speed = divFixed(FantasticFour.frameTime << 10, 67584) * 1536 >> 10;
        } else
        {
            speed = 1024;
        }
        // Capped at 2048, reached at frames of 88 ms or more, so a stall cannot fling the player.
        if(speed > 2048)
        {
            speed = 2048;
        }
        int moveX = entity.dx * speed >> 10;
        int moveY = entity.dy * speed >> 10;
        // Adds gravity for the extra time: at speed 1536 with gravity -3072, moveY drops by
        // another 1536.
        if(speed > 1024 && extraDy != 0)
        {
            moveY += extraDy * (speed - 1024) >> 10;
        }
        int originalX = entity.x;
        int originalY = entity.y;
        int boxWidth = entity.bounds[2] - entity.bounds[0];
        int boxHeight = entity.bounds[3] - entity.bounds[1];
        // Enough sub-steps that none moves more than one box width or height: moveX 50000 with
        // width 40960 gives two steps of 25000.
        int steps = Math.abs(moveX / boxWidth) + 1;
        int stepsY;
        if((stepsY = Math.abs(moveY / boxHeight) + 1) > steps)
        {
            steps = stepsY;
        }
        // Objects other than the player move in a single step.
        if(entity != player)
        {
            steps = 1;
        }
        int stepY = moveY / steps;
        int stepX = moveX / steps;
        int totalX = 0;
        int totalY = 0;
        for(; steps > 0; steps--)
        {
            totalX += stepX;
            totalY += stepY;
            entity.y = originalY + totalY;
            entity.x = originalX + totalX;
            int left = entity.x + entity.bounds[0];
            int top = entity.y + entity.bounds[1];
            int right = entity.x + entity.bounds[2];
            int bottom = entity.y + entity.bounds[3];
            for(int box = 0; box < levelData[3]; box++)
            {
                int base = hitboxOffset + box * 4;
                int boxLeft = levelData[base + 0];
                int boxTop = levelData[base + 1];
                int boxRight = levelData[base + 2];
                int boxBottom = levelData[base + 3];
                // Inclusive test, so touching edges count as contact and set collided even without
                // overlap.
                if(left <= boxRight && right >= boxLeft && top <= boxBottom && bottom >= boxTop)
                {
                    // In probe mode the first contact puts the entity back where it started and
                    // reports false.
                    if(!resolve)
                    {
                        collided = true;
                        entity.x = originalX;
                        entity.y = originalY;
                        return false;
                    }
                    // Strict overlap; vertical resolution comes first, so an entity resting on a
                    // box is not pushed sideways by it.
                    if(left < boxRight && right > boxLeft && top < boxBottom && bottom > boxTop)
                    {
                        int push;
                        // Moving up, the push puts the entity's upper edge on the box's lower
                        // edge; otherwise its lower edge goes onto the box's upper edge.
                        if(totalY > 0)
                        {
                            push = boxTop - bottom;
                        } else
                        {
                            push = boxBottom - top;
                        }
                        // The push is only accepted if it is no larger than the vertical travel so
                        // far, meaning the overlap came from this move; a positive push is a
                        // landing.
                        if(Math.abs(push) <= Math.abs(totalY))
                        {
                            totalY += push;
                            entity.y = originalY + totalY;
                            left = entity.x + entity.bounds[0];
                            top = entity.y + entity.bounds[1];
                            right = entity.x + entity.bounds[2];
                            bottom = entity.y + entity.bounds[3];
                            if(push > 0)
                            {
                                landed = true;
                            }
                        } else
                        if(push > 0 && push < stepHeight)
                        {
                            // step up onto a low box, undo the step if that hits another box
                            entity.y = entity.y - stepY + push;
                            totalY -= stepY - push;
                            left = entity.x + entity.bounds[0];
                            top = entity.y + entity.bounds[1];
                            right = entity.x + entity.bounds[2];
                            bottom = entity.y + entity.bounds[3];
                            int searching = 1;
                            for(int other = 0; other < levelData[3] && searching != 0; other++)
                            {
                                int otherBase = hitboxOffset + other * 4;
                                boxLeft = levelData[otherBase + 0];
                                boxTop = levelData[otherBase + 1];
                                boxRight = levelData[otherBase + 2];
                                boxBottom = levelData[otherBase + 3];
                                // Any contact after lifting undoes one whole sub-step in x and y
                                // and ends the search.
                                if(left <= boxRight && right >= boxLeft && top <= boxBottom && bottom >= boxTop)
                                {
                                    entity.x -= stepX;
                                    entity.y -= stepY;
                                    left = entity.x + entity.bounds[0];
                                    top = entity.y + entity.bounds[1];
                                    right = entity.x + entity.bounds[2];
                                    bottom = entity.y + entity.bounds[3];
                                    searching = 0;
                                }
                            }
                        }
                    }
                    // Horizontal push runs only if overlap remains after the vertical step, and
                    // only when it is no larger than the horizontal travel; it sets hitWall.
                    if(left < boxRight && right > boxLeft && top < boxBottom && bottom > boxTop)
                    {
                        int push;
                        if(totalX > 0)
                        {
                            push = boxLeft - right;
                        } else
                        {
                            push = boxRight - left;
                        }
                        if(Math.abs(push) <= Math.abs(totalX))
                        {
                            totalX += push;
                            entity.x = originalX + totalX;
                            left = entity.x + entity.bounds[0];
                            top = entity.y + entity.bounds[1];
                            right = entity.x + entity.bounds[2];
                            bottom = entity.y + entity.bounds[3];
                            hitWall = true;
                        }
                    }
                    collided = true;
                }
            }
        }
        // Velocity is rebuilt from the distance actually moved: at speed 1024, dx 5120 pushed back
        // by 2048 becomes 3072.
        entity.dx = divFixed(totalX, speed);
        entity.dy = divFixed(totalY, speed);
        return landed;
    }

    // Draws the background (true) or foreground (false) shape blocks of the level.
    static final void drawLayer(Graphics graphics1, boolean background)
    {
        // No 16-bit colour equals this start value, so the first shape always sets the colour;
        // lastStroke starts at -1 for the same reason.
        int lastColor = 0xf0000000;
        int lastStroke = -1;
        int box[] = new int[4];
        if(levelData == null)
        {
            return;
        }
        if(spriteData == null)
        {
            return;
        }
        int count;
        int pos;
        // Both passes walk triples of shape pointer, x and y; only the background pass resets
        // visibleBlockCount.
        if(background)
        {
            visibleBlockCount = 0;
            count = levelData[0];
            pos = headerOffset;
        } else
        {
            count = levelData[1];
            pos = entryOffset;
        }
        for(int block = 0; block < count; block++)
        {
            int ptr = levelData[pos++] / 4;
            int baseX = levelData[pos++] << 10;
            int baseY = levelData[pos++] << 10;
            // Coarse test on the block origin against the wider cull box.
            if(baseX <= cullMaxX && baseX >= cullMinX && baseY >= cullMinY && baseY <= cullMaxY)
            {
                // A block record is its shape count, four bounding shorts, then for each shape a
                // type, x, y and colour followed by type-specific values.
                short shapeCount = spriteData[ptr++];
                for(int k = 0; k < 4; k++)
                {
                    box[k] = spriteData[ptr++] << fixedShift;
                }

                // Fine test of the block's bounding box, offset by its origin, against the view; a
                // failed block is skipped whole because ptr is local.
                if(box[0] + baseX <= viewMaxX && box[2] + baseX >= viewMinX && box[3] + baseY >= viewMinY && box[1] + baseY <= viewMaxY)
                {
                    visibleBlockCount++;
                    for(int k = 0; k < shapeCount; k++)
                    {
                        short type;
                        // Bit 0 of the type selects filled drawing; types come in pairs sharing
                        // one drawing call.
                        int filled = (type = spriteData[ptr++]) & 1;
                        int sx = toScreenX(baseX + (spriteData[ptr++] << fixedShift)) >> 10;
                        int sy = toScreenY(baseY + (spriteData[ptr++] << fixedShift)) >> 10;
                        short color;
                        if((color = spriteData[ptr++]) != lastColor)
                        {
                            // 15-bit colour to 24-bit
                            int red = color & 0x7c00;
                            int green = color & 0x3e0;
                            int blue = color & 0x1f;
                            lastColor = color;
                            // Each 5-bit channel moves to the top of its byte and opaque alpha is
                            // added: 0x7FFF becomes 0xF8F8F8.
                            graphics1.setColor((red << 9) + (green << 6) + (blue << 3) - 16777216);
                        }
                        switch(type)
                        {
                        case 0:
                        case 1:
                        {
                            // Level units times zoomScale in pixels: 40 units at zoomScale 512
                            // gives 20.
                            int width = (spriteData[ptr++] << fixedShift) * zoomScale >> 20;
                            int height = (spriteData[ptr++] << fixedShift) * zoomScale >> 20;
                            // Sizes that round to zero are raised to one pixel so thin shapes stay
                            // visible.
                            if(width == 0)
                            {
                                width = 1;
                            }
                            if(height == 0)
                            {
                                height = 1;
                            }
                            if(filled != 0)
                            {
                                graphics1.fillRect(sx, sy, width, height);
                                break;
                            }
                            graphics1.drawRect(sx, sy, width, height);
                            break;
                        }

                        case 2:
                        case 3:
                        {
                            int size = (spriteData[ptr++] << fixedShift) * zoomScale >> 20;
                            int start = spriteData[ptr++] << fixedShift >> 10;
                            int sweep;
                            // A negative sweep is turned into the matching positive one: -90
                            // becomes 270.
                            if((sweep = spriteData[ptr++] << fixedShift >> 10) < 0)
                            {
                                sweep = 360 - -sweep;
                            }
                            if(filled != 0)
                            {
                                graphics1.fillArc(sx, sy, size, size, start, sweep);
                                break;
                            }
                            graphics1.drawArc(sx, sy, size, size, start, sweep);
                            break;
                        }

                        case 4:
                        case 5:
                        {
                            int size = (spriteData[ptr++] << fixedShift) * zoomScale >> 20;
                            if(filled != 0)
                            {
                                graphics1.fillArc(sx, sy, size, size, 0, 360);
                                break;
                            }
                            graphics1.drawArc(sx, sy, size, size, 0, 360);
                            break;
                        }

                        case 6:
                        case 7:
                        {
                            int width = (spriteData[ptr++] << fixedShift) * zoomScale >> 20;
                            int height = (spriteData[ptr++] << fixedShift) * zoomScale >> 20;
                            if(filled != 0)
                            {
                                graphics1.fillArc(sx, sy, width, height, 0, 360);
                                break;
                            }
                            graphics1.drawArc(sx, sy, width, height, 0, 360);
                            break;
                        }

                        case 8:
                        case 9:
                        {
                            int ex = toScreenX(baseX + (spriteData[ptr++] << fixedShift)) >> 10;
                            int ey = toScreenY(baseY + (spriteData[ptr++] << fixedShift)) >> 10;
                            int stroke;
                            // Stroke style 0 is SOLID and 1 is DOTTED in the Graphics API; the
                            // style is only changed when it differs from the last line.
                            if(filled != 0)
                            {
                                stroke = 0;
                            } else
                            {
                                stroke = 1;
                            }
                            if(stroke != lastStroke)
                            {
                                lastStroke = stroke;
                                graphics1.setStrokeStyle(stroke);
                            }
                            graphics1.drawLine(sx, sy, ex, ey);
                            break;
                        }

                        case 10:
                        case 11:
                        {
                            int width = (spriteData[ptr++] << fixedShift) * zoomScale >> 20;
                            int height = (spriteData[ptr++] << fixedShift) * zoomScale >> 20;
                            // The corner arc value is a quarter of the stored value.
                            int arc = (spriteData[ptr++] << fixedShift >> 10) >> 2;
                            if(filled != 0)
                            {
                                graphics1.fillRoundRect(sx, sy, width, height, arc, arc);
                                break;
                            }
                            graphics1.drawRoundRect(sx, sy, width, height, arc, arc);
                            break;
                        }
                        }
                    }

                }
            }
        }

    }

    static final void updatePlayingFrame()
    {
        // Player moves first so shots fired this frame start from its new position.
        player.updatePlayer();
        updateShots();
        for(int i = 0; i < 5; i++)
        {
            Entity entity;
            if((entity = particle[i]).kind > 0)
            {
                entity.x += entity.dx;
                entity.y += entity.dy;
                entity.kind -= 8;
                entity.animState[0] += 3;
            }
        }

        // Every object does its frame's work before updateEnemies removes it or brings it back.
        resetEnemies();
        updateEnemies();
    }

    static final short[] getSprite(int i)
    {
        // Sprites load on first request and stay cached until releaseLevel drops spriteCache.
        if(spriteCache[i] == null)
        {
            String name;
            switch(i)
            {
            case 0:
                name = "marvellogo";
                break;

            case 1:
            case 2:
            case 3:
                name = "bot" + i;
                break;

            case 4:
                name = "pickup4";
                break;

            case 5:
                name = "powermax";
                break;

            case 6:
                name = "health";
                break;

            case 7:
                name = "arrow";
                break;

            case 17:
                name = "doom";
                break;

            case 18:
                name = "debris";
                break;

            // Ids 8 to 16 have no name here, so they return null and nothing is cached.
            default:
                return null;
            }
            spriteCache[i] = GameView.loadShortData(name);
        }
        return spriteCache[i];
    }

    static final boolean isInView(int x, int y)
    {
        // Inclusive test against the view bounds set by updateCamera.
        if(x > viewMaxX)
        {
            return false;
        }
        if(x < viewMinX)
        {
            return false;
        }
        if(y < viewMinY)
        {
            return false;
        }
        return y <= viewMaxY;
    }

    static final boolean isOnScreen(int x, int y)
    {
        // Same test against the wider cull box, so objects just off screen still count.
        if(x > cullMaxX)
        {
            return false;
        }
        if(x < cullMinX)
        {
            return false;
        }
        if(y < cullMinY)
        {
            return false;
        }
        return y <= cullMaxY;
    }

    static final int toScreenX(int x)
    {
        // Result is in fixed-point pixels: 10 units right of the camera at zoomScale 512 with
        // originX 88 gives 95232, which is pixel 93 after the callers' shift.
        return ((x - cameraX) * zoomScale >> 10) + (originX << 10);
    }

    static final int toScreenY(int y)
    {
        // y is negated because world y grows upward and screen y downward.
        return ((-y + cameraY) * zoomScale >> 10) + (originY << 10);
    }

    static final void setCameraTarget(int x, int y, int slot)
    {
        // Slot 0 uses the first two ints and slot 1 the last two.
        cameraTargets[0 + slot * 2] = x;
        cameraTargets[1 + slot * 2] = y;
    }

    static final void updateCamera()
    {
        // ratioFixed(4, 10) is 409, so bonusSpeed closes about 40 percent of the gap to
        // targetSpeed per call.
        bonusSpeed += mulFixed(targetSpeed - bonusSpeed, ratioFixed(4, 10));
        int lead;
        // Normally the look-ahead point leads by 180 units; in state 9 it sits 100 units behind.
        if(player.state != 9)
        {
            lead = cameraBase;
        } else
        {
            lead = -102400;
        }
        if(wideView)
        {
            // wideView adds the larger speed component times 3 to the lead.
            int speed = Math.abs(player.dx);
            int speedY;
            if((speedY = Math.abs(player.dy)) > speed)
            {
                speed = speedY;
            }
            lead += speed * leadScale >> 10;
        }
        // cameraLead is eased as a magnitude by about 20 percent per call, then negated for the
        // mirrored facing, so turning round swings the lead to the other side.
        cameraLead = Math.abs(cameraLead);
        cameraLead += mulFixed(lead - cameraLead, ratioFixed(2, 10));
        if(player.animState[2] == 1)
        {
            cameraLead = -cameraLead;
        }
        // Both targets sit 30 units up in state 9 and 100 units up on most levels.
        if(player.state == 9)
        {
            cameraOffsetAlt = 30720;
            cameraOffsetY = 30720;
        } else
        if(ScreenController.levelFiles[levelNumber] != 5 && ScreenController.levelFiles[levelNumber] != 7)
        {
            cameraOffsetAlt = 102400;
            cameraOffsetY = 102400;
        } else
        {
            cameraOffsetY = 204800;
            // On level files 5 and 7 the look-ahead point drops by a fifth of the player
            // height, so the view widens as the player rises.
            cameraOffsetAlt = -(player.y / 5);
        }
        setCameraTarget(player.x, player.y + cameraOffsetY, 0);
        setCameraTarget(cameraLead + player.x, player.y + cameraOffsetAlt, 1);
        int x0 = cameraTargets[0];
        int y0 = cameraTargets[1];
        int x1 = cameraTargets[2];
        int y1 = cameraTargets[3];
        // The camera moves about 30 percent of the way to the midpoint in x and 40 percent in y
        // per call.
        int midX = (x0 + x1) / 2;
        cameraX += mulFixed(midX - cameraX, ratioFixed(3, 10));
        int midY = (y0 + y1) / 2;
        cameraY += mulFixed(midY - cameraY, ratioFixed(4, 10));
        if(shakeStrength > 1024)
        {
            // cosFixed repeats every 256 ms here, so the y shake bounces, while x gets a random
            // jitter of about plus or minus 16 units.
            cameraY += shakeStrength * cosFixed((int)FantasticFour.currentTime) >> 10;
            shakeStrength -= shakeStrength >> shakeDecayShift;
            cameraX += nextRandomByte() - 128 << 10 >> 3;
        }
        int spanX = x1 - x0;
        int spanY = y1 - y0;
        // Span is the larger of the two targets' x or y distance: with a lead of 180 units and
        // equal heights it is 184320.
        int span = Math.abs(spanX) > Math.abs(spanY) ? Math.abs(spanX) : Math.abs(spanY);
        int wanted = clamp(bonusSpeed * span >> 10, zoomMin, zoomMax);
        zoom += mulFixed(wanted - zoom, ratioFixed(6, 10));
        zoom = clamp(zoom, zoomMin, zoomMax);
        // With zoom at 184320 and initialZoom 1024, zoomScale is 51200 times 1024 over 184320,
        // which is 284.
        zoomScale = ratioFixed(leadX, zoom);
        zoomScale = zoomScale * initialZoom >> 10;
        cullScale = player.state == 9 ? 3 : 2;
        // Half the screen in world units: centerX 88 at zoomScale 284 gives 324910, about 317
        // units each side of cameraX.
        int halfWidth = divFixed(FantasticFour.centerX << 10, zoomScale);
        viewMinX = cameraX - halfWidth;
        viewMaxX = cameraX + halfWidth;
        cullMinX = cameraX - halfWidth * cullScale;
        cullMaxX = cameraX + halfWidth * cullScale;
        int halfHeight = divFixed(FantasticFour.centerY << 10, zoomScale);
        viewMinY = cameraY - halfHeight;
        viewMaxY = cameraY + halfHeight;
        cullMinY = cameraY - halfHeight * cullScale;
        cullMaxY = cameraY + halfHeight * cullScale;
    }

    static final void initHud()
    {
        // The width of "00:00" plus one fixes the size of the timer box.
        timeWidth = measureWidth(FantasticFour.hudFont, "00:00");
        timeHeight = FantasticFour.hudFont.getHeight();
        counterHeight = FantasticFour.hudFont.getHeight();
    }

    static final void setDifficulty()
    {
        // The score goal is only scaled in challenge mode with difficulty 2.
        boolean flag = false;
        if(challengeMode && difficulty == 2)
        {
            flag = true;
        }
        // Each setting raises damage, fire chance, enemy speed and enemy health; values other than
        // 0 to 2 leave them as they were.
        switch(FantasticFour.settings[1])
        {
        case 0:
        {
            hitDamage = 5;
            fireChance = 21;
            enemySpeed = 1;
            enemyHealth = 40;
            if(flag)
            {
                // Easy removes a fifth of the goal, 50 becoming 40; hard adds a fifth, 50 becoming
                // 60.
                scoreGoal -= scoreGoal / 5;
            }
        } break;

        case 1:
        {
            hitDamage = 10;
            fireChance = 34;
            enemySpeed = 2;
            enemyHealth = 80;
            break;
        }

        case 2:
        {
            hitDamage = 15;
            fireChance = 51;
            enemySpeed = 3;
            enemyHealth = 100;
            if(flag)
            {
                scoreGoal += scoreGoal / 5;
            }
        } break;
        }
    }

    static final void updateTimers()
    {
        if(timerEnabled)
        {
            // the clock runs at half speed in the last ten seconds
            if(timeLeftMs / 1000 < 10)
            {
                timeLeftMs -= FantasticFour.frameTime / 2;
            } else
            {
                timeLeftMs -= FantasticFour.frameTime;
            }
            // Once pendingEvent is set, updateState returns before calling this method, so each
            // event is raised once.
            if(timeLeftMs < 0)
            {
                triggerEvent(2, 0);
            }
        }
        // Raised after the timer check, so if both hold in one frame event 1 replaces event 2.
        if(challengeMode && collectedCount >= scoreGoal)
        {
            triggerEvent(1, cutsceneKeyT);
        }
        if(levelNumber == 1 && spawnEnabled)
        {
            // The next camera shake comes 10 to 14 seconds later, since nextEventTime is set up to
            // 4 seconds into the future.
            if(FantasticFour.currentTime - nextEventTime > 10000L)
            {
                nextEventTime = FantasticFour.currentTime + randomInt(4000);
                shakeStrength = Entity.impactShake;
            }
            waveTick++;
            // A new trail is started on every fourth call.
            if((waveTick & 3) != 0)
            {
                return;
            }
            // The trail starts up to 400 units from the player in each direction.
            int offsetX = randomInt(800) - 400 << 10;
            int offsetY = randomInt(800) - 400 << 10;
            // Speed in y is -25 to -34 units and x gets the same size with the opposite sign, so
            // trails run diagonally.
            int velocityY = -(randomInt(10) + 25) << 10;
            int velocityX = -velocityY;
            int delay = 8 + randomInt(4);
            // Kind 34 when the random value is even, 33 when odd.
            int particleKind = 33 + ((randomInt(99) & 1) == 0 ? 1 : 0);
            // a trail of eight particles along the velocity
            int index = GameView.spawnParticle(0, player.x + offsetX, player.y + offsetY);
            GameView.particles[index + 5] = particleKind;
            GameView.particles[index + 6] = 25;
            GameView.particles[index + 7] = delay;
            GameView.particles[index + 3] = velocityX;
            GameView.particles[index + 4] = velocityY;
            // Each later particle starts half a velocity further back, with falling values in slot
            // 6 and a growing delay in slot 7.
            index = GameView.spawnParticle(0, player.x + offsetX - velocityX / 2 * 1, player.y + offsetY - velocityY / 2 * 1);
            GameView.particles[index + 5] = particleKind;
            GameView.particles[index + 6] = 25;
            GameView.particles[index + 7] = delay + 3;
            GameView.particles[index + 3] = velocityX;
            GameView.particles[index + 4] = velocityY;
            index = GameView.spawnParticle(0, player.x + offsetX - velocityX / 2 * 2, player.y + offsetY - velocityY / 2 * 2);
            GameView.particles[index + 5] = particleKind;
            GameView.particles[index + 6] = 20;
            GameView.particles[index + 7] = delay + 6;
            GameView.particles[index + 3] = velocityX;
            GameView.particles[index + 4] = velocityY;
            index = GameView.spawnParticle(0, player.x + offsetX - velocityX / 2 * 3, player.y + offsetY - velocityY / 2 * 3);
            GameView.particles[index + 5] = particleKind;
            GameView.particles[index + 6] = 20;
            GameView.particles[index + 7] = delay + 9;
            GameView.particles[index + 3] = velocityX;
            GameView.particles[index + 4] = velocityY;
            index = GameView.spawnParticle(0, player.x + offsetX - velocityX / 2 * 4, player.y + offsetY - velocityY / 2 * 4);
            GameView.particles[index + 5] = particleKind;
            GameView.particles[index + 6] = 15;
            GameView.particles[index + 7] = delay + 11;
            GameView.particles[index + 3] = velocityX;
            GameView.particles[index + 4] = velocityY;
            index = GameView.spawnParticle(0, player.x + offsetX - velocityX / 2 * 5, player.y + offsetY - velocityY / 2 * 5);
            GameView.particles[index + 5] = particleKind;
            GameView.particles[index + 6] = 15;
            GameView.particles[index + 7] = delay + 11;
            GameView.particles[index + 3] = velocityX;
            GameView.particles[index + 4] = velocityY;
            index = GameView.spawnParticle(0, player.x + offsetX - velocityX / 2 * 6, player.y + offsetY - velocityY / 2 * 6);
            GameView.particles[index + 5] = particleKind;
            GameView.particles[index + 6] = 10;
            GameView.particles[index + 7] = delay + 13;
            GameView.particles[index + 3] = velocityX;
            GameView.particles[index + 4] = velocityY;
            index = GameView.spawnParticle(0, player.x + offsetX - velocityX / 2 * 7, player.y + offsetY - velocityY / 2 * 7);
            GameView.particles[index + 5] = particleKind;
            GameView.particles[index + 6] = 10;
            GameView.particles[index + 7] = delay + 13;
            GameView.particles[index + 3] = velocityX;
            GameView.particles[index + 4] = velocityY;
        }
    }

    static final void drawLabelBox(Font font, String text, int x, int y, int width, int height)
    {
        // A black border of 4 pixels and a white panel of 2 surround the text, drawn with anchor
        // TOP | LEFT.
        graphics.setFont(font);
        graphics.setColor(0xff000000);
        graphics.fillRect(x - 4, y - 4, width + 8, height + 8);
        graphics.setColor(-1);
        graphics.fillRect(x - 2, y - 2, width + 4, height + 4);
        graphics.setColor(0xff000000);
        graphics.drawString(text, x + 2, y + 1, 20);
    }

    static final void drawWrappedText(Font font, String text, int x, int y, int anchor, int width)
    {
        // A negative width means the default of 98 pixels.
        if(width < 0)
        {
            width = 98;
        }
        // The return value of the first call is used as the line count that sizes the box.
        int lines = ScreenController.drawWrappedText(text, font, 0, 0, width - 2, 999, 0, font.getHeight(), 4, false);
        int height = (font.getHeight() - 1) * lines + 2;
        // Anchors 0, 1 and 2 place the box top right, top left or top centre; any other anchor
        // keeps the caller's x and y.
        switch(anchor)
        {
        case 0:
            x = viewWidth - width - 5;
            y = 5;
            break;

        case 1:
            x = 5;
            y = 5;
            break;

        case 2:
            x = viewWidth - width >> 1;
            y = 5;
            break;
        }
        graphics.setFont(font);
        graphics.setColor(0xff000000);
        graphics.fillRect(x - 4, y - 4, width + 8, height + 8);
        graphics.setColor(-1);
        graphics.fillRect(x - 2, y - 2, width + 4, height + 4);
        graphics.setColor(0xff000000);
        ScreenController.drawWrappedText(text, font, x + 2, y + 1, width - 2, 999, 0, font.getHeight(), 0, false);
    }

    static final int countLines(String text, Font font)
    {
        // Counts lines against the dialog text width, dialogBoxWidth minus 8 pixels of padding.
        return ScreenController.drawWrappedText(text, font, 0, 0, dialogBoxWidth - 8, 999, 0, font.getHeight(), 5, false);
    }

    static final void drawDialog(String text)
    {
        // Boxes hold at least two lines so short lines still leave room for the portrait.
        int lines;
        if((lines = countLines(text, ScreenController.dialogFont)) < 2)
        {
            lines = 2;
        }
        // Example: font height 13 and three lines give 3 times 12 plus 10, a 46-pixel box.
        int boxHeight = lines * (ScreenController.dialogFont.getHeight() - 1) + 8 + 2;
        int boxX = viewWidth - dialogBoxWidth >> 1;
        // Centred in the area above the 16-pixel bottom strip: with viewHeight 208 the box starts
        // at y 73.
        int boxY = viewHeight - boxHeight - 16 >> 1;
        graphics.setClip(0, 0, viewWidth, viewHeight);
        graphics.setColor(0);
        graphics.fillRoundRect(boxX - 2, boxY - 2, dialogBoxWidth + 4, boxHeight + 4, 30, 30);
        graphics.setColor(0xffffff);
        graphics.fillRoundRect(boxX, boxY, dialogBoxWidth, boxHeight, 30, 30);
        graphics.setColor(0);
        ScreenController.drawWrappedText(text, ScreenController.dialogFont, boxX + 4, boxY + 4, dialogBoxWidth - 8, 999, 0, ScreenController.dialogFont.getHeight(), 3, false);
        portrait.drawPortrait(graphics, boxX + 6, boxY + 4);
    }

    static final int measureWidth(Font font, String text)
    {
        // Sums each character's width and adds one pixel.
        int width = 0;
        for(int i = 0; i < text.length(); i++)
        {
            width += font.charWidth(text.charAt(i));
        }

        width++;
        return width;
    }

    // Draws one frame of the bar strip image.
    static final void drawBar(int width, int height, int x, int y, int frame)
    {
        // The bar image stacks frames vertically, each height pixels tall; the clip shows one
        // frame and the image is shifted up by frame times height.
        int offset = frame * height;
        graphics.setClip(x, y, width, height + 1);
        graphics.drawImage(FantasticFour.images[3], x, y - offset, 20);
        graphics.setClip(0, 0, viewWidth, viewHeight);
    }

    static final void drawHud()
    {
        boolean showTimer = true;
        // An 18-pixel strip across the bottom of the screen.
        graphics.setColor(33, 43, 94);
        graphics.fillRect(0, viewHeight - 18, viewWidth, 18);
        if(timerEnabled)
        {
            // Below ten seconds the timer is hidden for 100 ms of every 300, so it blinks.
            if(timeLeftMs / 1000 < 10 && timeLeftMs % 300 < 100)
            {
                showTimer = false;
            }
            if(showTimer)
            {
                int seconds = timeLeftMs / 1000;
                int minutes = seconds / 60;
                int rest = seconds - minutes * 60;
                int ones = rest % 10;
                int tens = (rest - ones) / 10;
                // 125000 ms gives 125 seconds, 2 minutes and 5 seconds, shown as "02:05".
                timerText = "0" + minutes + ":" + tens + ones;
                drawLabelBox(FantasticFour.hudFont, timerText, FantasticFour.screenWidth - timeWidth - 4, 106, timeWidth, timeHeight);
            }
        }
        if(challengeMode)
        {
            // The counter shows how many items remain before scoreGoal is reached.
            String label = counterLabel + ": " + (scoreGoal - collectedCount);
            drawLabelBox(FantasticFour.hudFont, label, 4, 106, counterWidth, counterHeight);
        }
        boolean showBar = true;
        // blink the power bar when it is full or running low
        if((FantasticFour.currentTime & 0xffL) < 127L && (powerCharge == 100 || (player.state == 6 || player.state == 7) && powerCharge < 20))
        {
            showBar = false;
        }
        // Frame 0 is the power bar; the same 43-pixel scale is used for both bars.
        drawBar(47, 11, 3, 4, 0);
        graphics.setColor(87, 87, 87);
        if(!showBar)
        {
            // When blinking, the whole bar is filled with one colour for full power and another
            // for low power.
            if(powerCharge == 100)
            {
                graphics.setColor(0xffa0aaec);
            } else
            {
                graphics.setColor(0xffff0000);
            }
            graphics.fillRect(5, 6, 43, 8);
            graphics.setColor(87, 87, 87);
        } else
        {
            // The grey part covers the missing share of a 43-pixel bar: at 75 charge, 25 * 43 /
            // 100 = 10 pixels on the right.
            int empty = (100 - powerCharge) * 43 / 100;
            graphics.fillRect(48 - empty, 6, empty, 8);
        }
        // The health bar frame follows the hero kind.
        drawBar(47, 11, 82, 4, player.kind + 1);
        // The second bar shows health on the same 43-pixel scale, with the grey part
        // growing from its left end.
        int empty = (100 - health) * 43 / 100;
        graphics.fillRect(84, 6, empty, 8);
        if(showingDialog)
        {
            String message = FantasticFour.texts[dialogIndex];
            drawWrappedText(FantasticFour.hudFont, message, viewWidth - messageBoxWidth >> 1, 32, 3, messageBoxWidth);
        }
    }

    static final void startCutscene()
    {
        // Script names: "cutwon" and "cutlost" for outcomes 3 and 4, else "cut", a two-digit level
        // file and a suffix: level file 7 with outcome 1 gives "cut07s".
        String s1 = "cut";
        dialogPending = true;
        String s;
        switch(outcome)
        {
        case 3:
            s = "cutwon";
            break;

        case 4:
            s = "cutlost";
            break;

        default:
            if(ScreenController.levelFiles[cutsceneLevel] < 10)
            {
                s1 += "0";
            }
            s = s1 + ScreenController.levelFiles[cutsceneLevel] + scriptSuffixes[outcome];
            break;
        }
        GameView.loadCatalog("/Xmen.cat");
        scriptData = GameView.loadBytes(s);
        // A missing script goes straight to endCutscene, so the outcome still takes effect.
        if(scriptData == null)
        {
            endCutscene();
            return;
        }
        dialogPortraits = new GameView[16];
        // Steps through commands using their argument counts; command 0 loads each portrait id
        // once into the 16 slots.
        for(int i = 0; scriptData[i] != SCRIPT_CMD_FINISH; i += scriptArgCounts[scriptData[i]] + 1)
        {
            if(scriptData[i] == 0)
            {
                byte portraitId = scriptData[i + 1];
                if(dialogPortraits[portraitId] == null)
                {
                    dialogPortraits[portraitId] = new GameView(game);
                    dialogPortraits[portraitId].loadPortrait(portraitId);
                }
            }
        }
        // The first page is prepared now, so the first tick finds a wait or finish command.
        scriptPos = 0;
        advanceScript();
        FantasticFour.view.setMessage(FantasticFour.texts[7], FantasticFour.texts[20], -1);
    }

    static final void endCutscene()
    {
        // Clearing cutsceneLevel before the switch returns tick and paint to play unless outcome 2
        // starts another cutscene.
        scriptData = null;
        if(dialogPortraits != null)
        {
            for(int i = 0; i < 16; i++)
            {
                if(dialogPortraits[i] != null)
                {
                    dialogPortraits[i] = null;
                }
            }

        }
        portrait = null;
        dialogLine2 = null;
        dialogLine1 = null;
        cutsceneLevel = -1;
        switch(outcome)
        {
        // Outcome 0 clears inGame, so the next updateState calls startLevel again.
        case 0:
            inGame = false;
            break;

        case 1:
            ScreenController.openScreen(17, 0);
            FantasticFour.state = 5;
            break;

        // Outcome 2 chains into the lost cutscene, using level 1's files.
        case 2:
            cutsceneLevel = 1;
            outcome = 4;
            startCutscene();
            break;

        case 3:
            FantasticFour.gameInProgress = false;
            ScreenController.openScreen(22, 0);
            FantasticFour.state = 5;
            FantasticFour.resumeDelay = 3;
            break;

        case 4:
            FantasticFour.gameInProgress = false;
            ScreenController.openScreen(1, 0);
            FantasticFour.state = 5;
            FantasticFour.resumeDelay = 3;
            break;
        }
    }

    static final void advanceScript()
    {
        // Commands 4 and 5 wait for one of the keys in mask 0x20a00; command 4 steps past itself
        // and command 5 ends the script.
        if(scriptData[scriptPos] == 4 || scriptData[scriptPos] == 5)
        {
            if((FantasticFour.keysDown & 0x20a00) != 0)
            {
                FantasticFour.audio.play(0);
                if(scriptData[scriptPos] == 5)
                {
                    endCutscene();
                } else
                {
                    scriptPos++;
                }
                // Also set after endCutscene, so the next paint runs whatever the new state draws.
                dialogPending = true;
            }
            return;
        }
        // Collecting a page: portrait and lines are set from every command up to the next 4 or 5,
        // then the page is shown.
        dialogPending = true;
        dialogLine1 = null;
        dialogLine2 = null;
        int i = scriptPos;
        while(scriptData[i] != 5 && scriptData[i] != 4)
        {
            switch(scriptData[i])
            {
            case 0:
                portrait = dialogPortraits[scriptData[i + 1]];
                break;

            case 1:
                // The two argument bytes form the text index, high byte first.
                dialogLine1 = FantasticFour.texts[makeShort(scriptData[i + 1], scriptData[i + 2])];
                break;

            case 2:
                dialogLine2 = FantasticFour.texts[makeShort(scriptData[i + 1], scriptData[i + 2])];
                break;
            }
            // Commands other than 0, 1 and 2 are skipped by their argument count.
            i += scriptArgCounts[scriptData[i]] + 1;
        }
        // scriptPos stops on the wait or finish command so later calls check the keys.
        scriptPos = i;
    }

    // Direction of the vector as an angle in 0..255.
    static final int angleOf(int i, int j)
    {
        // Each case adds a base in steps of 1024 and a ratio of the smaller to the larger size,
        // not an arc tangent, so angles between octant edges are approximate.
        int k = Math.abs(i);
        int l = Math.abs(j);
        int fraction = 0;
        if(i == 0 && j == 0)
        {
            return 0;
        }
        int quadrantBase;
        if(i < 0)
        {
            if(j > 0)
            {
                if(k < l)
                {
                    quadrantBase = 1024;
                    fraction = 1024 - divFixed(k, l);
                } else
                {
                    quadrantBase = 0;
                    fraction = divFixed(l, k);
                }
            } else
            if(k < l)
            {
                quadrantBase = 6144;
                fraction = divFixed(k, l);
            } else
            {
                quadrantBase = 7168;
                fraction = 1024 - divFixed(l, k);
            }
        } else
        if(j > 0)
        {
            if(k < l)
            {
                quadrantBase = 2048;
                fraction = divFixed(k, l);
            } else
            {
                quadrantBase = 3072;
                fraction = 1024 - divFixed(l, k);
            }
        } else
        if(k < l)
        {
            quadrantBase = 5120;
            fraction = 1024 - divFixed(k, l);
        } else
        {
            quadrantBase = 4096;
            fraction = divFixed(l, k);
        }
        // Every 1024 units is 45 degrees: (1024, 1024) gives base 3072, 135 degrees and a result
        // of 95; (0, positive) gives 63 and (positive, 0) gives 127.
        int angle = (fraction + quadrantBase) * 45 >> 10;
        angle -= 90;
        if(angle < 0)
        {
            angle += 360;
        }
        angle += 90;
        return angle * 255 / 360;
    }

    // Cosine of an angle in 0..255, scaled to 1024.
    protected static final int cosFixed(int angle)
    {
        // Angle 0 wraps to 192 and gives 0; angle 64 wraps to 0 and gives 1024; angle 192 gives
        // -1024.
        int a;
        if((a = angle + 192 & 0xff) < 64)
        {
            return sinTable[63 - a];
        }
        if(a < 128)
        {
            return -sinTable[a - 64];
        }
        if(a < 192)
        {
            return -sinTable[191 - a];
        }
        return sinTable[a - 192];
    }

    protected static final int sinFixed(int angle)
    {
        // Angle 0 gives sinTable[63], 1024; angle 64 gives 0 and angle 128 gives -1024.
        int a;
        if((a = angle & 0xff) < 64)
        {
            return sinTable[63 - a];
        }
        if(a < 128)
        {
            return -sinTable[a - 64];
        }
        if(a < 192)
        {
            return -sinTable[191 - a];
        }
        return sinTable[a - 192];
    }

    static final short makeShort(byte high, byte low)
    {
        // Adding 256 undoes the sign extension of a low byte above 127: high 1 and low 0x90 give
        // 0x190, which is 400.
        if((low & 0x80) != 0)
        {
            return (short)((high << 8) + low + 256);
        }
        return (short)((high << 8) + low);
    }

    static final int nextRandomByte()
    {
        // Table bytes from -128 to 127 become 0 to 255.
        return randomTable[randomIndex++ & 0xff] + 128;
    }

    static final int randomInt(int max)
    {
        // Scales max by a table value over 256: max 800 with value 255 gives 796, value 0 gives 0.
        return (max << 10) * (randomTable[randomIndex++ & 0xff] + 128) >> 8 >> 10;
    }

    static final int clamp(int value, int min, int max)
    {
        if(value < min)
        {
            return min;
        }
        if(value > max)
        {
            return max;
        }
        return value;
    }

    static final int mulFixed(int i, int i1)
    {
        // The long product keeps two fixed-point values from overflowing before the shift.
        return (int)(((long)i * i1) >> 10);
    }

    static final int divFixed(int i, int i1)
    {
        long value = i;
        // A zero divisor is treated as 1 and the dividend is widened to long before the shift.
        if(i1 == 0)
        {
            i1 = 1;
        }
        return (int)((value << 10) / i1);
    }

    static final int ratioFixed(int i, int i1)
    {
        // Gives a over b in fixed point: ratioFixed(4, 10) is 409.
        return divFixed(i << 10, i1 << 10);
    }

    static final int blendColor(int t, int r1, int g1, int b1, int r2, int g2, int b2)
    {
        // t runs from 0 to 1024 between the two colours, each channel blended on its own, with
        // opaque alpha added: red 83 to 195 at t 512 gives 139.
        return (r1 + ((r2 - r1) * t >> 10) << 16) + (g1 + ((g2 - g1) * t >> 10) << 8) + (b1 + ((b2 - b1) * t >> 10)) - 16777216;
    }

}
