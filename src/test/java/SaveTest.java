/*
 * Checks that saves survive the trip through the title screen. A new game writes slot 0.
 * Continuing from the title builds a new Player that has the scene, position, stats, gold,
 * equipped item, potion count, learned books and task stage as they were saved. The 系统 menu then
 * shows the summary of that save.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SaveTest {

    @Test
    public void aNewGameWritesSlotZeroWithItsSummary() throws Exception {
        PlayTest.newGame();
        GameWorld.readSaveSlots();
        assertTrue(GameWorld.saveSlotExists[0]);
        assertFalse(GameWorld.saveSlotExists[1]);
        // Reads the head of slot 0 in DataInputStream order: two ints that must be 0, one short
        // left unchecked, then a short that must be 1 for a new hero.
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(GameWorld.saveSlotData[0]));
        assertEquals(0, in.readInt());
        assertEquals(0, in.readInt());
        in.readShort();
        assertEquals(1, in.readShort());
    }

    @Test
    public void continueRestoresTheSceneAndTheHeroAsSaved() throws Exception {
        Player p = PlayTest.newGame();
        // Level 3 is what the slot summary must later show as "级别:3".
        p.setLevel((short) 3, true);
        p.setGold(1234);
        Item sword = Item.createPresetItem((byte) 0);
        p.addItem(sword);
        // Takes the first key of items, parsed as an int, as the id to equip; the equipped item is
        // later found again through stats[26].
        String key = (String) p.items.keys().nextElement();
        p.equipItem(Integer.parseInt(key));
        p.skillCounts[0] = 4;
        Host.hold(Host.RIGHT, 16); // the task area: task 0, a quest item and book 2
        Host.ticks(120);
        PlayTest.intoTheVillage(p); // the exit saves in 吴村
        assertEquals(1, GameWorld.sceneIndex);
        // The stats are cloned so that the snapshot keeps the values from before the save,
        // whatever happens to the live array later.
        short[] stats = (short[]) p.stats.clone();
        int x = p.attrs[8], y = p.attrs[9];
        GameWorld.setGameState(2); // 退出 to the title
        assertEquals(0, Host.screen());
        // Book 2's state is cleared after the save, so book 2 can only count as learned again if
        // Continue reloads it from the slot.
        Item.bookState[2][1] = 0;
        // Waits out the title intro so that the key taps are taken.
        Host.ticks(14);
        Host.tap(Host.DOWN);
        Host.tap(Host.FIRE); // 再续征程
        Player q = GameWorld.player;
        assertNotSame(p, q);
        assertEquals(-1, Host.screen());
        assertEquals(1, GameWorld.sceneIndex);
        assertEquals(x, q.attrs[8]);
        assertEquals(y, q.attrs[9]);
        assertArrayEquals(stats, q.stats);
        assertEquals(1234, q.getGold());
        assertEquals(sword.name, q.getItem(q.stats[26]).name);
        assertEquals(4, q.skillCounts[0]);
        assertEquals(1, q.skillSlots[0]);
        assertTrue(Item.isBookLearned((byte) 2));
        assertFalse(GameWorld.checkTask(0, 0));
        // Opening the menu and picking 系统, four rows down, fills saveSummaries for slot 0.
        GameMenu.setPlayer(q);
        Host.tap(Host.SOFT_LEFT);
        for (int i = 0; i < 4; i++) Host.tap(Host.DOWN);
        Host.tap(Host.FIRE); // 系统
        assertEquals(GameWorld.levelNames[1], GameMenu.saveSummaries[0][0]);
        assertEquals("级别:3", GameMenu.saveSummaries[0][1]);
    }
}
