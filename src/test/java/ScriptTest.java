/*
 * Drives the scripted areas of the first scene through the Host key and tick calls. The tests
 * cover shop trading and its move on to the equipment shop, and the task area giving out its task,
 * a quest item and the attack books only once. They also cover the book area, the exit to the
 * village and back, and a trigger actor's script. Each test starts from PlayTest.newGame, and
 * private state is read by reflection through Host.field.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ScriptTest {

    /**
     * getBoolean(null) reads a static boolean field, so only static flags can be checked this way.
     */
    static boolean flag(String name) throws Exception {
        return Host.field(name).getBoolean(null);
    }

    /** The hero steps into the task area, waits out the messenger's walk, then steps into the book area. */
    static void learnBooks(Player p) throws Exception {
        p.setPosition((short) 184, (short) 440);
        // 110 ticks lets the messenger's walk run out and the task script end, so that the book
        // area can start its own script.
        Host.ticks(110);
        p.setPosition((short) 40, (short) 40);
        Host.ticks(2);
    }

    @Test
    public void theShopBuysAndSellsPotionsThenEquipmentThenPlayGoesOn() throws Exception {
        Player p = PlayTest.newGame();
        Host.hold(Host.LEFT, 15); // into the shop area
        assertEquals(9, Host.screen());
        int gold = p.getGold(), potions = p.skillCounts[0];
        Host.tap(Host.FIRE);
        Host.tap(Host.FIRE); // 购买
        Host.tap(Host.FIRE); // 确定
        assertEquals(potions + 1, p.skillCounts[0]);
        // The price is the drop in gold from one purchase; leaving price - 1 gold makes the next
        // purchase fail with notEnoughGold.
        int price = gold - p.getGold();
        assertTrue(price > 0);
        p.setGold(price - 1);
        Host.tap(Host.FIRE);
        Host.tap(Host.FIRE);
        assertTrue(flag("notEnoughGold"));
        Host.tap(Host.FIRE);
        // With gold at 0, any gold after the sale must come from the sale.
        p.setGold(0);
        Host.tap(Host.RIGHT); // 出售
        Host.tap(Host.FIRE);
        Host.tap(Host.FIRE);
        Host.tap(Host.FIRE);
        assertEquals(potions, p.skillCounts[0]);
        assertTrue(p.getGold() > 0);
        Host.tap(Host.SOFT_RIGHT); // back: the script goes on to the equipment shop
        assertEquals(9, Host.screen());
        // After backing out of the potion shop the script goes on with shopMode 1, the equipment
        // shop.
        assertEquals(1, Host.field("shopMode").getByte(null));
        while (p.items.size() <= 50) p.items.put("x" + p.items.size(), Item.createPresetItem((byte) 0));
        // The loop above fills items to 51 entries, and this much gold means only a full bag can
        // refuse the purchase.
        p.setGold(50000);
        Host.tap(Host.FIRE);
        Host.tap(Host.FIRE);
        Host.tap(Host.FIRE);
        assertTrue(flag("bagFullPrompt"));
        Host.tap(Host.FIRE);
        Host.tap(Host.SOFT_RIGHT);
        // Two ticks let the script finish: screen -1 is normal play, with no current script.
        Host.ticks(2);
        assertEquals(-1, Host.screen());
        assertNull(GameWorld.currentScript);
    }

    @Test
    public void theTaskAreaGivesTaskItemAndAttackBooksOnceAndTheTrackHoldsTheHero() throws Exception {
        Player p = PlayTest.newGame();
        // Task 0 is at stage 0 before the hero enters the task area.
        assertTrue(GameWorld.checkTask(0, 0));
        Actor messenger = GameWorld.actors[40];
        Host.hold(Host.RIGHT, 16); // into the task area
        assertFalse(GameWorld.checkTask(0, 0));
        assertEquals(1, p.skillSlots[0]);
        assertTrue(Item.isBookLearned((byte) 1) && Item.isBookLearned((byte) 2) && Item.isBookLearned((byte) 3));
        assertFalse(Item.isBookLearned((byte) 0));
        Host.ticks(3);
        // While the messenger walks, with flag 16, the hero carries 0x800; that flag is cleared
        // once the messenger stops at x 400.
        assertTrue(p.hasFlag(0x800) && messenger.hasFlag(16));
        int x = messenger.attrs[8];
        Host.ticks(30);
        assertTrue(messenger.attrs[8] > x);
        Host.ticks(80);
        assertEquals(400, messenger.attrs[8]);
        assertFalse(p.hasFlag(0x800));
        assertNull(GameWorld.currentScript);
        Host.hold(Host.LEFT, 10); // out and back in: nothing again
        Host.hold(Host.RIGHT, 12);
        Host.ticks(3);
        // Coming back moves the task to stage 1 but grants nothing: the slot count stays 1 and the
        // hero is not held.
        assertTrue(GameWorld.checkTask(0, 1));
        assertEquals(1, p.skillSlots[0]);
        assertFalse(p.hasFlag(0x800));
    }

    @Test
    public void theBookAreaTeachesOnlyWhileTheTaskIsGivenAndOnce() throws Exception {
        Player p = PlayTest.newGame();
        // Starts the hero beside the book area before any task is given, so stepping in must teach
        // nothing.
        p.setPosition((short) 88, (short) 40);
        Host.hold(Host.LEFT, 10);
        assertFalse(Item.isBookLearned((byte) 0));
        learnBooks(p);
        for (byte b = 0; b < 6; b++) assertTrue(Item.isBookLearned(b));
        assertTrue(GameWorld.checkTask(0, 100));
        // The attack stat is noted so that a second visit can be shown not to raise it again.
        short attack = p.stats[8];
        Host.hold(Host.RIGHT, 10); // out and back in
        Host.hold(Host.LEFT, 10);
        assertEquals(attack, p.stats[8]);
        p.setPosition((short) 104, (short) 440);
        Host.hold(Host.RIGHT, 16); // the task area again
        Host.ticks(3);
        assertTrue(GameWorld.checkTask(0, 100));
        assertEquals(1, p.skillSlots[0]);
        assertFalse(p.hasFlag(0x800));
    }

    @Test
    public void theExitLeadsToTheVillageAndBack() throws Exception {
        Player p = PlayTest.newGame();
        // The hero starts near the exit. The village puts the hero at x 120, and coming back
        // places the same Player at x 544.
        p.setPosition((short) 556, (short) 440);
        Host.hold(Host.RIGHT, 12);
        assertEquals(1, GameWorld.sceneIndex);
        assertEquals(120, GameWorld.player.attrs[8]);
        Host.hold(Host.DOWN, 15);
        assertEquals(0, GameWorld.sceneIndex);
        assertEquals(544, p.attrs[8]);
        assertSame(p, GameWorld.player);
    }

    @Test
    public void aTriggerRunsItsScriptOnce() throws Exception {
        PlayTest.newGame();
        Actor wolf = PlayTest.actor(1);
        wolf.attrs[5] = 37; // the task script
        // Two ticks are enough for the trigger to fire; the script moves task 0 to stage 1.
        Host.ticks(2);
        assertTrue(wolf.triggered);
        assertTrue(GameWorld.checkTask(0, 1));
    }
}
