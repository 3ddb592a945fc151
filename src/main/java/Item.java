/*
 * Builds equipment items for the game from lookup tables, describes them as text, and tracks
 * progress in learnable books that feed the player's stats. Items come either from random rolls
 * (rollDrop and createItem), which fill the stats array from per-element ranges and per-kind
 * bonuses, or from the preset tables that share a preset id (createPresetItem and getGroupItems).
 * Each Item keeps its numbers in fixed slots of a 19-entry stats array plus six elementLevels, and
 * toString, describe and toAttributeArray read those same slots back. Book progress lives in the
 * shared static bookState array. learnBook and practiceBook push it into GameWorld.player's stats,
 * and a book must be learned before it is practised.
 */
import java.util.Vector;

/**
 * The static methods create and fill instances, and the static tables are shared by all of them
 * and read by index.
 */
public final class Item {
    /**
     * createItem joins the element label and the kind label, and createPresetItem takes
     * itemNames[id]. isSameItem calls equals on it, so it must not be null there.
     */
    public String name;
    /**
     * Slots by their use in this file: 0-13 are the rollable values (2 is the price read by
     * getPrice; 11-13 and 4-6 pair with elementLevels), 14 is the element id, 15 the kind id, 16
     * the item type and 17 the required level.
     */
    public short[] stats = new short[19];
    /**
     * Zero-based level for six effects. Slots 0, 1 and 2 pair with stats 11, 12 and 13, and slots
     * 3, 4 and 5 pair with stats 4, 5 and 6. describe shows each one plus one.
     */
    public short[] elementLevels = new short[6];
    /**
     * createItem stores the kind id here and createPresetItem stores the levelRequirements entry,
     * so what it holds depends on which factory made the item.
     */
    public short category;
    /**
     * Indexed by item type 0-3. Each row lists the element ids rollDrop may pick, so a kind of
     * type 1 gets element 6, 7 or 8.
     */
    public static final byte[][] dropIds;
    /**
     * Maps a kind id 0-12 to its item type 0-3. rollDrop also uses that type as the row into
     * dropIds.
     */
    public static final byte[] itemTypeIds;
    /**
     * Label for each kind id, appended after the element label to form the name in createItem.
     */
    private static final String[] weaponKindNames;
    /**
     * One row per kind id. Columns 0-2 are added to stats 0-2, and column 3 becomes the required
     * level in stats[17].
     */
    private static final short[][] levelBonuses;
    /**
     * Laid out as [element id][stats slot 0-13] with entries {low, high}. An empty entry zeroes
     * that slot. Slot 3 holds a single value, which applyRandomStats skips.
     */
    private static final short[][][] randomStatRanges;
    /**
     * Laid out as [elementLevels slot][level]. applyRandomStats reads only each row's first
     * column, which is a weight out of 100 (50, 35, 15 in every table).
     */
    public static final short[][][] randomRollTables;
    /**
     * Label for each element id 0-12, placed at the start of the item name. elementName returns an
     * empty string for id -1.
     */
    private static final String[] elementNames;
    /**
     * Labels for stats slots 0-14 in toString. The length of this array decides how many slots
     * that method prints.
     */
    public static final String[] attributeNames;
    /**
     * Output index used by toAttributeArray for stats slots 0-13. The value -1 marks slots 2 and
     * 3, which are not copied. The largest target is 32.
     */
    public static final short[] attributeSlots;
    /**
     * One label for each elementLevels slot, in the same order, used by toString.
     */
    public static final String[] attackElementNames;
    /**
     * Eight {name, description} rows. prices and enhanceData also have eight entries each.
     */
    public static final String[][] consumableInfo;
    public static final short[] prices;
    public static final short[][] enhanceData;
    /**
     * Seven groups of preset ids that index itemNames and the preset tables after it.
     * getGroupItems builds only groups 1, 3, 5 and 6, while copyGroupIds copies any group.
     */
    public static final byte[][] itemGroups;
    /**
     * itemNames, itemDefinitions, itemEffects and levelRequirements each have 28 entries indexed
     * by the same preset id.
     */
    public static final String[] itemNames;
    /**
     * One row per preset id: {element id, kind id, price, required level}. createPresetItem copies
     * these into stats 14, 15, 2 and 17.
     */
    public static final short[][] itemDefinitions;
    /**
     * One list of rows per preset id, each {stats slot, value, value} or {stats slot, value,
     * value, level}. createPresetItem reads only the slot, the first value and the optional level.
     */
    public static final short[][][] itemEffects;
    /**
     * createPresetItem stores this entry in category.
     */
    public static final short[] levelRequirements;
    public static final String[][] itemDescriptions;
    public static final String[] bookNames;
    public static final String[] bookDescriptions;
    /**
     * Mutable per-book state, one {level, learned flag} row per book id. It has nine rows, while
     * levelTables and bookDescriptions cover only ids 0-5.
     */
    public static short[][] bookState;
    /**
     * Player stats slots fed by levelTables columns 0-4. learnBook and practiceBook skip column 1,
     * so player slot 6 is never changed by them.
     */
    public static final short[] statIndices;
    /**
     * Laid out as [book id 0-5][level 0-9][column 0-4], where column i adds to player slot
     * statIndices[i]. getBookValue returns column 1.
     */
    private static final int[][][] levelTables;
    /**
     * Ends with five entries that are each followed by an empty string.
     */
    public static final String[] storyTexts;

    static {
        String[] kindNames = {"\u6b66\u5668", "\u76d4\u7532", "\u6218\u9774", "\u9970\u54c1"};
        attributeNames = new String[]{"\u7269\u7406\u653b\u51fb\u52a0", "\u7269\u7406\u9632\u5fa1\u52a0", "\u4e70\u4ef7",
                "\u6570\u91cf", "\u51b0\u6297\u52a0", "\u6bd2\u6297\u52a0", "\u6655\u6297\u52a0",
                "\u6700\u5927\u8840\u52a0", "\u6700\u5927\u5185\u529b\u52a0", "\u81ea\u52a8\u56de\u8840\u52a0",
                "\u7206\u51fb\u52a0", "\u51b0\u51bb\u52a0", "\u4e2d\u6bd2\u52a0", "\u7729\u6655\u52a0", "\u6280\u80fd"};
        attributeSlots = new short[]{8, 9, -1, -1, 21, 23, 22, 5, 7, 30, 32, 12, 13, 14};
        elementNames = new String[]{"", "\u51b0\u9b44", "\u70c8\u7130", "\u9752\u971c", "\u7384\u5929", "", "\u5929\u8695",
                "\u91d1\u7f15", "\u5e7b\u5f71", "\u98ce\u4e91", "", "\u78a7\u7389", "\u7425\u73c0"};
        byte[][] weaponElements = {new byte[0], new byte[]{0}, new byte[]{0}, new byte[]{0}, new byte[]{0}, new byte[0], new byte[]{1, 2}, new byte[]{1, 2}, new byte[]{1, 2}, new byte[]{1, 2}, new byte[0], new byte[]{3}, new byte[]{3}};
        dropIds = new byte[][]{{1, 2, 3}, {6, 7, 8}, {6, 7, 8}, {11, 12}};
        // Rows 0, 5 and 10 are all empty, so an item rolled with one of those element ids gets
        // slots 0-13 set to zero.
        randomStatRanges = new short[][][]{{new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0]}, {new short[]{20, 40}, new short[0], new short[]{150, 150}, new short[]{2}, new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[]{1, 5}, new short[]{20, 40}, new short[0], new short[0]}, {new short[]{20, 40}, new short[0], new short[]{150, 150}, new short[]{2}, new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[]{1, 5}, new short[0], new short[0], new short[]{20, 40}}, {new short[]{20, 40}, new short[0], new short[]{300, 300}, new short[]{2}, new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[]{1, 5}, new short[0], new short[]{20, 40}, new short[0]}, {new short[]{50, 80}, new short[0], new short[]{450, 450}, new short[]{4}, new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[]{5, 10}, new short[]{20, 40}, new short[]{20, 41}, new short[]{20, 40}}, {new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0]}, {new short[0], new short[]{10, 15}, new short[]{100, 100}, new short[]{1}, new short[0], new short[]{100, 100}, new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0]}, {new short[0], new short[]{10, 15}, new short[]{100, 100}, new short[]{1}, new short[]{100, 100}, new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0]}, {new short[0], new short[]{10, 15}, new short[]{250, 250}, new short[]{1}, new short[0], new short[0], new short[]{100, 100}, new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0]}, {new short[0], new short[]{30, 40}, new short[]{400, 400}, new short[]{3}, new short[]{100, 100}, new short[]{100, 100}, new short[]{100, 100}, new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0]}, {new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0]}, {new short[0], new short[0], new short[]{100, 100}, new short[]{3}, new short[0], new short[0], new short[0], new short[]{20, 60}, new short[]{15, 45}, new short[]{1, 5}, new short[0], new short[0], new short[0], new short[0]}, {new short[0], new short[0], new short[]{300, 300}, new short[]{3}, new short[0], new short[0], new short[0], new short[]{80, 120}, new short[]{15, 46}, new short[]{3, 8}, new short[0], new short[0], new short[0], new short[0]}};
        // In each table the first column sums to 100 (50 + 35 + 15), so every roll from 0 to 99
        // falls into exactly one row.
        randomRollTables = new short[][][]{{{50, 50, 5}, {35, 50, 15}, {15, 50, 25}}, {{50, 5, 15}, {35, 10, 30}, {15, 20, 50}}, {{50, 0, 2}, {35, 0, 3}, {15, 0, 5}}, {{50, 0, 3}, {35, 0, 12}, {15, 0, 22}}, {{50, 2, 8}, {35, 5, 17}, {15, 10, 25}}, {{50, 0, 1}, {35, 0, 2}, {15, 0, 3}}};
        weaponKindNames = new String[]{"\u77ed\u5203", "\u957f\u5200", "\u94f6\u5200", "\u5b9d\u5200", "\u4fa0\u8863", "\u9501\u7532",
                "\u94fe\u7532", "\u5b9d\u7532", "\u76ae\u9774", "\u9a6c\u9774", "\u957f\u9774", "\u7389\u914d",
                "\u6212\u6307"};
        itemTypeIds = new byte[]{0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 3, 3};
        // Column 2 is added to the price. Kind 0 adds 45 and kind 4 adds 40 on top of any rolled
        // price.
        levelBonuses = new short[][]{{20, 0, 45, 1}, {50, 0, 50, 5}, {80, 0, 55, 10}, {100, 0, 60, 15}, {0, 50, 40, 1}, {0, 80, 60, 5}, {0, 120, 80, 10}, {0, 150, 100, 15}, {0, 20, 40, 1}, {0, 50, 70, 3}, {0, 80, 100, 7}, {0, 0, 100, 5}, {0, 0, 100, 5}};
        String[] attackEffectNames = {"\u964d\u4f4e\uff15\uff10%\u7684\u901f\u5ea6\uff0c\u6301\u7eed\uff13\u79d2",
                "\u964d\u4f4e\uff15\uff10%\u7684\u901f\u5ea6\uff0c\u6301\u7eed\uff16\u79d2",
                "\u964d\u4f4e\uff15\uff10%\u7684\u901f\u5ea6\uff0c\u6301\u7eed\uff19\u79d2",
                "\u4f7f\u4e3b\u89d2\u6bcf\u79d2\u4e2d\u6bd2\uff12\u70b9\u8840\uff0c\u6301\u7eed\uff11\uff15\u79d2",
                "\u4f7f\u4e3b\u89d2\u6bcf\u79d2\u4e2d\u6bd2\uff15\u70b9\u8840\uff0c\u6301\u7eed\uff13\uff10\u79d2",
                "\u4f7f\u4e3b\u89d2\u6bcf\u79d2\u4e2d\u6bd2\uff11\uff10\u70b9\u8840\uff0c\u6301\u7eed\uff15\uff10\u79d2",
                "\u4f7f\u4e3b\u89d2\u7729\u6655\uff12\u79d2", "\u4f7f\u4e3b\u89d2\u7729\u6655\uff13\u79d2",
                "\u4f7f\u4e3b\u89d2\u7729\u6655\uff15\u79d2", "\u539f\u6548\u679c\u51cf\uff12\u79d2",
                "\u539f\u6548\u679c\u51cf\uff14\u79d2", "\u539f\u6548\u679c\u51cf\uff16\u79d2",
                "\u539f\u6548\u679c\u51cf\uff11\u70b9\u4f24\u5bb3\uff0c\u51cf\uff18\u79d2",
                "\u539f\u6548\u679c\u51cf\uff13\u70b9\u4f24\u5bb3\uff0c\u51cf\uff11\uff15\u79d2",
                "\u539f\u6548\u679c\u51cf\uff13\u70b9\u4f24\u5bb3\uff0c\u51cf\uff11\uff15\u79d2",
                "\u539f\u6548\u679c\u51cf\uff11\u79d2", "\u539f\u6548\u679c\u51cf\uff12\u79d2",
                "\u539f\u6548\u679c\u51cf\uff13\u79d2"};
        attackElementNames = new String[]{"\u51b0", "\u6bd2", "\u6655", "\u51b0\u6297", "\u6bd2\u6297", "\u6655\u6297"};
        consumableInfo = new String[][]{{"\u91d1\u521b\u836f", "\u56de\u590d\u751f\u547d\u503c100\u70b9"},
                {"\u4e5d\u8f6c\u7389\u9732\u4e38", "\u56de\u590d\u751f\u547d\u503c500\u70b9"},
                {"\u89e3\u6bd2\u836f\u6c34", "\u89e3\u9664\u4e2d\u6bd2\u72b6\u6001"},
                {"\u6b66\u6797\u79d8\u7b08", "\u6c38\u4e45\u589e\u52a0\u4eba\u72691\u70b9\u6280\u80fd"},
                {"\u5927\u529b\u4e38", "\uff13\uff10\u79d2\u5185\u589e\u52a0\u653b\u51fb"},
                {"\u91d1\u521a\u4e38", "\uff13\uff10\u79d2\u5185\u589e\u52a0\u9632\u5fa1"},
                {"\u767e\u5e74\u4eba\u53c2", "\u56de\u590d\u5185\u529b\u503c40\u70b9"},
                {"\u5929\u5c71\u96ea\u83b2", "\u56de\u590d\u5185\u529b\u503c100\u70b9"}};
        prices = new short[]{50, 250, 50, 4000, 500, 500, 70, 150};
        enhanceData = new short[][]{{4, 100, 5}, {4, 500, 10}, {25}, {25}, {8, 100, 30}, {9, 100, 30}, {6, 40, 4}, {6, 100, 7}};
        itemGroups = new byte[][]{{0, 2, 6}, {0, 2, 6, 8, 10, 12}, {0, 1, 2, 6, 3}, {1, 4, 5, 7, 13, 15}, {1, 2, 7, 4, 5}, {5, 3, 11, 9, 14, 16}, {17, 18, 19, 20}};
        itemNames = new String[]{"\u51b0\u9b44\u77ed\u5203", "\u51b0\u9b44\u94f6\u5200", "\u70c8\u7130\u77ed\u5203",
                "\u70c8\u7130\u5b9d\u5200", "\u9752\u971c\u957f\u5200", "\u9752\u971c\u94f6\u5200",
                "\u5929\u8695\u4fa0\u8863", "\u5929\u8695\u94fe\u7532", "\u91d1\u7f15\u9501\u7532",
                "\u91d1\u7f15\u5b9d\u7532", "\u5e7b\u5f71\u9501\u7532", "\u5e7b\u5f71\u94fe\u7532",
                "\u5929\u8695\u76ae\u9774", "\u5e7b\u5f71\u9a6c\u9774", "\u91d1\u7f15\u957f\u9774",
                "\u78a7\u7389\u7389\u4f69", "\u7425\u73c0\u6212\u6307", "\u98ce\u4e91\u7532", "\u7409\u7483\u9774",
                "\u7d2b\u91d1\u7389", "\u7384\u5929\u5200", "\u98ce\u4e91\u94fe\u7532", "\u7425\u73c0\u7389\u4f69",
                "\u7384\u5929\u94f6\u5200", "\u6d17\u6708\u5200", "\u6df7\u5929\u7532", "\u78d0\u9f99\u7389",
                "\u98de\u8679\u9774"};
        // Element 1 with kind 0 lists price 195. A random item with the same pair gets range(150,
        // 150) from randomStatRanges plus 45 from levelBonuses, which also gives 195 when the
        // range returns 150.
        itemDefinitions = new short[][]{{1, 0, 195, 1}, {1, 2, 270, 10}, {2, 0, 195, 1}, {2, 3, 300, 15}, {3, 1, 230, 5}, {3, 2, 270, 10}, {6, 4, 140, 1}, {6, 6, 230, 10}, {7, 5, 180, 5}, {7, 7, 270, 15}, {8, 5, 180, 5}, {8, 6, 230, 10}, {6, 8, 140, 1}, {8, 9, 170, 3}, {7, 10, 200, 7}, {11, 11, 250, 5}, {12, 12, 250, 5}, {9, 7, 8000, 1}, {9, 10, 6000, 1}, {11, 11, 7000, 1}, {4, 3, 10000, 1}, {9, 6, 2000, 10}, {12, 11, 2000, 10}, {4, 2, 3000, 10}, {4, 3, 1, 1}, {9, 7, 1, 1}, {11, 11, 1, 1}, {9, 10, 1, 1}};
        itemEffects = new short[][][]{{{0, 40, 40}, {10, 1, 1}, {11, 10, 10, 0}}, {{0, 100, 100}, {10, 3, 3}, {11, 20, 20, 1}}, {{0, 40, 40}, {10, 1, 1}, {13, 10, 10, 0}}, {{0, 120, 120}, {10, 3, 3}, {13, 20, 20, 1}}, {{0, 70, 70}, {10, 2, 2}, {12, 20, 20, 0}}, {{0, 100, 100}, {10, 3, 3}, {12, 20, 20, 1}}, {{1, 60, 60}, {5, 100, 100, 0}}, {{1, 130, 130}, {5, 100, 100, 1}}, {{1, 90, 90}, {4, 100, 100, 0}}, {{1, 160, 160}, {4, 100, 100, 1}}, {{1, 100, 100}, {6, 100, 100, 0}}, {{1, 135, 135}, {6, 100, 100, 1}}, {{1, 30, 30}, {5, 100, 100, 0}}, {{1, 60, 60}, {6, 100, 100, 0}}, {{1, 90, 90}, {4, 100, 100, 0}}, {{7, 80, 80}, {8, 15, 15}, {9, 1, 1}}, {{7, 40, 40}, {8, 30, 30}, {9, 3, 3}}, {{1, 200, 200}, {4, 100, 100, 2}, {5, 100, 100, 2}}, {{1, 120, 120}, {6, 100, 100, 2}}, {{7, 120, 120}, {8, 60, 60}, {9, 10, 10}}, {{0, 180, 180}, {10, 10, 10}, {11, 30, 30, 2}, {13, 30, 30, 2}, {12, 30, 30, 2}}, {{1, 170, 170}, {4, 100, 100, 1}, {5, 100, 100, 1}}, {{7, 80, 80}, {8, 30, 30}, {9, 5, 5}}, {{0, 140, 140}, {10, 5, 5}, {11, 30, 30, 1}, {13, 30, 30, 1}, {12, 30, 30, 1}}, {{0, 300, 300}, {10, 20, 20}, {11, 30, 30, 2}, {13, 30, 30, 2}, {12, 30, 30, 2}}, {{1, 250, 250}, {4, 100, 100, 2}, {5, 100, 100, 2}, {6, 100, 100, 2}}, {{7, 500, 500}, {8, 200, 200}, {9, 25, 25}}, {{1, 200, 200}, {4, 100, 100, 2}, {5, 100, 100, 2}, {6, 100, 100, 2}}};
        levelRequirements = new short[]{0, 0, 1, 1, 3, 3, 6, 6, 7, 7, 8, 8, 12, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 15, 22, 22, 22, 15};
        itemDescriptions = new String[][]{{"\u9a6c\u5200", "\u897f\u57df\u9a6c\u8d3c\u8eab\u4e0a\u88c5\u5907\u7684\u5200\u3002"},
                {"\u897f\u74dc", "\u82cf\u5dde\u57ce\u5916\u5356\u7684\u897f\u74dc\u3002"},
                {"\u767d\u7cd6",
                "\u4e00\u79cd\u5f88\u751c\u7684\u98df\u54c1\uff0c\u5c0f\u5b69\u6bd4\u8f83\u559c\u6b22\u5403\u3002"},
                {"\u7b1b\u5b50", "\u672a\u77e5\u7684\u795e\u79d8\uff0c\u4e0d\u77e5\u6709\u4ec0\u4e48\u6548\u679c\u3002"},
                {"\u8089\u5305\u5b50",
                "\u5c0f\u5434\u81ea\u5df1\u505a\u7684\u8089\u5305\u5b50\uff0c\u4e0d\u592a\u597d\u5403\u3002"},
                {"\u7d27\u6025\u4fe1\u7b3a",
                "\u5c11\u6797\u5bfa\u5411\u5929\u4e0b\u5e7f\u53d1\u82f1\u96c4\u5e16\uff0c\u53ec\u96c6\u5929\u4e0b\u82f1\u96c4\u53bb\u5171\u805a\u5c11\u6797\u5bfa\u53ec\u5f00\u82f1\u96c4\u5927\u4f1a\u3002"},
                {"\u90d1\u7f8a\u5b57\u6761", "\u82cf\u5dde\u57ce\u5357\u5c0f\u5c4b\u3002\u90d1\u7f8a\u3002"},
                {"\u5c0f\u831c\u7559\u4e66",
                "\u8042\u51e1\uff0c\u6536\u5230\u6b64\u4fe1\u65f6\uff0c\u6211\u4eec\u5df2\u53bb\u82cf\u5dde\u3002\u62b1\u6b49\u6ca1\u7b49\u4f60\u56de\u6765\uff0c\u56e0\u4e3a\u6211\u4eec\u4e8b\u60c5\u5b9e\u5728\u7d27\u6025\u3002\u5982\u679c\u4f60\u8981\u627e\u6211\u4eec\u7684\u8bdd\uff0c\u53ef\u4ee5\u5230\u82cf\u5dde\u5ba2\u6808\u627e\u4e00\u4f4d\u53eb\u201c\u90d1\u7f8a\u201d\u7684\u8001\u677f\u3002\u5c0f\u831c\u7559\u5b57\u3002\u672a\u65f6\u3002"},
                {"\u5c11\u6797\u5bc6\u9053\u5730\u56fe",
                "\u8bb0\u5f55\u4e86\u5c11\u6797\u5bc6\u9053\u7684\u4f4d\u7f6e\uff0c\u5bc6\u9053\u53e3\u5728\u5c11\u6797\u5bfa\u5927\u95e8\u5468\u56f4\u3002"},
                {"\u6c34", "\u53bb\u6208\u58c1\u524d\u5fc5\u5907\u7684\u6c34\u8d44\u6e90"}};
        bookNames = new String[]{"\u6708\u7f3a\u5200\u6cd5", "\u8840\u6218\u516b\u65b9", "\u8ffd\u661f\u65a9",
                "\u9739\u96f3\u65a9", "\u6613\u7b4b\u7ecf\u4e0a", "\u6613\u7b4b\u7ecf\u4e0b"};
        bookDescriptions = new String[]{"\u8bb8\u51e1\u5c11\u65f6\u6708\u4e0b\u4fee\u4e60\u6240\u609f\u5200\u6cd5\uff0c\u7531\u4e8e\u5185\u4f24\u672a\u6108\uff0c\u65e0\u6cd5\u53d1\u6325\u4e4b\u524d\u5168\u90e8\u5a01\u529b\u3002",
                "\u6708\u7f3a\u5200\u6cd5\u4e2d\u7684\u7edd\u6280\uff0c\u5a01\u529b\u7edd\u4f26\u3002\u4f46\u662f\u4e5f\u9700\u8981\u8981\u6781\u6df1\u539a\u7684\u5185\u529b\u3002",
                "\u6b64\u62db\u9700\u8981\u6781\u901f\u652f\u6301\uff0c\u6070\u4f3c\u6d41\u661f\u7834\u7a7a\uff0c\u552f\u5feb\u4e0d\u7834\u3002",
                "\u8df3\u8dc3\u5e76\u4ee5\u9739\u96f3\u4e4b\u52bf\u4e0b\u65a9\uff0c\u5bf9\u5012\u5730\u8005\u5177\u6709\u4e00\u51fb\u5fc5\u6740\u4e4b\u6548\uff0c\u4f46\u9700\u8981\u6781\u9ad8\u7684\u6280\u5de7\u3002",
                "\u5c11\u6797\u5bfa\u9547\u5bfa\u4e4b\u5b9d\uff0c\u88ab\u4eba\u5206\u6210\u4e86\u4e24\u90e8\uff0c\u6b64\u4e3a\u4e0a\u534a\u90e8\u3002\u4e60\u4e4b\u53ef\u589e\u52a0\u751f\u547d\u529b\u548c\u66b4\u51fb\u7387\u3002",
                "\u5c11\u6797\u5bfa\u9547\u5bfa\u4e4b\u5b9d\uff0c\u88ab\u4eba\u5206\u6210\u4e86\u4e24\u90e8\uff0c\u6b64\u4e3a\u4e0b\u534a\u90e8\u3002\u4e60\u4e4b\u53ef\u63d0\u5347\u5185\u529b\u548c\u66b4\u51fb\u7387\u3002"};
        statIndices = new short[]{8, 6, 5, 7, 32};
        levelTables = new int[][][]{{{15, 0, 0, 0, 0}, {30, 0, 0, 0, 0}, {45, 0, 0, 0, 0}, {60, 0, 0, 0, 0}, {75, 0, 0, 0, 0}, {90, 0, 0, 0, 0}, {105, 0, 0, 0, 0}, {120, 0, 0, 0, 0}, {135, 0, 0, 0, 0}, {150, 0, 0, 0, 0}}, {{40, 20, 0, 0, 0}, {50, 25, 0, 0, 0}, {60, 30, 0, 0, 0}, {70, 35, 0, 0, 0}, {80, 40, 0, 0, 0}, {90, 45, 0, 0, 0}, {100, 50, 0, 0, 0}, {110, 55, 0, 0, 0}, {120, 60, 0, 0, 0}, {130, 65, 0, 0, 0}}, {{10, 1, 0, 0, 0}, {15, 1, 0, 0, 0}, {20, 2, 0, 0, 0}, {25, 2, 0, 0, 0}, {30, 3, 0, 0, 0}, {35, 4, 0, 0, 0}, {40, 5, 0, 0, 0}, {45, 6, 0, 0, 0}, {50, 7, 0, 0, 0}, {55, 8, 0, 0, 0}}, {{20, 20, 0, 0, 0}, {30, 21, 0, 0, 0}, {40, 22, 0, 0, 0}, {50, 23, 0, 0, 0}, {60, 24, 0, 0, 0}, {70, 25, 0, 0, 0}, {80, 26, 0, 0, 0}, {90, 27, 0, 0, 0}, {100, 28, 0, 0, 0}, {110, 29, 0, 0, 0}}, {{0, 0, 10, 5, 1}, {0, 0, 20, 10, 2}, {0, 0, 30, 15, 3}, {0, 0, 40, 20, 4}, {0, 0, 50, 25, 5}, {0, 0, 60, 30, 6}, {0, 0, 70, 35, 7}, {0, 0, 80, 40, 8}, {0, 0, 90, 45, 9}, {0, 0, 100, 50, 10}}, {{0, 0, 120, 55, 2}, {0, 0, 140, 60, 4}, {0, 0, 160, 65, 6}, {0, 0, 180, 70, 8}, {0, 0, 200, 75, 10}, {0, 0, 220, 80, 12}, {0, 0, 240, 85, 14}, {0, 0, 260, 90, 16}, {0, 0, 280, 95, 18}, {0, 0, 300, 100, 20}}};
        // Every book starts at level 0 and is not yet learned.
        bookState = new short[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
        storyTexts = new String[]{"\u523a\u6740",
                "\u8042\u51e1\u5949\u547d\u523a\u6740\u6c5f\u5357\u5927\u4fa0\u6155\u5bb9\u8bcd\uff0c\u5374\u53cd\u88ab\u6155\u5bb9\u8bcd\u51fb\u4f24\uff0c\u9762\u5bf9\u963b\u622a\u7684\u9ed1\u8863\u4eba\uff0c\u8042\u51e1\u662f\u5426\u80fd\u5b8c\u6210\u4efb\u52a1\uff1f",
                "\u5434\u6751",
                "\u8eab\u53d7\u91cd\u4f24\u7684\u8042\u51e1\u88ab\u6751\u5973\u5c0f\u831c\u6240\u6551\uff0c\u5728\u5434\u6751\u517b\u4f24\uff0c\u76f4\u5230\u4e09\u4e2a\u6708\u540e\u624d\u4f24\u52bf\u75ca\u6108\uff0c\u53ef\u662f\u5185\u529b\u5374\u5927\u5927\u53d7\u635f\u3002",
                "\u82cf\u5dde",
                "\u51fb\u8d25\u5c71\u8d3c\u5f97\u5230\u534a\u672c\u6613\u7b4b\u7ecf\u540e\u7684\u8042\u51e1\u56de\u5230\u5434\u6751\uff0c\u5374\u53d1\u73b0\u5c0f\u831c\u53bb\u4e86\u82cf\u5dde\uff0c\u5230\u5e95\u662f\u56e0\u4e3a\u4ec0\u4e48\u4e8b\u624d\u8d70\u7684\u5982\u6b64\u5306\u5fd9\uff0c\u6216\u8bb8\u82cf\u5dde\u7684\u90d1\u7f8a\u4f1a\u7ed9\u51fa\u7b54\u6848\u3002",
                "\u9634\u8c0b",
                "\u5c0f\u831c\u7adf\u7136\u88ab\u7384\u7a7a\u5e26\u53bb\u6155\u5bb9\u5c71\u5e84\u4e0e\u6155\u5bb9\u8bcd\u5bf9\u8d28\u4e86\uff0c\u8fd9\u91cc\u9762\u4e00\u5b9a\u6709\u9634\u8c0b\uff0c\u73b0\u5728\u7684\u5f53\u52a1\u4e4b\u6025\u662f\u56de\u5230\u82cf\u5dde\uff0c\u4ece\u90a3\u53ef\u4ee5\u5230\u8fbe\u6155\u5bb9\u5c71\u5e84\u3002",
                "\u5c11\u6797\u5bfa",
                "\u4ece\u90d1\u7f8a\u7684\u5bb6\u4e2d\u53d1\u73b0\u4e86\u5c11\u6797\u5bfa\u5c06\u5f00\u82f1\u96c4\u5927\u4f1a\u7684\u6d88\u606f\uff0c\u5e76\u5f97\u5230\u4e86\u4e00\u5f20\u5bc6\u9053\u5730\u56fe\u3002\u4ed6\u4eec\u8981\u5e72\u4ec0\u4e48\uff1f\u5c0f\u831c\u5230\u5e95\u662f\u4ec0\u4e48\u4eba\uff1f\u5728\u5c11\u6797\u5bfa\u6216\u8bb8\u80fd\u627e\u5230\u7b54\u6848\u3002",
                "\u897f\u57df\u5f52\u6765",
                "\u603b\u7b97\u62ff\u5230\u4e86\u6613\u7b4b\u7ecf\u7ecf\u4e66\uff0c\u518d\u8def\u9014\u4e2d\u8042\u51e1\u4e5f\u5b66\u4f1a\u4e86\u53e6\u5916\u534a\u90e8\u7ecf\u4e66\uff0c\u4ee5\u524d\u53d7\u7684\u5185\u4f24\u5df2\u7ecf\u5b8c\u5168\u6062\u590d\u4e86\uff0c\u751a\u81f3\u66f4\u5f3a\uff01",
                "\u897f\u57df",
                "\u4ece\u5c11\u6797\u5bfa\u51fa\u6765\u540e\uff0c\u8981\u53bb\u897f\u57df\u62dc\u706b\u6559\u62ff\u56de\u53e6\u5916\u534a\u90e8\u7ecf\u4e66\uff0c\u4f46\u662f\u62dc\u706b\u6559\u7684\u5177\u4f53\u4f4d\u7f6e\u4ecd\u4e0d\u77e5\u9053\uff0c\u6216\u8bb8\u9547\u5b50\u91cc\u6709\u4eba\u77e5\u9053\u3002",
                "\u6155\u5bb9\u5c71\u5e84",
                "\u6155\u5bb9\u5c71\u5e84\u5728\u82cf\u5dde\u57ce\u7684\u897f\u8fb9\uff0c\u901f\u53bb\u6551\u51fa\u5c0f\u831c\uff0c\u800c\u4e8b\u60c5\u7684\u771f\u76f8\u4f3c\u4e4e\u4e5f\u5c06\u5728\u90a3\u91cc\u63ed\u5f00\u2026\u2026",
                "\u5434\u8001\u677f\u7684\u751f\u610f",
                "\u4ece\u82cf\u5dde\u8fd0\u5f80\u5434\u8001\u677f\u7684\u8d27\u7269\u6700\u8fd1\u7ecf\u5e38\u7ed9\u6751\u5916\u7684\u5c71\u8d3c\u62a2\u8d70\uff0c\u5bfc\u81f4\u5434\u8001\u677f\u5e97\u91cc\u7f3a\u8d27\uff0c\u6709\u673a\u4f1a\u5c31\u5e2e\u5434\u8001\u677f\u6d88\u706d\u8fd9\u5e2e\u5c71\u8d3c\u5427\u3002",
                "\u897f\u57df\u9a7f\u7ebf",
                "\u897f\u57df\u7684\u9a7f\u7ad9\u5e0c\u671b\u80fd\u5f00\u8f9f\u5230\u8fbe\u6c5f\u5357\u7684\u8def\u7ebf\uff0c\u5e0c\u671b\u6211\u5e26\u4e00\u5c01\u4fe1\u53bb\u90a3\u91cc\u7684\u9a7f\u7ad9\u3002",
                "\u897f\u57df\u9a6c\u5200",
                "\u82cf\u5dde\u57ce\u94c1\u5320\u8001\u738b\u5934\u60f3\u8981\u4e00\u628a\u897f\u57df\u6253\u9020\u7684\u9a6c\u5200\uff0c\u4f46\u662f\u5374\u600e\u4e48\u4e5f\u4e70\u4e0d\u5230\uff0c\u770b\u6765\u53ea\u6709\u53bb\u897f\u57df\u624d\u80fd\u4e70\u5230\u4e86\u3002",
                "\u5929\u5c71\u96ea\u83b2",
                "\u82cf\u5dde\u6742\u8d27\u94fa\u6025\u7f3a\u4e00\u79cd\u540d\u4e3a\u201c\u5929\u5c71\u96ea\u83b2\u201d\u7684\u540d\u8d35\u836f\u6750\uff0c\u636e\u8bf4\u53ea\u6709\u5728\u897f\u57df\u624d\u80fd\u4e70\u5f97\u5230\u3002\u6742\u8d27\u94fa\u7684\u5f20\u8001\u677f\u5e0c\u671b\u80fd\u5f04\u523010\u9897\u5929\u5c71\u96ea\u83b2\u3002",
                "\u901a\u7f09\u9a6c\u8d3c\u5934\u9886",
                "\u9f99\u95e8\u9547\u5916\u7684\u6208\u58c1\u5927\u6f20\u5e38\u6709\u9a6c\u8d3c\u51fa\u6ca1\uff0c\u5371\u5bb3\u767e\u59d3\u3002\u9f99\u95e8\u9547\u9547\u957f\u59d4\u6258\u6b66\u827a\u9ad8\u5f3a\u7684\u4fa0\u58eb\u5e2e\u5fd9\u6293\u6355\u9a6c\u8d3c\u5934\u9886\uff0c\u4e3a\u6b64\u5c06\u652f\u4ed8\u9ad8\u989d\u7684\u62a5\u916c\uff01",
                "\u8ba8\u4f10\u9a6c\u8d3c",
                "\u9a6c\u8d3c\u5934\u9886\u88ab\u6293\u540e\uff0c\u5176\u6b8b\u4f59\u56e2\u4f19\u96c6\u7ed3\u5728\u4e00\u8d77\uff0c\u6b32\u8981\u653b\u51fb\u9f99\u95e8\u9547\uff0c\u6551\u51fa\u5934\u9886\u3002\u9f99\u95e8\u9547\u9547\u957f\u4e3a\u6b64\u5341\u5206\u7684\u62c5\u5fe7\u3002",
                "\u4e8c\u5a03\u7684\u7b1b\u5b50",
                "\u6e14\u6751\u7267\u7ae5\u4e8c\u5a03\u7684\u7b1b\u5b50\u574f\u4e86\uff0c\u4f46\u662f\u56e0\u4e3a\u5bb6\u91cc\u7a77\uff0c\u4e70\u4e0d\u8d77\u65b0\u7684\u7b1b\u5b50\uff0c\u800c\u5468\u56f4\u4e5f\u4f3c\u4e4e\u6ca1\u6709\u5356\u7b1b\u5b50\u7684\u5546\u5bb6\u3002",
                "\u94dc\u4eba\u9635",
                "\u636e\u8bf4\u5c11\u6797\u5bfa\u7684\u94dc\u4eba\u9635\u5a01\u529b\u975e\u51e1\uff0c\u51e1\u662f\u80fd\u72ec\u81ea\u95ef\u8fc7\u53bb\u7684\u4eba\uff0c\u5c31\u80fd\u664b\u5347\u4e00\u6d41\u9ad8\u624b\u7684\u884c\u5217\u3002",
                "\u8f7b\u529f\u6349\u9c7c",
                "\u82cf\u5dde\u57ce\u7684\u6c60\u5858\u91cc\u6709\u4e00\u6761\u72e1\u733e\u7684\u5927\u9c7c\uff0c\u8fde\u6e14\u592b\u90fd\u6349\u4e0d\u5230\uff0c\u6216\u8bb8\u8fd0\u7528\u8f7b\u529f\u53ef\u4ee5\u5728\u9c7c\u8dc3\u51fa\u6c34\u9762\u7684\u4e00\u5239\u90a3\u6349\u5230\u5b83\uff01",
                "\u6293\u9e1f",
                "\u82cf\u5dde\u57ce\u7684\u5c0f\u5b69\u5e0c\u671b\u80fd\u6293\u5230\u5bf9\u9762\u5c4b\u9876\u4e0a\u7684\u9e1f\uff0c\u4f46\u662f\u9996\u5148\u5f97\u60f3\u529e\u6cd5\u8df3\u5230\u623f\u5b50\u4e0a\u624d\u884c\u3002",
                "\u72d7\u7684\u5b9d\u85cf", "", "\u795e\u79d8\u5546\u4eba", "", "\u795e\u79d8\u4e8b\u4ef61", "",
                "\u795e\u79d8\u4e8b\u4ef62", "", "\u59d1\u5a18\u5bf9\u8bdd", ""};
    }

    /**
     * Returns true only when the names match and every stats and elementLevels slot is equal.
     * category is not compared. Walking the arrays from the end changes only the order of checks,
     * not the result.
     */
    public static final boolean isSameItem(Item a, Item b) {
        if (!a.name.equals(b.name)) {
            return false;
        }
        for (int i = a.stats.length - 1; i >= 0; i--) {
            if (a.stats[i] != b.stats[i]) {
                return false;
            }
        }
        for (int i = a.elementLevels.length - 1; i >= 0; i--) {
            if (a.elementLevels[i] != b.elementLevels[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * A negative id means no element and gives an empty string. Any other id must be below 13.
     */
    private static final String elementName(short id) {
        return id >= 0 ? elementNames[id] : "";
    }

    /**
     * Uses stats[14] as the row into randomStatRanges, so createItem must set that slot before
     * calling this. It writes only slots 0-13 and elementLevels, and it never writes slot 3.
     */
    private static final void applyRandomStats(Item item) {
        short elementId = item.stats[14];
        for (int i = 0; i < randomStatRanges[0].length; i++) {
            if (randomStatRanges[elementId][i].length != 0) {
                // The slot-3 entries hold one value, so reading index 1 there would go out of
                // range. This check keeps that slot out.
                if (i != 3) {
                    item.stats[i] = (short) Collision.range(randomStatRanges[elementId][i][0], randomStatRanges[elementId][i][1]);
                }
            } else {
                // Zeroing empty slots here is why applyLevelBonus must run afterwards; run in the
                // other order, the bonus would be erased.
                item.stats[i] = 0;
            }
        }
        // Every case of the switch below sets this for i = 0 to 5, so no value carries over from
        // the previous pass.
        short rollValue = 0;
        for (int i = 0; i < item.elementLevels.length; i++) {
            switch (i) {
                case 0:
                    rollValue = item.stats[11];
                    break;
                case 1:
                    rollValue = item.stats[12];
                    break;
                case 2:
                    rollValue = item.stats[13];
                    break;
                case 3:
                    rollValue = item.stats[4];
                    break;
                case 4:
                    rollValue = item.stats[5];
                    break;
                case 5:
                    rollValue = item.stats[6];
                    break;
            }
            // A zero paired stat leaves that level as it was, which is 0 on a fresh item.
            if (rollValue != 0) {
                // weighted pick: each row's first value is its share of 100
                int roll = Collision.randomInt(100);
                // Rows cover [50,100), [15,50) and [0,15) in turn. A roll of 20 fails row 0
                // because 20 < 50, the threshold drops to 50, and row 1 then matches, giving level
                // 1.
                int threshold = 100;
                for (int r = 0; r < randomRollTables[i].length; r++) {
                    if (roll < threshold && roll >= threshold - randomRollTables[i][r][0]) {
                        item.elementLevels[i] = (short) r;
                        break;
                    }
                    threshold -= randomRollTables[i][r][0];
                }
            }
        }
    }

    /**
     * A negative kind gives an empty string, so a name can consist of the element label alone.
     */
    private static final String weaponKindName(short kind) {
        return kind >= 0 ? weaponKindNames[kind] : "";
    }

    /**
     * Returns -1 for kind ids below zero, which createItem stores as the type when there is no
     * kind.
     */
    private static final byte itemTypeOf(short kind) {
        return kind >= 0 ? itemTypeIds[kind] : -1;
    }

    /**
     * Adds to slots 0-2 instead of assigning, so values from applyRandomStats are kept. Kind 0,
     * {20, 0, 45, 1}, adds 20 to stats[0] and 45 to the price, and sets the required level to 1.
     */
    private static final void applyLevelBonus(Item item) {
        short kind = item.stats[15];
        for (int i = 0; i < levelBonuses[kind].length; i++) {
            if (i != 3) {
                item.stats[i] += levelBonuses[kind][i];
            }
        }
        // Column 3 is assigned rather than added because it is a level, not a bonus.
        item.stats[17] = levelBonuses[kind][3];
    }

    /**
     * An elementId of -1 skips the random stats, so slots 0-13 stay 0 and only the kind bonus
     * applies. A kindId of -1 skips the bonus and leaves stats[16] at -1.
     */
    public static final Item createItem(int elementId, int kindId) {
        Item item = new Item();
        item.stats[16] = itemTypeOf((short) kindId);
        // applyRandomStats reads this slot, so it has to be set before that call.
        item.stats[14] = (short) elementId;
        item.stats[15] = (short) kindId;
        if (elementId >= 0) {
            applyRandomStats(item);
        }
        // Runs after the random stats so that the zeroing pass does not erase its additions.
        if (kindId >= 0) {
            applyLevelBonus(item);
        }
        item.name = new StringBuffer().append(elementName(item.stats[14])).append(weaponKindName(item.stats[15])).toString();
        // Holds the kind id, not a level requirement as it does for preset items.
        item.category = (short) kindId;
        return item;
    }

    /**
     * Produces "name:" followed by each non-zero stats slot as label=value, then a fixed label and
     * every elementLevels entry that is not negative, shown as label[level].
     */
    public final String toString() {
        String result = new StringBuffer().append(name).append(":").toString();
        // The loop bound is attributeNames.length, which is 15, so slot 14 (the element id) is
        // printed as well when it is non-zero.
        for (int i = 0; i < attributeNames.length; i++) {
            if (stats[i] != 0) {
                result = new StringBuffer().append(result).append("   ").append(attributeNames[i]).append("=").append(stats[i]).toString();
            }
        }
        result = new StringBuffer().append(result).append("\u9644\u52a0\u653b\u51fb\u5c5e\u6027\uff1a").toString();
        for (int i = 0; i < elementLevels.length; i++) {
            if (elementLevels[i] >= 0) {
                result = new StringBuffer().append(result).append(attackElementNames[i]).append("[").append(elementLevels[i]).append("\u7ea7];").toString();
            }
        }
        return result;
    }

    /**
     * The price is whatever slot 2 holds: the rolled value plus the kind bonus, or the preset
     * figure.
     */
    public final short getPrice() {
        return stats[2];
    }

    /**
     * Set from itemTypeIds through itemTypeOf, or -1 when the item has no kind.
     */
    public final short getTypeId() {
        return stats[16];
    }

    /**
     * Comes from levelBonuses column 3 or from itemDefinitions column 3.
     */
    public final short getRequiredLevel() {
        return stats[17];
    }

    /**
     * Starts with "<name>&", then adds a label+value segment for each positive slot among 0, 1 and
     * 7-10, then a level segment for each positive paired stat, then the price and required level,
     * and ends with "&".
     */
    public final String describe() {
        String text = new StringBuffer().append("<").append(name).append(">&").toString();
        int val;
        if ((val = stats[0]) > 0) {
            text = new StringBuffer().append(text).append("\u653b\u51fb+").append(val).append(";").toString();
        }
        if ((val = stats[1]) > 0) {
            text = new StringBuffer().append(text).append("\u9632\u5fa1+").append(val).append(";").toString();
        }
        if ((val = stats[7]) > 0) {
            text = new StringBuffer().append(text).append("\u751f\u547d+").append(val).append(";").toString();
        }
        if ((val = stats[8]) > 0) {
            text = new StringBuffer().append(text).append("\u5185\u529b+").append(val).append(";").toString();
        }
        if ((val = stats[9]) > 0) {
            text = new StringBuffer().append(text).append("\u56de\u8840+").append(val).append(";").toString();
        }
        if ((val = stats[10]) > 0) {
            text = new StringBuffer().append(text).append("\u4f1a\u5fc3+").append(val).append(";").toString();
        }
        // Shows the zero-based stored level plus one, so a rolled level 0 reads as 1.
        if (stats[11] > 0) {
            text = new StringBuffer().append(text).append("\u51b0\u653b:").append(elementLevels[0] + 1).append("\u7ea7;").toString();
        }
        if (stats[12] > 0) {
            text = new StringBuffer().append(text).append("\u6bd2\u653b:").append(elementLevels[1] + 1).append("\u7ea7;").toString();
        }
        if (stats[13] > 0) {
            text = new StringBuffer().append(text).append("\u6655\u653b:").append(elementLevels[2] + 1).append("\u7ea7;").toString();
        }
        if (stats[4] > 0) {
            text = new StringBuffer().append(text).append("\u51b0\u6297:").append(elementLevels[3] + 1).append("\u7ea7;").toString();
        }
        if (stats[5] > 0) {
            text = new StringBuffer().append(text).append("\u6bd2\u6297:").append(elementLevels[4] + 1).append("\u7ea7;").toString();
        }
        if (stats[6] > 0) {
            text = new StringBuffer().append(text).append("\u6655\u6297:").append(elementLevels[5] + 1).append("\u7ea7;").toString();
        }
        text = new StringBuffer().append(text).append("\u4ef7\u94b1:").append(getPrice()).append(";").toString();
        text = new StringBuffer().append(text).append("\u9700\u8981\u7b49\u7ea7:").append(getRequiredLevel()).append("\u7ea7;&").toString();
        // stats[15] must be 0 or more here because it indexes itemTypeIds. The extra note is added
        // only to items with no element whose type is 3.
        if (stats[14] == -1 && itemTypeIds[stats[15]] == 3) {
            text = new StringBuffer().append(text).append("\u5ec9\u4ef7\u7684\u9970\u54c1\u3002").toString();
        }
        return text;
    }

    /**
     * size must be at least 33, because attributeSlots reaches 32. Slots that nothing maps to stay
     * 0. For example, stats[0] lands in arr[8] and stats[9] in arr[30].
     */
    public final short[] toAttributeArray(int size) {
        short[] arr = new short[size];
        // Runs over 14 slots to match the length of attributeSlots, not the 15 labels in
        // attributeNames.
        for (int i = 0; i < 14; i++) {
            short slot;
            if ((slot = attributeSlots[i]) != -1) {
                arr[slot] = stats[i];
            }
        }
        return arr;
    }

    /**
     * Returns null for any group other than 1, 3, 5 or 6. Otherwise it returns one new preset Item
     * for each id in the group, in table order, so group 6 gives ids 17-20.
     */
    public static final Item[] getGroupItems(byte groupId) {
        if (groupId != 1 && groupId != 3 && groupId != 5 && groupId != 6) {
            return null;
        }
        Vector result = new Vector();
        switch (groupId) {
            case 1:
            case 3:
            case 5:
            case 6:
                for (int i = 0; i < itemGroups[groupId].length; i++) {
                    byte id = itemGroups[groupId][i];
                    result.addElement(createPresetItem(id));
                }
                break;
        }
        // Copies the Vector's elements into a typed array so callers get an Item[].
        Item[] arr = new Item[result.size()];
        for (int i = 0; i < result.size(); i++) {
            arr[i] = (Item) result.elementAt(i);
        }
        return arr;
    }

    /**
     * Returns a copy, so callers cannot change the shared itemGroups row. groupId must be between
     * 0 and 6.
     */
    public static final byte[] copyGroupIds(byte groupId) {
        byte[] arr = new byte[itemGroups[groupId].length];
        System.arraycopy(itemGroups[groupId], 0, arr, 0, arr.length);
        return arr;
    }

    /**
     * Unlike createItem, this applies no random rolls and no levelBonuses. The price and required
     * level come straight from itemDefinitions.
     */
    public static final Item createPresetItem(byte id) {
        Item item = new Item();
        item.name = itemNames[id];
        short[] def = itemDefinitions[id];
        item.stats[14] = def[0];
        item.stats[15] = def[1];
        item.stats[16] = itemTypeOf(item.stats[15]);
        item.stats[2] = def[2];
        item.stats[17] = def[3];
        short[][] effects = itemEffects[id];
        for (int i = 0; i < effects.length; i++) {
            // Rows with four values also carry a level for the paired elementLevels slot, using
            // the same 11,12,13 to 0,1,2 and 4,5,6 to 3,4,5 pairing as applyRandomStats. Preset
            // 0's {11, 10, 10, 0} sets stats[11] to 10 and elementLevels[0] to 0.
            if (effects[i].length == 4) {
                item.stats[effects[i][0]] = effects[i][1];
                short level = effects[i][3];
                switch (effects[i][0]) {
                    case 4:
                        item.elementLevels[3] = level;
                        break;
                    case 5:
                        item.elementLevels[4] = level;
                        break;
                    case 6:
                        item.elementLevels[5] = level;
                        break;
                    case 11:
                        item.elementLevels[0] = level;
                        break;
                    case 12:
                        item.elementLevels[1] = level;
                        break;
                    case 13:
                        item.elementLevels[2] = level;
                        break;
                }
            } else {
                // Rows with three values set only the stat, so {10, 1, 1} sets stats[10] to 1.
                item.stats[effects[i][0]] = effects[i][1];
            }
        }
        // Here category holds the levelRequirements entry, not the kind id that createItem stores.
        item.category = levelRequirements[id];
        return item;
    }

    /**
     * Raises a book by one level. For books 0, 4 and 5 it swaps each affected player stat from the
     * current level's value to the next level's; for other ids it only raises the counter. The
     * current row must already have been added by learnBook or an earlier call, and books 0, 4 and
     * 5 must be below level 9 because levelTables has ten rows.
     */
    public static final void practiceBook(byte bookId) {
        int oldBonus = 0;
        // Player slot 7 can change inside the loop (statIndices[3] is 7), so its old value is
        // captured first for removeLevelBonus.
        short baseStat = GameWorld.player.stats[7];
        if (bookId == 0 || bookId == 4 || bookId == 5) {
            for (int i = 0; i < statIndices.length; i++) {
                if (i != 1) {
                    short index = statIndices[i];
                    short lvl = getBookLevel(bookId);
                    oldBonus = getBookLevelValue(bookId, (byte) i);
                    // swap the current level's bonus for the next level's
                    GameWorld.player.stats[index] -= oldBonus;
                    // Book 4 going from level 0 to 1: slot 5 loses 10 and gains 20, slot 7 loses 5
                    // and gains 10, slot 32 loses 1 and gains 2. Column 0 is 0 for that book, so
                    // slot 8 is unchanged.
                    GameWorld.player.stats[index] += levelTables[bookId][lvl + 1][i];
                }
            }
        }
        // The counter rises only after the table reads, which is why those reads use lvl and lvl +
        // 1.
        bookState[bookId][0]++;
        // Passes the slot-7 values from before and after the change to the player's
        // removeLevelBonus and addLevelBonus, on every path, even when no stat moved.
        GameWorld.player.removeLevelBonus(baseStat);
        GameWorld.player.addLevelBonus(GameWorld.player.stats[7]);
    }

    /**
     * Zero-based level, which bookState starts at 0.
     */
    public static final short getBookLevel(byte bookId) {
        return bookState[bookId][0];
    }

    /**
     * Sets the learned flag and, for books 0, 4 and 5, adds the level-0 row to the player's stats.
     * The flag is set but not checked here, so each call adds that row again.
     */
    public static final void learnBook(byte bookId) {
        bookState[bookId][1] = 1;
        if (bookId == 0 || bookId == 4 || bookId == 5) {
            short baseStat = GameWorld.player.stats[7];
            for (int i = 0; i < statIndices.length; i++) {
                if (i != 1) {
                    short index = statIndices[i];
                    // Book 0 adds 15 to player slot 8. Book 5 adds 120 to slot 5, 55 to slot 7 and
                    // 2 to slot 32.
                    GameWorld.player.stats[index] += levelTables[bookId][0][i];
                }
            }
            // This runs only for the books that add stats, unlike practiceBook, which calls the
            // pair every time.
            GameWorld.player.removeLevelBonus(baseStat);
            GameWorld.player.addLevelBonus(GameWorld.player.stats[7]);
        }
    }

    /**
     * True only when learnBook has stored exactly 1 in the flag column.
     */
    public static final boolean isBookLearned(byte bookId) {
        return bookState[bookId][1] == 1;
    }

    /**
     * For learned books 0-5, returns column 1 of the current level row; for any other id or a book
     * not yet learned, returns the fixed 30000. At level 0, book 1 gives 20 and book 2 gives 1.
     */
    public static final int getBookValue(byte bookId) {
        if (bookId >= 6 || bookId < 0) return 30000;
        return isBookLearned(bookId) ?
               levelTables[bookId][getBookLevel(bookId)][1] : 30000;
    }

    /**
     * Performs no range check: bookId must be 0-5 and type 0-4. The level fits in a byte because
     * levels stay between 0 and 9.
     */
    public static final int getBookLevelValue(byte bookId, byte type) {
        byte level = (byte) getBookLevel(bookId);
        return levelTables[bookId][level][type];
    }

    /**
     * Appends the level counted from 1 when the book is learned, or a not-learned label otherwise.
     * bookId must be 0-5 to index bookDescriptions.
     */
    public static final String describeBook(int bookId) {
        String text = new StringBuffer().append(bookDescriptions[bookId]).append("&").toString();
        return isBookLearned((byte) bookId) ?
               new StringBuffer().append(text).append("[\u5f53\u524d\u7ea7\u522b:").append(bookState[bookId][0] + 1).append("\u7ea7]").toString() :
               new StringBuffer().append(text).append("[\u5c1a\u672a\u4e60\u5f97]").toString();
    }

    /**
     * A negative index returns null and leaves msgs alone. msgs is written only for indices of 100
     * and above, so it may be null for smaller indices.
     */
    public static final Item rollDrop(int index, Vector msgs) {
        if (index < 0) {
            return null;
        }
        // Here index must be a kind id from 0 to 12, because both paths use it to index
        // itemTypeIds.
        if (index < 100) {
            // Under Collision.rollPercent(50) the item gets an element picked from its type's
            // dropIds row; otherwise it is made with no element.
            if (Collision.rollPercent(50)) {
                // Kind 11 has type 3, so its element is picked from 11 and 12.
                byte type = itemTypeIds[index];
                int roll = Collision.randomInt(dropIds[type].length);
                return createItem(dropIds[type][roll], index);
            }
            // No element means the stats get only the kind bonus, so the price is the bare
            // levelBonuses column 2, for example 45 for kind 0.
            return createItem(-1, index);
        }
        // indices from 100 up are reported as messages instead of items
        index -= 100;
        // An index of 105 adds the message "5".
        msgs.addElement(String.valueOf(index));
        return null;
    }
}
