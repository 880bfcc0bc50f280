import javax.microedition.lcdui.Graphics;

/*
 *  A game object: the player, an object of the level, a shot or an effect particle.
 *
 *  The kinds of level objects, as the level data sets them (an entry type above 9; the entry's
 *  data fields d0..d2 are entryData[0..2]):
 *    10 score token (sprite 0)             11 walking robot, d0 patrol half-range (sprite 1)
 *    12 flying robot (sprite 2)            13 gun turret (sprite 3)
 *    14 goal item (sprite 4)               15 power cell, back after 20 s (sprite 5)
 *    16 health pack (sprite 6)             17 debris, hurts on touch (sprite 18)
 *    18 goal counter: d0 items, d1 2 to scale them with the difficulty, d2 label text
 *    19 timer: d0 seconds                  20 hint: d0 text, shown when the player comes near
 *    21 quake: d0 shake strength, starts when the player passes it
 *    30 exit arrow, wins the level: d0 1 keeps it shut until the switch is on (sprite 7)
 *    32 switch, turned on by a player shot (sprite 17)
 *  Kinds 18 to 21 have no picture.
 *
 *  Player states: 0 on the ground, 1 in the air, 4 the shield of hero 2, 6 and 7 the same as 0
 *  and 1 while the timed power runs, 9 defeated.
 */
public final class Entity
{
    /**
     * The strength of the last quake object set up, in the same units as its position (d0 << 10).
     * It is shared by all quakes.
     */
    static int impactShake;
    // The enemy that player shots aim at, its index in enemyList and the one aimed at before.
    static int targetIndex = -1;
    static int lastTargetIndex = -1;
    static boolean targetLocked;
    static Entity target;
    // The sprite of each kind from 10 on; 8 has no picture.
    static final byte spriteOf[] = {
        0, 1, 2, 3, 4, 5, 6, 18, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 7, 8, 17
    };
    int state;
    int kind;
    int x;
    int y;
    int dx;
    int dy;
    int flags;
    byte animState[];
    short frameData[];
    int entryData[];
    int bounds[];
    GameView view;
    long spawnTime;
    // Damage an enemy has taken, and where an object was placed.
    private int damage;
    private int originX;

    Entity(FantasticFour game)
    {
        animState = new byte[4];
    }

    static final boolean isType(Entity entity, int state, int flag)
    {
        return entity != null && entity.state == state && (entity.flags & flag) != 0;
    }

    final void setBounds(int left, int bottom, int right, int top)
    {
        bounds = new int[] {
            left, bottom, right, top
        };
    }

    final boolean overlaps(Entity other)
    {
        return x + bounds[0] <= other.x + other.bounds[2] && x + bounds[2] >= other.x + other.bounds[0] && y + bounds[1] <= other.y + other.bounds[3] && y + bounds[3] >= other.y + other.bounds[1];
    }

    final boolean isVisible()
    {
        return GameLevel.isOnScreen(x, y);
    }

    final void setAnimation(int n)
    {
        view.setFrame(n, true);
        view.frameTime = 0;
    }

    // Starts the player once its model and animations are loaded.
    final void init()
    {
        state = 0;
        dx = 0;
        dy = 0;
        spawnTime = FantasticFour.currentTime;
        setAnimation(kind);
    }

    // Sets up a level object after buildEnemies has read its entry.
    final void initObject()
    {
        state = 1;
        originX = x;
        animState[0] = 32;
        // spriteOf covers kinds 10 to 32; kinds 18 to 21 get entry 8, which has no picture.
        if(kind - 10 < spriteOf.length)
        {
            frameData = GameLevel.getSprite(spriteOf[kind - 10]);
        }
        switch(kind)
        {
        case 11:
        case 12:
        case 13:
            // Flag 8 marks an enemy that player shots can lock onto (fire() tests isType(e, 1,
            // 8)).
            flags = 8;
            dx = 1;
            break;

        case 18:
            GameLevel.challengeMode = true;
            GameLevel.scoreGoal = entryData[0];
            GameLevel.difficulty = entryData[1];
            GameLevel.collectedCount = 0;
            GameLevel.counterLabel = FantasticFour.texts[entryData[2]];
            GameLevel.counterWidth = GameLevel.measureWidth(FantasticFour.hudFont, GameLevel.counterLabel + ": 00");
            // The counter does its work here, once, and then has nothing to do per frame.
            state = -1;
            break;

        case 19:
            GameLevel.timerEnabled = true;
            GameLevel.timeLeftMs = entryData[0] * 1000;
            state = -1;
            break;

        case 21:
            // Example: d0 3 gives 3072.
            impactShake = entryData[0] << 10;
            break;

        case 30:
            // d0 0 gives state 1, open at once; d0 1 gives state 0, shut until the switch sets
            // exitTriggered.
            state = 1 - entryData[0];
            break;

        case 32:
            state = 0;
            flags = 16;
            break;
        }
    }

    // The per-frame work of a level object.
    final void update()
    {
        Entity player = GameLevel.player;
        // a hit flash ends
        if(FantasticFour.currentTime > spawnTime)
        {
            // hitBy sets spawnTime 200 ms ahead, so the flash lasts about 200 ms.
            animState[3] = 0;
        }
        switch(kind)
        {
        case 10:
        case 14:
        case 15:
        case 16:
            if(state == 1)
            {
                // A byte, so the spin angle wraps around by itself.
                animState[1] += 4;
                if(overlaps(player))
                {
                    collect();
                }
            }
            break;

        case 11:
        case 12:
        case 13:
            if(state == 1)
            {
                moveEnemy(player);
            }
            break;

        case 17:
            if(overlaps(player))
            {
                player.hurt(GameLevel.hitDamage);
            }
            break;

        case 20:
            if(state == 2)
            {
                // the hint waits for a select key
                if((FantasticFour.keyState & 0x20a00) != 0)
                {
                    GameLevel.showingDialog = false;
                    GameLevel.focusEntity = null;
                    state = -1;
                }
            } else
            if(state == 1 && !GameLevel.showingDialog && Math.abs(player.x - x) < 153600)
            {
                GameLevel.showingDialog = true;
                GameLevel.dialogIndex = entryData[0];
                GameLevel.focusEntity = this;
                state = 2;
            }
            break;

        case 21:
            if(state == 1 && player.x >= x)
            {
                GameLevel.spawnEnabled = true;
                GameLevel.shakeStrength = impactShake;
                state = -1;
            }
            break;

        case 30:
            if(state == 0 && GameLevel.exitTriggered)
            {
                state = 1;
                FantasticFour.audio.play(2);
            }
            if(state == 1 && overlaps(player))
            {
                GameLevel.triggerEvent(1, GameLevel.cutsceneKeyT);
            }
            break;

        case 32:
            if(state == 1 && !GameLevel.exitTriggered)
            {
                GameLevel.exitTriggered = true;
                FantasticFour.audio.play(2);
            }
            // drawn all red while it is off
            animState[3] = (byte)(1 - state);
            break;
        }
    }

    private void moveEnemy(Entity player)
    {
        // The shift binds last, so this is (3 + 2 * enemySpeed) << 10; enemySpeed 1 gives 5120, 5
        // units per frame.
        int step = 3 + 2 * GameLevel.enemySpeed << 10;
        if(kind == 11)
        {
            // Turns before a step would take it more than d0 units from where it was placed.
            if(Math.abs(x + dx * step - originX) > entryData[0] << 10)
            {
                dx = -dx;
            }
            x += dx * step;
        } else
        {
            // Turrets and flyers always face the player.
            dx = player.x < x ? -1 : 1;
            if(kind == 12 && GameLevel.isOnScreen(x, y))
            {
                // flies after the player, bobbing, at most 400 units from where it was placed
                if(Math.abs(x + dx * step / 2 - originX) < 409600)
                {
                    x += dx * step / 2;
                }
                y += GameLevel.sinFixed(GameLevel.frameCount << 3) * 3;
            }
            // fireChance is a chance out of 1000, tried each frame.
            if(GameLevel.isInView(x, y) && GameLevel.randomInt(1000) < GameLevel.fireChance)
            {
                fireAt(player);
            }
        }
        animState[2] = (byte)(dx < 0 ? 1 : 0);
        if(overlaps(player))
        {
            player.hurt(GameLevel.hitDamage);
        }
    }

    private void fireAt(Entity player)
    {
        // Slots 3 to 5 are enemy shots and 0 to 2 the player's. With all three busy the enemy does
        // not fire.
        for(int i = 3; i < 6; i++)
        {
            Entity bullet = GameLevel.shot[i];
            if(bullet.state == 0)
            {
                int toX = player.x - x;
                // Aims 100 units (102400) above the player's position.
                int toY = player.y + 102400 - y;
                // The +1 keeps the divisor above 0 when the shooter sits on the player. The sum
                // gives |dx| + |dy| of at most 12288: toX 3000, toY 1000 gives distance 4001, dx
                // 9213, dy 3071.
                int distance = Math.abs(toX) + Math.abs(toY) + 1;
                bullet.state = 1;
                bullet.kind = 30;
                bullet.x = x;
                bullet.y = y;
                // The long product keeps toX * 12288 from overflowing int once toX passes about
                // 174762.
                bullet.dx = (int)((long)toX * 12288 / distance);
                bullet.dy = (int)((long)toY * 12288 / distance);
                bullet.setBounds(-8192, -8192, 8192, 8192);
                FantasticFour.audio.play(3);
                return;
            }
        }
    }

    private void collect()
    {
        switch(kind)
        {
        case 10:
            ScreenController.score += 100;
            break;

        case 14:
            GameLevel.collectedCount++;
            break;

        case 15:
            GameLevel.powerCharge = 100;
            break;

        case 16:
            // Health never goes above 100.
            GameLevel.health = Math.min(100, GameLevel.health + 50);
            break;
        }
        FantasticFour.audio.play(5);
        burst();
        // A power cell waits in state 3 with spawnTime as the time it is due back; the other kinds
        // are gone (-1).
        state = kind == 15 ? 3 : -1;
        spawnTime = FantasticFour.currentTime + 20000L;
    }

    final void expire()
    {
        state = 1;
    }

    // A player shot hit this enemy; returns whether the shot is spent.
    final boolean hitBy(Entity bullet)
    {
        Entity player = GameLevel.player;
        boolean powered = player.state == 6 || player.state == 7;
        // Example: enemyHealth 60 takes three plain hits or one hit under power.
        damage += powered ? 60 : 20;
        animState[3] = 1;
        spawnTime = FantasticFour.currentTime + 200L;
        FantasticFour.audio.play(4);
        if(damage >= GameLevel.enemyHealth)
        {
            state = -1;
            // Flag 0x40 keeps the enemy fading; fade() clears it after 8 calls, animState[0]
            // running from 32 down by 4.
            flags |= 0x40;
            ScreenController.score += 50;
            if(!powered)
            {
                // Only kills made without the power charge it: four such kills fill it to 100.
                GameLevel.powerCharge = Math.min(100, GameLevel.powerCharge + 25);
            }
            burst();
        }
        // the fireballs of hero 1 go through enemies while the power runs
        return !powered || player.kind != 1;
    }

    // A removed enemy throws sparks for a few frames before updateEnemies drops it.
    final void fade()
    {
        GameView.spawnParticle(1, x, y);
        animState[0] -= 4;
        if(animState[0] <= 0)
        {
            flags &= ~0x40;
        }
    }

    private void burst()
    {
        for(int i = 0; i < 5; i++)
        {
            Entity effect = GameLevel.particle[i];
            // A slot is free while its kind is 0 or less. kind 255 is the life that counts down;
            // with all five busy there is no burst.
            if(effect.kind <= 0)
            {
                effect.x = x;
                effect.y = y;
                effect.dx = 0;
                effect.dy = 0;
                effect.kind = 255;
                effect.animState[0] = 8;
                return;
            }
        }
    }

    final void drawEffect(Graphics g, int i)
    {
        int screenX = GameLevel.toScreenX(x) >> 10;
        int screenY = GameLevel.toScreenY(y) >> 10;
        int size;
        if(GameLevel.shot[i] == this)
        {
            g.setColor(i < 3 ? 0xffff40 : 0xff2020);
            // With zoomScale 1024 the shot is 20 pixels wide.
            size = 20 * GameLevel.zoomScale >> 10;
            g.fillArc(screenX - (size >> 1), screenY - (size >> 1), size, size, 0, 360);
        } else
        {
            // a ring that grows and cools from yellow to red as its life in kind runs out
            g.setColor(GameLevel.blendColor(kind << 2, 255, 0, 0, 255, 255, 160));
            // A new ring (animState[0] 8) is 16 pixels across at zoomScale 1024.
            size = animState[0] * GameLevel.zoomScale >> 9;
            g.drawArc(screenX - (size >> 1), screenY - (size >> 1), size, size, 0, 360);
        }
    }

    // The player's frame: keys, movement, shots, power and damage.
    final void updatePlayer()
    {
        int keys = FantasticFour.keysDown;
        int pressed = FantasticFour.keyState;
        long now = FantasticFour.currentTime;
        // No control during an event or after defeat.
        if(GameLevel.pendingEvent != 0 || state == 9)
        {
            keys = 0;
            pressed = 0;
        }
        boolean powered = state == 6 || state == 7;
        if(powered && GameLevel.powerTimeLeft <= 0)
        {
            powered = false;
            // Drops back to the plain state: 6 becomes 0, 7 becomes 1.
            state -= 6;
            view.renderFlags = kind == 1 ? 9 : 1;
        }
        // 0x200 is key code -1. The power needs a full charge of exactly 100.
        if(!powered && state != 9 && (pressed & 0x200) != 0 && GameLevel.powerCharge == 100)
        {
            powered = true;
            GameLevel.powerTimeLeft = 10000L;
            FantasticFour.audio.play(6);
            // hero 2 turns invisible: only her outline is drawn
            if(kind == 2)
            {
                view.renderFlags = 4;
            }
        }
        // The shield holds hero 2 in place. 12288 is 12 units per frame.
        int walk = state == 4 ? 0 : 12288;
        dx = 0;
        // Each mask is a direction key plus a digit: 0x10001 with 4, 0x40002 with 6, 0x4004 with
        // 2, 0x100008 with 8. Right is tested last and wins.
        if((keys & 0x10001) != 0)
        {
            dx = -walk;
            animState[2] = 1;
        }
        if((keys & 0x40002) != 0)
        {
            dx = walk;
            animState[2] = 0;
        }
        if(kind == 1)
        {
            // hero 1 flies
            dy = 0;
            if((keys & 0x4004) != 0)
            {
                dy = walk;
            }
            if((keys & 0x100008) != 0)
            {
                dy = -walk;
            }
        } else
        {
            dy += GameLevel.gravity;
            // Jumps only from states 0 and 6; the shield (4) cannot jump.
            if((state & 1) == 0 && state != 4 && (pressed & 0x4004) != 0)
            {
                dy = 40960;
            }
        }
        boolean landed = GameLevel.moveSprite(this, true);
        if(state != 9)
        {
            // Hero 1 never takes an air state.
            if(!landed && kind != 1)
            {
                state = powered ? 7 : 1;
            } else
            if(kind == 2 && !powered && (keys & 0x100008) != 0)
            {
                state = 4;
            } else
            {
                state = powered ? 6 : 0;
            }
        }
        // 0x20800 is digit 5 or key code -26.
        if(state != 4 && (pressed & 0x20800) != 0)
        {
            fire();
        }
        for(int i = 3; i < 6; i++)
        {
            Entity bullet = GameLevel.shot[i];
            if(bullet.state == 1 && bullet.overlaps(this))
            {
                // The shot is used up even when hurt() ignores it.
                bullet.state = 0;
                hurt(GameLevel.hitDamage);
            }
        }
        // a fall out of the level costs health and starts again at the start
        int bottom = 0;
        for(int box = 0; box < GameLevel.levelData[3]; box++)
        {
            bottom = Math.min(bottom, GameLevel.levelData[GameLevel.hitboxOffset + box * 4 + 1]);
        }
        if(y < bottom - 409600)
        {
            x = GameLevel.startX;
            y = GameLevel.startY;
            dx = 0;
            dy = 0;
            // A zero spawnTime gets past the 1000 ms guard in hurt(), so the fall always costs 20
            // unless the shield or power is on.
            spawnTime = 0L;
            hurt(20);
            GameLevel.respawning = true;
        }
        // blinks red while it cannot be hurt
        view.overrideColor = now - spawnTime < 1000L && (now & 128L) != 0 ? 0xffff0000 : 0;
        view.updateFrame();
    }

    private void fire()
    {
        int dir = animState[2] == 1 ? -1 : 1;
        // Shots lock onto the nearest shootable enemy ahead in view and keep the lock while it
        // stays so.
        if(!isType(target, 1, 8) || (target.x - x) * dir <= 0 || !GameLevel.isInView(target.x, target.y))
        {
            lastTargetIndex = targetIndex;
            targetIndex = -1;
            targetLocked = false;
            target = null;
            for(int j = 0; j < GameLevel.enemyCount; j++)
            {
                Entity enemy = GameLevel.enemyList[j];
                // Nearest by horizontal distance only.
                if(isType(enemy, 1, 8) && (enemy.x - x) * dir > 0 && GameLevel.isInView(enemy.x, enemy.y) && (target == null || Math.abs(enemy.x - x) < Math.abs(target.x - x)))
                {
                    target = enemy;
                    targetIndex = j;
                    targetLocked = true;
                }
            }
        }
        for(int i = 0; i < 3; i++)
        {
            // Starts from nextShotIndex and takes the first free slot of 0 to 2.
            Entity bullet = GameLevel.shot[(GameLevel.nextShotIndex + i) % 3];
            if(bullet.state == 0)
            {
                bullet.state = 1;
                bullet.kind = 15;
                // The shot starts 30 units ahead and 110 units up.
                bullet.x = x + dir * 30720;
                bullet.y = y + 112640;
                bullet.dx = dir * GameLevel.shotReach[kind] * 2;
                if(targetLocked)
                {
                    // Splits the height gap over the frames needed to reach the target, plus 1 so
                    // a close target still gives a divisor above 0. Example: gap 60000 across, dx
                    // 20000 gives 3 + 1 = 4 frames.
                    bullet.dy = (target.y - bullet.y) / (Math.abs(target.x - bullet.x) / Math.abs(bullet.dx) + 1);
                } else
                {
                    bullet.dy = (GameLevel.nextRandomByte() - 128) * GameLevel.shotSpread[kind] >> 8;
                }
                bullet.setBounds(-10240, -10240, 10240, 10240);
                FantasticFour.audio.play(7);
                return;
            }
        }
    }

    private void hurt(int amount)
    {
        // No damage under shield or power, once defeated, or within 1000 ms of the last hit.
        if(state == 4 || state == 6 || state == 7 || state == 9 || FantasticFour.currentTime - spawnTime < 1000L)
        {
            return;
        }
        spawnTime = FantasticFour.currentTime;
        GameLevel.health -= amount;
        FantasticFour.audio.play(4);
        if(GameLevel.health <= 0)
        {
            GameLevel.health = 0;
            state = 9;
            GameLevel.triggerEvent(2, 0);
        }
    }
}
