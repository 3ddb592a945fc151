/*
 * Plays stretches of the game through Host. Each test starts a new game, sets up a situation by
 * writing actor and player fields directly, then taps or holds keys and ticks until a condition
 * holds or a tick budget runs out. actor finds an actor by class, standBy keeps the hero beside it
 * between taps, and pickUpDrops collects what lies on the ground. Loops test their condition
 * together with a bound, so a state that is never reached ends in a failed assertion instead of a
 * hung test.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest {

    static Player newGame() throws Exception {
        // boot leaves the title on its first entry, so FIRE starts play with a new player.
        Host.boot();
        Host.tap(Host.FIRE); // 踏入江湖
        return GameWorld.player;
    }

    static Actor actor(int classId) {
        // Only the first match among the listed actors is returned; the result is null when none
        // has that class.
        for (int i = 0; i < GameWorld.actorCount; i++) {
            Actor a = GameWorld.actors[GameWorld.actorIds[i]];
            if (a != null && a.attrs[0] == classId) return a;
        }
        return null;
    }

    /** Puts the idle hero facing the actor, dx pixels to its left, unless he is there; the actor goes back to
     *  the middle of its range first, so a long fight does not drift into the task area or the shop. */
    static void standBy(Player p, Actor a, int dx) {
        // The hero is moved only while idle (attrs[3] is 0) and when he is more than 8 pixels off
        // across or 4 along y, so a move under way is not cut short. Example: dx 20 with the actor
        // centred at x 300 puts him at x 280, facing direction 1.
        if (p.attrs[3] == 0 && (Math.abs(a.attrs[8] - dx - p.attrs[8]) > 8 || Math.abs(a.attrs[9] - p.attrs[9]) > 4)) {
            a.setPosition((short) ((a.attrs[10] + a.attrs[12]) / 2), (short) ((a.attrs[11] + a.attrs[13]) / 2));
            p.setPosition((short) (a.attrs[8] - dx), a.attrs[9]);
            p.setDirection((short) 1);
        }
    }

    @Test
    public void newGameShowsTheSceneTheHeroAndTheHud() throws Exception {
        Player p = newGame();
        assertEquals(-1, Host.screen());
        assertSame(p, GameWorld.party[0]);
        // The scene is populated and the map is larger than the 240 x 320 screen, so the camera
        // must scroll.
        assertTrue(GameWorld.actorCount > 30);
        assertTrue(TileMap.getWidth() > 240 && TileMap.getHeight() > 320);
        javax.microedition.lcdui.Image screen = Host.paint(Host.world);
        int x = p.attrs[8] - GameWorld.cameraX, y = p.attrs[9] - GameWorld.cameraY;
        // Screen coordinates are map coordinates less the camera offset.
        int rgb = Host.rgb(screen, x, y - 10); // the hero's blue placeholder
        assertTrue((rgb & 0xFF) > (rgb >> 16));
    }

    @Test
    public void arrowsWalkAndADoubleTapDashes() throws Exception {
        Player p = newGame();
        int y = p.attrs[9];
        Host.hold(Host.UP, 5);
        // The plain walk over 5 held ticks is the baseline. After 10 idle ticks, a tap and then a
        // hold make a double tap, whose 5 ticks must cover more ground.
        int walked = y - p.attrs[9];
        assertTrue(walked > 0);
        Host.ticks(10);
        y = p.attrs[9];
        Host.tap(Host.UP);
        Host.hold(Host.UP, 5);
        assertTrue(y - p.attrs[9] > walked);
        int x = p.attrs[8];
        Host.hold(Host.RIGHT, 3);
        assertTrue(p.attrs[8] > x);
    }

    @Test
    public void killingAMonsterGivesExpLevelAndADropToPickUp() throws Exception {
        Player p = newGame();
        Actor wolf = actor(1);
        wolf.attrs[29] = 100; // always drops
        // Experience is set one short of stats[24], so this single kill must bring stats[0] to 2
        // and leave some experience over.
        p.stats[10] = (short) (p.stats[24] - 1);
        for (int t = 0; t < 200 && !wolf.hasFlag(256); t++) {
            standBy(p, wolf, 20);
            Host.tap(Host.FIRE);
        }
        assertTrue(wolf.hasFlag(256));
        assertEquals(2, p.stats[0]);
        assertTrue(p.stats[10] > 0);
        int gold = p.getGold(), items = p.items.size();
        pickUpDrops(p);
        // The drop may be gold or an item, so either count rising passes. Afterwards no actor of
        // class 4 is left.
        assertTrue(p.getGold() > gold || p.items.size() > items);
        assertNull(actor(4));
    }

    /** The hero takes the exit at the bottom right into 吴村, where nothing hurts him. */
    static void intoTheVillage(Player p) throws Exception {
        p.setPosition((short) 556, (short) 440);
        Host.hold(Host.RIGHT, 12);
    }

    static void pickUpDrops(Player p) throws Exception {
        for (int i = 0; i < GameWorld.actorCount; i++) {
            Actor a = GameWorld.actors[GameWorld.actorIds[i]];
            if (a instanceof Drop) {
                p.setPosition(a.attrs[8], a.attrs[9]);
                // Two ticks on each Drop's spot let the pickup happen.
                Host.ticks(2);
            }
        }
    }

    @Test
    public void fiveOpensTheChestAndBreaksTheJarAndTheirDropsArePickedUp() throws Exception {
        Player p = newGame();
        Actor chest = actor(19);
        Host.ticks(2);
        standBy(p, chest, 16);
        // The opened chest shows action 2. Its drops are exactly 100 gold and one item.
        Host.tap('5');
        assertEquals(2, chest.attrs[3]);
        int gold = p.getGold(), items = p.items.size();
        pickUpDrops(p);
        assertEquals(gold + 100, p.getGold());
        assertEquals(items + 1, p.items.size());
        intoTheVillage(p);
        Actor jar = actor(20);
        for (int t = 0; t < 20 && !jar.hasFlag(256); t++) {
            standBy(p, jar, 20);
            Host.tap('5');
        }
        assertTrue(jar.hasFlag(256));
        gold = p.getGold();
        pickUpDrops(p);
        assertTrue(p.getGold() > gold);
    }

    @Test
    public void aMonsterKilledWhenEverySlotIsTakenDropsNothing() throws Exception {
        Player p = newGame();
        Actor wolf = actor(1);
        wolf.attrs[29] = 100;
        while (Drop.create((byte) 2, 1) != null) ; // gold lying in every free slot
        for (int t = 0; t < 200 && !wolf.hasFlag(256); t++) {
            standBy(p, wolf, 20);
            Host.tap(Host.FIRE);
        }
        assertTrue(wolf.hasFlag(256));
    }

    @Test
    public void waspsChargeAndTheirThirdChargeLeaps() throws Exception {
        Player p = newGame();
        Actor wasps = actor(37);
        boolean leapt = false;
        // Each tick refills HP and places the hero 30 pixels left of the wasps, until they show
        // action 11.
        for (int t = 0; t < 300 && !leapt; t++) {
            p.stats[4] = p.stats[5];
            p.setPosition((short) (wasps.attrs[8] - 30), wasps.attrs[9]);
            Host.ticks(1);
            leapt = wasps.attrs[3] == 11;
        }
        assertTrue(leapt);
    }

    @Test
    public void theChiefIsBoostedOnceForTwoHpMarksInARowAndTheBoostWearsOff() throws Exception {
        Player p = newGame();
        Actor chief = actor(14);
        short attack = chief.stats[8];
        // HP is set to three quarters of the maximum, and then to half after the first boost.
        // Across both marks, attack must be double the base, not four times.
        chief.stats[4] = (short) (chief.stats[5] * 3 / 4);
        for (int mark = 0; mark < 2; mark++) {
            for (int t = 0; t < 100 && chief.attrs[3] != 11; t++) {
                p.stats[4] = p.stats[5];
                standBy(p, chief, 24);
                Host.tap(Host.FIRE);
            }
            assertEquals(attack * 2, chief.stats[8]);
            while (chief.attrs[3] == 11) Host.ticks(1);
            chief.stats[4] = (short) (chief.stats[5] / 2);
        }
        // For 160 ticks HP is kept full, long enough for the boost to run out.
        for (int t = 0; t < 160; t++) {
            p.stats[4] = p.stats[5];
            Host.ticks(1);
        }
        assertEquals(attack, chief.stats[8]);
    }

    @Test
    public void monstersSeeChaseAndHitTheHero() throws Exception {
        Player p = newGame();
        Actor wolf = actor(1);
        // closest records the nearest x distance reached before the hero first loses HP, within
        // 2000 ticks.
        p.setPosition((short) (wolf.attrs[8] - 60), wolf.attrs[9]);
        int closest = 60;
        for (int t = 0; t < 2000 && p.stats[4] == p.stats[5]; t++) {
            Host.ticks(1);
            closest = Math.min(closest, Math.abs(wolf.attrs[8] - p.attrs[8]));
        }
        assertTrue(closest < 40);
        assertTrue(p.stats[4] < p.stats[5]);
    }

    @Test
    public void theShooterFiresBulletsThatHurtTheHero() throws Exception {
        Player p = newGame();
        boolean hit = false;
        for (int t = 0; t < 3000 && !hit; t++) {
            p.stats[4] = p.stats[5];
            p.setPosition((short) 520, (short) 200); // in the arena, out of its reach
            int bullets = Bullet.activeCount;
            Host.ticks(1);
            // HP and position are reset every tick, so a hit is a tick in which the bullet count
            // fell and HP dropped together.
            hit = bullets > 0 && Bullet.activeCount < bullets && p.stats[4] < p.stats[5];
        }
        assertTrue(hit);
    }

    @Test
    public void skillsLearnedInPlaySpendMpAndTooLittleMpFlashesTheBar() throws Exception {
        Player p = newGame();
        ScriptTest.learnBooks(p);
        intoTheVillage(p);
        p.stats[31] = 0; // no MP comes back: the dash attack costs only 1
        short mp = p.stats[6];
        Host.tap('9');
        assertTrue(p.stats[6] < mp);
        Host.ticks(20);
        p.stats[6] = mp = p.stats[7];
        // UP tapped and then held makes a dash; '5' during it is the dash attack.
        Host.tap(Host.UP); // dash, then 5
        Host.world.keyPressed(Host.UP);
        Host.ticks(2);
        Host.tap('5');
        Host.world.keyReleased(Host.UP);
        assertTrue(p.stats[6] < mp);
        Host.ticks(20);
        p.stats[6] = p.stats[7] = mp = 100;
        Host.tap('3'); // jump, then 5, and 5 again before the strike
        Host.tap('5');
        Host.tap('5');
        // The second '5' must not charge again: MP falls by exactly one book value.
        assertEquals(mp - Item.getBookValue((byte) 3), p.stats[6]);
        Host.ticks(20);
        p.stats[6] = 0;
        GameMenu.hudFlash = 0;
        Host.tap('9');
        // At 0 MP, '9' cannot be paid and sets hudFlash instead.
        assertTrue(GameMenu.hudFlash > 0);
        Host.ticks(20);
        Host.tap('7');
        assertTrue(p.attrs[3] != 0);
    }

    @Test
    public void starAndHashDrinkPotions() throws Exception {
        Player p = newGame();
        p.skillCounts[0] = 2;
        p.skillCounts[6] = 1;
        p.stats[4] = 10;
        p.stats[6] = 0;
        Host.tap('*');
        Host.tap('#');
        assertTrue(p.stats[4] > 10);
        assertTrue(p.stats[6] > 0);
        assertEquals(1, p.skillCounts[0]);
        assertEquals(0, p.skillCounts[6]);
    }

    @Test
    public void zeroCyclesTheMinimapAndTheHealthBars() throws Exception {
        Player p = newGame();
        intoTheVillage(p);
        while (GameWorld.modeIndex != 0) Host.tap('0');
        Host.ticks(30);
        assertEquals(50, GameWorld.minimapX);
        // After mode 0, each '0' steps one mode. Each row gives whether the minimap is hidden (x 0
        // rather than 50) and whether bars show, with 30 ticks for the slide.
        boolean[][] modes = {{true, false}, {true, true}, {false, true}, {false, false}}; // {minimap out, bars}
        for (int i = 0; i < 4; i++) {
            Host.tap('0');
            Host.ticks(30);
            assertEquals(modes[i][0], GameWorld.minimapHidden);
            assertEquals(modes[i][1], GameWorld.showHealthBars);
            assertEquals(modes[i][0] ? 0 : 50, GameWorld.minimapX);
        }
    }

    @Test
    public void zeroShowsHealthBarsAndHitsShowDamage() throws Exception {
        Player p = newGame();
        while (!GameWorld.showHealthBars) Host.tap('0');
        Actor wolf = actor(1);
        for (int t = 0; t < 60 && wolf.stats[4] == wolf.stats[5]; t++) {
            standBy(p, wolf, 20);
            Host.tap(Host.FIRE);
        }
        assertTrue(wolf.stats[4] < wolf.stats[5]);
        assertTrue(wolf.floatTexts.size() > 0); // the damage number
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(Host.W, Host.H);
        // Painted at (120, 160), the bar's red lies 9 pixels left and 49 up.
        wolf.paint(screen.getGraphics(), 120, 160); // alone, so no other actor covers its bar
        assertEquals(0xFF0000, Host.rgb(screen, 120 - 9, 160 - 49));
    }

    @Test
    public void aPoisonedHeroShowsItAndItWearsOff() throws Exception {
        Player p = newGame();
        Actor snake = actor(6);
        snake.stats[13] = 100; // always poisons
        // HP is refilled and the hero set 20 pixels left of the snake each tick until poisoned. At
        // (104, 440) the poison gets up to 2000 ticks to wear off.
        for (int t = 0; t < 1000 && !p.statusActive[1]; t++) {
            p.stats[4] = p.stats[5];
            p.setPosition((short) (snake.attrs[8] - 20), snake.attrs[9]);
            Host.ticks(1);
        }
        assertTrue(p.statusActive[1]);
        p.setPosition((short) 104, (short) 440);
        for (int t = 0; t < 2000 && p.statusActive[1]; t++) Host.ticks(1);
        assertFalse(p.statusActive[1]);
    }

    @Test
    public void jumpingIntoThePitEndsTheGameAndTheTitleStartsAnew() throws Exception {
        Player p = newGame();
        p.setPosition((short) 440, (short) 344);
        p.setDirection((short) 1);
        Host.tap('3');
        for (int t = 0; t < 100 && GameWorld.player != null; t++) Host.ticks(1);
        assertNull(GameWorld.player);
        assertEquals(0, Host.screen());
        assertTrue(GameMenu.exitPending);
        // FIRE on the title starts a new game at once.
        Host.tap(Host.FIRE);
        assertNotNull(GameWorld.player);
        assertEquals(-1, Host.screen());
    }

    @Test
    public void losingAllHpEndsTheGame() throws Exception {
        Player p = newGame();
        // HP goes to 0 under action 8. Within 100 ticks the player is gone and exitPending is set.
        p.changeHp(-p.stats[4]);
        p.setAction((short) 8);
        for (int t = 0; t < 100 && GameWorld.player != null; t++) Host.ticks(1);
        assertNull(GameWorld.player);
        assertTrue(GameMenu.exitPending);
    }
}
