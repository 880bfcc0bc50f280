/*
 * Plays real levels by key presses and placed objects, checking movement, combat and the ways a
 * level ends. Each test enters a level through Phone.playLevel, changes entities or GameLevel
 * fields inside Phone.sync so the change lands between two frames, then polls with waitFor until
 * the game reacts. Positions are in the game's units times 1024, so 100 * 1024 is a distance of
 * 100. The tests expect pendingEvent 1 after an exit or a goal, and 2 after the timer or health
 * runs out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {

    @Test
    public void aHintHoldsPlayThenTheHeroWalksJumpsAndTheCameraFollows() throws Exception {
        Phone phone = Phone.toMainMenu();
        phone.playLevel(1);
        Object hero = phone.player();
        // Level 1 opens on dialog 190, and holding RIGHT while it shows must leave x unchanged.
        assertTrue(phone.b("GameLevel", "showingDialog"));
        assertEquals(190, phone.i("GameLevel", "dialogIndex"));
        int x = Phone.im(hero, "x");
        phone.hold("RIGHT", 400);
        assertEquals(x, Phone.im(hero, "x"));
        phone.press("SELECT");
        assertFalse(phone.b("GameLevel", "showingDialog"));
        phone.hold("RIGHT", 600);
        // Without the dialog, 600 ms of RIGHT carries the hero more than 100; animState[2] reads 0
        // after moving right and 1 after moving left.
        assertTrue(Phone.im(hero, "x") > x + 100 * 1024);
        assertEquals(0, ((byte[]) Phone.member(hero, "animState"))[2]);
        Thread.sleep(500);
        int cameraX = phone.i("GameLevel", "cameraX");
        // After half a second to settle, the camera is within 300 of the hero.
        assertTrue(Math.abs(cameraX - Phone.im(hero, "x")) < 300 * 1024);
        phone.hold("LEFT", 200);
        assertEquals(1, ((byte[]) Phone.member(hero, "animState"))[2]);
        int y = Phone.im(hero, "y");
        phone.down("UP");
        // UP raises y. The hero stays in state 1 until it lands back on the same y in state 0.
        phone.waitFor(1000, () -> Phone.im(hero, "y") > y + 100 * 1024);
        phone.up("UP");
        assertEquals(1, Phone.im(hero, "state"));
        phone.waitFor(2000, () -> Phone.im(hero, "state") == 0);
        assertEquals(y, Phone.im(hero, "y"));
        // passing the quake marker starts level 1's quake
        assertFalse(phone.b("GameLevel", "spawnEnabled"));
        // Setting x to 700 is enough to cross the marker, after which spawnEnabled turns on and
        // shakeStrength exceeds 1024.
        phone.sync(() -> Phone.setMember(hero, "x", 700 * 1024));
        phone.waitFor(1000, () -> phone.b("GameLevel", "spawnEnabled"));
        assertTrue(phone.i("GameLevel", "shakeStrength") > 1024);
    }

    @Test
    public void heroOneFliesWithUpAndDown() throws Exception {
        Phone phone = Phone.toMainMenu();
        phone.playLevel(2);
        Object hero = phone.player();
        // Level 2 plays hero kind 1, which rises while UP is held and sinks while DOWN is held.
        assertEquals(1, Phone.im(hero, "kind"));
        int y = Phone.im(hero, "y");
        phone.hold("UP", 500);
        int up = Phone.im(hero, "y");
        assertTrue(up > y + 50 * 1024);
        Thread.sleep(500);
        // With no key down the height holds, unlike level 1's jump, which falls back.
        assertEquals(up, Phone.im(hero, "y"));
        phone.hold("DOWN", 300);
        assertTrue(Phone.im(hero, "y") < up);
    }

    @Test
    public void shotsHitAnEnemyUntilItFallsAndChargeThePowerBar() throws Exception {
        Phone phone = Phone.toMainMenu();
        phone.playLevel(2);
        Object hero = phone.player();
        // The first kind 11 in enemyList is moved 250 ahead and 110 up, in line with the hero's
        // shots, and entryData {1, 0, 0} is set with it.
        Object robot = phone.object(11);
        phone.sync(() -> {
            Phone.setMember(robot, "x", Phone.im(hero, "x") + 250 * 1024);
            Phone.setMember(robot, "y", Phone.im(hero, "y") + 110 * 1024);
            Phone.setMember(robot, "entryData", new int[] {1, 0, 0});
        });
        int index = indexOf(phone, robot);
        int score = phone.i("ScreenController", "score");
        // The test counts 20 health per hit: from enemyHealth 100 it fires exactly 5 shots, 400 ms
        // apart.
        int hits = phone.i("GameLevel", "enemyHealth") / 20;
        for (int i = 0; i < hits; i++) {
            phone.press("SELECT");
            Thread.sleep(400);
        }
        // A fallen enemy's slot in enemyList turns null. The kill adds 50 to the score and 25 to
        // powerCharge, and the hero is back in state 0.
        phone.waitFor(2000, () -> ((Object[]) phone.get("GameLevel", "enemyList"))[index] == null);
        assertEquals(score + 50, phone.i("ScreenController", "score"));
        assertEquals(25, phone.i("GameLevel", "powerCharge"));
        assertEquals(0, Phone.im(hero, "state"));
    }

    /**
     * Compares by identity, so it finds the slot of that exact object, and returns -1 when the
     * object is absent.
     */
    static int indexOf(Phone phone, Object entity) throws Exception {
        Object[] list = (Object[]) phone.get("GameLevel", "enemyList");
        for (int i = 0; i < list.length; i++) {
            if (list[i] == entity) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void aFullPowerBarStartsTheTimedPowerOnTheLeftSoftKey() throws Exception {
        Phone phone = Phone.toMainMenu();
        phone.playLevel(2);
        Object hero = phone.player();
        Object view = phone.get("FantasticFour", "view");
        assertEquals("", Phone.member(view, "leftText"));
        // powerCharge 100 puts text 44 on the left soft key. SOFT1 then puts the hero in state 6
        // and shows text 216.
        phone.sync(() -> phone.set("GameLevel", "powerCharge", 100));
        phone.waitFor(1000, () -> phone.text(44).equals(Phone.member(view, "leftText")));
        phone.press("SOFT1");
        assertEquals(6, Phone.im(hero, "state"));
        assertEquals(phone.text(216), Phone.member(view, "leftText"));
        phone.waitFor(1000, () -> phone.i("GameLevel", "powerCharge") < 100);
        // Cutting powerTimeLeft to 150 ends the power within a second, leaving charge 0 and an
        // empty label.
        phone.sync(() -> phone.set("GameLevel", "powerTimeLeft", 150L));
        phone.waitFor(1000, () -> Phone.im(hero, "state") == 0);
        assertEquals(0, phone.i("GameLevel", "powerCharge"));
        phone.waitFor(1000, () -> "".equals(Phone.member(view, "leftText")));
    }

    @Test
    public void heroTwoShieldsAgainstShotsAndASwitchOpensTheExitThatWins() throws Exception {
        Phone phone = Phone.toMainMenu();
        // Level 4 plays hero kind 2, and the first SELECT closes its opening dialog.
        phone.playLevel(4);
        Object hero = phone.player();
        assertEquals(2, Phone.im(hero, "kind"));
        phone.press("SELECT");
        assertFalse(phone.b("GameLevel", "showingDialog"));
        phone.down("DOWN");
        // DOWN is held through the whole shot check, with the hero in state 4.
        phone.waitFor(1000, () -> Phone.im(hero, "state") == 4);
        // Slot 3 of the shot array becomes a live, motionless shot of kind 30 placed 100 above the
        // hero. Its box of ±8192 is ±8 units. spawnTime 0 and health 100 give a known start.
        Object shot = ((Object[]) phone.get("GameLevel", "shot"))[3];
        phone.sync(() -> {
            phone.set("GameLevel", "health", 100);
            Phone.setMember(hero, "spawnTime", 0L);
            Phone.setMember(shot, "x", Phone.im(hero, "x"));
            Phone.setMember(shot, "y", Phone.im(hero, "y") + 100 * 1024);
            Phone.setMember(shot, "dx", 0);
            Phone.setMember(shot, "dy", 0);
            Phone.setMember(shot, "kind", 30);
            Phone.invoke(shot.getClass(), shot, "setBounds", -8192, -8192, 8192, 8192);
            Phone.setMember(shot, "state", 1);
        });
        // Once the shot returns to state 0, health must still be 100.
        phone.waitFor(1000, () -> Phone.im(shot, "state") == 0);
        phone.up("DOWN");
        assertEquals(100, phone.i("GameLevel", "health"));
        // object returns the first match of each kind in enemyList.
        Object exit = phone.object(30);
        Object lever = phone.object(32);
        assertEquals(0, Phone.im(exit, "state"));
        // the switch sits ahead at shot height; a shot turns it on
        phone.sync(() -> {
            Phone.setMember(lever, "x", Phone.im(hero, "x") + 200 * 1024);
            Phone.setMember(lever, "y", Phone.im(hero, "y") + 110 * 1024);
        });
        phone.press("SELECT");
        // One shot at the moved kind 32 turns the exit to state 1 and sets exitTriggered.
        phone.waitFor(2000, () -> Phone.im(exit, "state") == 1);
        assertTrue(phone.b("GameLevel", "exitTriggered"));
        phone.sync(() -> {
            Phone.setMember(hero, "x", Phone.im(exit, "x"));
            // Placing the hero 60 below the exit's y ends the level with pendingEvent 1.
            Phone.setMember(hero, "y", Phone.im(exit, "y") - 60 * 1024);
        });
        phone.waitFor(1000, () -> phone.i("GameLevel", "pendingEvent") == 1);
    }

    @Test
    public void pickupsHealChargeAndCountTowardTheGoalThatWins() throws Exception {
        Phone phone = Phone.toMainMenu();
        phone.playLevel(9);
        Object hero = phone.player();
        // Level 9 opens on dialog 193 and, once that is closed, runs in challenge mode with an
        // ITEMS counter and a goal of 6.
        assertEquals(193, phone.i("GameLevel", "dialogIndex"));
        phone.press("SELECT");
        assertTrue(phone.b("GameLevel", "challengeMode"));
        assertEquals("ITEMS", phone.get("GameLevel", "counterLabel"));
        int goal = phone.i("GameLevel", "scoreGoal");
        assertEquals(6, goal);
        phone.sync(() -> phone.set("GameLevel", "health", 40));
        // Kinds 16, 15 and 14 are dropped on the hero one at a time, each waited on until it
        // leaves state 1. From health 40 they bring health to 90 and powerCharge to 100, and only
        // one of them raises collectedCount.
        for (int kind : new int[] {16, 15, 14}) {
            Object pickup = phone.object(kind);
            phone.sync(() -> {
                Phone.setMember(pickup, "x", Phone.im(hero, "x"));
                Phone.setMember(pickup, "y", Phone.im(hero, "y") + 40 * 1024);
            });
            phone.waitFor(1000, () -> Phone.im(pickup, "state") != 1);
        }
        assertEquals(90, phone.i("GameLevel", "health"));
        assertEquals(100, phone.i("GameLevel", "powerCharge"));
        assertEquals(1, phone.i("GameLevel", "collectedCount"));
        // the power cell comes back later
        Object cell = phone.object(15);
        // The taken cell waits in state 3, and zeroing its spawnTime brings it back to state 1 at
        // once.
        assertEquals(3, Phone.im(cell, "state"));
        phone.sync(() -> Phone.setMember(cell, "spawnTime", 0L));
        phone.waitFor(1000, () -> Phone.im(cell, "state") == 1);
        // Reaching the goal count is enough to set pendingEvent 1.
        phone.sync(() -> phone.set("GameLevel", "collectedCount", goal));
        phone.waitFor(1000, () -> phone.i("GameLevel", "pendingEvent") == 1);
    }

    @Test
    public void theTimerRunsDownAndLosesTheLevel() throws Exception {
        Phone phone = Phone.toMainMenu();
        phone.playLevel(5);
        // Level 5 counts timeLeftMs down from at most 90000. Dropping it to 30 runs it out within
        // a frame or two, giving pendingEvent 2 and then dialog 182.
        assertTrue(phone.b("GameLevel", "timerEnabled"));
        int left = phone.i("GameLevel", "timeLeftMs");
        assertTrue(left <= 90000);
        phone.waitFor(1000, () -> phone.i("GameLevel", "timeLeftMs") < left);
        phone.sync(() -> phone.set("GameLevel", "timeLeftMs", 30));
        phone.waitFor(1000, () -> phone.i("GameLevel", "pendingEvent") == 2);
        phone.waitFor(1000, () -> phone.i("GameLevel", "dialogIndex") == 182);
    }

    @Test
    public void enemyShotsHurtAFallRespawnsAndNoHealthLeftIsDefeat() throws Exception {
        Phone phone = Phone.toMainMenu();
        phone.playLevel(8);
        Object hero = phone.player();
        assertEquals(100, phone.i("GameLevel", "health"));
        placeTurretBeside(phone, hero);
        phone.waitFor(10000, () -> phone.i("GameLevel", "health") < 100);
        int health = phone.i("GameLevel", "health");
        // A single turret hit takes exactly hitDamage off the 100.
        assertEquals(100 - phone.i("GameLevel", "hitDamage"), health);
        int startX = phone.i("GameLevel", "startX");
        // The hero is put 2000 below and 1000 to the right of startX to make it fall. Respawning
        // returns x to startX and costs 20 health.
        phone.sync(() -> {
            Phone.setMember(hero, "x", startX + 1000 * 1024);
            Phone.setMember(hero, "y", -2000 * 1024);
            Phone.setMember(hero, "spawnTime", 0L);
        });
        phone.waitFor(1000, () -> phone.b("GameLevel", "respawning"));
        assertEquals(startX, Phone.im(hero, "x"));
        assertEquals(health - 20, phone.i("GameLevel", "health"));
        phone.waitFor(2000, () -> !phone.b("GameLevel", "respawning"));
        // With health 5 the next turret hit leaves none: the hero goes to state 9, pendingEvent
        // becomes 2 and lastEventTime is no longer -1.
        phone.sync(() -> {
            phone.set("GameLevel", "health", 5);
            Phone.setMember(hero, "spawnTime", 0L);
        });
        placeTurretBeside(phone, hero);
        phone.waitFor(10000, () -> Phone.im(hero, "state") == 9);
        assertEquals(2, phone.i("GameLevel", "pendingEvent"));
        assertNotEquals(-1, phone.i("GameLevel", "lastEventTime"));
    }

    // Puts a gun turret beside the hero, so that it shoots at the hero.
    static void placeTurretBeside(Phone phone, Object hero) throws Exception {
        // Uses the first kind 13 in enemyList and places it 150 ahead of the hero and 150 up.
        Object turret = phone.object(13);
        phone.sync(() -> {
            Phone.setMember(turret, "x", Phone.im(hero, "x") + 150 * 1024);
            Phone.setMember(turret, "y", Phone.im(hero, "y") + 150 * 1024);
        });
    }
}
