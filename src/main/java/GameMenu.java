/*
 * Drives the menu screens and the in-game HUD as one block of static state. init reads the UI
 * layout tables and builds frameMap, which the draw code queries for each screen's rectangles, so
 * it must run before any screen is drawn; loadImages decodes the UI pictures. Screens 0 to 9 live
 * on a stack: pushScreen runs a screen's setup through dispatchEnter, redrawCurrent feeds input to
 * the top screen through dispatchUpdate, and drawStack paints every stacked screen from bottom to
 * top. Lists keep their cursors in small byte arrays, either a three-byte selector or a seven-byte
 * pager, and every scrolling detail box shares the scrollOffset and scrollLimit pair.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu {
    // --- Constants ---
    private static final int[] mapRect = {0, 0, 0, 240, 320};

    // --- Static Fields ---
    public static short[][] frameTable;
    /**
     * Layout data indexed [scene][state][frame]; each leaf is a flat run of triples (frameTable
     * row, x offset, y offset) measured from the frame's centre, which drawFrame and buildFrameMap
     * both walk three shorts at a time.
     */
    public static short[][][][] sceneTable;
    /**
     * Maps the decimal string of scene<<16 | state<<8 | frame to the int[][] rectangles built from
     * that frame's layout-only parts, in the order the parts appear in the leaf; screen code picks
     * rectangles by that position, so reordering parts in the data shifts every rects[n] the draw
     * code reads.
     */
    private static Hashtable frameMap;
    /**
     * Two end colours passed with every Collision.drawGradient call for menu backgrounds and
     * pop-up panels.
     */
    public static int gradientStart = 0;
    public static int gradientEnd = 533528;
    /**
     * Text colour for the title menu entries; the selected entry is outlined in whiteColor
     * instead.
     */
    public static int highlightColor = 986895;
    public static int whiteColor = 16777215;
    /**
     * Decoded UI pictures; a frameTable row names its picture by the index in its first column.
     * Slots the picture resource does not list stay null, and drawFrame then prints a warning.
     */
    private static Image[] images = new Image[15];
    /**
     * Screen id whose input step redrawCurrent runs; -1 while the stack is empty, which matches no
     * dispatch case.
     */
    private static int currentScreen;
    /**
     * Screen ids from bottom to top; only entries 0 through stackTop are live, and init fills
     * every slot with -1.
     */
    private static int[] screenStack = new int[15];
    private static int stackTop = -1;
    /**
     * Source of the stat, item and gold values shown; it must be set before the game menu,
     * equipment, item, skill or shop screen is entered, since their enter steps read it.
     */
    private static Player player;
    /**
     * Fixed captions paired by index with statValues: 1 to 3 appear on the game menu, 4 is drawn
     * as the prefix of the gold value on each screen, and 1, 2 and 5 to 8 fill the equipment, item
     * and skill panels.
     */
    private static final String[] statLabels;
    /**
     * Display strings rebuilt from player by refreshStatLabels; screens draw whatever was last
     * built, so an enter or refresh step must run after stats change.
     */
    private static String[] statValues;

    // Main menu
    private static final String[] titleMenuItems;
    /**
     * Three-byte selector over the five title entries, moved with masks 1 and 2.
     */
    private static byte[] titleCursor;
    /**
     * In updateMainMenu, while set, the title waits for a confirm or back key, then clears this
     * flag, pops itself and calls setGameState(0).
     */
    public static boolean exitPending;
    /**
     * Set by the last title entry; while set, confirm pops the title and calls GameWorld.exitGame,
     * back clears it, and drawTitle shows the yes/no panel.
     */
    public static boolean quitPending;
    /**
     * Set when the continue entry finds no save in slot 0; the next confirm or back key clears it.
     */
    public static boolean noSavePending;
    /**
     * Counts draws between intro animation steps; reset by resetTitle.
     */
    private static int frameTicks;
    /**
     * Intro animation frame, stepped from 0 to 6 by drawTitle and then held at 6; updateMainMenu
     * reads keys only once it reaches 6.
     */
    private static int titleFrame;

    // Help
    private static final String[] helpMenuItems;
    /**
     * Selector over the eight help entries; only its back result is acted on.
     */
    private static byte[] helpKeys;
    /**
     * Two-entry selector for the about screen; only its back result is acted on.
     */
    private static byte[] aboutKeys;
    /**
     * Vertical selector over the six game menu entries; entries 0 to 4 lead to screens 4 to 8 and
     * entry 5 opens the return-to-title dialog.
     */
    private static byte[] gameMenuCursor;

    // Game menu
    private static boolean confirmPending;
    private static final String[] gameMenuItems;
    /**
     * Text for the return-to-title dialog, laid out by Collision.drawScrollText inside the dialog
     * panel.
     */
    private static String exitPrompt;

    // Equip
    private static short[] cursorState;
    /**
     * Horizontal selector over the four equipment tabs, moved with masks 4 and 8 so it never
     * competes with the item pager, which uses masks 1 and 2.
     */
    private static byte[] equipCursor;
    /**
     * One seven-byte pager per equipment tab, three rows per page, style 1 (name column only).
     */
    private static byte[][] groupCursors;
    /**
     * Tab index copied from equipCursor or potionCursor while browsing; both screens write it, and
     * updatePotionSelect reads it when an item is used.
     */
    private static int selectedGroup;
    /**
     * Item key parsed from the row confirmed in the equipment list; the drop confirmation removes
     * this key from player.items.
     */
    private static int selectedItemId;
    private static final String[] equipSlotNames;
    /**
     * True when the confirmed item's key matches one of player.stats[26] to [29]; it turns action
     * 0 into unequip and makes action 1 show the cannot-drop notice.
     */
    private static boolean canUnequip;
    /**
     * Notices indexed by equipMessageId: 0 refuses to drop an equipped item, 1 asks to confirm a
     * drop, 2 reports the level requirement.
     */
    private static final String[] equipMessages;
    private static String[] equipSlotText;
    /**
     * Per-tab rows of three strings: key plus name (marked when equipped), count as "X" plus
     * stats[18], and the item description.
     */
    private static String[][][] equipItems;
    /**
     * True while the equip/drop pop-up for the chosen item is open.
     */
    private static boolean equipSelecting;
    /**
     * True while a notice from equipMessages is shown; it blocks all other equipment input.
     */
    private static boolean equipMessage;
    private static int equipMessageId;
    /**
     * Two-entry horizontal selector for the pop-up actions.
     */
    private static byte[] equipActionCursor;

    // Potion
    private static byte[] potionCursor;
    /**
     * One pager per item tab, three rows per page, style 2 (name and count columns).
     */
    private static byte[][] potionPagers;
    private static final String[] potionMenuItems;
    /**
     * Per-tab rows: key plus name, count text, and a description in the form "<name>&text".
     */
    private static String[][][] potionItems;
    /**
     * True while the use/back pop-up for a tab 0 item is open.
     */
    private static boolean potionUsing;
    /**
     * True while the use/back pop-up for a tab 1 item is open.
     */
    private static boolean otherUsing;
    /**
     * Set after choosing use on a tab 1 item; it only swallows the next key press.
     */
    private static boolean otherMessage;
    /**
     * Two-entry selector shared by both item pop-ups, so it keeps its position between them.
     */
    private static byte[] otherCursor;

    // Skill
    private static final String[] classMenuItems;
    /**
     * Upgrade mode flag: while browsing skills mask 8 sets it and mask 4 clears it; when set,
     * confirm tries to raise the level, when clear, confirm opens the description. Cleared on
     * entering the screen.
     */
    public static boolean skillLocked;
    /**
     * Vertical selector over the skill entries.
     */
    private static byte[] skillCursor;
    /**
     * True while the skill description pop-up is open.
     */
    private static boolean skillLevelSelect;
    /**
     * Notice flags for a refused upgrade; each blocks skill input until any key is pressed.
     */
    private static boolean skillNotLearned;
    private static boolean skillMaxed;
    private static boolean skillNoPoints;

    // Scroll
    private static int scrollOffset;
    /**
     * Lowest scrollOffset allowed, written by the draw code as box height minus text height when
     * the text overflows. Opening a detail resets it to 0, so scrolling stays locked until the
     * first draw sets it.
     */
    private static int scrollLimit;

    // Task
    private static byte[] taskKeys;
    /**
     * Rows built by buildTaskList: index plus title, a blank middle column, and the task
     * description.
     */
    private static String[][] taskList;
    /**
     * True while the task description pop-up is open.
     */
    private static boolean taskDetail;

    // Sound
    private static final String[] soundMenuItems;
    /**
     * Three strings per save slot (level name, level, play time); an entry stays null until
     * readSaveSummaries finds data in that slot, and it is not cleared if the slot later reads as
     * empty.
     */
    public static String[][] saveSummaries;
    /**
     * Selector over the sound on/off entries.
     */
    private static byte[] soundKeys;

    // Shop
    private static byte[] shopPagerCursor;
    /**
     * Shop tabs: buy at index 0, sell at index 1; shopKeys selects one, and shopCursor and
     * shopItems are indexed the same way.
     */
    private static final String[] shopModes;
    private static final String[] buyMenuItems;
    private static final String[] sellMenuItems;
    /**
     * Horizontal tab selector; buildShopList puts it back on the buy tab each time the shop opens.
     */
    private static byte[] shopKeys;
    /**
     * Two-entry selectors for the buy and sell pop-ups: act at 0, back at 1.
     */
    private static byte[] buyKeys;
    private static byte[] sellKeys;
    /**
     * One pager per tab, seven rows per page, style 2 (name and price columns).
     */
    private static byte[][] shopCursor;
    /**
     * Per-tab rows: key plus name, price text with a leading space, and a description.
     */
    private static String[][][] shopItems;
    /**
     * Stock group chosen by setShopMode; modes 0, 2 and 4 stock consumables, modes 1, 3, 5 and 6
     * stock equipment.
     */
    private static byte shopMode;
    /**
     * True for equipment shops: buying adds an Item from shopNpcList and the sell tab lists
     * player.items; false means consumable counts on both sides.
     */
    private static boolean usingOwnedItems;
    /**
     * Equipment offered in equipment shops; a buy row's key is an index into this array, not an
     * item key. Null in consumable shops.
     */
    private static Item[] shopNpcList;
    /**
     * Price of the pending deal: parsed from the buy row when the buy pop-up is confirmed, or from
     * the sell row (already halved) when the sell pop-up opens.
     */
    private static int shopPrice;
    /**
     * Notice for a purchase the player cannot afford; set when the buy pop-up is confirmed with
     * too little gold.
     */
    private static boolean notEnoughGold;
    private static boolean buyMenuOpen;
    private static boolean buyPrompt;
    private static boolean sellMenuOpen;
    private static boolean sellPrompt;
    /**
     * Notice set when Player.addItem or addSkillCount refuses a purchase.
     */
    private static boolean bagFullPrompt;

    /**
     * Scroll step for the help and about text, raised by 2 each draw; pushScreen resets it so each
     * screen's scroll starts over.
     */
    public static int hudOffsetX;
    /**
     * Remaining draws of the white flash over the MP bar; addHudFlash raises it and drawHudBars
     * counts it down.
     */
    public static int hudFlash;

    // === Static initializer ===

    static {
        // Stat captions; their order fixes the statValues indexes the draw code reads.
        statLabels = new String[]{
            "等级 :", "生命 :", "内力 :", "经验 :",
            "金钱:", "攻击 :", "防御 :", "回血 :", "会心 :"
        };
        statValues = new String[statLabels.length];

        titleMenuItems = new String[]{
            "踏入江湖", "再续征程", "江湖宝典", "关于我们", "归隐山林"
        };
        titleCursor = new byte[3];
        // Orientation 1 makes pollPagerKeys move this selector with masks 1 and 2; orientation 0
        // uses masks 4 and 8.
        resetPager(titleCursor, titleMenuItems.length, 1);

        helpMenuItems = new String[]{
            "1. 游戏简介", "2. 操作指南", "3. 主角属性", "4. 技能提升",
            "5. 装备系统", "6. 关于任务", "7. 即时战斗", "8. 附加属性"
        };
        helpKeys = new byte[3];
        resetPager(helpKeys, helpMenuItems.length, 1);

        String[] aboutText = new String[]{
            "示例-中国地区发行商", "网址：", "www.publisher.example",
            "客服电话：", "000-00000000-000", "客服邮箱：", "support@publisher.example"
        };
        String[] arrows = new String[]{"<", ">"};
        aboutKeys = new byte[3];
        resetPager(aboutKeys, 2, 1);

        gameMenuItems = new String[]{"装备", "物品", "技能", "任务", "系统", "退出"};
        exitPrompt = "确定返回主菜单?&尚未保存的游戏进度将丢失!";
        gameMenuCursor = new byte[3];
        resetPager(gameMenuCursor, gameMenuItems.length, 1);

        byte[][] equipAnchors = new byte[][]{
            {2, 2, 16, 16, 17, 17},
            {11, 11, 18, 18, 19, 19}
        };
        cursorState = new short[2];

        equipSlotNames = new String[]{"武器", "防具", "靴子", "饰品"};
        String[] equipRequirements = new String[]{"无等级需求", "等级需求"};
        String[] equipActions = new String[]{"装备", "扔掉", "返回", "脱掉"};
        equipMessages = new String[]{
            "此装备已穿无法丢弃！", "是否扔掉？", "等级不够！"
        };
        equipSlotText = new String[equipSlotNames.length];

        equipCursor = new byte[3];
        // Orientation 0 for the tabs lets updateEquipSelect poll the tab selector and the item
        // pager in the same frame, because the two use different key masks.
        resetPager(equipCursor, equipSlotNames.length, 0);

        groupCursors = new byte[equipSlotNames.length][];
        for (int i = 0; i < groupCursors.length; i++) {
            groupCursors[i] = new byte[7];
            // Starts empty: total 0 gives 0 pages and a last-page size of 0; buildEquipList later
            // sets the real count through setPagerCount.
            initPager(groupCursors[i], 0, 3, (byte) -1, (byte) 1);
        }

        equipItems = new String[equipSlotNames.length][][];
        equipActionCursor = new byte[3];
        resetPager(equipActionCursor, 2, 0);

        potionMenuItems = new String[]{"药品", "其他"};
        String[] potionActions = new String[]{"使用", "快捷键"};
        potionCursor = new byte[3];
        resetPager(potionCursor, potionMenuItems.length, 0);

        potionPagers = new byte[potionMenuItems.length][];
        for (int i = 0; i < potionMenuItems.length; i++) {
            potionPagers[i] = new byte[7];
            // Style 2 makes drawPagedList draw the count column as well as the name.
            initPager(potionPagers[i], 0, 3, (byte) -1, (byte) 2);
        }
        potionItems = new String[potionMenuItems.length][][];
        otherCursor = new byte[3];
        resetPager(otherCursor, 2, 0);

        // The skill list shares Item.bookNames, so its length sets the selector count.
        classMenuItems = Item.bookNames;
        skillCursor = new byte[3];
        resetPager(skillCursor, classMenuItems.length, 1);

        String[] taskHeaders = new String[]{"任务表：", "任务说明"};
        taskKeys = new byte[7];
        // Five rows per page to match the five row rectangles drawTaskScreen passes.
        initPager(taskKeys, 0, 5, (byte) -1, (byte) 1);

        soundMenuItems = new String[]{"开", "关"};
        soundKeys = new byte[3];
        resetPager(soundKeys, soundMenuItems.length, 0);

        shopPagerCursor = new byte[3];
        resetPager(shopPagerCursor, 2, 0);

        // Two entries to match the two save slots readSaveSummaries scans.
        saveSummaries = new String[2][];

        shopModes = new String[]{"购买", "出售"};
        buyMenuItems = new String[]{"购买", "返回"};
        sellMenuItems = new String[]{"出售", "返回"};
        shopKeys = new byte[3];
        resetPager(shopKeys, shopModes.length, 0);
        buyKeys = new byte[3];
        // The buy and sell pop-ups have two entries each, the same count as shopModes.
        resetPager(buyKeys, shopModes.length, 0);
        sellKeys = new byte[3];
        resetPager(sellKeys, shopModes.length, 0);

        shopCursor = new byte[shopModes.length][];
        shopCursor[0] = new byte[7];
        // Seven rows per page to match the seven row rectangles drawShop passes; both tabs start
        // empty until buildShopList runs.
        initPager(shopCursor[0], 0, 7, (byte) -1, (byte) 2);
        shopCursor[1] = new byte[7];
        initPager(shopCursor[1], 0, 7, (byte) -1, (byte) 2);
        shopItems = new String[shopModes.length][][];

        byte[] paramBytes = new byte[]{0, 0};
    }

    // === Pager functions ===

    // pager layout: [row, page, pageCount, perPage, lastPageSize, styleA, styleB]
    private static void initPager(byte[] pager, int total, int perPage, byte styleA, byte styleB) {
        // Builds a pager for total items at perPage rows each, cursor at row 0 of page 0. Example:
        // total 7, perPage 3 gives 3 pages with a last page of 1; total 6 gives 2 pages with a
        // full last page of 3; total 0 gives 0 pages. Counts are stored as bytes, so they must
        // stay within 127.
        pager[0] = 0;
        pager[1] = 0;
        byte pageCount = (byte) (total / perPage);
        if (total % perPage != 0) {
            pageCount++;
        }
        pager[2] = pageCount;
        pager[3] = (byte) perPage;
        byte lastPage = (byte) (total % perPage);
        // A non-empty list that divides evenly has a full last page rather than a remainder of 0.
        if (total != 0 && total % perPage == 0) {
            lastPage = pager[3];
        }
        pager[4] = lastPage;
        pager[5] = styleA;
        pager[6] = styleB;
    }

    private static void setPagerCount(byte[] pager, int count) {
        // Resizes an existing pager to count items while keeping the cursor on a real item; an
        // empty list zeroes cursor, page, page count and last-page size but keeps the
        // rows-per-page and style bytes.
        if (count == 0) {
            pager[0] = 0;
            pager[1] = 0;
            pager[2] = 0;
            pager[4] = 0;
            return;
        }
        byte oldPageCount = pager[2];

        // When the cursor sits on the final item and the list shrank, step it back one row; from
        // row 0 it goes to the page's last row and the page step below fixes the page. Example: 7
        // items, 3 per page, cursor on page 2 row 0, new count 6: row becomes 2, page count drops
        // to 2, page becomes 1, so the cursor lands on item 5, the new last item.
        if (pager[1] == pager[2] - 1
                && count < (pager[2] - 1) * pager[3] + pager[4]
                && pager[0] == pager[4] - 1) {
            pager[0] = --pager[0] < 0 ? (byte) (pager[3] - 1) : pager[0];
        }

        byte newPageCount = (byte) (count / pager[3]);
        if (count % pager[3] != 0) {
            newPageCount++;
        }
        pager[2] = newPageCount;

        // A page is dropped only if the list fell below the old page span; the page index is kept
        // at 0 or above.
        if (newPageCount < oldPageCount
                && count < (oldPageCount - 1) * pager[3] + pager[4]) {
            pager[1] = --pager[1] < 0 ? (byte) 0 : pager[1];
        }

        // Same last-page rule as initPager: an exact multiple keeps a full last page.
        byte lastPageSize = (byte) (count % pager[3]);
        if (count % pager[3] == 0) {
            lastPageSize = pager[3];
        }
        pager[4] = lastPageSize;

        // If the cursor still points beyond the item count, the pager is rebuilt from scratch,
        // which returns the cursor to the first item.
        if (pagerIndex(pager) > (pager[2] - 1) * pager[3] + pager[4]) {
            initPager(pager, count, pager[3], pager[5], pager[6]);
        }
    }

    private static int pagerTotal(byte[] pager) {
        // Item count recovered from the page fields, e.g. 3 pages of 3 with a last page of 1 gives
        // 7. An empty pager yields -perPage, so callers check pager[2] before using it.
        return (pager[2] - 1) * pager[3] + pager[4];
    }

    // Moves the cursor on up/down; returns -1 on confirm, -2 on back, else 0.
    private static int pagerMove(byte[] pager) {
        // Mask 2 steps forward: past the last row of the page (the shorter last page counts) it
        // moves to row 0 of the next page, and past the last page it wraps to the first.
        if (KeyInput.isPressed(2)) {
            // An empty list ignores movement and returns 0 without looking at confirm or back.
            if (pager[2] <= 0) {
                return 0;
            }
            pager[0]++;
            if (pager[0] > pagerPageSize(pager) - 1) {
                pager[0] = 0;
                pager[1]++;
                if (pager[1] > pager[2] - 1) {
                    pager[1] = 0;
                }
            }
        } else if (KeyInput.isPressed(1)) {
            if (pager[2] <= 0) {
                return 0;
            }
            // Mask 1 steps back: from row 0 it goes to the last row of the previous page, and from
            // the first page it wraps to the last item of the last page.
            pager[0]--;
            if (pager[0] < 0) {
                pager[1]--;
                if (pager[1] < 0) {
                    pager[1] = (byte) (pager[2] - 1);
                    pager[0] = (byte) (pager[4] - 1);
                } else {
                    pager[0] = (byte) (pager[3] - 1);
                }
            }
        } else {
            // Confirm and back are read only when neither movement key was pressed this frame.
            if (KeyInput.isPressed(20480)) {
                return -1;
            }
            if (KeyInput.isPressed(8192)) {
                return -2;
            }
        }
        return 0;
    }

    private static byte pagerPageSize(byte[] pager) {
        // Rows on the current page: the stored last-page size on the final page, perPage
        // elsewhere.
        if (pager[1] == pager[2] - 1) {
            return pager[4];
        }
        return pager[3];
    }

    private static byte pagerIndex(byte[] pager) {
        // Absolute item index, e.g. page 2, 3 per page, row 1 gives 7; it is a byte, so lists must
        // stay within 127 items.
        return (byte) (pager[1] * pager[3] + pager[0]);
    }

    /**
     * Draws the visible page of strings into rects, one [id, x, y, width, height] rectangle per
     * row, then the scroll cursor on scrollRect. The pager's style byte picks the columns: style 1
     * draws only column 0, styles 2 and 3 also draw column 1 right-aligned. The cursor row gets
     * frameId behind it and outlined text; other rows get subFrame (skipped when -1) and plain
     * white text. Nothing is drawn for an empty pager.
     */
    private static final void drawPagedList(Graphics graphics, byte[] pager, String[][] strings, int[][] rects, int[] scrollRect, int frameId, int subFrame, int cursorIcon) {
        if (pager[2] <= 0) {
            return;
        }
        byte page = pager[1];
        byte perPage = pager[3];
        String leftText = null;
        String rightText = null;
        graphics.setFont(Fonts.smallFont);
        for (int row = 0; row < pager[3]; row++) {
            int[] rect = rects[row];
            int index = perPage * page + row;
            // The last page may be short, so drawing stops at the item count.
            if (index >= pagerTotal(pager)) {
                break;
            }
            if (pager[6] == 1) {
                String text = strings[index][0];
                // Column 0 carries a numeric key before the first space; only the text after it is
                // shown, e.g. "12 name" shows "name". Text without a space is shown whole, because
                // indexOf returns -1.
                leftText = text.substring(text.indexOf(" ") + 1);
            } else if (pager[6] == 2) {
                String text = strings[index][0];
                leftText = text.substring(text.indexOf(" ") + 1);
                rightText = strings[index][1];
            } else if (pager[6] == 3) {
                String text = strings[index][0];
                leftText = text.substring(text.indexOf(" ") + 1);
                rightText = strings[index][1];
            }
            if (row == pager[0]) {
                if (frameId != -1) {
                    drawFrameAt(graphics, frameId, rects[row]);
                }
                if (leftText != null) {
                    // Anchor 20 is TOP|LEFT, and the y term centres one font line in the row: top
                    // + (height - fontHeight) / 2.
                    Collision.drawOutlinedString(graphics, leftText, rect[1] + 3, rect[2] + (rect[4] - graphics.getFont().getHeight()) / 2, 20, 6158336, 0);
                }
                if (rightText != null) {
                    // Anchor 24 is TOP|RIGHT, so column 1 ends 3 pixels inside the row's right
                    // edge.
                    Collision.drawOutlinedString(graphics, rightText, rect[1] + rect[3] - 3, rect[2] + (rect[4] - graphics.getFont().getHeight()) / 2, 24, 6158336, 0);
                }
            } else {
                graphics.setColor(0xFFFFFF);
                if (subFrame != -1) {
                    drawFrameAt(graphics, subFrame, rects[row]);
                }
                if (leftText != null) {
                    graphics.drawString(leftText, rect[1] + 3, rect[2] + (rect[4] - graphics.getFont().getHeight()) / 2, 20);
                }
                if (rightText != null) {
                    graphics.drawString(rightText, rect[1] + rect[3] - 3, rect[2] + (rect[4] - graphics.getFont().getHeight()) / 2, 24);
                }
            }
        }
        drawPagerCursor(graphics, pager, scrollRect, cursorIcon);
    }

    private static final void drawPagerCursor(Graphics graphics, byte[] pager, int[] track, int icon) {
        // Places icon on a scroll track in proportion to the cursor's item index: y = top + index
        // * trackHeight / (total - 1). Example: 7 items, index 3, track height 60 gives top + 30.
        // A single item stays at the top, which also keeps the division away from zero.
        if (pager[2] <= 0) {
            return;
        }
        byte cursorRow = pager[0];
        byte page = pager[1];
        byte perPage = pager[3];
        byte total = (byte) pagerTotal(pager);
        int cursorIndex = perPage * page + cursorRow;
        // The icon is centred horizontally on the track; drawFrameAt with zero width and height
        // draws at exactly this point.
        int centerX = track[1] + track[3] / 2;
        int y = track[2];
        if (total == 1) {
            y += 0;
        } else {
            y += cursorIndex * track[4] / (total - 1);
        }
        drawFrameAt(graphics, icon, new int[]{0, centerX, y, 0, 0});
    }

    // selector layout: [cursor, count, orientation]
    private static void resetPager(byte[] pager, int count, int orientation) {
        // Selector for menus whose entries all fit on one screen, laid out as [cursor, count,
        // orientation].
        pager[0] = 0;
        pager[1] = (byte) count;
        pager[2] = (byte) orientation;
    }

    private static int pollPagerKeys(byte[] pager) {
        int result = 0;
        // Orientation 0 moves with masks 4 and 8, orientation 1 with masks 1 and 2; both
        // directions wrap, e.g. stepping back from 0 in a five-entry list gives 4.
        if ((pager[2] == 0 && KeyInput.isPressed(4)) || (pager[2] == 1 && KeyInput.isPressed(1))) {
            pager[0] = --pager[0] < 0 ? (byte) (pager[1] - 1) : pager[0];
        }
        if ((pager[2] == 0 && KeyInput.isPressed(8)) || (pager[2] == 1 && KeyInput.isPressed(2))) {
            pager[0] = ++pager[0] > pager[1] - 1 ? (byte) 0 : pager[0];
        }
        // Confirm (-1) and back (-2) are reported even in a frame that also moved the cursor;
        // confirm wins when both are pressed.
        if (KeyInput.isPressed(20480)) {
            result = -1;
        } else if (KeyInput.isPressed(8192)) {
            result = -2;
        }
        return result;
    }

    // === Initialization ===

    public static final void init() {
        // Order matters: readDataInfo fills frameTable and sceneTable, which buildFrameMap then
        // walks.
        readDataInfo("uidata_7370.bin");
        currentScreen = -1;
        // Clears every stack slot; stackTop keeps its current value.
        for (int i = screenStack.length - 1; i >= 0; i--) {
            screenStack[i] = -1;
        }
        buildFrameMap();
    }

    public static final void loadImages() {
        // Decodes each picture the resource lists into images; indexes it does not list stay null.
        byte[][] pictures = readPicInfo("uires.bin");
        for (int i = 0; i < pictures.length; i++) {
            if (pictures[i] != null) {
                images[i] = Image.createImage(pictures[i], 0, pictures[i].length);
            }
        }
    }

    private static int[][] lookupFrame(int id) {
        // Returns null for a frame with no layout-only parts, since buildFrameMap stores only
        // frames that have some.
        return (int[][]) frameMap.get(String.valueOf(id));
    }

    private static void buildFrameMap() {
        // Layout-only rows in frameTable have a negative first column; they are gathered by row
        // index so each leaf entry is tested with one lookup. With none, frameMap stays empty and
        // every lookupFrame returns null.
        frameMap = new Hashtable();
        Hashtable linkageFrames = new Hashtable();
        for (int i = 0; i < frameTable.length; i++) {
            if (frameTable[i][0] < 0) {
                linkageFrames.put(String.valueOf(i), frameTable[i]);
            }
        }
        if (linkageFrames.size() == 0) {
            return;
        }
        for (int sceneIdx = 0; sceneIdx < sceneTable.length; sceneIdx++) {
            for (int stateIdx = 0; stateIdx < sceneTable[sceneIdx].length; stateIdx++) {
                for (int frameIdx = 0; frameIdx < sceneTable[sceneIdx][stateIdx].length; frameIdx++) {
                    Vector segmentVector = new Vector();
                    int segRows = sceneTable[sceneIdx][stateIdx][frameIdx].length / 3;
                    if (segRows == 0) {
                        segRows = 1;
                    }
                    for (int seg = 0; seg < segRows; seg++) {
                        // Column 0 of each triple names the frameTable row; rows that are not
                        // layout-only are skipped, and the rest become rectangles in leaf order.
                        String id = String.valueOf(sceneTable[sceneIdx][stateIdx][frameIdx][seg * 3]);
                        if (!linkageFrames.containsKey(id)) continue;
                        short[] linkage = (short[]) linkageFrames.get(id);
                        // Layout rows keep the rectangle id in index 0 and width and height in
                        // indexes 4 and 5.
                        short lw = linkage[4];
                        short lh = linkage[5];
                        // Offsets are from the frame centre; subtracting half the size and adding
                        // 120,160 gives a top-left corner on the 240x320 screen. Example: offset
                        // (0, -100), size 200x30 gives x 20, y 45.
                        short ox = sceneTable[sceneIdx][stateIdx][frameIdx][seg * 3 + 1];
                        short oy = sceneTable[sceneIdx][stateIdx][frameIdx][seg * 3 + 2];
                        // rect entry: [id, x, y, width, height]
                        segmentVector.addElement(new int[]{
                            linkage[0],
                            ox - (lw >> 1) + 120,
                            oy - (lh >> 1) + 160,
                            lw, lh
                        });
                    }
                    if (segmentVector.size() != 0) {
                        int[][] parts = new int[segmentVector.size()][5];
                        int cnt = 0;
                        for (int j = 0; cnt < parts.length; cnt++, j++) {
                            parts[cnt] = (int[]) segmentVector.elementAt(j);
                        }
                        // The key packs the three indexes, e.g. scene 2, state 1, frame 0 gives
                        // 131328, the id drawEquipScreen looks up.
                        frameMap.put(String.valueOf(sceneIdx << 16 | stateIdx << 8 | frameIdx), parts);
                    }
                }
            }
        }
    }

    public static final void drawFrame(Graphics graphics, int id, int x, int y) {
        // Unpacks id into scene, state and frame, one byte each; e.g. 327686 gives scene 5, state
        // 0, frame 6. Each leaf triple is a frameTable row and an offset from the given centre
        // point.
        int group = id >> 16 & 0xFF;
        int sub = id >> 8 & 0xFF;
        int frame = id >> 0 & 0xFF;
        int baseX = x;
        int baseY = y;
        short[] data = sceneTable[group][sub][frame];
        int length = data.length;
        int pos = 0;
        while (pos < length) {
            short part = data[pos++];
            short[] info = frameTable[part];
            // Layout-only rows carry no picture: the two offset shorts are skipped.
            if (info[0] < 0) {
                pos++;
                pos++;
                continue;
            }
            short extra;
            // Rows with an index 5 pass that value to GameWorld.drawPart; shorter rows pass 0.
            if (info.length > 5) {
                extra = info[5];
            } else {
                extra = 0;
            }
            short offX = data[pos++];
            short offY = data[pos++];
            // A missing picture only prints the scene, state and frame; drawPart is still called
            // with the null image.
            if (images[info[0]] == null) {
                System.out.println("UI image=null! subImgID=" + part);
                System.out.println("\tid=" + group + "  state=" + sub + "  frameID=" + frame);
            }
            // Indexes 1 to 4 go to drawPart; indexes 3 and 4 are also the width and height that
            // centre the part on its offset point, drawn with anchor 20 (TOP|LEFT).
            GameWorld.drawPart(graphics, images[info[0]], info[1], info[2], info[3], info[4],
                baseX + offX - (info[3] >> 1), baseY + offY - (info[4] >> 1), 20, extra);
        }
    }

    public static final void drawFrameAt(Graphics graphics, int id, int[] rect) {
        // Draws frame id centred on rect; for mapRect that centre is 120,160, the point
        // buildFrameMap measured from, so a frame drawn through drawFrameCentered lines up with
        // its lookupFrame rectangles.
        drawFrame(graphics, id, rect[1] + (rect[3] >> 1), rect[2] + (rect[4] >> 1));
    }

    public static final void drawFrameCentered(Graphics graphics, int id) {
        drawFrameAt(graphics, id, mapRect);
    }

    public static final void drawConfirmDialog(Graphics graphics, String message, String yesLabel, String noLabel) {
        // Fixed panel at 10,106 sized 220x106 with the message laid out inside it; the yes label
        // sits at its bottom-left (anchor 36, BOTTOM|LEFT) and the no label at its bottom-right
        // (anchor 40, BOTTOM|RIGHT). Null labels are skipped, which turns the dialog into a plain
        // notice.
        Collision.fillTranslucentRect(graphics, 10, 106, 220, 106, -1610283771);
        graphics.setColor(0xFFFFFF);
        Collision.drawScrollText(graphics, message, 15, new int[]{0, 10, 106, 220, 106}, 17);
        if (yesLabel != null) {
            graphics.drawString(yesLabel, 15, 212, 36);
        }
        if (noLabel != null) {
            graphics.drawString(noLabel, 225, 212, 40);
        }
    }

    private static int parseLeadingInt(String text) {
        try {
            // Reads the numeric key before the first space of a row's column 0, e.g. "15 name"
            // gives 15. A non-numeric key prints the exception and yields 0; the text must contain
            // a space, since substring(0, -1) throws StringIndexOutOfBoundsException, which this
            // catch does not cover.
            return Integer.parseInt(text.substring(0, text.indexOf(" ")), 10);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static final String[] vectorToStrings(Vector vector) {
        // Copies a Vector of Strings into an array of the same length and order.
        String[] strings = new String[vector.size()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = (String) vector.elementAt(i);
        }
        return strings;
    }

    public static final String[][] vectorToStringTable(Vector vector) {
        // Turns a Vector of row Vectors into a table, one String[] per row; the outer Vector is
        // emptied afterwards.
        String[][] table = new String[vector.size()][];
        for (int i = 0; i < table.length; i++) {
            table[i] = vectorToStrings((Vector) vector.elementAt(i));
        }
        vector.removeAllElements();
        return table;
    }

    public static final void setPlayer(Player newPlayer) {
        player = newPlayer;
    }

    public static final void redrawCurrent() {
        // Runs the input step, not a draw, of the top screen; with an empty stack currentScreen is
        // -1 and nothing happens.
        dispatchUpdate(currentScreen);
    }

    public static final void drawStack(Graphics graphics) {
        // Draws every stacked screen from the bottom up, so a screen above paints over the ones
        // below; an empty stack draws nothing.
        for (int i = 0; i <= stackTop; i++) {
            dispatchDraw(graphics, screenStack[i]);
        }
    }

    public static final void pushScreen(int i) {
        // If screen i is already on the stack, the stack is cut back to it and the screens above
        // are dropped; otherwise i is pushed. Example: stack [3, 4] and pushScreen(3) leaves [3].
        // Either way the help scroll resets and the screen's enter step runs. Each screen change
        // in this file pops the current screen first, so these moves keep the stack one deep.
        int found = 0;
        int index = 0;
        while (index <= stackTop) {
            if (screenStack[index] != i) {
                index++;
                continue;
            }
            found = 1;
            stackTop = index;
            currentScreen = screenStack[stackTop];
            break;
        }
        if (found == 0) {
            currentScreen = i;
            stackTop++;
            screenStack[stackTop] = currentScreen;
        }
        hudOffsetX = 0;
        dispatchEnter(currentScreen);
    }

    private static void popScreen() {
        // Drops the top screen without running any step for the one below; stackTop never goes
        // under -1.
        stackTop--;
        if (stackTop >= 0) {
            currentScreen = screenStack[stackTop];
            return;
        }
        currentScreen = -1;
        if (stackTop < -1) {
            stackTop = -1;
        }
    }

    private static void refreshStatLabels() {
        // Each value goes under the label with the same index; for instance statValues[1] is
        // stats[4] + "/" + stats[5], such as "80/120", and statValues[4] is player.getGold() with
        // its unit suffix.
        statValues[0] = new StringBuffer().append(player.stats[0]).append("级").toString();
        statValues[1] = new StringBuffer().append(player.stats[4]).append("/").append(player.stats[5]).toString();
        statValues[2] = new StringBuffer().append(player.stats[6]).append("/").append(player.stats[7]).toString();
        statValues[3] = new StringBuffer().append(player.stats[10]).append("/").append(player.stats[24]).toString();
        statValues[4] = new StringBuffer().append(player.getGold()).append("两").toString();
        statValues[5] = new StringBuffer().append(player.stats[8]).append(" ").toString();
        statValues[6] = new StringBuffer().append(player.stats[9]).append(" ").toString();
        statValues[7] = new StringBuffer().append(player.stats[30]).append("").toString();
        statValues[8] = new StringBuffer().append(player.stats[32]).append("%").toString();
    }

    // === Main menu ===

    private static final void resetTitle() {
        // Enter step for the title: restarts the intro animation and sets the GameWorld viewport
        // to the full 240x320 screen.
        titleFrame = 0;
        frameTicks = 0;
        GameWorld.setViewport(0, 0, 240, 320);
    }

    private static final void updateMainMenu() {
        // GameWorld.tickTitle runs every frame, even while a dialog is open.
        GameWorld.tickTitle();
        // Dialogs are checked in the order quit, no save, exit; each returns, so only one is
        // handled per frame and the menu gets no input meanwhile.
        if (quitPending) {
            if (KeyInput.isPressed(20480)) {
                // The title is popped before GameWorld.exitGame runs.
                popScreen();
                GameWorld.exitGame();
                return;
            }
            if (KeyInput.isPressed(8192)) {
                quitPending = false;
            }
            return;
        }
        if (noSavePending) {
            if (KeyInput.isPressed(20480) || KeyInput.isPressed(8192)) {
                noSavePending = false;
            }
            return;
        }
        if (exitPending) {
            if (KeyInput.isPressed(20480) || KeyInput.isPressed(8192)) {
                exitPending = false;
                popScreen();
                GameWorld.setGameState(0);
            }
            return;
        }
        int input = 0;
        // Keys are read only after the intro has reached its last frame; before that input stays
        // 0.
        if (titleFrame == 6) {
            input = pollPagerKeys(titleCursor);
        }
        switch (input) {
            case -1: // confirm
                // Entry actions: 0 starts a new game (state 0), 1 loads slot 0 if it exists, 2
                // opens help (screen 1), 3 opens about (screen 2), 4 opens the quit dialog.
                switch (titleCursor[0]) {
                    case 0:
                        popScreen();
                        GameWorld.setGameState(0);
                        return;
                    case 1:
                        // Save slots are read again on each press, so slot 0's current state
                        // decides between loading and the no-save notice.
                        GameWorld.readSaveSlots();
                        if (GameWorld.saveSlotExists[0]) {
                            popScreen();
                            GameWorld.loadRecord("RMS_GAME", 1);
                            GameWorld.startLoadedGame(0);
                            return;
                        }
                        noSavePending = true;
                        return;
                    case 2:
                        popScreen();
                        pushScreen(1);
                        return;
                    case 3:
                        popScreen();
                        pushScreen(2);
                        return;
                    case 4:
                        quitPending = true;
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    private static final void drawTitle(Graphics graphics) {
        // Clears to black, then draws frame 327680 + titleFrame, i.e. scene 5, state 0, frame
        // titleFrame; the same frame's rectangles place the menu entries, and its last rectangle
        // gets no entry.
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        drawFrameCentered(graphics, 327680 + titleFrame);
        int[][] rects = lookupFrame(327680 + titleFrame);
        if (titleFrame == 6) {
            graphics.setFont(Fonts.smallFont);
            for (int i = 0; i < rects.length - 1; i++) {
                String suffix = "";
                graphics.setColor(highlightColor);
                if (i == titleCursor[0]) {
                    // The cursor frame 328192 (scene 5, state 2, frame 0) is drawn 18 pixels left
                    // of the entry rectangle, and the outlined label moves 9 pixels left with it.
                    drawFrameAt(graphics, 328192, new int[]{rects[i][0], rects[i][1] - 18, rects[i][2], rects[i][3], rects[i][4]});
                    Collision.drawOutlinedString(graphics, new StringBuffer().append(titleMenuItems[i]).append(suffix).toString(), rects[i][1] + rects[i][3] / 2 - 9, rects[i][2] + (rects[i][4] - graphics.getFont().getHeight()) / 2, 17, whiteColor, 0);
                } else {
                    graphics.drawString(new StringBuffer().append(titleMenuItems[i]).append(suffix).toString(), rects[i][1] + rects[i][3] / 2, rects[i][2] + (rects[i][4] - graphics.getFont().getHeight()) / 2, 17);
                }
            }
        } else {
            graphics.setColor(highlightColor);
            graphics.setFont(Fonts.smallFont);
            for (int i = 0; i < rects.length - 1; i++) {
                graphics.drawString(titleMenuItems[i], rects[i][1] + rects[i][3] / 2, rects[i][2] + (rects[i][4] - graphics.getFont().getHeight()) / 2, 17);
            }
        }
        // The intro advances here, in the draw step: one frame every second draw, capped at 6, so
        // the menu becomes usable after twelve draws from a reset.
        frameTicks++;
        if (frameTicks >= 2) {
            titleFrame++;
            if (titleFrame >= 7) {
                titleFrame = 6;
            }
            frameTicks = 0;
        }
        graphics.setColor(0xFFFFFF);
        graphics.setFont(Fonts.smallFont);
        // Soft key caption at the bottom-left corner (anchor 36, BOTTOM|LEFT).
        graphics.drawString("选择", 0, 320, 36);
        if (quitPending) {
            Collision.fillTranslucentRect(graphics, 10, 106, 220, 106, -2143272896);
            graphics.setColor(0xFFFFFF);
            // Anchor 65 is BASELINE|HCENTER, centring the prompt on the screen.
            graphics.drawString("确定退出游戏吗？", 120, 160, 65);
            graphics.drawString("是", 15, 212, 36);
            graphics.drawString("否", 225, 212, 40);
        }
        if (noSavePending) {
            Collision.fillTranslucentRect(graphics, 10, 106, 220, 106, -2143272896);
            graphics.setColor(0xFFFFFF);
            graphics.drawString("没有有效的存档!", 120, 160, 65);
        }
        GameWorld.drawForeground(graphics);
    }

    // === Help ===

    private static final void updateHelpMenu() {
        // Enter step for help: only calls GameWorld.resetKeys.
        GameWorld.resetKeys();
    }

    private static final void updateHelpDetail() {
        int event;
        // Only back is acted on: it returns to the title, whose enter step replays the intro
        // animation.
        switch (event = pollPagerKeys(helpKeys)) {
            case -2: // back
                popScreen();
                pushScreen(0);
                break;
            default:
                break;
        }
    }

    private static final void drawHelpMenu(Graphics graphics) {
        // Frame 0 (scene 0, state 0, frame 0) supplies three rectangles: the game title, the page
        // caption and the text box in rects[2].
        Collision.drawGradient(graphics, new int[]{0, 0, 0, 240, 320}, gradientStart, gradientEnd, true);
        drawFrameCentered(graphics, 0);
        int[][] rects = lookupFrame(0);
        graphics.setColor(0xFFFFFF);
        // The offset starts at the box height and falls by 2 per draw through hudOffsetX; the
        // height drawScrollText returns sets the wrap point.
        int textHeight = Collision.drawScrollText(graphics, "<主菜单操作>&方向键：移动选项&左软键：确定，右软键：返回&<游戏操作>&2,4,6,8键及方向键四方向移动&5键：攻击和对话&3键：跳跃，9键：大招&0键:查看怪物血和名称&*键:使用金疮药&#键:使用百年人参&左软键：调出游戏菜单", rects[2][4] - hudOffsetX, rects[2], 17);
        hudOffsetX += 2;
        // Wraps once the offset has run past box height plus text height; e.g. a 100-pixel box and
        // 300-pixel text wrap when hudOffsetX exceeds 405, after about 203 draws.
        if (hudOffsetX > rects[2][4] + textHeight + 5) {
            hudOffsetX = 0;
        }
        graphics.setColor(15979397);
        graphics.setFont(Fonts.smallFont);
        graphics.drawString("帮助", rects[1][1] + rects[1][3] / 2, rects[1][2] + (rects[1][4] - graphics.getFont().getHeight()) / 2, 17);
        graphics.drawString("刀剑江湖录", rects[0][1] + rects[0][3] / 2, rects[0][2] + (rects[0][4] - graphics.getFont().getHeight()) / 2, 17);
    }

    // === About ===

    private static final void updateAboutMenu() {
        // Enter step for about: only calls GameWorld.resetKeys.
        GameWorld.resetKeys();
    }

    private static final void updateAboutDetail() {
        int event;
        // Only back is acted on, returning to the title and replaying its intro.
        switch (event = pollPagerKeys(aboutKeys)) {
            case -2: // back
                popScreen();
                pushScreen(0);
                break;
            default:
                break;
        }
    }

    private static final void drawAbout(Graphics graphics) {
        Collision.drawGradient(graphics, new int[]{0, 0, 0, 240, 320}, gradientStart, gradientEnd, true);
        drawFrameCentered(graphics, 0);
        int[][] rects = lookupFrame(0);
        graphics.setColor(15979397);
        graphics.drawString("刀剑江湖录", rects[0][1] + rects[0][3] / 2, rects[0][2] + (rects[0][4] - graphics.getFont().getHeight()) / 2, 17);
        graphics.setColor(0xFFFFFF);
        // Scrolls GameWorld.aboutTexts[0] through rects[2] with the same offset and wrap rule as
        // the help text.
        int textHeight = Collision.drawScrollText(graphics, GameWorld.aboutTexts[0], rects[2][4] - hudOffsetX, rects[2], 17);
        hudOffsetX += 2;
        if (hudOffsetX > textHeight + rects[2][4] + 5) {
            hudOffsetX = 0;
        }
        graphics.setColor(15979397);
        graphics.drawString("关于", rects[1][1] + rects[1][3] / 2, rects[1][2] + (rects[1][4] - graphics.getFont().getHeight()) / 2, 17);
    }

    // === Status ===

    private static final void updateStatusPanel() {
        // Enter step for the game menu: rebuilds the stat strings it shows.
        rebuildStatus();
    }

    private static void rebuildStatus() {
        refreshStatLabels();
    }

    // === Game menu ===

    private static final void updateGameMenu() {
        // The return-to-title dialog takes all input while open: confirm closes it, pops the menu
        // and sets game state 2; back only closes it.
        if (confirmPending) {
            if (KeyInput.isPressed(20480)) {
                confirmPending = false;
                popScreen();
                GameWorld.setGameState(2);
                return;
            }
            if (KeyInput.isPressed(8192)) {
                confirmPending = false;
            }
            return;
        }
        int event;
        // Back closes the menu and sets game state 4; confirm maps entries 0 to 4 to screens 4 to
        // 8 and entry 5 to the dialog.
        switch (event = pollPagerKeys(gameMenuCursor)) {
            case -2: // back
                popScreen();
                GameWorld.setGameState(4);
                break;
            case -1: // confirm
                switch (gameMenuCursor[0]) {
                    case 0:
                        popScreen();
                        pushScreen(4);
                        break;
                    case 1:
                        popScreen();
                        pushScreen(5);
                        break;
                    case 2:
                        popScreen();
                        pushScreen(6);
                        break;
                    case 3:
                        popScreen();
                        pushScreen(7);
                        break;
                    case 4:
                        popScreen();
                        pushScreen(8);
                        break;
                    case 5:
                        confirmPending = true;
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    private static final void drawGameMenu(Graphics graphics) {
        Collision.drawGradient(graphics, new int[]{0, 0, 0, 240, 320}, gradientStart, gradientEnd, true);
        // Frame 131072 (scene 2, state 0, frame 0) supplies the rectangles: 0 title, 1 to 6
        // entries, 7 portrait, 8 name, 9 level, 10 to 15 caption/value pairs for statLabels 1 to
        // 3, 16 gold.
        drawFrameCentered(graphics, 131072);
        int[][] rects = lookupFrame(131072);
        int[] rect1 = rects[0];
        graphics.setColor(15979397);
        graphics.setFont(Fonts.smallFont);
        graphics.drawString("刀剑江湖录", rect1[1] + rect1[3] / 2, rect1[2], 17);
        for (int i = 0; i < gameMenuItems.length; i++) {
            int[] rect = rects[i + 1];
            if (i == gameMenuCursor[0]) {
                // Frame 2 marks the selected entry.
                drawFrameAt(graphics, 2, rect);
                graphics.setColor(0xFFFFFF);
            } else {
                graphics.setColor(9101542);
            }
            graphics.drawString(gameMenuItems[i], rect[1] + rect[3] / 2, rect[2] + (rect[4] - graphics.getFont().getHeight()) / 2, 17);
        }
        drawGameMenuHeader(graphics, rects[7]);
        int[] rect2 = rects[8];
        // The name text comes from GameWorld.getLabel with player.stats[19].
        Collision.drawOutlinedString(graphics, GameWorld.getLabel(player.stats[19]), rect2[1] + rect2[3] / 2, rect2[2] + (rect2[4] - graphics.getFont().getHeight()) / 2, 17, 0xFFFFFF, 0);
        int[] rect3 = rects[9];
        graphics.setColor(3190519);
        graphics.drawString(statValues[0], rect3[1] + rect3[3] / 2, rect3[2] + (rect3[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect4 = rects[10];
        graphics.setColor(0xFFFFFF);
        graphics.drawString(statLabels[1], rect4[1] + rect4[3] / 2, rect4[2] + (rect4[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect5 = rects[11];
        graphics.drawString(statValues[1], rect5[1] + rect5[3] / 2, rect5[2] + (rect5[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect6 = rects[12];
        graphics.drawString(statLabels[2], rect6[1] + rect6[3] / 2, rect6[2] + (rect6[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect7 = rects[13];
        graphics.drawString(statValues[2], rect7[1] + rect7[3] / 2, rect7[2] + (rect7[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect8 = rects[14];
        graphics.drawString(statLabels[3], rect8[1] + rect8[3] / 2, rect8[2] + (rect8[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect9 = rects[15];
        graphics.drawString(statValues[3], rect9[1] + rect9[3] / 2, rect9[2] + (rect9[4] - graphics.getFont().getHeight()) / 2, 17);
        graphics.setColor(15979397);
        int[] rect10 = rects[16];
        graphics.drawString(new StringBuffer().append(statLabels[4]).append(statValues[4]).toString(), rect10[1] + rect10[3] / 2, rect10[2] + (rect10[4] - graphics.getFont().getHeight()) / 2, 17);
        if (confirmPending) {
            // The dialog is drawn last so it covers the menu.
            Collision.fillTranslucentRect(graphics, 10, 106, 220, 106, -2143272896);
            graphics.setColor(0xFFFFFF);
            Collision.drawScrollText(graphics, exitPrompt, 20, new int[]{0, 10, 106, 220, 106}, 17);
            graphics.drawString("是", 15, 212, 36);
            graphics.drawString("否", 225, 212, 40);
        }
    }

    private static final void drawSeparator(Graphics graphics, int x1, int x2, int y) {
        // Draws two one-pixel lines in different colours, one just above y and one at y.
        graphics.setColor(8882054);
        graphics.drawLine(x1, y - 1, x2, y - 1);
        graphics.setColor(4605510);
        graphics.drawLine(x1, y, x2, y);
    }

    private static final void drawGameMenuHeader(Graphics graphics, int[] rect) {
        // The sprite set comes from GameWorld.player.attrs[6], not from the player field;
        // animation 5 advances one step per draw through cursorState and is drawn centred on rect,
        // 15 pixels above its bottom.
        short pack = GameWorld.player.attrs[6];
        SpriteSet sprite;
        (sprite = Actor.animPacks[pack]).advanceCursor((short) 5, cursorState);
        sprite.draw(graphics, 5, cursorState[0], rect[1] + (rect[3] >> 1), rect[2] + rect[4] - 15, false);
    }

    // === Equipment ===

    private static final void updateEquipMenu() {
        // Enter step for equipment: builds the tab lists and stat strings.
        buildEquipList();
    }

    private static final void buildEquipList() {
        // player.stats[26] to [29] hold the keys of the equipped items, one per tab; an empty slot
        // shows a space.
        Item item = player.getItem(player.stats[26]);
        equipSlotText[0] = new StringBuffer().append(equipSlotNames[0]).append("：").append(item != null ? item.name : " ").toString();
        Item item1 = player.getItem(player.stats[27]);
        equipSlotText[1] = new StringBuffer().append(equipSlotNames[1]).append("：").append(item1 != null ? item1.name : " ").toString();
        Item item2 = player.getItem(player.stats[28]);
        equipSlotText[2] = new StringBuffer().append(equipSlotNames[2]).append("：").append(item2 != null ? item2.name : " ").toString();
        Item item3 = player.getItem(player.stats[29]);
        equipSlotText[3] = new StringBuffer().append(equipSlotNames[3]).append("：").append(item3 != null ? item3.name : " ").toString();
        Vector weaponList = new Vector();
        Vector armorList = new Vector();
        Vector shoeList = new Vector();
        Vector accessoryList = new Vector();
        // Hashtable.keys gives no fixed order, so row order within a tab can differ between
        // rebuilds.
        Enumeration keys = player.items.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Item entry = (Item) player.items.get(key);
            // Item keys are decimal strings; each row's column 0 starts with the key so
            // parseLeadingInt can recover it.
            int parsed = Integer.parseInt(key);
            Vector row = new Vector();
            if (parsed == player.stats[26] || parsed == player.stats[27] || parsed == player.stats[28] || parsed == player.stats[29]) {
                row.addElement(new StringBuffer().append(key).append(" ").append(entry.name).append("(已装备)").toString());
            } else {
                row.addElement(new StringBuffer().append(key).append(" ").append(entry.name).toString());
            }
            row.addElement(new StringBuffer().append("X").append(String.valueOf(entry.stats[18])).toString());
            row.addElement(entry.describe());
            short typeId;
            // Items sort into tabs by getTypeId 0 to 3; any other type is left out of every tab.
            if ((typeId = entry.getTypeId()) == 0) {
                weaponList.addElement(row);
            } else if (typeId == 1) {
                armorList.addElement(row);
            } else if (typeId == 2) {
                shoeList.addElement(row);
            } else if (typeId == 3) {
                accessoryList.addElement(row);
            }
        }
        equipItems[0] = vectorToStringTable(weaponList);
        equipItems[1] = vectorToStringTable(armorList);
        equipItems[2] = vectorToStringTable(shoeList);
        equipItems[3] = vectorToStringTable(accessoryList);
        // Each pager is resized after the rebuild, keeping its cursor on a real row when items
        // were dropped.
        setPagerCount(groupCursors[0], equipItems[0].length);
        setPagerCount(groupCursors[1], equipItems[1].length);
        setPagerCount(groupCursors[2], equipItems[2].length);
        setPagerCount(groupCursors[3], equipItems[3].length);
        refreshStatLabels();
    }

    private static final void updateEquipSelect() {
        // Three layers, checked in order: a notice, the action pop-up, and browsing; only one runs
        // per frame.
        if (equipMessage) {
            // The drop confirmation: confirm removes selectedItemId from player.items and rebuilds
            // the lists, back only closes it, and any other key leaves it open. Other notices
            // close on any key.
            if (equipMessageId == 1) { // 是否扔掉？
                if (KeyInput.isPressed(20480)) {
                    player.items.remove(String.valueOf(selectedItemId));
                    buildEquipList();
                } else if (!KeyInput.isPressed(8192)) {
                    return;
                }
                equipMessage = false;
            } else if (KeyInput.isAnyPressed()) {
                equipMessage = false;
            }
            return;
        }
        if (equipSelecting) {
            byte group = equipCursor[0];
            // The item under the cursor is read every frame while the pop-up is open.
            byte row = pagerIndex(groupCursors[group]);
            String text = equipItems[group][row][0];
            int itemId = parseLeadingInt(text);
            int event = pollPagerKeys(equipActionCursor);
            // Held movement keys scroll the description 8 pixels per frame within [scrollLimit,
            // 0]; the pop-up selector moves with masks 4 and 8, so the two do not clash.
            if (KeyInput.isHeld(2)) {
                scrollOffset -= 8;
                if (scrollOffset < scrollLimit) {
                    scrollOffset = scrollLimit;
                }
            } else if (KeyInput.isHeld(1)) {
                scrollOffset += 8;
                if (scrollOffset > 0) {
                    scrollOffset = 0;
                }
            }
            switch (event) {
                case -2: // back
                    equipSelecting = false;
                    return;
                case -1: // confirm
                    switch (equipActionCursor[0]) {
                        case 0:
                            // Action 0 unequips an equipped item; for any other item
                            // player.equipItem decides, and false shows notice 2. Both success
                            // paths rebuild the lists.
                            if (canUnequip) {
                                player.unequipItem(itemId);
                                equipSelecting = false;
                                buildEquipList();
                                return;
                            }
                            if (!player.equipItem(itemId)) {
                                equipMessageId = 2;
                                equipMessage = true;
                                equipSelecting = false;
                                return;
                            }
                            equipSelecting = false;
                            buildEquipList();
                            return;
                        case 1:
                            // Action 1 never drops straight away: equipped items show notice 0,
                            // others show the drop confirmation, notice 1.
                            equipMessageId = canUnequip ? 0 : 1;
                            equipMessage = true;
                            equipSelecting = false;
                            return;
                    }
                    return;
            }
            return;
        }
        // Browsing: the tab selector is polled first and its confirm/back result ignored; the
        // pager of the chosen tab then supplies movement, confirm and back.
        pollPagerKeys(equipCursor);
        selectedGroup = equipCursor[0];
        int pagerResult;
        switch (pagerResult = pagerMove(groupCursors[selectedGroup])) {
            case -2: // back
                // Back returns to the game menu (screen 3), whose enter step refreshes the stats.
                popScreen();
                pushScreen(3);
                return;
            case -1: // confirm
                // The pop-up opens only when the tab has rows; the scroll pair is reset on every
                // confirm.
                if (groupCursors[selectedGroup][2] > 0) {
                    equipSelecting = true;
                    String[] pick = equipItems[selectedGroup][pagerIndex(groupCursors[selectedGroup])];
                    selectedItemId = parseLeadingInt(pick[0]);
                    if (selectedItemId != player.stats[26] && selectedItemId != player.stats[27]
                            && selectedItemId != player.stats[29] && selectedItemId != player.stats[28]) {
                        canUnequip = false;
                    } else {
                        canUnequip = true;
                    }
                }
                scrollLimit = 0;
                scrollOffset = 0;
                return;
        }
    }

    private static final void drawEquipScreen(Graphics graphics) {
        Collision.drawGradient(graphics, new int[]{0, 0, 0, 240, 320}, gradientStart, gradientEnd, true);
        // Frame 131328 (scene 2, state 1, frame 0): 0 title, 1 to 12 caption/value pairs, 13 to 16
        // tabs, 17 item picture, 18 to 20 list rows, 21 scroll track, 22 gold.
        int[][] rects = lookupFrame(131328);
        drawFrameCentered(graphics, 131328);
        Item item = null;
        int[] rect2 = rects[0];
        graphics.setColor(15979397);
        graphics.setFont(Fonts.smallFont);
        graphics.drawString("刀剑江湖录", rect2[1] + rect2[3] / 2, rect2[2] + (rect2[4] - graphics.getFont().getHeight()) / 2, 17);
        graphics.setColor(0xFFFFFF);
        int[] rect3 = rects[1];
        graphics.drawString(statLabels[1], rect3[1] + rect3[3] / 2, rect3[2] + (rect3[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect4 = rects[2];
        graphics.drawString(statValues[1], rect4[1] + rect4[3] / 2, rect4[2] + (rect4[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect5 = rects[3];
        graphics.drawString(statLabels[2], rect5[1] + rect5[3] / 2, rect5[2] + (rect5[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect6 = rects[4];
        graphics.drawString(statValues[2], rect6[1] + rect6[3] / 2, rect6[2] + (rect6[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect7 = rects[5];
        graphics.drawString(statLabels[5], rect7[1] + rect7[3] / 2, rect7[2] + (rect7[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect8 = rects[6];
        graphics.drawString(statValues[5], rect8[1] + rect8[3] / 2, rect8[2] + (rect8[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect9 = rects[7];
        graphics.drawString(statLabels[6], rect9[1] + rect9[3] / 2, rect9[2] + (rect9[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect10 = rects[8];
        graphics.drawString(statValues[6], rect10[1] + rect10[3] / 2, rect10[2] + (rect10[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect11 = rects[9];
        graphics.drawString(statLabels[7], rect11[1] + rect11[3] / 2, rect11[2] + (rect11[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect12 = rects[10];
        graphics.drawString(statValues[7], rect12[1] + rect12[3] / 2, rect12[2] + (rect12[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect13 = rects[11];
        graphics.drawString(statLabels[8], rect13[1] + rect13[3] / 2, rect13[2] + (rect13[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect14 = rects[12];
        graphics.drawString(statValues[8], rect14[1] + rect14[3] / 2, rect14[2] + (rect14[4] - graphics.getFont().getHeight()) / 2, 17);
        for (int i = 0; i < equipSlotNames.length; i++) {
            int[] rect15 = rects[13 + i];
            if (i == equipCursor[0]) {
                drawFrameAt(graphics, 131333, rect15);
                Collision.drawOutlinedString(graphics, equipSlotNames[i], rect15[1] + rect15[3] / 2, rect15[2] + (rect15[4] - graphics.getFont().getHeight()) / 2, 17, 0xFFFFFF, 0);
            } else {
                graphics.setColor(10393493);
                graphics.drawString(equipSlotNames[i], rect15[1] + rect15[3] / 2, rect15[2] + (rect15[4] - graphics.getFont().getHeight()) / 2, 17);
            }
        }
        byte group = equipCursor[0];
        String[][] entries = equipItems[group];
        int[] rect16 = rects[17];
        if (entries.length != 0) {
            // The picture is frame 256 + item.stats[15] (scene 0, state 1); the row's key must
            // still be in player.items.
            item = player.getItem(parseLeadingInt(entries[pagerIndex(groupCursors[group])][0]));
            drawFrameAt(graphics, 256 + item.stats[15], rect16);
        }
        drawPagedList(graphics, groupCursors[group], equipItems[group], new int[][]{rects[18], rects[19], rects[20]}, rects[21], 131334, -1, 3);
        int slot;
        // Tabs 0 to 3 map to player.stats[26] to [29], the item now worn in that slot, for the
        // comparison marks.
        switch (group) {
            case 0: slot = 26; break;
            case 1: slot = 27; break;
            case 2: slot = 28; break;
            default: slot = 29; break;
        }
        Item item1 = player.getItem(player.stats[slot]);
        if (item != null) {
            int[] rect20;
            rect20 = rects[1];
            // For each stat row, frame 8 marks the candidate as higher than the worn item (or
            // positive when the slot is empty) and frame 7 marks it lower; equal values get no
            // mark. Rows 1, 3, 5, 7, 9 and 11 compare item stats 7, 8, 0, 1, 9 and 10.
            if (item1 == null && item.stats[7] > 0 || item1 != null && item.stats[7] > item1.stats[7]) {
                drawFrameAt(graphics, 8, new int[]{0, rect20[1] + rect20[3] + 6, rect20[2] + rect20[4] / 2, 0, 0});
            } else if (item1 != null && item.stats[7] < item1.stats[7]) {
                drawFrameAt(graphics, 7, new int[]{0, rect20[1] + rect20[3] + 6, rect20[2] + rect20[4] / 2, 0, 0});
            }
            rect20 = rects[3];
            if (item1 == null && item.stats[8] > 0 || item1 != null && item.stats[8] > item1.stats[8]) {
                drawFrameAt(graphics, 8, new int[]{0, rect20[1] + rect20[3] + 6, rect20[2] + rect20[4] / 2, 0, 0});
            } else if (item1 != null && item.stats[8] < item1.stats[8]) {
                drawFrameAt(graphics, 7, new int[]{0, rect20[1] + rect20[3] + 6, rect20[2] + rect20[4] / 2, 0, 0});
            }
            rect20 = rects[5];
            if (item1 == null && item.stats[0] > 0 || item1 != null && item.stats[0] > item1.stats[0]) {
                drawFrameAt(graphics, 8, new int[]{0, rect20[1] + rect20[3] + 6, rect20[2] + rect20[4] / 2, 0, 0});
            } else if (item1 != null && item.stats[0] < item1.stats[0]) {
                drawFrameAt(graphics, 7, new int[]{0, rect20[1] + rect20[3] + 6, rect20[2] + rect20[4] / 2, 0, 0});
            }
            rect20 = rects[7];
            if (item1 == null && item.stats[1] > 0 || item1 != null && item.stats[1] > item1.stats[1]) {
                drawFrameAt(graphics, 8, new int[]{0, rect20[1] + rect20[3] + 6, rect20[2] + rect20[4] / 2, 0, 0});
            } else if (item1 != null && item.stats[1] < item1.stats[1]) {
                drawFrameAt(graphics, 7, new int[]{0, rect20[1] + rect20[3] + 6, rect20[2] + rect20[4] / 2, 0, 0});
            }
            rect20 = rects[9];
            if (item1 == null && item.stats[9] > 0 || item1 != null && item.stats[9] > item1.stats[9]) {
                drawFrameAt(graphics, 8, new int[]{0, rect20[1] + rect20[3] + 6, rect20[2] + rect20[4] / 2, 0, 0});
            } else if (item1 != null && item.stats[9] < item1.stats[9]) {
                drawFrameAt(graphics, 7, new int[]{0, rect20[1] + rect20[3] + 6, rect20[2] + rect20[4] / 2, 0, 0});
            }
            rect20 = rects[11];
            if (item1 == null && item.stats[10] > 0 || item1 != null && item.stats[10] > item1.stats[10]) {
                drawFrameAt(graphics, 8, new int[]{0, rect20[1] + rect20[3] + 6, rect20[2] + rect20[4] / 2, 0, 0});
            } else if (item1 != null && item.stats[10] < item1.stats[10]) {
                drawFrameAt(graphics, 7, new int[]{0, rect20[1] + rect20[3] + 6, rect20[2] + rect20[4] / 2, 0, 0});
            }
        }
        int[] rect15 = rects[22];
        graphics.setColor(15979397);
        graphics.drawString(new StringBuffer().append(statLabels[4]).append(statValues[4]).toString(), rect15[1] + rect15[3] / 2, rect15[2] + (rect15[4] - graphics.getFont().getHeight()) / 2, 17);
        if (equipSelecting) {
            // Pop-up frame 131335 (scene 2, state 1, frame 7): rects16[0] is the panel, 1 and 2
            // the action buttons, 3 the description box.
            int[][] rects16 = lookupFrame(131335);
            Collision.drawGradient(graphics, rects16[0], gradientStart, gradientEnd, true);
            drawFrameCentered(graphics, 131335);
            // Button 0 reads unequip for an equipped item and equip otherwise, matching canUnequip
            // in the update step.
            String[] actions = new String[]{"脱掉", "扔掉"};
            if (!canUnequip) {
                actions[0] = "装备";
            }
            for (int i = 0; i < actions.length; i++) {
                int[] rect17 = rects16[1 + i];
                if (i == equipActionCursor[0]) {
                    drawFrameAt(graphics, 131333, rect17);
                    Collision.drawOutlinedString(graphics, actions[i], rect17[1] + rect17[3] / 2, rect17[2] + (rect17[4] - graphics.getFont().getHeight()) / 2, 17, 0xFFFFFF, 0);
                } else {
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString(actions[i], rect17[1] + rect17[3] / 2, rect17[2] + (rect17[4] - graphics.getFont().getHeight()) / 2, 17);
                }
            }
            int[] rect18 = rects16[3];
            graphics.setColor(0xFFFFFF);
            graphics.setFont(Fonts.smallFont);
            int textHeight;
            // When the text is taller than the box, frame 7 goes at the box's bottom edge at the
            // start offset, frame 8 at its top edge at the limit, and both in between. scrollLimit
            // becomes box height minus text height; e.g. an 80-pixel box with 200 pixels of text
            // gives -120, reached after 15 frames of held scrolling.
            if ((textHeight = Collision.drawScrollText(graphics, equipItems[equipCursor[0]][pagerIndex(groupCursors[equipCursor[0]])][2], scrollOffset, rect18, 17)) > rect18[4]) {
                if (scrollOffset == 0) {
                    drawFrameAt(graphics, 7, new int[]{0, rect18[1] + rect18[3], rect18[2] + rect18[4], 1, 1});
                } else if (scrollOffset == rect18[4] - textHeight) {
                    drawFrameAt(graphics, 8, new int[]{0, rect18[1] + rect18[3], rect18[2], 1, 1});
                } else {
                    drawFrameAt(graphics, 7, new int[]{0, rect18[1] + rect18[3], rect18[2] + rect18[4], 1, 1});
                    drawFrameAt(graphics, 8, new int[]{0, rect18[1] + rect18[3], rect18[2], 1, 1});
                }
                scrollLimit = rect18[4] - textHeight;
            }
        }
        // Notice overlay drawn last; only the drop confirmation (notice 1) shows yes and no.
        if (equipMessage) {
            Collision.fillTranslucentRect(graphics, 10, 106, 220, 106, -2143272896);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(equipMessages[equipMessageId], 120, 160, 65);
            if (equipMessageId == 1) {
                graphics.drawString("是", 15, 212, 36);
                graphics.drawString("否", 225, 212, 40);
            }
        }
    }

    // === Potion/Other ===

    private static final void updatePotionMenu() {
        // Enter step for items: builds both tabs and the stat strings.
        buildItemLists();
    }

    private static final void buildItemLists() {
        Vector potionList = new Vector();
        Vector otherList = new Vector();
        // Tab 0 lists each index of player.skillCounts above 0, named and described by
        // Item.consumableInfo[i]; the row key is the index itself.
        for (int i = 0; i < player.skillCounts.length; i++) {
            if (player.skillCounts[i] > 0) {
                Vector row = new Vector();
                row.addElement(new StringBuffer().append(String.valueOf(i)).append(" ").append(Item.consumableInfo[i][0]).toString());
                row.addElement(new StringBuffer().append("X").append(player.skillCounts[i]).toString());
                row.addElement(new StringBuffer().append("<").append(Item.consumableInfo[i][0]).append(">&").append(Item.consumableInfo[i][1]).toString());
                potionList.addElement(row);
            }
        }
        // Tab 1 lists each index of player.skillSlots above 0, with Item.itemDescriptions[i] and
        // the plain count.
        for (int i = 0; i < player.skillSlots.length; i++) {
            if (player.skillSlots[i] > 0) {
                Vector row = new Vector();
                row.addElement(new StringBuffer().append(String.valueOf(i)).append(" ").append(Item.itemDescriptions[i][0]).toString());
                row.addElement(String.valueOf(player.skillSlots[i]));
                row.addElement(new StringBuffer().append("<").append(Item.itemDescriptions[i][0]).append(">&").append(Item.itemDescriptions[i][1]).toString());
                otherList.addElement(row);
            }
        }
        potionItems[0] = vectorToStringTable(potionList);
        potionItems[1] = vectorToStringTable(otherList);
        // Pagers are resized after every rebuild, so using up the last of an item keeps the cursor
        // in range.
        setPagerCount(potionPagers[0], potionItems[0].length);
        setPagerCount(potionPagers[1], potionItems[1].length);
        refreshStatLabels();
    }

    private static final void updatePotionSelect() {
        // Tab 0 pop-up: action 0 calls player.useSkill with the row key and rebuilds the lists;
        // action 1 or back closes it. selectedGroup is 0 here, since only tab 0 opens this pop-up.
        if (potionUsing) {
            int event = pollPagerKeys(otherCursor);
            if (KeyInput.isHeld(2)) {
                scrollOffset -= 8;
                if (scrollOffset < scrollLimit) {
                    scrollOffset = scrollLimit;
                }
            } else if (KeyInput.isHeld(1)) {
                scrollOffset += 8;
                if (scrollOffset > 0) {
                    scrollOffset = 0;
                }
            }
            switch (event) {
                case -2: // back
                    potionUsing = false;
                    return;
                case -1: // confirm
                    switch (otherCursor[0]) {
                        case 0:
                            int id = parseLeadingInt(potionItems[0][pagerIndex(potionPagers[selectedGroup])][0]);
                            player.useSkill(id);
                            buildItemLists();
                            potionUsing = false;
                            return;
                        case 1:
                            potionUsing = false;
                            return;
                    }
                    return;
            }
            return;
        }
        if (otherUsing) {
            // Tab 1 pop-up: action 0 only sets otherMessage; action 1 or back closes it.
            int event = pollPagerKeys(otherCursor);
            if (KeyInput.isHeld(2)) {
                scrollOffset -= 8;
                if (scrollOffset < scrollLimit) {
                    scrollOffset = scrollLimit;
                }
            } else if (KeyInput.isHeld(1)) {
                scrollOffset += 8;
                if (scrollOffset > 0) {
                    scrollOffset = 0;
                }
            }
            switch (event) {
                case -2: // back
                    otherUsing = false;
                    return;
                case -1: // confirm
                    switch (otherCursor[0]) {
                        case 0:
                            otherMessage = true;
                            otherUsing = false;
                            return;
                        case 1:
                            otherUsing = false;
                            return;
                    }
                    return;
            }
            return;
        }
        if (otherMessage) {
            // Any key closes the message.
            if (KeyInput.isAnyPressed()) {
                otherMessage = false;
            }
            return;
        }
        // Browsing works like the equipment screen: tab selector first, then the chosen tab's
        // pager; back returns to the game menu.
        pollPagerKeys(potionCursor);
        selectedGroup = potionCursor[0];
        int pagerResult;
        switch (pagerResult = pagerMove(potionPagers[selectedGroup])) {
            case -2: // back
                popScreen();
                pushScreen(3);
                return;
            case -1: // confirm
                // Confirm opens the pop-up matching the tab, only when the tab has rows, and
                // resets the scroll pair.
                if (potionItems[selectedGroup].length > 0) {
                    if (selectedGroup == 0) {
                        potionUsing = true;
                    } else {
                        otherUsing = true;
                    }
                    scrollOffset = 0;
                    scrollLimit = 0;
                    return;
                }
        }
    }

    private static final void drawPotionScreen(Graphics graphics) {
        Collision.drawGradient(graphics, new int[]{0, 0, 0, 240, 320}, gradientStart, gradientEnd, true);
        // Frame 131584 (scene 2, state 2, frame 0): 0 title, 1 to 12 caption/value pairs, 13 and
        // 14 tabs, 15 picture, 16 to 18 rows, 19 track, 20 gold.
        int[][] rects = lookupFrame(131584);
        drawFrameCentered(graphics, 131584);
        int[] rect1 = rects[0];
        graphics.setColor(15979397);
        graphics.setFont(Fonts.smallFont);
        graphics.drawString("刀剑江湖录", rect1[1] + rect1[3] / 2, rect1[2] + (rect1[4] - graphics.getFont().getHeight()) / 2, 17);
        graphics.setColor(0xFFFFFF);
        int[] rect2 = rects[1];
        graphics.drawString(statLabels[1], rect2[1] + rect2[3] / 2, rect2[2] + (rect2[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect3 = rects[2];
        graphics.drawString(statValues[1], rect3[1] + rect3[3] / 2, rect3[2] + (rect3[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect4 = rects[3];
        graphics.drawString(statLabels[2], rect4[1] + rect4[3] / 2, rect4[2] + (rect4[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect5 = rects[4];
        graphics.drawString(statValues[2], rect5[1] + rect5[3] / 2, rect5[2] + (rect5[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect6 = rects[5];
        graphics.drawString(statLabels[5], rect6[1] + rect6[3] / 2, rect6[2] + (rect6[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect7 = rects[6];
        graphics.drawString(statValues[5], rect7[1] + rect7[3] / 2, rect7[2] + (rect7[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect8 = rects[7];
        graphics.drawString(statLabels[6], rect8[1] + rect8[3] / 2, rect8[2] + (rect8[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect9 = rects[8];
        graphics.drawString(statValues[6], rect9[1] + rect9[3] / 2, rect9[2] + (rect9[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect10 = rects[9];
        graphics.drawString(statLabels[7], rect10[1] + rect10[3] / 2, rect10[2] + (rect10[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect11 = rects[10];
        graphics.drawString(statValues[7], rect11[1] + rect11[3] / 2, rect11[2] + (rect11[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect12 = rects[11];
        graphics.drawString(statLabels[8], rect12[1] + rect12[3] / 2, rect12[2] + (rect12[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect13 = rects[12];
        graphics.drawString(statValues[8], rect13[1] + rect13[3] / 2, rect13[2] + (rect13[4] - graphics.getFont().getHeight()) / 2, 17);
        for (int i = 0; i < potionMenuItems.length; i++) {
            int[] rect14 = rects[13 + i];
            if (i == potionCursor[0]) {
                drawFrameAt(graphics, 2, rect14);
                Collision.drawOutlinedString(graphics, potionMenuItems[i], rect14[1] + rect14[3] / 2, rect14[2] + (rect14[4] - graphics.getFont().getHeight()) / 2, 17, 0xFFFFFF, 0);
            } else {
                graphics.setColor(10393493);
                graphics.drawString(potionMenuItems[i], rect14[1] + rect14[3] / 2, rect14[2] + (rect14[4] - graphics.getFont().getHeight()) / 2, 17);
            }
        }
        byte group = potionCursor[0];
        if (potionItems[group].length != 0) {
            // Only tab 0 gets a picture: frame 512 + key, i.e. scene 0, state 2, frame key.
            int id = parseLeadingInt(potionItems[group][pagerIndex(potionPagers[group])][0]);
            if (group == 0) {
                drawFrameAt(graphics, 512 + id, rects[15]);
            }
            drawPagedList(graphics, potionPagers[group], potionItems[group], new int[][]{rects[16], rects[17], rects[18]}, rects[19], 131334, -1, 3);
        }
        int[] rect15 = rects[20];
        graphics.setColor(15979397);
        graphics.drawString(new StringBuffer().append(statLabels[4]).append(statValues[4]).toString(), rect15[1] + rect15[3] / 2, rect15[2] + (rect15[4] - graphics.getFont().getHeight()) / 2, 17);
        // Both pop-ups share frame 131335 and otherCursor; the description comes from column 2 of
        // the current row, and its scroll marks and scrollLimit follow the equipment pop-up rules.
        if (potionUsing || otherUsing) {
            int[][] rects15 = lookupFrame(131335);
            Collision.drawGradient(graphics, rects15[0], gradientStart, gradientEnd, true);
            drawFrameCentered(graphics, 131335);
            String[] actions = new String[]{"使用", "返回"};
            for (int i = 0; i < actions.length; i++) {
                int[] rect16 = rects15[1 + i];
                if (i == otherCursor[0]) {
                    drawFrameAt(graphics, 131333, rect16);
                    Collision.drawOutlinedString(graphics, actions[i], rect16[1] + rect16[3] / 2, rect16[2] + (rect16[4] - graphics.getFont().getHeight()) / 2, 17, 0xFFFFFF, 0);
                } else {
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString(actions[i], rect16[1] + rect16[3] / 2, rect16[2] + (rect16[4] - graphics.getFont().getHeight()) / 2, 17);
                }
            }
            int[] rect17 = rects15[3];
            int textHeight;
            if ((textHeight = Collision.drawScrollText(graphics, potionItems[group][pagerIndex(potionPagers[group])][2], scrollOffset, rect17, 17)) > rect17[4]) {
                if (scrollOffset == 0) {
                    drawFrameAt(graphics, 7, new int[]{0, rect17[1] + rect17[3], rect17[2] + rect17[4], 1, 1});
                } else if (scrollOffset == rect17[4] - textHeight) {
                    drawFrameAt(graphics, 8, new int[]{0, rect17[1] + rect17[3], rect17[2], 1, 1});
                } else {
                    drawFrameAt(graphics, 7, new int[]{0, rect17[1] + rect17[3], rect17[2] + rect17[4], 1, 1});
                    drawFrameAt(graphics, 8, new int[]{0, rect17[1] + rect17[3], rect17[2], 1, 1});
                }
                scrollLimit = rect17[4] - textHeight;
            }
        }
    }

    // === Skill ===

    private static final void updateSkillMenu() {
        // Enter step for skills: rebuilds the stat strings and starts in description mode with
        // skillLocked cleared.
        refreshSkills();
        skillLocked = false;
    }

    private static final void refreshSkills() {
        refreshStatLabels();
    }

    private static final void updateSkillSelect() {
        // Notices come first and each closes on any key; then the description pop-up, which closes
        // on confirm or back and otherwise scrolls.
        if (skillMaxed) {
            if (KeyInput.isAnyPressed()) {
                skillMaxed = false;
            }
            return;
        }
        if (skillNotLearned) {
            if (KeyInput.isAnyPressed()) {
                skillNotLearned = false;
            }
            return;
        }
        if (skillNoPoints) {
            if (KeyInput.isAnyPressed()) {
                skillNoPoints = false;
            }
            return;
        }
        if (skillLevelSelect) {
            if (KeyInput.isPressed(20480) || KeyInput.isPressed(8192)) {
                skillLevelSelect = false;
                return;
            }
            if (KeyInput.isHeld(2)) {
                scrollOffset -= 8;
                if (scrollOffset < scrollLimit) {
                    scrollOffset = scrollLimit;
                    return;
                }
            } else if (KeyInput.isHeld(1)) {
                scrollOffset += 8;
                if (scrollOffset > 0) {
                    scrollOffset = 0;
                }
            }
            return;
        }
        int event = pollPagerKeys(skillCursor);
        // Masks 8 and 4 switch upgrade mode; they are read in the same frame as the selector,
        // which moves with masks 1 and 2.
        if (KeyInput.isPressed(8)) {
            skillLocked = true;
        }
        if (KeyInput.isPressed(4)) {
            skillLocked = false;
        }
        byte skill = skillCursor[0];
        switch (event) {
            case -2: // back
                popScreen();
                pushScreen(3);
                break;
            case -1: // confirm
                if (skillLocked) {
                    // Upgrade: player.useScroll decides; when it refuses, the notice is picked in
                    // this order: not learned, no points left in stats[25], level 9 or more. If
                    // none applies nothing is shown.
                    if (player.useScroll(skill)) {
                        refreshSkills();
                        return;
                    }
                    if (!Item.isBookLearned(skill)) {
                        skillNotLearned = true;
                        return;
                    }
                    if (player.stats[25] <= 0) {
                        skillNoPoints = true;
                        return;
                    }
                    if (Item.getBookLevel(skill) >= 9) {
                        skillMaxed = true;
                        return;
                    }
                } else {
                    // Description mode opens the pop-up with the scroll pair reset.
                    skillLevelSelect = true;
                    scrollOffset = 0;
                    scrollLimit = 0;
                }
                break;
        }
    }

    private static final void drawSkillScreen(Graphics graphics) {
        Collision.drawGradient(graphics, new int[]{0, 0, 0, 240, 320}, gradientStart, gradientEnd, true);
        // Frame 132096 (scene 2, state 4, frame 0): 0 title, 1 to 12 caption/value pairs, 13
        // onward upgrade markers, 19 + 2i name and 20 + 2i level of skill i, 31 points caption, 32
        // points, 33 gold.
        int[][] rects = lookupFrame(132096);
        drawFrameCentered(graphics, 132096);
        int[] rect1 = rects[0];
        graphics.setColor(15979397);
        graphics.setFont(Fonts.smallFont);
        graphics.drawString("刀剑江湖录", rect1[1] + rect1[3] / 2, rect1[2] + (rect1[4] - graphics.getFont().getHeight()) / 2, 17);
        graphics.setColor(0xFFFFFF);
        int[] rect2 = rects[1];
        graphics.drawString(statLabels[1], rect2[1] + rect2[3] / 2, rect2[2] + (rect2[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect3 = rects[2];
        graphics.drawString(statValues[1], rect3[1] + rect3[3] / 2, rect3[2] + (rect3[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect4 = rects[3];
        graphics.drawString(statLabels[2], rect4[1] + rect4[3] / 2, rect4[2] + (rect4[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect5 = rects[4];
        graphics.drawString(statValues[2], rect5[1] + rect5[3] / 2, rect5[2] + (rect5[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect6 = rects[5];
        graphics.drawString(statLabels[5], rect6[1] + rect6[3] / 2, rect6[2] + (rect6[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect7 = rects[6];
        graphics.drawString(statValues[5], rect7[1] + rect7[3] / 2, rect7[2] + (rect7[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect8 = rects[7];
        graphics.drawString(statLabels[6], rect8[1] + rect8[3] / 2, rect8[2] + (rect8[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect9 = rects[8];
        graphics.drawString(statValues[6], rect9[1] + rect9[3] / 2, rect9[2] + (rect9[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect10 = rects[9];
        graphics.drawString(statLabels[7], rect10[1] + rect10[3] / 2, rect10[2] + (rect10[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect11 = rects[10];
        graphics.drawString(statValues[7], rect11[1] + rect11[3] / 2, rect11[2] + (rect11[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect12 = rects[11];
        graphics.drawString(statLabels[8], rect12[1] + rect12[3] / 2, rect12[2] + (rect12[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect13 = rects[12];
        graphics.drawString(statValues[8], rect13[1] + rect13[3] / 2, rect13[2] + (rect13[4] - graphics.getFont().getHeight()) / 2, 17);
        byte skill = skillCursor[0];
        for (int i = 0; i < classMenuItems.length; i++) {
            int color = 0xFFFFFF;
            // Unlearned skills are drawn in a dim colour, selected or not.
            if (!Item.isBookLearned((byte) i)) {
                color = 8354425;
            }
            int[] rect14 = rects[19 + i * 2];
            if (i == skill) {
                if (!skillLocked) {
                    drawFrameAt(graphics, 132100, rect14);
                    Collision.drawOutlinedString(graphics, classMenuItems[i], rect14[1] + rect14[3] / 2, rect14[2] + (rect14[4] - graphics.getFont().getHeight()) / 2, 17, color, 0);
                } else {
                    graphics.setColor(color);
                    graphics.drawString(classMenuItems[i], rect14[1] + rect14[3] / 2, rect14[2] + (rect14[4] - graphics.getFont().getHeight()) / 2, 17);
                    // In upgrade mode the name is drawn plain and frame 5 goes into rects[13 + i],
                    // since 19 + 2i - 6 - i reduces to 13 + i; e.g. skill 2 uses rects[15].
                    drawFrameAt(graphics, 5, rects[19 + 2 * i - 6 - i]);
                }
            } else {
                graphics.setColor(color);
                graphics.drawString(classMenuItems[i], rect14[1] + rect14[3] / 2, rect14[2] + (rect14[4] - graphics.getFont().getHeight()) / 2, 17);
            }
            short level = Item.getBookLevel((byte) i);
            int[] rect15 = rects[19 + i * 2 + 1];
            graphics.drawString(new StringBuffer().append(level).append("").toString(), rect15[1] + rect15[3] / 2, rect15[2] + (rect15[4] - graphics.getFont().getHeight()) / 2, 17);
        }
        int[] rect16 = rects[31];
        graphics.setColor(0xFFFFFF);
        // Anchor 24 (TOP|RIGHT) ends the caption at its rectangle's right edge, next to the value
        // in rects[32].
        graphics.drawString("剩余技能点:", rect16[1] + rect16[3], rect16[2] + (rect16[4] - graphics.getFont().getHeight()) / 2, 24);
        int[] rect17 = rects[32];
        graphics.drawString(new StringBuffer().append("").append(player.stats[25]).toString(), rect17[1] + rect17[3] / 2, rect17[2] + (rect17[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect18 = rects[33];
        graphics.setColor(15979397);
        graphics.drawString(new StringBuffer().append(statLabels[4]).append(statValues[4]).toString(), rect18[1] + rect18[3] / 2, rect18[2] + (rect18[4] - graphics.getFont().getHeight()) / 2, 17);
        if (skillNotLearned) {
            Collision.fillTranslucentRect(graphics, 10, 106, 220, 106, -2143272896);
            graphics.setColor(0xFFFFFF);
            graphics.drawString("尚未习得该技能", 120, 160, 65);
        }
        if (skillMaxed) {
            Collision.fillTranslucentRect(graphics, 10, 106, 220, 106, -2143272896);
            graphics.setColor(0xFFFFFF);
            graphics.drawString("技能等级已达到顶峰", 120, 160, 65);
        }
        if (skillLevelSelect) {
            // Description pop-up frame 132102 (scene 2, state 4, frame 6), also used by the task
            // screen: 1 title, 2 text box drawn with anchor 20; scroll marks and scrollLimit
            // follow the equipment pop-up rules.
            int[][] rects17 = lookupFrame(132102);
            Collision.drawGradient(graphics, rects17[0], gradientStart, gradientEnd, true);
            drawFrameCentered(graphics, 132102);
            graphics.setColor(0xFFFFFF);
            int[] rect19 = rects17[1];
            graphics.drawString(Item.bookNames[skill], rect19[1] + rect19[3] / 2, rect19[2] + (rect19[4] - graphics.getFont().getHeight()) / 2, 17);
            int[] rect20 = rects17[2];
            int textHeight;
            if ((textHeight = Collision.drawScrollText(graphics, Item.describeBook(skill), scrollOffset, rect20, 20)) > rect20[4]) {
                if (scrollOffset == 0) {
                    drawFrameAt(graphics, 7, new int[]{0, rect20[1] + rect20[3], rect20[2] + rect20[4], 1, 1});
                } else if (scrollOffset == rect20[4] - textHeight) {
                    drawFrameAt(graphics, 8, new int[]{0, rect20[1] + rect20[3], rect20[2], 1, 1});
                } else {
                    drawFrameAt(graphics, 7, new int[]{0, rect20[1] + rect20[3], rect20[2] + rect20[4], 1, 1});
                    drawFrameAt(graphics, 8, new int[]{0, rect20[1] + rect20[3], rect20[2], 1, 1});
                }
                scrollLimit = rect20[4] - textHeight;
            }
        }
        if (skillNoPoints) {
            Collision.fillTranslucentRect(graphics, 10, 106, 220, 106, -2143272896);
            graphics.setColor(0xFFFFFF);
            graphics.drawString("没有足够的技能点", 120, 160, 65);
        }
    }

    // === Task ===

    private static final void buildTaskList() {
        // Lists tasks 0 to 17 for which GameWorld.checkTask(i, 0) is false; task i takes its title
        // from Item.storyTexts[2i] and its text from [2i + 1], e.g. task 3 uses entries 6 and 7.
        // Column 1 is a single space.
        Vector vector = new Vector();
        for (int i = 0; i < 18; i++) {
            if (!GameWorld.checkTask(i, 0)) {
                Vector row = new Vector();
                row.addElement(new StringBuffer().append(String.valueOf(i)).append(" ").append(Item.storyTexts[i << 1]).toString());
                row.addElement(" ");
                row.addElement(Item.storyTexts[(i << 1) + 1]);
                vector.addElement(row);
            }
        }
        taskList = vectorToStringTable(vector);
        // The enter step ends by resizing the pager and resetting the scroll offset.
        setPagerCount(taskKeys, taskList.length);
        scrollOffset = 0;
    }

    private static final void updateTaskMenu() {
        // Description open: confirm or back closes it, held keys scroll it.
        if (taskDetail) {
            if (KeyInput.isPressed(20480) || KeyInput.isPressed(8192)) {
                taskDetail = false;
                return;
            }
            if (KeyInput.isHeld(2)) {
                scrollOffset -= 8;
                if (scrollOffset < scrollLimit) {
                    scrollOffset = scrollLimit;
                    return;
                }
            } else if (KeyInput.isHeld(1)) {
                scrollOffset += 8;
                if (scrollOffset > 0) {
                    scrollOffset = 0;
                }
            }
            return;
        }
        int pagerResult;
        // Back returns to the game menu; confirm opens the description only when the list has
        // pages.
        switch (pagerResult = pagerMove(taskKeys)) {
            case -2: // back
                popScreen();
                pushScreen(3);
                break;
            case -1: // confirm
                if (taskKeys[2] > 0) {
                    taskDetail = true;
                    scrollOffset = 0;
                    scrollLimit = 0;
                    return;
                }
                break;
        }
    }

    private static final void drawTaskScreen(Graphics graphics) {
        Collision.drawGradient(graphics, new int[]{0, 0, 0, 240, 320}, gradientStart, gradientEnd, true);
        // Frame 131840 (scene 2, state 3, frame 0): 0 title, 1 list caption, 2 to 6 rows, 7 track,
        // 8 gold.
        int[][] rects = lookupFrame(131840);
        drawFrameCentered(graphics, 131840);
        int[] rect1 = rects[0];
        graphics.setColor(13277498);
        graphics.setFont(Fonts.smallFont);
        graphics.drawString("刀剑江湖录", rect1[1] + rect1[3] / 2, rect1[2] + (rect1[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect2 = rects[1];
        graphics.setColor(0xFFFFFF);
        graphics.drawString("任务表", rect2[1] + rect2[3] / 2, rect2[2] + (rect2[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect3 = rects[8];
        graphics.setColor(15979397);
        graphics.drawString(new StringBuffer().append(statLabels[4]).append(statValues[4]).toString(), rect3[1] + rect3[3] / 2, rect3[2] + (rect3[4] - graphics.getFont().getHeight()) / 2, 17);
        drawPagedList(graphics, taskKeys, taskList, new int[][]{rects[2], rects[3], rects[4], rects[5], rects[6]}, rects[7], 131841, -1, 3);
        byte page = taskKeys[1];
        byte perPage = taskKeys[3];
        // A second pass over the visible rows adds a status frame in a 20-pixel strip at each
        // row's right end: 131843 when GameWorld.checkTask(key, 100) is true, 131842 otherwise.
        for (int i = 0; i < taskKeys[3]; i++) {
            int[] rect4 = rects[2 + i];
            int index = perPage * page + i;
            if (index >= pagerTotal(taskKeys)) {
                break;
            }
            if (GameWorld.checkTask(parseLeadingInt(taskList[index][0]), 100)) {
                drawFrameAt(graphics, 131843, new int[]{0, rect4[1] + rect4[3] - 20, rect4[2], 20, rect4[4]});
            } else {
                drawFrameAt(graphics, 131842, new int[]{0, rect4[1] + rect4[3] - 20, rect4[2], 20, rect4[4]});
            }
        }
        if (taskDetail) {
            int[][] rects4 = lookupFrame(132102);
            Collision.drawGradient(graphics, rects4[0], gradientStart, gradientEnd, true);
            drawFrameCentered(graphics, 132102);
            graphics.setColor(0xFFFFFF);
            int[] rect5 = rects4[1];
            // The title drops the key before the first space, as the list rows do.
            String text = taskList[pagerIndex(taskKeys)][0];
            text = text.substring(text.indexOf(" ") + 1);
            graphics.drawString(text, rect5[1] + rect5[3] / 2, rect5[2] + (rect5[4] - graphics.getFont().getHeight()) / 2, 17);
            int[] rect6 = rects4[2];
            int textHeight;
            if ((textHeight = Collision.drawScrollText(graphics, taskList[pagerIndex(taskKeys)][2], scrollOffset, rect6, 17)) > rect6[4]) {
                if (scrollOffset == 0) {
                    drawFrameAt(graphics, 7, new int[]{0, rect6[1] + rect6[3], rect6[2] + rect6[4], 1, 1});
                } else if (scrollOffset == rect6[4] - textHeight) {
                    drawFrameAt(graphics, 8, new int[]{0, rect6[1] + rect6[3], rect6[2], 1, 1});
                } else {
                    drawFrameAt(graphics, 7, new int[]{0, rect6[1] + rect6[3], rect6[2] + rect6[4], 1, 1});
                    drawFrameAt(graphics, 8, new int[]{0, rect6[1] + rect6[3], rect6[2], 1, 1});
                }
                scrollLimit = rect6[4] - textHeight;
            }
        }
    }

    // === Save slots ===

    private static final void updateSaveSlots() {
        // Enter step for the system screen: rebuilds the save summaries.
        readSaveSummaries();
    }

    private static void readSaveSummaries() {
        // Reads the summary fields at the head of each existing slot: an int of play ticks, an int
        // index into GameWorld.levelNames, a skipped short, and a short level.
        GameWorld.readSaveSlots();
        int ticks = 0;
        int lvInd = 0;
        short maxLv = 0;
        for (int i = 0; i < 2; i++) {
            if (GameWorld.saveSlotExists[i]) {
                ByteArrayInputStream stream = new ByteArrayInputStream(GameWorld.saveSlotData[i]);
                DataInputStream stream1 = new DataInputStream(stream);
                try {
                    ticks = stream1.readInt();
                    lvInd = stream1.readInt();
                    stream1.readShort();
                    maxLv = stream1.readShort();
                    stream.close();
                } catch (Exception ex) {
                    // A failed read prints the exception and the summary is still built from the
                    // values these variables held.
                    ex.printStackTrace();
                }
                // stored value counts 70 ms ticks
                int totalSeconds = ticks * 70 / 1000;
                // Splits seconds into hours, minutes and seconds; e.g. 51429 ticks give 3600030 /
                // 1000 = 3600 seconds, i.e. 1 hour, 0 minutes, 0 seconds.
                int hours = totalSeconds / 3600;
                int minutes = totalSeconds % 3600 / 60;
                int secs = totalSeconds % 60;
                saveSummaries[i] = new String[]{
                    GameWorld.levelNames[lvInd],
                    new StringBuffer().append("级别:").append(String.valueOf(maxLv)).toString(),
                    new StringBuffer().append("总时间:").append(Collision.padNumber(hours, 10, 2, '0')).append(":").append(Collision.padNumber(minutes, 10, 2, '0')).append(":").append(Collision.padNumber(secs, 10, 2, '0')).toString()
                };
            }
        }
    }

    // === Sound ===

    private static final void updateSoundMenu() {
        int event;
        // The on/off selector moves but confirm does nothing; back returns to the game menu.
        switch (event = pollPagerKeys(soundKeys)) {
            case -2: // back
                popScreen();
                pushScreen(3);
                break;
            case -1: // confirm
                return;
            default:
                break;
        }
    }

    private static final void drawSoundMenu(Graphics graphics) {
        Collision.drawGradient(graphics, new int[]{0, 0, 0, 240, 320}, gradientStart, gradientEnd, true);
        // Frame 132352 (scene 2, state 5, frame 0): 0 title, 1 sound caption, 2 and 3 on/off
        // entries, 4 save caption, 5 slot summary, 6 gold.
        int[][] rects = lookupFrame(132352);
        drawFrameCentered(graphics, 132352);
        int[] rect1 = rects[0];
        graphics.setColor(13277498);
        graphics.setFont(Fonts.smallFont);
        graphics.drawString("刀剑江湖录", rect1[1] + rect1[3] / 2, rect1[2] + (rect1[4] - graphics.getFont().getHeight()) / 2, 17);
        int[] rect2 = rects[1];
        Collision.drawOutlinedString(graphics, "声音", rect2[1] + rect2[3] / 2, rect2[2] + (rect2[4] - graphics.getFont().getHeight()) / 2, 17, 0xFFFFFF, 0);
        // Separator pairs mark the caption rectangle's top and bottom edges across the screen.
        drawSeparator(graphics, 3, 237, rect2[2]);
        drawSeparator(graphics, 3, 237, rect2[2] + rect2[4]);
        for (int i = 0; i < soundMenuItems.length; i++) {
            int[] rect3 = rects[2 + i];
            if (i == soundKeys[0]) {
                drawFrameAt(graphics, 2, rect3);
                Collision.drawOutlinedString(graphics, soundMenuItems[i], rect3[1] + rect3[3] / 2, rect3[2] + (rect3[4] - graphics.getFont().getHeight()) / 2, 17, 0xFFFFFF, 0);
            } else {
                graphics.setColor(10393493);
                graphics.drawString(soundMenuItems[i], rect3[1] + rect3[3] / 2, rect3[2] + (rect3[4] - graphics.getFont().getHeight()) / 2, 17);
            }
        }
        int[] rect3 = rects[4];
        Collision.drawOutlinedString(graphics, "存档", rect3[1] + rect3[3] / 2, rect3[2] + (rect3[4] - graphics.getFont().getHeight()) / 2, 17, 0xFFFFFF, 0);
        drawSeparator(graphics, 3, 237, rect3[2]);
        drawSeparator(graphics, 3, 237, rect3[2] + rect3[4]);
        int[] rect4 = rects[5];
        graphics.setColor(0xFFFFFF);
        // Only slot 0 is shown, three lines spaced by Fonts.fontHeight; nothing is drawn while it
        // is null.
        if (saveSummaries[0] != null) {
            graphics.drawString(saveSummaries[0][0], rect4[1] + (rect4[3] >> 1), rect4[2], 17);
            graphics.drawString(saveSummaries[0][1], rect4[1] + rect4[3] / 2, rect4[2] + Fonts.fontHeight, 17);
            graphics.drawString(saveSummaries[0][2], rect4[1] + rect4[3] / 2, rect4[2] + Fonts.fontHeight * 2, 17);
        }
        int[] rect5 = rects[6];
        graphics.setColor(15979397);
        graphics.drawString(new StringBuffer().append(statLabels[4]).append(statValues[4]).toString(), rect5[1] + rect5[3] / 2, rect5[2] + (rect5[4] - graphics.getFont().getHeight()) / 2, 17);
    }

    // === Shop ===

    private static final void buildShopList() {
        // Enter step for the shop: returns to the buy tab, builds the buy list for shopMode, then
        // the sell list.
        shopKeys[0] = 0;
        Vector mainItems = new Vector();
        switch (shopMode) {
            // Consumable shops: Item.copyGroupIds gives the stocked ids, and each row key is the
            // consumable id; the price column is a space plus Item.prices[id].
            case 0:
            case 2:
            case 4:
                usingOwnedItems = false;
                shopNpcList = null;
                byte[] groupIds = Item.copyGroupIds(shopMode);
                for (int i = 0; i < groupIds.length; i++) {
                    byte id = groupIds[i];
                    Vector row = new Vector();
                    row.addElement(new StringBuffer().append(String.valueOf(id)).append(" ").append(Item.consumableInfo[id][0]).toString());
                    row.addElement(new StringBuffer().append(" ").append(Item.prices[id]).toString());
                    row.addElement(Item.consumableInfo[id][1]);
                    mainItems.addElement(row);
                }
                break;
            // Equipment shops: row keys index the array from Item.getGroupItems, kept as
            // shopNpcList, and prices come from getPrice.
            case 1:
            case 3:
            case 5:
            case 6:
                usingOwnedItems = true;
                shopNpcList = Item.getGroupItems(shopMode);
                for (int i = 0; i < shopNpcList.length; i++) {
                    Item item = shopNpcList[i];
                    Vector row = new Vector();
                    row.addElement(new StringBuffer().append(String.valueOf(i)).append(" ").append(item.name).toString());
                    row.addElement(new StringBuffer().append(" ").append(item.getPrice()).toString());
                    row.addElement(item.describe());
                    mainItems.addElement(row);
                }
                break;
            // Any other mode leaves the buy list empty and keeps the previous usingOwnedItems.
            default:
                break;
        }
        shopItems[0] = vectorToStringTable(mainItems);
        setPagerCount(shopCursor[0], shopItems[0].length);
        refreshShopItems();
    }

    private static final void refreshShopItems() {
        // Builds the sell tab and the stat strings; it runs after every purchase and sale so the
        // list and gold shown stay current.
        Vector sellItems = new Vector();
        if (usingOwnedItems) {
            Enumeration keys = player.items.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                int parsed;
                // Equipped items (keys in player.stats[26] to [29]) are left out of the sell list.
                if ((parsed = Integer.parseInt(key)) == player.stats[26] || parsed == player.stats[27]
                        || parsed == player.stats[28] || parsed == player.stats[29]) {
                    // skip equipped
                } else {
                    Item entry = (Item) player.items.get(key);
                    Vector row = new Vector();
                    // The count is appended to the name, so it shows in the name column; the price
                    // column holds half the item price, rounded down by the shift, e.g. 75 sells
                    // for 37.
                    row.addElement(new StringBuffer().append(key).append(" ").append(entry.name)
                            .append("X").append(entry.stats[18]).toString());
                    row.addElement(new StringBuffer().append(" ").append(entry.getPrice() >> 1).toString());
                    row.addElement(new StringBuffer().append(" ").append(entry.describe()).toString());
                    sellItems.addElement(row);
                }
            }
        } else {
            for (int i = 0; i < Item.consumableInfo.length; i++) {
                if (player.skillCounts[i] > 0) {
                    Vector row = new Vector();
                    row.addElement(new StringBuffer().append(String.valueOf(i)).append(" ")
                            .append(Item.consumableInfo[i][0]).append("X").append(player.skillCounts[i]).toString());
                    // Consumables also sell for half: Item.prices[i] >> 1.
                    row.addElement(new StringBuffer().append(" ").append(Item.prices[i] >> 1).toString());
                    row.addElement(Item.consumableInfo[i][1]);
                    sellItems.addElement(row);
                }
            }
        }
        shopItems[1] = vectorToStringTable(sellItems);
        setPagerCount(shopCursor[1], shopItems[1].length);
        refreshStatLabels();
    }

    public static final void setShopMode(byte i) {
        // Must be set before screen 9 is pushed, because buildShopList reads it in the enter step.
        shopMode = i;
    }

    private static final void updateShop() {
        int event = 0;
        // Modal layers in order: two notices that close on any key, the buy and sell
        // confirmations, the buy and sell pop-ups, then browsing; the first active one takes the
        // frame.
        if (notEnoughGold) {
            if (KeyInput.isAnyPressed()) {
                notEnoughGold = false;
            }
            return;
        }
        if (bagFullPrompt) {
            if (KeyInput.isAnyPressed()) {
                bagFullPrompt = false;
            }
            return;
        }
        if (buyPrompt) {
            // Buy confirmed: an equipment shop adds shopNpcList[key] to the player, a consumable
            // shop adds one to the count; success deducts shopPrice and rebuilds the sell list,
            // failure shows the full-bag notice. Gold was already checked when the pop-up was
            // confirmed.
            if (KeyInput.isPressed(20480)) {
                if (shopItems[0].length > 0) {
                    int id = parseLeadingInt(shopItems[0][pagerIndex(shopCursor[0])][0]);
                    boolean bought;
                    if (usingOwnedItems) {
                        bought = player.addItem(shopNpcList[id]);
                    } else {
                        bought = player.addSkillCount((short) id, 1);
                    }
                    if (bought) {
                        player.setGold(player.getGold() - shopPrice);
                        refreshShopItems();
                    } else {
                        bagFullPrompt = true;
                    }
                }
                buyPrompt = false;
                return;
            }
            if (KeyInput.isPressed(8192)) {
                buyPrompt = false;
            }
            return;
        }
        if (sellPrompt) {
            if (KeyInput.isPressed(20480)) {
                // Sale confirmed: the row key is removed from player.items or one is taken from
                // the consumable count, and the halved price is added to gold.
                int id = parseLeadingInt(shopItems[1][pagerIndex(shopCursor[1])][0]);
                sellPrompt = false;
                sellMenuOpen = false;
                if (usingOwnedItems) {
                    player.items.remove(String.valueOf(id));
                } else {
                    player.addSkillCount((short) id, -1);
                }
                player.addGold(shopPrice);
                refreshShopItems();
                return;
            }
            if (KeyInput.isPressed(8192)) {
                sellPrompt = false;
            }
            return;
        }
        if (buyMenuOpen) {
            event = pollPagerKeys(buyKeys);
            // Held keys scroll the description while the pop-up is open, within [scrollLimit, 0].
            if (KeyInput.isHeld(2)) {
                scrollOffset -= 8;
                if (scrollOffset < scrollLimit) {
                    scrollOffset = scrollLimit;
                }
            } else if (KeyInput.isHeld(1)) {
                scrollOffset += 8;
                if (scrollOffset > 0) {
                    scrollOffset = 0;
                }
            }
            switch (event) {
                case -2: // back
                    buyMenuOpen = false;
                    return;
                case -1: // confirm
                    if (buyKeys[0] == 0) {
                        // The price column has a leading space, trimmed before parsing; with too
                        // little gold the notice replaces the confirmation.
                        shopPrice = Integer.parseInt(shopItems[0][pagerIndex(shopCursor[0])][1].trim());
                        if (player.getGold() >= shopPrice) {
                            buyPrompt = true;
                            buyMenuOpen = false;
                            return;
                        }
                        notEnoughGold = true;
                        buyMenuOpen = false;
                        return;
                    } else if (buyKeys[0] == 1) {
                        buyMenuOpen = false;
                        return;
                    }
                    return;
            }
            return;
        }
        if (sellMenuOpen) {
            event = pollPagerKeys(sellKeys);
            if (KeyInput.isHeld(2)) {
                scrollOffset -= 8;
                if (scrollOffset < scrollLimit) {
                    scrollOffset = scrollLimit;
                }
            } else if (KeyInput.isHeld(1)) {
                scrollOffset += 8;
                if (scrollOffset > 0) {
                    scrollOffset = 0;
                }
            }
            switch (event) {
                case -2: // back
                    sellMenuOpen = false;
                    return;
                case -1: // confirm
                    if (sellKeys[0] == 0) {
                        sellPrompt = true;
                        sellMenuOpen = false;
                        return;
                    } else if (sellKeys[0] == 1) {
                        sellMenuOpen = false;
                        return;
                    }
                    return;
            }
            return;
        }
        pollPagerKeys(shopKeys);
        // Browsing: the tab selector is polled first, then the pager of the chosen tab; back from
        // either tab pops the shop and sets game state 8.
        switch (shopKeys[0]) {
            case 0: {
                int pagerResult;
                switch (pagerResult = pagerMove(shopCursor[0])) {
                    case -2: // back
                        popScreen();
                        GameWorld.setGameState(8);
                        break;
                    case -1: // confirm
                        if (shopItems[0].length > 0) {
                            buyMenuOpen = true;
                            scrollOffset = 0;
                            scrollLimit = 0;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            case 1: {
                int pagerResult;
                if ((pagerResult = pagerMove(shopCursor[1])) == -1 && shopItems[1].length > 0) {
                    // Selling reads the price when the pop-up opens, so shopPrice is already the
                    // halved value from the sell row.
                    shopPrice = Integer.parseInt(shopItems[1][pagerIndex(shopCursor[1])][1].trim());
                    sellMenuOpen = true;
                    scrollOffset = 0;
                    scrollLimit = 0;
                    return;
                }
                if (pagerResult == -2) {
                    popScreen();
                    GameWorld.setGameState(8);
                }
                break;
            }
            default:
                break;
        }
    }

    private static final void drawShop(Graphics graphics) {
        Collision.drawGradient(graphics, new int[]{0, 0, 0, 240, 320}, gradientStart, gradientEnd, true);
        // Frame 65536 (scene 1, state 0, frame 0): 0 title, 1 and 2 tabs, 3 price caption, 4 to 10
        // rows, 11 track, 12 gold.
        int[][] rects = lookupFrame(65536);
        drawFrameCentered(graphics, 65536);
        int[] rect1 = rects[0];
        graphics.setColor(15979397);
        graphics.setFont(Fonts.smallFont);
        graphics.drawString("刀剑江湖录", rect1[1] + rect1[3] / 2, rect1[2] + (rect1[4] - graphics.getFont().getHeight()) / 2, 17);
        for (int i = 0; i < shopModes.length; i++) {
            int[] rect2 = rects[1 + i];
            if (i == shopKeys[0]) {
                drawFrameAt(graphics, 65538, rect2);
                Collision.drawOutlinedString(graphics, shopModes[i], rect2[1] + rect2[3] / 2, rect2[2] + (rect2[4] - graphics.getFont().getHeight()) / 2, 17, 0xFFFFFF, 0);
            } else {
                graphics.setColor(10393493);
                graphics.drawString(shopModes[i], rect2[1] + rect2[3] / 2, rect2[2] + (rect2[4] - graphics.getFont().getHeight()) / 2, 17);
            }
        }
        int[] rect3 = rects[3];
        graphics.setColor(0xFFFFFF);
        graphics.drawString("价格", rect3[1] + rect3[3], rect3[2] + (rect3[4] - graphics.getFont().getHeight()) / 2, 24);
        int[] rect4 = rects[12];
        graphics.setColor(15979397);
        graphics.drawString(new StringBuffer().append(statLabels[4]).append(statValues[4]).toString(), rect4[1] + rect4[3] / 2, rect4[2] + (rect4[4] - graphics.getFont().getHeight()) / 2, 17);
        byte mode = shopKeys[0];
        // The list and pager follow the selected tab, so switching tabs swaps both at once.
        drawPagedList(graphics, shopCursor[mode], shopItems[mode], new int[][]{rects[4], rects[5], rects[6], rects[7], rects[8], rects[9], rects[10]}, rects[11], 65546, -1, 3);
        if (buyMenuOpen) {
            // Pop-up frame 65548 (scene 1, state 0, frame 12): 1 and 2 buttons, 3 description box;
            // its scroll marks and scrollLimit follow the equipment pop-up rules.
            int[][] rects4 = lookupFrame(65548);
            Collision.drawGradient(graphics, rects4[0], gradientStart, gradientEnd, true);
            drawFrameCentered(graphics, 65548);
            for (int i = 0; i < buyMenuItems.length; i++) {
                int[] rect5 = rects4[i + 1];
                if (i == buyKeys[0]) {
                    drawFrameAt(graphics, 65537, rect5);
                    Collision.drawOutlinedString(graphics, buyMenuItems[i], rect5[1] + rect5[3] / 2, rect5[2] + (rect5[4] - graphics.getFont().getHeight()) / 2, 17, 0xFFFFFF, 0);
                } else {
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString(buyMenuItems[i], rect5[1] + rect5[3] / 2, rect5[2] + (rect5[4] - graphics.getFont().getHeight()) / 2, 17);
                }
            }
            int[] rect5 = rects4[3];
            graphics.setColor(0xFFFFFF);
            int textHeight;
            if ((textHeight = Collision.drawScrollText(graphics, shopItems[mode][pagerIndex(shopCursor[mode])][2], scrollOffset, rect5, 17)) > rect5[4]) {
                if (scrollOffset == 0) {
                    drawFrameAt(graphics, 7, new int[]{0, rect5[1] + rect5[3], rect5[2] + rect5[4], 1, 1});
                } else if (scrollOffset == rect5[4] - textHeight) {
                    drawFrameAt(graphics, 8, new int[]{0, rect5[1] + rect5[3], rect5[2], 1, 1});
                } else {
                    drawFrameAt(graphics, 7, new int[]{0, rect5[1] + rect5[3], rect5[2] + rect5[4], 1, 1});
                    drawFrameAt(graphics, 8, new int[]{0, rect5[1] + rect5[3], rect5[2], 1, 1});
                }
                scrollLimit = rect5[4] - textHeight;
            }
        }
        if (sellMenuOpen) {
            int[][] rects4 = lookupFrame(65548);
            Collision.drawGradient(graphics, rects4[0], gradientStart, gradientEnd, true);
            drawFrameCentered(graphics, 65548);
            for (int i = 0; i < sellMenuItems.length; i++) {
                int[] rect5 = rects4[i + 1];
                if (i == sellKeys[0]) {
                    drawFrameAt(graphics, 65537, rect5);
                    Collision.drawOutlinedString(graphics, sellMenuItems[i], rect5[1] + rect5[3] / 2, rect5[2] + (rect5[4] - graphics.getFont().getHeight()) / 2, 17, 0xFFFFFF, 0);
                } else {
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString(sellMenuItems[i], rect5[1] + rect5[3] / 2, rect5[2] + (rect5[4] - graphics.getFont().getHeight()) / 2, 17);
                }
            }
            int[] rect5 = rects4[3];
            graphics.setColor(0xFFFFFF);
            int textHeight;
            if ((textHeight = Collision.drawScrollText(graphics, shopItems[mode][pagerIndex(shopCursor[mode])][2], scrollOffset, rect5, 17)) > rect5[4]) {
                if (scrollOffset == 0) {
                    drawFrameAt(graphics, 7, new int[]{0, rect5[1] + rect5[3], rect5[2] + rect5[4], 1, 1});
                } else if (scrollOffset == rect5[4] - textHeight) {
                    drawFrameAt(graphics, 8, new int[]{0, rect5[1] + rect5[3], rect5[2], 1, 1});
                } else {
                    drawFrameAt(graphics, 7, new int[]{0, rect5[1] + rect5[3], rect5[2] + rect5[4], 1, 1});
                    drawFrameAt(graphics, 8, new int[]{0, rect5[1] + rect5[3], rect5[2], 1, 1});
                }
                scrollLimit = rect5[4] - textHeight;
            }
        }
        // Confirmations and notices go through drawConfirmDialog; notices pass null labels so no
        // buttons are drawn.
        if (buyPrompt) {
            drawConfirmDialog(graphics, "确定购买吗?", "是", "否");
        }
        if (sellPrompt) {
            drawConfirmDialog(graphics, "确定卖出吗?", "是", "否");
        }
        if (notEnoughGold) {
            drawConfirmDialog(graphics, "没有足够的金钱!", null, null);
        }
        if (bagFullPrompt) {
            drawConfirmDialog(graphics, "装备栏已满!", null, null);
        }
    }

    // === HUD ===

    public static final void drawHudBars(Graphics graphics, int unused) {
        // Frame 196609 (scene 3, state 0, frame 1) gives the two bar rectangles. Each bar blacks
        // out the part beyond current / maximum of its width; e.g. 30 of 120 over 80 pixels keeps
        // 20 pixels and blacks out 60. GameWorld.player.stats[5] and [7] must not be 0.
        drawFrameCentered(graphics, 196609);
        int[][] rects = lookupFrame(196609);
        int hpWidth = GameWorld.player.stats[4] * rects[0][3] / GameWorld.player.stats[5];
        graphics.setColor(0);
        graphics.fillRect(rects[0][1] + hpWidth, rects[0][2], rects[0][3] - hpWidth, rects[0][4]);
        int mpWidth = GameWorld.player.stats[6] * rects[1][3] / GameWorld.player.stats[7];
        graphics.setColor(0);
        graphics.fillRect(rects[1][1] + mpWidth, rects[1][2], rects[1][3] - mpWidth, rects[1][4]);
        // Counted down before the test, so a flash of 8 lights the MP bar for 7 draws.
        if (hudFlash > 0) {
            hudFlash--;
        }
        if (hudFlash > 0) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(rects[1][1], rects[1][2], mpWidth, rects[1][4]);
        }
        // slide the minimap in or out
        if (!GameWorld.minimapHidden) {
            if (GameWorld.minimapX < 50) {
                GameWorld.minimapX += 2;
                GameWorld.minimapY -= 2;
            }
            graphics.translate(GameWorld.minimapX, GameWorld.minimapY);
        } else {
            if (GameWorld.minimapX > 0) {
                GameWorld.minimapX -= 2;
                GameWorld.minimapY += 2;
            }
            graphics.translate(GameWorld.minimapX, GameWorld.minimapY);
        }
        int[][] mapRects = lookupFrame(196608);
        drawFrameCentered(graphics, 196608);
        drawMapMarkers(graphics, mapRects[0]);
        // Subtracts the current translation, returning the origin to 0,0 whatever translation was
        // set before the call.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
    }

    public static final void addHudFlash() {
        // Adds 8 draws of flash, capped at 8, so repeated calls restart the flash rather than
        // lengthen it.
        hudFlash += 8;
        if (hudFlash > 8) {
            hudFlash = 8;
        }
    }

    // === Map drawing ===

    private static void drawMapMarkers(Graphics graphics, int[] rect) {
        int[] rect1 = rect;
        // Clips to the map rectangle plus 2 pixels so the rounded border stays visible; the clip
        // is left set on return.
        graphics.setClip(rect1[1], rect1[2], rect1[3] + 2, rect1[4] + 2);
        graphics.setColor(207146);
        graphics.drawRoundRect(rect1[1], rect1[2], rect1[3], rect1[4], 8, 8);
        for (int i = GameWorld.actors.length - 1; i >= 0; i--) {
            if (GameWorld.actors[i] != null) {
                Actor actor;
                // Actors with attrs[0] of -99 are skipped; only those with flag 16 can get a
                // marker.
                if ((actor = GameWorld.actors[i]).attrs[0] == -99) {
                    continue;
                }
                if (actor.hasFlag(16)) {
                    int kind = -1;
                    // Types 4 and 17 to 36 get no marker; other types get the red cross (kind 2)
                    // when their GameWorld.classFlags entry has bit 2 or bit 4 set.
                    if ((actor.attrs[0] < 17 || actor.attrs[0] > 36) && actor.attrs[0] != 4) {
                        byte flags;
                        if (((flags = GameWorld.classFlags[actor.attrs[0]]) & 2) == 2 || (flags & 4) == 4) {
                            kind = 2;
                        }
                        if (kind != -1) {
                            // Position is scaled from map size to rectangle size; e.g. attrs[8] of
                            // 480 on a map 960 wide in a 60-pixel rectangle lands 30 pixels in.
                            int markX = rect1[1] + actor.attrs[8] * rect1[3] / TileMap.getWidth();
                            int markY = rect1[2] + actor.attrs[9] * rect1[4] / TileMap.getHeight();
                            switch (kind) {
                                case 0:
                                    graphics.setColor(10027212);
                                    graphics.fillRect(markX - 1, markY - 1, 2, 2);
                                    break;
                                case 1:
                                    if (GameWorld.tick % 3 == 0) {
                                        graphics.setColor(0xFFFFFF);
                                        graphics.fillRect(markX - 1, markY - 1, 2, 2);
                                    }
                                    break;
                                case 2:
                                    graphics.setColor(16711680);
                                    graphics.drawLine(markX - 1, markY - 1, markX + 1, markY + 1);
                                    graphics.drawLine(markX + 1, markY - 1, markX - 1, markY + 1);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
            for (int j = 0; j >= 0; j--) {
                // Party member 0 with flag 16 gets a 3x3 dot, using the same scaling.
                if (GameWorld.party[j].hasFlag(16)) {
                    int markX = rect1[1] + GameWorld.party[j].attrs[8] * rect1[3] / TileMap.getWidth();
                    int markY = rect1[2] + GameWorld.party[j].attrs[9] * rect1[4] / TileMap.getHeight();
                    graphics.setColor(16777011);
                    graphics.fillRect(markX - 1, markY - 1, 3, 3);
                }
            }
        }
    }

    public static final void drawMapFrame(Graphics graphics, int id) {
        // Fills the frame's first layout rectangle with a gradient under a clip, resets the clip
        // to the full screen, then draws the frame centred; the frame needs at least one layout
        // rectangle.
        int[] rect = getFrame(id)[0];
        graphics.setClip(rect[1], rect[2], rect[3], rect[4]);
        Collision.drawGradient(graphics, rect, 2338, 1589858, true);
        graphics.setClip(0, 0, 240, 320);
        drawFrameCentered(graphics, id);
    }

    public static final int[][] getFrame(int id) {
        // Public access to frameMap rectangles; null for a frame without layout parts.
        return lookupFrame(id);
    }

    // === Dispatch methods ===

    private static void dispatchEnter(int i) {
        // Enter steps by screen id: 0 title, 1 help, 2 about, 3 game menu, 4 equipment, 5 items, 6
        // skills, 7 tasks, 8 system, 9 shop. dispatchUpdate and dispatchDraw use the same ids;
        // unknown ids do nothing.
        switch (i) {
            case 0: resetTitle(); break;
            case 1: updateHelpMenu(); break;
            case 2: updateAboutMenu(); break;
            case 3: updateStatusPanel(); break;
            case 4: updateEquipMenu(); break;
            case 5: updatePotionMenu(); break;
            case 6: updateSkillMenu(); break;
            case 7: buildTaskList(); break;
            case 8: updateSaveSlots(); break;
            case 9: buildShopList(); break;
        }
    }

    private static void dispatchUpdate(int i) {
        // Input step for the given screen, run from redrawCurrent.
        switch (i) {
            case 0: updateMainMenu(); break;
            case 1: updateHelpDetail(); break;
            case 2: updateAboutDetail(); break;
            case 3: updateGameMenu(); break;
            case 4: updateEquipSelect(); break;
            case 5: updatePotionSelect(); break;
            case 6: updateSkillSelect(); break;
            case 7: updateTaskMenu(); break;
            case 8: updateSoundMenu(); break;
            case 9: updateShop(); break;
        }
    }

    private static void dispatchDraw(Graphics graphics, int i) {
        // Draw step for the given screen, run from drawStack for every stacked screen.
        switch (i) {
            case 0: drawTitle(graphics); break;
            case 1: drawHelpMenu(graphics); break;
            case 2: drawAbout(graphics); break;
            case 3: drawGameMenu(graphics); break;
            case 4: drawEquipScreen(graphics); break;
            case 5: drawPotionScreen(graphics); break;
            case 6: drawSkillScreen(graphics); break;
            case 7: drawTaskScreen(graphics); break;
            case 8: drawSoundMenu(graphics); break;
            case 9: drawShop(graphics); break;
        }
    }

    // === IO methods ===

    private static void readDataInfo(String name) {
        // Reads big-endian shorts through DataInputStream: a frameTable row count, then each row's
        // length and values; then a scene count, and for each scene its state count, for each
        // state its frame count, and for each frame its length and values.
        try {
            DataInputStream stream;
            // frameTable rows: index 0 is an images index, or negative for a layout-only row;
            // drawFrame passes indexes 1 to 4 (and 5 when present) to GameWorld.drawPart and
            // centres each part by indexes 3 and 4.
            frameTable = new short[(stream = GameWorld.openResource(name)).readShort()][];
            for (int i = 0; i < frameTable.length; i++) {
                frameTable[i] = new short[stream.readShort()];
                for (int j = 0; j < frameTable[i].length; j++) {
                    frameTable[i][j] = stream.readShort();
                }
            }
            sceneTable = new short[stream.readShort()][][][];
            for (int i = 0; i < sceneTable.length; i++) {
                sceneTable[i] = new short[stream.readShort()][][];
                for (int j = 0; j < sceneTable[i].length; j++) {
                    sceneTable[i][j] = new short[stream.readShort()][];
                    for (int k = 0; k < sceneTable[i][j].length; k++) {
                        sceneTable[i][j][k] = new short[stream.readShort()];
                        for (int m = 0; m < sceneTable[i][j][k].length; m++) {
                            sceneTable[i][j][k][m] = stream.readShort();
                        }
                    }
                }
            }
            stream.close();
        } catch (Exception e) {
            // Any failure prints a note and leaves the tables as far as they were filled;
            // buildFrameMap then works on that.
            System.out.println("readDataInfo()");
        }
    }

    private static byte[][] readPicInfo(String name) {
        // Layout: a short giving the array size, a short giving the entry count, then per entry a
        // short index, an int byte length and that many bytes. Unlisted indexes stay null; any
        // failure prints a note and returns null.
        try {
            DataInputStream stream;
            byte[][] pictures = new byte[(stream = GameWorld.openResource(name)).readShort()][];
            short count = stream.readShort();
            for (int i = 0; i < count; i++) {
                short index = stream.readShort();
                byte[] bytes = new byte[stream.readInt()];
                stream.readFully(bytes);
                // Entries land at their stated index, so the resource may skip indexes or list
                // them out of order.
                pictures[index] = bytes;
            }
            stream.close();
            return pictures;
        } catch (Exception e) {
            System.out.println("readPicInfo()");
            return null;
        }
    }
}
