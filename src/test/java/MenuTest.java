/*
 * Drives the in-play game menu through Host's key taps and checks each of its screens by reading
 * GameMenu's private static state through reflection. Each test starts with PlayTest.newGame,
 * reaches a menu entry with open, and steps cursors with move; each cursor is a byte array whose
 * element 0 is the highlighted index. GameMenu's fields are static and outlive a test, so a failed
 * test can leave a popup flag set; the @Before method clears these flags so the next test's keys
 * reach the screen itself.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;

/** The game menu (screen 3) in play and its screens 4 装备, 5 物品, 6 技能, 7 任务, 8 系统, and 退出. */
public class MenuTest {

    static Object get(String name) throws Exception {
        return Host.field(name).get(null);
    }

    static boolean flag(String name) throws Exception {
        return Host.field(name).getBoolean(null);
    }

    @Before
    public void noPopupLeftByAFailedTest() throws Exception {
        // Each name is a boolean popup or confirmation flag. Left true, it would take the next
        // FIRE or soft key and throw off every later assertion.
        for (String f : "equipSelecting equipMessage potionUsing otherUsing otherMessage skillMaxed skillNotLearned skillNoPoints skillLevelSelect taskDetail confirmPending".split(" "))
            Host.field(f).setBoolean(null, false);
    }

    /** Taps key until the cursor's highlight is on index. */
    static void move(String cursor, int index, int key) throws Exception {
        byte[] c = (byte[]) get(cursor);
        // c is GameMenu's live array, so c[0] follows each tap. The 8-tap bound stops a cursor
        // that never reaches index from looping forever; the assertion then fails with the index
        // it stopped at.
        for (int i = 0; i < 8 && c[0] != index; i++) Host.tap(key);
        assertEquals(index, c[0]);
    }

    /** In play: the left soft key, then menu entry (0 装备 .. 5 退出) confirmed. */
    static void open(int entry) throws Exception {
        Host.tap(Host.SOFT_LEFT);
        // Screen 3 is the menu itself. Entry n then opens screen 4 + n, except 退出, which stays on
        // 3 and asks for confirmation.
        assertEquals(3, Host.screen());
        move("gameMenuCursor", entry, Host.DOWN);
        Host.tap(Host.FIRE);
    }

    static void backToPlay() throws Exception {
        // The first right soft key goes from a screen back to the menu (3), the second from the
        // menu to play (-1).
        Host.tap(Host.SOFT_RIGHT);
        Host.tap(Host.SOFT_RIGHT);
        assertEquals(-1, Host.screen());
    }

    static int[] scene() {
        // Holds three ints per actor, attrs[8], attrs[9] and stats[4], for each listed actor, with
        // the player in the last slot; an actor with null stats records 0. With 30 actors the
        // array has 93 ints.
        int n = GameWorld.actorCount;
        int[] s = new int[3 * n + 3];
        for (int i = 0; i <= n; i++) {
            Actor a = i == n ? GameWorld.player : GameWorld.actors[GameWorld.actorIds[i]];
            s[3 * i] = a.attrs[8];
            s[3 * i + 1] = a.attrs[9];
            s[3 * i + 2] = a.stats == null ? 0 : a.stats[4];
        }
        return s;
    }

    @Test
    public void softKeyOpensTheMenuItsScreensComeBackAndTheSceneWaits() throws Exception {
        Player p = PlayTest.newGame();
        Host.tap(Host.SOFT_LEFT);
        assertEquals(3, Host.screen());
        assertEquals("聂凡", GameWorld.getLabel(p.stats[19]));
        String[] v = (String[]) get("statValues");
        // Expected texts: the level with 级, stats[4]/stats[5], stats[6]/stats[7],
        // stats[10]/stats[24], and gold with 两, which starts at 200.
        assertEquals(p.stats[0] + "级", v[0]);
        assertEquals(p.stats[4] + "/" + p.stats[5], v[1]);
        assertEquals(p.stats[6] + "/" + p.stats[7], v[2]);
        assertEquals(p.stats[10] + "/" + p.stats[24], v[3]);
        assertEquals("200两", v[4]);
        int[] before = scene();
        // Entries 0 to 4 open screens 4 to 8. Each stays open for 20 ticks, long enough for
        // something in the scene to move if the world kept stepping.
        for (int i = 0; i < 5; i++) {
            move("gameMenuCursor", i, Host.DOWN);
            Host.tap(Host.FIRE);
            assertEquals(4 + i, Host.screen());
            Host.ticks(20);
            Host.tap(Host.SOFT_RIGHT);
            assertEquals(3, Host.screen());
        }
        assertArrayEquals(before, scene()); // nothing moved while the screens were open
        Host.tap(Host.SOFT_RIGHT);
        assertEquals(-1, Host.screen());
        assertSame(p, GameWorld.player);
        // Back in play, some actor gets up to 200 ticks to move or lose HP; a snapshot still
        // unchanged after that fails the next assertion.
        for (int t = 0; t < 200 && Arrays.equals(before, scene()); t++) Host.ticks(1);
        assertFalse(Arrays.equals(before, scene())); // then the scene plays on
    }

    /** On 装备: the slot's tab, its only item, then the first action (装备, or 脱掉 when worn). */
    static void wear(int slot) throws Exception {
        move("equipCursor", slot, Host.RIGHT);
        Host.tap(Host.FIRE);
        assertTrue(flag("equipSelecting"));
        // Action 0 is 装备 for an item not worn and 脱掉 for a worn one, so calling wear twice on a
        // slot puts the item on and then takes it off.
        move("equipActionCursor", 0, Host.RIGHT);
        Host.tap(Host.FIRE);
    }

    @Test
    public void equipScreenWearsAndTakesOffAndRefusesTooHighALevel() throws Exception {
        Player p = PlayTest.newGame();
        Item sword = Item.createPresetItem((byte) 0), robe = Item.createPresetItem((byte) 6);
        Item boots = Item.createPresetItem((byte) 12);
        // Robe and boots each carry level 1 here, shown as 2级. With both worn, stats[15] is 2, not
        // their sum.
        robe.elementLevels[3] = boots.elementLevels[3] = 1; // 冰抗 2级 each
        p.addItem(sword);
        p.addItem(robe);
        p.addItem(Item.createPresetItem((byte) 15)); // 碧玉玉佩 needs level 5
        p.addItem(boots);
        // These are the base values; each later check adds only the worn item's own stats[0] or
        // stats[1].
        short attack = p.stats[8], defence = p.stats[9];
        open(0);
        String[] slots = (String[]) get("equipSlotText");
        assertEquals("武器： ", slots[0]);
        wear(0);
        assertEquals("武器：" + sword.name, slots[0]);
        assertEquals(attack + sword.stats[0], p.stats[8]);
        wear(1);
        assertEquals("防具：" + robe.name, slots[1]);
        assertEquals(defence + robe.stats[1], p.stats[9]);
        short resist = p.stats[15];
        wear(2);
        assertEquals(2, p.stats[15]); // the highest level
        wear(2); // 脱掉: what the sword and robe give stays
        assertEquals(resist, p.stats[15]);
        wear(3);
        assertTrue(flag("equipMessage")); // 等级不够！
        assertEquals(-1, p.stats[29]);
        Host.tap(Host.FIRE);
        assertFalse(flag("equipMessage"));
        wear(0); // 脱掉
        // With the weapon off, stats[26] returns to -1 and attack drops back to its base, while
        // the robe's defence stays.
        assertEquals(-1, p.stats[26]);
        assertEquals(attack, p.stats[8]);
        assertEquals(defence + robe.stats[1], p.stats[9]);
    }

    @Test
    public void equipScreenThrowsAwayOnlyWhatIsNotWorn() throws Exception {
        Player p = PlayTest.newGame();
        p.addItem(Item.createPresetItem((byte) 0));
        p.addItem(Item.createPresetItem((byte) 6));
        open(0);
        wear(0);
        // Slot 0 holds the worn sword and slot 1 the robe that was never put on. The same three
        // taps dismiss the refusal for the first and confirm the throw for the second.
        for (int slot = 0; slot < 2; slot++) {
            move("equipCursor", slot, Host.RIGHT);
            Host.tap(Host.FIRE);
            move("equipActionCursor", 1, Host.RIGHT); // 扔掉
            Host.tap(Host.FIRE); // 此装备已穿无法丢弃！ or 是否扔掉？
            Host.tap(Host.FIRE); // dismissed, or 是
        }
        assertNotNull(p.getItem(0));
        assertNull(p.getItem(1));
    }

    /** On 物品, 药品 tab: the row, then 使用. */
    static void use(int row) throws Exception {
        byte[] pager = ((byte[][]) get("potionPagers"))[0];
        // The pager's bytes give the highlighted row as pager[1] * pager[3] + pager[0]. Up to 4
        // DOWN taps bring it to row; FIRE then opens the choices, whose entry 0 is 使用.
        for (int i = 0; i < 4 && pager[1] * pager[3] + pager[0] != row; i++) Host.tap(Host.DOWN);
        Host.tap(Host.FIRE);
        move("otherCursor", 0, Host.RIGHT);
        Host.tap(Host.FIRE);
    }

    @Test
    public void itemScreenListsAndUsesPotionsAndShowsQuestItems() throws Exception {
        Player p = PlayTest.newGame();
        // Counts of 2 and 1 for consumables 0 and 6 give two 药品 rows, and skillSlots[3] gives the
        // single 其他 row for item 3.
        p.skillCounts[0] = 2;
        p.skillCounts[6] = 1;
        p.skillSlots[3] = 1;
        p.stats[4] = 10;
        p.stats[6] = 0;
        open(1);
        move("potionCursor", 0, Host.RIGHT); // 药品
        // lists is read once but checked after each use. The shrinking lists[0] shows that the
        // menu replaces the inner arrays inside this same outer array.
        String[][][] lists = (String[][][]) get("potionItems");
        assertEquals(2, lists[0].length);
        assertEquals("0 " + Item.consumableInfo[0][0], lists[0][0][0]);
        assertEquals("X2", lists[0][0][1]);
        use(0);
        assertTrue(p.stats[4] > 10);
        assertEquals(1, p.skillCounts[0]);
        assertEquals("X1", lists[0][0][1]);
        // Row 1 holds the last of consumable 6; using it removes the row.
        use(1);
        assertTrue(p.stats[6] > 0);
        assertEquals(0, p.skillCounts[6]);
        assertEquals(1, lists[0].length);
        move("potionCursor", 1, Host.RIGHT); // 其他
        assertEquals(1, lists[1].length);
        assertEquals("3 " + Item.itemDescriptions[3][0], lists[1][0][0]);
    }

    @Test
    public void skillScreenPractisesLearnedSkillsWithPointsUpToLevelNine() throws Exception {
        Player p = PlayTest.newGame();
        open(2);
        move("skillCursor", 0, Host.DOWN);
        Host.tap(Host.RIGHT); // onto the practise marks
        Host.tap(Host.FIRE);
        assertTrue(flag("skillNotLearned")); // 尚未习得该技能
        Host.tap(Host.FIRE);
        backToPlay();
        ScriptTest.learnBooks(p);
        // Ten points: nine FIRE taps raise skill 0 from level 1 to 9, the tap at level 9 costs
        // nothing, and the last point goes on skill 4.
        p.stats[25] = 10;
        open(2);
        move("skillCursor", 0, Host.DOWN);
        Host.tap(Host.RIGHT);
        for (int level = 1; level <= 9; level++) {
            Host.tap(Host.FIRE);
            assertEquals(level, Item.getBookLevel((byte) 0));
        }
        assertEquals(1, p.stats[25]);
        Host.tap(Host.FIRE);
        assertTrue(flag("skillMaxed")); // 技能等级已达到顶峰
        Host.tap(Host.FIRE);
        move("skillCursor", 4, Host.DOWN);
        Host.tap(Host.FIRE);
        assertEquals(1, Item.getBookLevel((byte) 4));
        assertEquals(0, p.stats[25]);
        Host.tap(Host.FIRE);
        assertTrue(flag("skillNoPoints")); // 没有足够的技能点
        Host.tap(Host.FIRE);
        assertFalse(flag("skillNoPoints"));
    }

    /** Opens 任务 from play and returns its list. */
    static String[][] tasks() throws Exception {
        open(3);
        assertEquals(7, Host.screen());
        return (String[][]) get("taskList");
    }

    @Test
    public void taskScreenListsGivenTasksAndMarksDoneOnes() throws Exception {
        Player p = PlayTest.newGame();
        assertEquals(0, tasks().length);
        backToPlay();
        Host.hold(Host.RIGHT, 16); // the task area gives task 0
        Host.ticks(120); // the messenger walks
        String[][] tasks = tasks();
        assertEquals(1, tasks.length);
        assertEquals("0 " + Item.storyTexts[0], tasks[0][0]);
        // The mark at (210, 64) shows the state of the first row: orange while the task is open,
        // green once it is done. The list keeps the task either way.
        assertEquals(0xF0A020, Host.rgb(Host.paint(Host.world), 210, 64)); // open: orange mark
        backToPlay();
        p.setPosition((short) 72, (short) 40);
        Host.hold(Host.LEFT, 20); // the book area: task 0 done (long enough to get over a wolf's bite)
        assertEquals(1, tasks().length);
        assertEquals(0x30C040, Host.rgb(Host.paint(Host.world), 210, 64)); // done: green mark
    }

    @Test
    public void systemScreenReachesBothSoundChoicesAndShowsTheNewGamesSave() throws Exception {
        Player p = PlayTest.newGame();
        // The summary is cleared first, so the one seen afterwards must have been read when 系统
        // opened.
        GameMenu.saveSummaries[0] = null;
        open(4);
        // Stepping to 关 and back to 开 only shows that both choices are reachable, and leaves sound
        // as it was.
        move("soundKeys", 1, Host.RIGHT); // 关
        move("soundKeys", 0, Host.RIGHT); // 开
        String[] save = GameMenu.saveSummaries[0];
        assertEquals(GameWorld.levelNames[GameWorld.sceneIndex], save[0]);
        assertEquals("级别:" + p.stats[0], save[1]);
        assertTrue(save[2], save[2].matches("总时间:\\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void systemScreenWithNoSaveShowsNone() throws Exception {
        PlayTest.newGame();
        // With every record store gone, opening 系统 must still reach screen 8 and leave the summary
        // null.
        Host.clearRms();
        GameMenu.saveSummaries[0] = null;
        open(4);
        assertEquals(8, Host.screen());
        assertNull(GameMenu.saveSummaries[0]);
    }

    @Test
    public void quitAsksBackPlaysOnAndYesGoesToTheTitle() throws Exception {
        Player p = PlayTest.newGame();
        open(5);
        // 退出 asks first: the screen stays 3 with confirmPending set, and 否 keeps the same game.
        assertEquals(3, Host.screen());
        assertTrue(flag("confirmPending"));
        Host.tap(Host.SOFT_RIGHT); // 否
        assertFalse(flag("confirmPending"));
        Host.tap(Host.SOFT_RIGHT);
        assertEquals(-1, Host.screen());
        assertSame(p, GameWorld.player);
        open(5);
        Host.tap(Host.FIRE); // 是
        // 是 ends the game: the title (screen 0) shows and no player is left.
        assertEquals(0, Host.screen());
        assertNull(GameWorld.player);
    }
}
