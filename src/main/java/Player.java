/*
 * The player-controlled actor: it keeps an inventory of items, four equipment slots, gold,
 * experience and level, timed buffs, and a keyboard-driven action state machine, all on top of the
 * inherited stats and attrs arrays. Each update counts down buffs, regenerates, and, unless flags
 * 128 or 256 are set, lets chooseAction turn this frame's keys into pendingAction and
 * pendingTarget. After the base update, a handler chosen by the action state in attrs[3] reads
 * those two fields and calls setAction to move to the next state. Equipping, unequipping and
 * levelling all keep stats[8] and stats[9] derived from stats[7] by removing the old bonus before
 * adding the new one. paint draws the sprite, afterimages for states 11 and 19, and the level-up
 * effect.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class Player extends Actor
{
    // Animation ids per action state, indexed by (variant << 2) + direction.
    public static final short[][] poseAnims = {
    {0, 0, 1, 2}, 
{3, 3, 4, 5}, 
{0, 0, 1, 2}, 
{0, 0, 1, 2}, 
{3, 3, 4, 5}, 
{24, 24, 25, 26}, 
{46, 46, 47, 48}, 
{0, 0, 1, 2}, 
{55, 55, 56, 57}, 
{15, 15, 16, 17}, 
{12, 12, 13, 14}, 
{9, 9, 10, 11}, 
{6, 6, 7, 8}, 
{52, 52, 53, 54}, 
{27, 27, 28, 29}, 
{30, 30, 31, 32}, 
{33, 33, 34, 35}, 
{36, 36, 37, 38}, 
{39, 39, 40, 41}, 
{42, 42, 43, 44}, 
{45, 45, 45, 45}, 
{58, 58, 58, 58}, 
{21, 21, 22, 23}, 
{18, 18, 19, 20}, 
    };
    /**
     * Countdowns in update ticks; tickBuffs decrements each one and, when one of the first four
     * reaches zero, removes the matching buffBonuses entry from its stat.
     */
    public int[] buffTimers = new int[5];

    /**
     * Counts regenerate calls; every 14th call restores HP and MP.
     */
    public int tickCount;

    /**
     * Amount each buff added when it started, kept so tickBuffs can subtract exactly that amount
     * on expiry: 0 from stats[30], 1 from stats[31], 2 from stats[8], 3 from stats[9].
     */
    public int[] buffBonuses = new int[4];

    /**
     * Position recorded by chooseAction when pendingAction is 3.
     */
    public int moveTargetX;
    public int moveTargetY;

    /**
     * Next candidate key for items; addItem advances it past keys already in use.
     */
    public short nextItemKey;

    /**
     * Inventory keyed by the decimal string of an int index; equipment slots 26-29 in stats hold
     * these indices, and -1 means empty.
     */
    public Hashtable items = new Hashtable(50);

    /**
     * Consumable counts indexed by skill id; useSkill spends one per use.
     */
    public int[] skillCounts = new int[Item.consumableInfo.length];

    public int[] skillSlots = new int[Item.itemDescriptions.length];
    /**
     * Action code chosen from input by chooseAction this frame, -1 when none; onIdle, onRun and
     * the handlers map it to a setAction call.
     */
    private short pendingAction;
    /**
     * Direction chosen from input (0-3), or -1 to keep the current facing.
     */
    private short pendingTarget;

    /**
     * Loaded from attrs[6] by loadDamageRange; setAction passes maxDamage for action 9 and
     * minDamage for action 10 as the distance to findClearTile.
     */
    public int minDamage;

    public int maxDamage;

    /**
     * Set by checkLevelUp on each level gained; paint clears it when the effect cursor returns to
     * (0, 0).
     */
    public boolean showEffect;

    public short[] effectPos = new short[2];
    /**
     * Update ticks since entering action 11, capped at 10; chooseAction checks it against 6 to
     * choose pendingAction 8 or 6.
     */
    private int chargeCount;
    /**
     * Ticks left in the wait state 12 without input before returning to state 0; set to 5 when a
     * move starts.
     */
    private int waitTicks;
    /**
     * Latched when a follow-up input arrives during a chained action, so the handler can branch at
     * a fixed animation frame; setAction clears it on every change.
     */
    public boolean queuedRepeat = false;

    // Afterimage ring buffer: entries of (anim, frame, x, y, flip).
    private short[] effectSlots = new short[15];
    private byte effectIndex;
    private byte effectTicks;

    private int itemCount() {
        return items.size();
    }

    /**
     * Returns false only when the inventory already holds more than 50 entries. If an equal item
     * is already stored, its stack count in stats[18] is incremented and the new object is
     * dropped. Otherwise the new item's count is incremented and it is stored under the first
     * unused key at or after nextItemKey.
     */
    public final boolean addItem(Item item)
    {
        if(itemCount() > 50)
        {
            addFloatText(0, "装备篮已满！");
            return false;
        }
        // Advances nextItemKey until its string form is not a key, e.g. with keys "0" and "1"
        // taken it stops at 2.
        for(; items.containsKey(String.valueOf(nextItemKey)); nextItemKey++);
        boolean ok = false;
        Enumeration enumeration;
        for(enumeration = items.keys(); enumeration.hasMoreElements();)
        {
            String key = (String)enumeration.nextElement();
            Item existing;
            if(Item.isSameItem(existing = (Item)items.get(key), item))
            {
                existing.stats[18]++;
                ok = true;
                break;
            }
        }

        if(!ok)
        {
            item.stats[18]++;
            items.put(String.valueOf(nextItemKey), item);
        }
        return true;
    }

    /**
     * The capacity check applies only to positive counts, so spending (count -1 from useSkill)
     * always succeeds.
     */
    public final boolean addSkillCount(short slot, int count) {
        if(count > 0 && itemCount() > 50) {
            addFloatText(0, "装备篮已满！");
            return false;
        }
        skillCounts[slot] += count;
        return true;
    }

    /**
     * Gold is capped at 59999. When the new total would reach 60000 or more, gold is set to 59999
     * and false is returned. For example, 59990 plus 20 gives false and 59999, while 59990 plus 5
     * gives true and 59995.
     */
    public final boolean addGold(int amount) {
        if(amount >= 60000 - getGold()) {
            setGold(59999);
            return false;
        } else {
            setGold(getGold() + amount);
            return true;
        }
    }

    /**
     * stats[11] is a short, so the mask reads it as unsigned (0-65535); this lets it hold values
     * above 32767 such as 59999.
     */
    public final int getGold() {
        return stats[11] & 0xffff;
    }

    public final void setGold(int gold) {
        stats[11] = (short)gold;
    }

    /**
     * The key must be in items. Returns false without changes when stats[0] (the level) is below
     * the item's requirement. Otherwise any item already in the same slot is unequipped first, so
     * its bonuses are removed before the new ones are added.
     */
    public final boolean equipItem(int itemIndex) {
        Item item = (Item)items.get(String.valueOf(itemIndex));
        if(stats[0] < item.getRequiredLevel())
        {
            return false;
        }
        int slot;
        // Type 0 goes to slot 26, type 1 to 27, type 2 to 28, and any other type to 29;
        // unequipItem uses the same mapping.
        switch(item.getTypeId())
        {
        case 0: slot = 26; break;
        case 1: slot = 27; break;
        case 2: slot = 28; break;
        default: slot = 29; break;
        }
        if(stats[slot] != -1)
        {
            unequipItem(stats[slot]);
        }
        stats[slot] = (short)itemIndex;
        // stats[7] may change when the item bonus is added, so the old value is kept to remove the
        // exact bonus applied earlier.
        short oldMaxMp = stats[7];
        short[] bonus = item.toAttributeArray(stats.length);
        for(int i1 = 0; i1 < bonus.length; i1++)
        {
            if(bonus[i1] != 0)
            {
                stats[i1] += bonus[i1];
            }
        }

        refreshResistLevels();

        // Re-derives stats[8] and stats[9] from the new stats[7]; with stats[7] going from 22 to
        // 25, stats[8] goes -44 then +50 and stats[9] goes -15 then +17.
        removeLevelBonus(oldMaxMp);
        addLevelBonus(stats[7]);
        return true;
    }

    /**
     * Reverses equipItem: clears the slot and subtracts the item's attribute array from stats,
     * then re-derives the resist levels and the stats[7]-based bonus. The key must be in items.
     */
    public final void unequipItem(int itemIndex) {
        Item item = (Item)items.get(String.valueOf(itemIndex));
        int slot;
        switch(item.getTypeId()) {
        case 0: slot = 26; break;
        case 1: slot = 27; break;
        case 2: slot = 28; break;
        default: slot = 29; break;
        }
        short oldMaxMp = stats[7];
        stats[slot] = -1;
        short[] bonus = item.toAttributeArray(stats.length);
        for(int i = 0; i < bonus.length; i++)
        {
            if(bonus[i] != 0)
            {
                stats[i] -= bonus[i];
            }
        }

        refreshResistLevels();

        removeLevelBonus(oldMaxMp);
        addLevelBonus(stats[7]);
    }

    // Resist levels (stats 15-17) from the items worn in slots 26-29, at most 2.
    private void refreshResistLevels() {
        for(int i1 = 3; i1 <= 5; i1++)
        {
            stats[15 + (i1 - 3)] = -1;
            for(int k = 26; k <= 29; k++)
            {
                if(stats[k] != -1)
                {
                    stats[15 + (i1 - 3)] += getItem(stats[k]).elementLevels[i1] + 1;
                }
            }
            if(stats[15 + (i1 - 3)] >= 3)
            {
                stats[15 + (i1 - 3)] = 2;
            }
        }
    }

    public final Item getItem(int idx) {
        return (Item)items.get(String.valueOf(idx));
    }

    /**
     * Does nothing when the count is zero or less; otherwise spends one and applies the effect
     * from row skillIdx of Item.enhanceData, then clamps the stats.
     */
    public final void useSkill(int skillIdx)
    {
        if(skillCounts[skillIdx] <= 0) {
            return;
        }
        addSkillCount((short)skillIdx, -1);
        short[] data = Item.enhanceData[skillIdx];
        switch(skillIdx)
        {
        case 0:
        case 1:
            changeHp(data[1]);
            break;

        case 2:
            // Skill 2 ends status 1 only if it is active.
            if(statusActive[1])
            {
                endStatus((byte)1);
            }
            break;

        case 3:
            // Skill 3 adds one point to stats[25], the pool that useScroll spends.
            stats[25]++;
            break;

        case 4:
            // The bonus is added only when no such buff is running, so a repeat use extends the
            // time without stacking the bonus.
            if(buffTimers[2] == 0)
            {
                stats[8] += data[1];
                buffBonuses[2] = data[1];
            }
            // Converts data[2] to update ticks at 70 per thousand: data[2] = 10 adds 10000 / 70 =
            // 142 ticks.
            buffTimers[2] += (data[2] * 1000) / 70;
            addFloatText(0, (new StringBuffer()).append(data[2]).append("秒内攻击加强").toString());
            break;

        case 5:
            if(buffTimers[3] == 0)
            {
                stats[9] += data[1];
                buffBonuses[3] = data[1];
            }
            buffTimers[3] += (data[2] * 1000) / 70;
            addFloatText(0, (new StringBuffer()).append(data[2]).append("秒内防御加强").toString());
            break;

        case 6:
        case 7:
            changeMp(data[1]);
            break;
        }
        clampStats();
    }

    public final void regenerate()
    {
        tickCount++;
        // HP and MP are restored by stats[30] and stats[31] on every 14th call only.
        if(tickCount % 14 == 0)
        {
            changeHp(stats[30]);
            changeMp(stats[31]);
        }
    }

    /**
     * Returns 0 with no item in slot 26; otherwise returns column 2 of Item.randomRollTables for
     * this status type at the weapon's element level. getWeaponStatusPower reads column 1 of the
     * same row.
     */
    public final short getWeaponStatusTime(int statusType)
    {
        if(stats[26] != -1) {
            Item item = (Item)items.get(String.valueOf(stats[26]));
            return Item.randomRollTables[statusType][item.elementLevels[statusType]][2];
        } else {
            return 0;
        }
    }

    public final short getWeaponStatusPower(int statusType)
    {
        if(stats[26] != -1) {
            Item item = (Item)items.get(String.valueOf(stats[26]));
            return Item.randomRollTables[statusType][item.elementLevels[statusType]][1];
        } else {
            return 0;
        }
    }

    /**
     * Resets the character to level 1: a fresh 33-entry stats array, 200 gold, empty equipment
     * slots 26-29, regeneration of 3 HP and 1 MP, and -1 in stats 12-17. setLevel with grant true
     * then adds the level 1 stats without removing any earlier ones, since the array starts at
     * zero.
     */
    public final void initState()
    {
        stats = new short[33];
        stats[2] = attrs[15];
        attrs[14] = attrs[14];
        stats[10] = 0;
        stats[11] = 200;
        stats[19] = attrs[17];
        stats[26] = -1;
        stats[27] = -1;
        stats[28] = -1;
        stats[29] = -1;
        stats[30] = 3;
        stats[31] = 1;
        stats[12] = -1;
        stats[14] = -1;
        stats[13] = -1;
        stats[15] = -1;
        stats[16] = -1;
        stats[17] = -1;
        loadDamageRange();
        setLevel((short)1, true);
        clearEffects();
    }

    /**
     * Both values come from Actor.calcWeight on attrs[6], with 12 and 15 as the second argument.
     */
    public final void loadDamageRange()
    {
        minDamage = Actor.calcWeight(attrs[6], 12);
        maxDamage = Actor.calcWeight(attrs[6], 15);
    }

    /**
     * While a target is held (targetId not -1), only GameWorld.drawTarget is drawn and the sprite
     * is skipped.
     */
    public final void paint(Graphics g, int x, int y)
    {
        if(targetId != -1) {
            GameWorld.drawTarget(g, targetId, x, y);
            return;
        }
        super.paint(g, x, y);
        // In states 11 and 19 the current frame is written into the ring buffer each paint and all
        // filled entries are drawn. setAction clears the buffer on entering these states, so old
        // positions from an earlier use are not drawn.
        if(attrs[3] == 11 || attrs[3] == 19) {
            effectTicks++;
            effectSlots[effectIndex + 0] = attrs[7];
            effectSlots[effectIndex + 1] = animState[0];
            effectSlots[effectIndex + 2] = attrs[8];
            effectSlots[effectIndex + 3] = attrs[9];
            effectSlots[effectIndex + 4] = attrs[14];
            // Five shorts per entry; wraps to 0 after the third entry (index 15).
            effectIndex += 5;
            if(effectIndex == effectSlots.length) {
                effectIndex = 0;
            }
            for(int index1 = 0; index1 < effectSlots.length; index1 += 5) {
                if(effectSlots[index1] != -1) {
                    Actor.animPacks[attrs[6]].draw(
                            g,
                            effectSlots[index1 + 0],
                            effectSlots[index1 + 1],
                            effectSlots[index1 + 2] - GameWorld.cameraX, 
                            effectSlots[index1 + 3] - GameWorld.cameraY,
                            effectSlots[index1 + 4] == 1);
                }
            }

        }
        // The cursor for animation 61 is advanced each paint; once it returns to (0, 0) the effect
        // ends without drawing this frame.
        if(showEffect) {
            SpriteSet sprite;
            (sprite = Actor.animPacks[GameWorld.player.attrs[6]]).advanceCursor((short)61, effectPos);
            if(effectPos[0] == 0 && effectPos[1] == 0) {
                showEffect = false;
                return;
            }
            sprite.drawCells(g, 61, effectPos[0], x, y, false);
        }
    }

    /**
     * Costs one point from stats[25] and only works for a learned book below level 9; otherwise
     * nothing changes and false is returned.
     */
    public final boolean useScroll(byte type) {
        if(stats[25] > 0 && Item.isBookLearned(type) && Item.getBookLevel(type) < 9) {
            stats[25]--;
            Item.practiceBook(type);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called when another actor strikes this player, as in attackNearby's other.attack(this).
     * Returns true only in states 0, 1, 3, 5, 12, 14 and 16. If flag 0x400 is clear, damage is
     * computed from the attacker's stats[8] against this player's stats[9].
     */
    public final boolean attack(Actor other)
    {
        switch(attrs[3]) {
        case 0:
        case 1:
        case 3:
        case 5:
        case 12:
        case 14:
        case 16:
            if((attrs[2] & 0x400) != 1024)
            {
                int damage;
                if((damage = applyDamage(other.stats[8], stats[9])) > 0)
                {
                    addFloatText(damage, null);
                }
                // With flag 128 the player goes to action 8; otherwise it takes the attacker's
                // facing, is moved by approach, enters action 6, and the attacker's status effects
                // are applied.
                if(hasFlag(128))
                {
                    setAction((short)8);
                } else
                {
                    attackDir = other.attrs[14];
                    approach(other, 0);
                    setAction((short)6);
                    applyStatusEffects(other);
                }
            }
            return true;

        case 2:
        case 4:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 13:
        case 15:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        default:
            return false;
        }
    }

    /**
     * Runs per-action setup before the base setAction, then clears queuedRepeat so no latched
     * follow-up carries into the new state.
     */
    public final void setAction(short action)
    {
        switch(action) {
        case 9:
            {
                // The chosen tile is stored in spawnTime and hitCount, which handleAttackA and
                // handleAttackB later pass to tryMoveInArea and findCompanionSlot.
                int[] dest = Actor.findClearTile(attrs[14], attrs[8], attrs[9], maxDamage);
                spawnTime = dest[0];
                hitCount = dest[1];
                break;
            }
        case 10:
            {
                int[] dest = Actor.findClearTile(attrs[14], attrs[8], attrs[9], minDamage);
                spawnTime = dest[0];
                hitCount = dest[1];
                break;
            }
        case 11:
            chargeCount = 0;
            clearEffects();
            break;
        case 19:
            clearEffects();
            break;
        case 22:
            // Action 22 first turns the player around; handleCastOther turns it back when it ends.
            setDirection(getOppositeDirection());
            break;
        default:
            break;
        }
        super.setAction(action);
        queuedRepeat = false;
    }

    /**
     * State 2 resets both animation counters instead of choosing an animation. State 6 uses
     * attackCount as the variant; every other state uses variant 0.
     */
    public final void refreshPose()
    {
        if(attrs[3] == 2) {
            animState[1] = 0;
            animState[0] = 0;
            return;
        } else {
            byte variant = 0;
            switch(attrs[3])
            {
            case 6:
                variant = attackCount;
                break;
            }
            super.setAnim(Player.poseAnims[attrs[3]][(variant << 2) + attrs[14]]);
            return;
        }
    }

    /**
     * Order matters: buffs and chargeCount tick first, then input is read (unless flags 128 or 256
     * are set), then the base update. If the base update returns true, no state handler runs.
     * Otherwise attrs[3] picks the handler; states 23 and 0-8 return false.
     */
    public final boolean update()
    {
        if(chargeCount < 10) {
            chargeCount++;
        }
        tickBuffs();
        if(!hasFlag(128) && !hasFlag(256))
        {
            regenerate();
            pendingAction = -1;
            // Input is ignored while flag 0x800 is set or status 2 is active; pendingAction stays
            // -1.
            if((attrs[2] & 0x800) != 2048 && !statusActive[2]) {
                chooseAction();
            }
        }
        if(super.update()) {
            return true;
        }
        switch(attrs[3]) {
        case 9:
            handleAttackA();
            return true;
        case 10:
            handleAttackB();
            return true;
        case 11:
            handleAttackC();
            return true;
        case 12:
            handleWait();
            return true;
        case 13:
            return true;
        case 14:
            handleBlock();
            return true;
        case 15:
            handleDodge();
            return true;
        case 16:
            handleHit();
            return true;
        case 17:
            handleRecover();
            return true;
        case 18:
            handleItemUse();
            return true;
        case 19:
            handleSit();
            return true;
        case 20:
            handleRest();
            return true;
        case 21:
            return true;
        case 22:
            handleCastOther();
            return true;
        case 23:
            handleCast();
            return false;

        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        default:
            return false;
        }
    }

    /**
     * Only timers above zero count down, so expiry and the stat removal happen exactly once. Timer
     * 4 has no bonus to remove.
     */
    private void tickBuffs() {
        for(int i = 0; i < buffTimers.length; i++) {
            if(buffTimers[i] > 0) {
                buffTimers[i]--;
                if(buffTimers[i] == 0) {
                    switch(i) {
                    default:
                        break;

                    case 0:
                        stats[30] -= buffBonuses[0];
                        break;

                    case 1:
                        stats[31] -= buffBonuses[1];
                        break;

                    case 2:
                        stats[8] -= buffBonuses[2];
                        break;

                    case 3:
                        stats[9] -= buffBonuses[3];
                        break;
                    }
                }
            }
        }

    }

    /**
     * Applies the pending direction, then starts the action mapped from pendingAction. Codes 6, 8,
     * 10 and 13 are blocked while flag 4096 is set, and code 3 while flag 8192 is set.
     */
    public final void onIdle()
    {
        if(pendingTarget != -1 && attrs[14] != pendingTarget) {
            setDirection(pendingTarget);
        }
        switch(pendingAction) {
        case 0:
            setAction((short)1);
            return;
        case 1:
            setAction((short)12);
            return;
        case 2:
            setAction((short)11);
            return;
        case 3:
            if(!hasFlag(8192)) {
                setAction((short)9);
                return;
            }
            break;

        case 5:
            setAction((short)22);
            break;
        
        case 6:
            if(!hasFlag(4096)) {
                setAction((short)5);
                return;
            }
            break;
        case 8:
            if(!hasFlag(4096)) {
                setAction((short)15);
                return;
            }
            break;
        case 10:
            if(!hasFlag(4096)) {
                setAction((short)17);
                return;
            }
            break;
        case 13:
            if(!hasFlag(4096)) {
                setAction((short)20);
                return;
            }
            break;
        default:
            break;
        }

    }

    /**
     * pendingAction -1 (no input) stops the run. Movement continues only while the state is still
     * 1 after that switch, so a stop or a change of action this frame skips tryMove.
     */
    public final void onRun()
    {
        switch(pendingAction) {
        case -1: 
            setAction((short)0);
            break;
        case 3:
            if(!hasFlag(8192))
            {
                setAction((short)9);
            }
            break;
        case 6:
            if(!hasFlag(4096))
            {
                setAction((short)5);
            }
            break;
        default:
            break;
        }
        if(attrs[3] != 1) {
            return;
        }
        if(pendingTarget != -1 && attrs[14] != pendingTarget)
        {
            setDirection(pendingTarget);
        }
        tryMove(attrs[14]);
    }

    public final void onReturn()
    {
        returnHome();
    }

    /**
     * Handles the action that chains into 14. A pendingAction of 7 while flag 4096 is clear
     * latches queuedRepeat and returns. Otherwise, each time an animation step finishes, the
     * player attacks forward; on a hit frame with no hit, animState[1] advances by getAnimSpan.
     */
    public final void onFall()
    {
        actionTimer++;
        prevState = 6;
        if(pendingAction == 7) {
            if(!hasFlag(4096))
            {
                queuedRepeat = true;
                return;
            }
        } else {
            if(isAnimFinished()) {
                attackForward();
                if(isAnimHit() && !attackNearby()) {
                    animState[1] += getAnimSpan();
                }
            }
            // The calls above may change the state, so the rest runs only while it is still 5.
            if(attrs[3] != 5) {
                return;
            }
            // A latched follow-up jumps to action 14 exactly at frame 4; otherwise the player
            // returns to 0 when the animation ends.
            if(queuedRepeat && animState[0] == 4) {
                setAction((short)14);
                return;
            }
            if(isIdle()) {
                setAction((short)0);
            }
            return;
        }
    }

    /**
     * After the animation ends, an attackCount of 1 leads to action 21 and any other count to 0;
     * both counters are reset.
     */
    public final void onSwing()
    {
        playAnimation();
        if(isIdle())
        {
            if(attackCount == 1) {
                setAction((short)21);
            } else {
                setAction((short)0);
            }
            attackCount = 0;
            prevState = 0;
        }
    }

    /**
     * Handles state 9, which moves toward the tile chosen in setAction. pendingAction 11 latches a
     * follow-up that switches to action 18 at frame 5. When the animation ends on a tile with flag
     * bit 4, the player either hands off to a found companion actor (which gets action 1) or takes
     * action 8 and acquires a target. Elsewhere the player goes to action 23.
     */
    public final void handleAttackA()
    {
        actionTimer++;
        if(pendingAction == 11 && !hasFlag(4096))
        {
            queuedRepeat = true;
        }
        if(isAnimFinished())
        {
            // The step length for this frame comes from getNibble2 on the current animation and
            // frame.
            tryMoveInArea(attrs[14], Actor.animPacks[attrs[6]].getNibble2(attrs[7], animState[0]), spawnTime, hitCount);
        }
        if(queuedRepeat && animState[0] == 5) {
            setAction((short)18);
            return;
        }
        if(isIdle()) {
            if((TileMap.getTileFlags(attrs[8], attrs[9]) & 4) == 4) {
                int idx;
                if((idx = findCompanionSlot(spawnTime, hitCount)) == -1) {
                    setAction((short)8);
                    targetId = GameWorld.acquireTarget();
                } else {
                    Actor other;
                    (other = GameWorld.actors[idx]).setAction((short)1);
                    setAction((short)23);
                }
                return;
            } else {
                setAction((short)23);
                return;
            }
        }
    }

    /**
     * Same flow as handleAttackA for state 10, except the latched follow-up switches at frame 6.
     */
    public final void handleAttackB()
    {
        actionTimer++;
        if(pendingAction == 11 && !hasFlag(4096))
        {
            queuedRepeat = true;
        }
        if(isAnimFinished())
        {
            tryMoveInArea(attrs[14], Actor.animPacks[attrs[6]].getNibble2(attrs[7], animState[0]), spawnTime, hitCount);
        }
        if(queuedRepeat && animState[0] == 6) {
            setAction((short)18);
            return;
        }
        if(isIdle()) {
            if((TileMap.getTileFlags(attrs[8], attrs[9]) & 4) == 4) {
                int idx;
                if((idx = findCompanionSlot(spawnTime, hitCount)) == -1) {
                    setAction((short)8);
                    targetId = GameWorld.acquireTarget();
                } else {
                    Actor other;
                    (other = GameWorld.actors[idx]).setAction((short)1);
                    setAction((short)23);
                }
                return;
            } else {
                setAction((short)23);
                return;
            }
        }
    }

    /**
     * The speed in stats[2] is replaced for one tryMove by the per-frame value from the animation,
     * then restored, so the move follows the animation rather than walking speed.
     */
    public final void handleCast()
    {
        short savedSpeed = stats[2];
        stats[2] = (short)Actor.animPacks[attrs[6]].getNibble2(attrs[7], animState[0]);
        tryMove(attrs[14]);
        stats[2] = savedSpeed;
        if(isIdle()) {
            setAction((short)0);
        }
    }

    /**
     * Handles state 14, which follows the same pattern as onFall: a pendingAction of 9 latches
     * queuedRepeat, and frame 4 then chains to action 16.
     */
    public final void handleBlock()
    {
        actionTimer++;
        prevState = 6;
        if(pendingAction == 9) {
            if(!hasFlag(4096))
            {
                queuedRepeat = true;
                return;
            }
        } else {
            if(isAnimFinished())
            {
                attackForward();
                if(isAnimHit() && !attackNearby())
                {
                    animState[1] += getAnimSpan();
                }
            }
            if(attrs[3] != 14) {
                return;
            }
            if(queuedRepeat && animState[0] == 4) {
                setAction((short)16);
                return;
            }
            if(isIdle())
            {
                setAction((short)0);
            }
            return;
        }
    }

    /**
     * On ending, chargeCount is set to 9, which is at or above the threshold of 6, so a press of
     * key 16384 right away gives pendingAction 6 rather than 8.
     */
    public final void handleDodge()
    {
        actionTimer++;
        prevState = 6;
        if(isAnimFinished())
        {
            attackForward();
            if(isAnimHit() && !attackNearby())
            {
                animState[1] += getAnimSpan();
            }
        }
        if(attrs[3] != 15) {
            return;
        }
        if(isIdle()) {
            chargeCount = 9;
            setAction((short)0);
        }
    }

    public final void handleHit()
    {
        actionTimer++;
        prevState = 6;
        if(isAnimFinished())
        {
            attackForward();
            if(isAnimHit() && !attackNearby())
            {
                animState[1] += getAnimSpan();
            }
        }
        // The state may have changed during the attack calls above; only finish while still in 16.
        if(attrs[3] != 16) {
            return;
        }
        if(isIdle())
        {
            setAction((short)0);
        }
    }

    public final void handleRecover()
    {
        actionTimer++;
        prevState = 6;
        if(isAnimFinished())
        {
            attackForward();
            if(isAnimHit() && !attackNearby())
            {
                animState[1] += getAnimSpan();
            }
        }
        if(attrs[3] != 17) {
            return;
        }
        if(isIdle())
        {
            setAction((short)0);
        }
    }

    /**
     * Handles state 11, entered by pendingAction 2 while facing away. pendingAction 8 only latches
     * queuedRepeat and skips movement for this frame. When the move ends, the player turns back
     * around and goes to 15 if a repeat was latched, otherwise to 0.
     */
    public final void handleAttackC()
    {
        if(pendingTarget != -1 && attrs[14] != pendingTarget)
        {
            setDirection(pendingTarget);
        }
        if(pendingAction == 8)
        {
            queuedRepeat = true;
            return;
        }
        tryMove(attrs[14]);
        if(isIdle())
        {
            if(queuedRepeat)
            {
                setAction((short)15);
                setDirection(getOppositeDirection());
                return;
            }
            setAction((short)0);
            setDirection(getOppositeDirection());
        }
    }

    /**
     * Releases the held target once GameWorld reports it done. When the animation ends, the flags
     * and animation counters are reset and frame 4 is set.
     */
    public final void onKnockback()
    {
        actionTimer++;
        if(targetId != -1 && GameWorld.isTargetDone(targetId)) {
            GameWorld.releaseTarget(targetId);
            targetId = -1;
            clearFlag(16);
        }
        if(isIdle()) {
            clearFlag(128);
            setFlag(256);
            clearFlag(8);
            animState[0] = 4;
            animState[1] = 0;
        }
    }

    /**
     * Handles state 12, entered by a double tap. With no input waitTicks counts down from 5 and
     * the player stops at zero. pendingAction 3 moves to action 10 unless flag 8192 is set, and
     * pendingAction 12 moves to action 19 unless flag 4096 is set. While still in 12, one step is
     * taken at the speed from attrs[16].
     */
    public final void handleWait()
    {
        actionTimer++;
        if(pendingTarget != -1 && attrs[14] != pendingTarget)
        {
            setDirection(pendingTarget);
        }
        if(pendingAction == -1) {
            waitTicks--;
            if(waitTicks <= 0) {
                setAction((short)0);
            }
        }
        if(pendingAction == 3) {
            if(!hasFlag(8192))
            {
                setAction((short)10);
            }
        } else
        if(pendingAction == 12 && !hasFlag(4096))
        {
            setAction((short)19);
        }
        if(attrs[3] != 12) {
            return;
        }
        short savedSpeed = stats[2];
        stats[2] = attrs[16];
        tryMove(attrs[14]);
        stats[2] = savedSpeed;
    }

    /**
     * Handles state 18, reached from 9 or 10; it records prevState 3, then on finish either grabs
     * a target on a tile with flag bit 4 or returns to 0.
     */
    public final void handleItemUse()
    {
        actionTimer++;
        prevState = 3;
        if(isAnimFinished())
        {
            attackForward();
            if(isAnimHit() && !attackNearby())
            {
                animState[1] += getAnimSpan();
            }
        }
        if(attrs[3] != 18) {
            return;
        }
        if(isIdle()) {
            if((TileMap.getTileFlags(attrs[8], attrs[9]) & 4) == 4) {
                setAction((short)8);
                targetId = GameWorld.acquireTarget();
                return;
            } else {
                setAction((short)0);
                return;
            }
        }
    }

    /**
     * prevState records which action last ran (2 here); getCurrentValue uses it to add that book's
     * level value.
     */
    public final void handleSit()
    {
        actionTimer++;
        prevState = 2;
        if(isAnimFinished())
        {
            attackForward();
            if(isAnimHit() && !attackNearby())
            {
                animState[1] += getAnimSpan();
            }
        }
        if(attrs[3] != 19) {
            return;
        }
        if(isIdle())
        {
            setAction((short)0);
        }
    }

    public final void handleRest()
    {
        actionTimer++;
        prevState = 1;
        if(isAnimFinished())
        {
            attackForward();
            if(isAnimHit() && !attackNearby())
            {
                animState[1] += getAnimSpan();
            }
        }
        if(attrs[3] != 20) {
            return;
        }
        if(isIdle())
        {
            setAction((short)0);
        }
    }

    public final void handleCastOther()
    {
        actionTimer++;
        short savedSpeed = stats[2];
        stats[2] = (short)Actor.animPacks[attrs[6]].getNibble2(attrs[7], animState[0]);
        tryMove(attrs[14]);
        stats[2] = savedSpeed;
        if(isIdle()) {
            setDirection(getOppositeDirection());
            setAction((short)0);
        }
    }

    /**
     * The loop may raise several levels in one call. The stats[24] > 0 test stops the loop if the
     * requirement is zero. At level 45 the experience is still deducted but the level stays.
     * Returns the last level reached, or -1 when no threshold was met. Example: level 1 needs 55,
     * so 60 exp leaves 5 and reaches level 2, which needs 70.
     */
    public final int checkLevelUp()
    {
        short level = -1;
        while(stats[10] >= stats[24] && stats[24] > 0) {
            stats[10] -= stats[24];
            if((level = stats[0]) < 45) {
                level++;
                addFloatText(0, (new StringBuffer()).append("升至").append(level).append("级").toString());
                setLevel(level, false);
                showEffect = true;
            } else {
                addFloatText(0, "已升至最高45等级");
            }
        }
        return level;
    }

    /**
     * With grant false, the bonuses and base stats of the current level (level - 1) are removed
     * first, so each level's amounts replace the previous ones instead of adding up. stats[4] and
     * stats[6] are then refilled to their maximums. Every level adds one point to stats[25].
     */
    public final void setLevel(short level, boolean grant)
    {
        if(!grant) {
            removeLevelBonus(stats[7]);
            lowerLevelStats((short)(level - 1));
        }
        stats[0] = level;
        raiseLevelStats(level);
        stats[4] = stats[5];
        stats[6] = stats[7];
        addLevelBonus(stats[7]);
        // Experience needed for the next level: level 2 needs 2 * 2 * 5 + 50 = 70.
        stats[24] = (short)(level * level * 5 + 50);
        stats[25]++;
        stats[0] = level;
    }

    public final void lowerLevelStats(short level)
    {
        // Level 1 gives 90 to stats[5] and 22 to stats[7]; going to level 2 removes those and adds
        // 130 and 24.
        stats[5] -= (short)(level * 40 + 50);
        stats[7] -= (short)(level * 2 + 20);
    }

    public final void raiseLevelStats(short level)
    {
        stats[5] += (short)(level * 40 + 50);
        stats[7] += (short)(level * 2 + 20);
    }

    /**
     * stats[8] depends on 2 * stats[7] and stats[9] on 7/10 of it, using integer division (22
     * gives 44 and 15). Callers must pass the same value that was added earlier.
     */
    public final void removeLevelBonus(short maxMp)
    {
        stats[8] -= maxMp * 2;
        stats[9] -= (maxMp * 7) / 10;
    }

    public final void addLevelBonus(short maxMp)
    {
        stats[8] += (short)(maxMp * 2);
        stats[9] += (short)((maxMp * 7) / 10);
    }

    /**
     * Returns whether any actor accepted the hit. Because of short-circuit evaluation,
     * other.attack(this) is called only on actors with flag 8, class flag bit 1, neither flag 128
     * nor 256, and an animation box that overlaps this player's hit box.
     */
    public final boolean attackNearby()
    {
        boolean anyHit = false;
        short[] hitBox = getHitBox();
        for(int i = 0; i < GameWorld.actorCount; i++)
        {
            Actor other;
            if((other = GameWorld.actors[GameWorld.actorIds[i]]) != null && other.hasFlag(8) && (GameWorld.classFlags[other.attrs[0]] & 1) == 1 && !other.hasFlag(128) && !other.hasFlag(256) && Collision.hitsBox(hitBox, other.getAnimBox()) && other.attack(this))
            {
                anyHit = true;
            }
        }

        return anyHit;
    }

    /**
     * Clears the previous choice and maps this frame's keys, checked in a fixed priority, to
     * pendingAction and pendingTarget according to the current state. Keys 1, 2, 4 and 8 map to
     * directions 2, 3, 0 and 1. In most states key 16384 sets the follow-up action, and in some
     * only while the current frame s is inside a window. The MP cost in stats[6] is deducted at
     * choice time.
     */
    public final void chooseAction()
    {
        pendingAction = -1;
        pendingTarget = -1;
        short s = animState[0];
        switch(attrs[3]) {

        case 0:
            // A press within 6 ticks of entering action 11 gives pendingAction 8; after that it
            // gives 6.
            if(KeyInput.isPressed(16384)) {
                if(chargeCount < 6) {
                    pendingAction = 8;
                    pendingTarget = attrs[14];
                } else {
                    pendingAction = 6;
                    pendingTarget = attrs[14];
                }
            } else if(KeyInput.isDoubleTapped(1)) {
                pendingAction = 1;
                pendingTarget = 2;
                waitTicks = 5;
            } else if(KeyInput.isDoubleTapped(2)) {
                pendingAction = 1;
                pendingTarget = 3;
                waitTicks = 5;
            } else if(KeyInput.isDoubleTapped(4)) {
                pendingAction = 1;
                pendingTarget = 0;
                waitTicks = 5;
            } else if(KeyInput.isDoubleTapped(8)) {
                pendingAction = 1;
                pendingTarget = 1;
                waitTicks = 5;
            } else if(KeyInput.isHeld(1)) {
                pendingAction = 0;
                pendingTarget = 2;
            } else if(KeyInput.isHeld(2)) {
                pendingAction = 0;
                pendingTarget = 3;
            } else if(KeyInput.isHeld(4)) {
                pendingAction = 0;
                pendingTarget = 0;
            } else if(KeyInput.isHeld(8)) {
                pendingAction = 0;
                pendingTarget = 1;
            } else if(KeyInput.isPressed(1)) {
                pendingTarget = 2;
            } else if(KeyInput.isPressed(2)) {
                pendingTarget = 3;
            } else if(KeyInput.isPressed(4)) {
                pendingTarget = 0;
            } else if(KeyInput.isPressed(8)) {
                pendingTarget = 1;
            } else if(KeyInput.isPressed(64)) {
                pendingAction = 3;
                pendingTarget = attrs[14];
            } else if(KeyInput.isPressed(32)) {
                pendingAction = 2;
                pendingTarget = (short)getOppositeDirection();
            } else if(KeyInput.isPressed(512)) {
                // If MP is too low, the HUD flashes instead. If MP is enough but flag 4096 is set,
                // nothing happens.
                if(!hasFlag(4096) && stats[6] >= Item.getBookValue((byte)1)) {
                    pendingAction = 13;
                    pendingTarget = attrs[14];
                    stats[6] -= Item.getBookValue((byte)1);
                } else if(stats[6] < Item.getBookValue((byte)1)) {
                    GameMenu.addHudFlash();
                }
            } else if(KeyInput.isPressed(256)) {
                pendingAction = 10;
                pendingTarget = attrs[14];
            }
            break;

        case 1:
            if(KeyInput.isPressed(64)) {
                pendingAction = 3;
                pendingTarget = attrs[14];
            } else if(KeyInput.isPressed(128) || KeyInput.isPressed(16384)) {
                pendingAction = 6;
                pendingTarget = attrs[14];
            } else if(KeyInput.isHeld(1)) {
                pendingAction = 0;
                pendingTarget = 2;
            } else if(KeyInput.isHeld(2)) {
                pendingAction = 0;
                pendingTarget = 3;
            } else if(KeyInput.isHeld(4)) {
                pendingAction = 0;
                pendingTarget = 0;
            } else if(KeyInput.isHeld(8)) {
                pendingAction = 0;
                pendingTarget = 1;
            }
            break;

        case 5:
            if(KeyInput.isPressed(16384)) {
                if(s >= 3 && s <= 4) {
                    pendingAction = 7;
                    pendingTarget = attrs[14];
                }
            }
            break;
        case 9:
            if(KeyInput.isPressed(16384)) {
                if(s >= 0 && s <= 5 && !queuedRepeat) {
                    if(!hasFlag(4096) && stats[6] >= Item.getBookValue((byte)3)) {
                        pendingAction = 11;
                        pendingTarget = attrs[14];
                        stats[6] -= Item.getBookValue((byte)3);
                    } else if(stats[6] < Item.getBookValue((byte)3)) {
                        GameMenu.addHudFlash();
                    }
                }
            }
            break;
        case 10:
            if(KeyInput.isPressed(16384)) {
                if(s >= 0 && s <= 6 && !queuedRepeat) {
                    if(!hasFlag(4096) && stats[6] >= Item.getBookValue((byte)3)) {
                        pendingAction = 11;
                        pendingTarget = attrs[14];
                        stats[6] -= Item.getBookValue((byte)3);
                    } else if(stats[6] < Item.getBookValue((byte)3)) {
                        GameMenu.addHudFlash();
                    }
                }
            }
            break;
        case 11:
            if(KeyInput.isPressed(16384)) {
                pendingAction = 8;
                pendingTarget = attrs[14];
            }
            break;
        case 12:
            if(KeyInput.isPressed(64)) {
                pendingAction = 3;
                pendingTarget = attrs[14];
            } else if(KeyInput.isPressed(16384)) {
                if(!hasFlag(4096) && stats[6] >= Item.getBookValue((byte)2)) {
                    pendingAction = 12;
                    pendingTarget = attrs[14];
                    stats[6] -= Item.getBookValue((byte)2);
                } else if(stats[6] < Item.getBookValue((byte)2)) {
                    GameMenu.addHudFlash();
                }
            } else if(KeyInput.isHeld(1)) {
                // Holding the direction opposite to the facing sets waitTicks to 0 without setting
                // a pending action, so handleWait stops on this tick.
                if(2 != getOppositeDirection()) {
                    pendingAction = 1;
                    pendingTarget = 2;
                    waitTicks = 5;
                } else {
                    waitTicks = 0;
                }
            } else if(KeyInput.isHeld(2)) {
                if(3 != getOppositeDirection()) {
                    pendingAction = 1;
                    pendingTarget = 3;
                    waitTicks = 5;
                } else {
                    waitTicks = 0;
                }
            } else if(KeyInput.isHeld(4)) {
                if(0 != getOppositeDirection()) {
                    pendingAction = 1;
                    pendingTarget = 0;
                    waitTicks = 5;
                } else {
                    waitTicks = 0;
                }
            } else if(KeyInput.isHeld(8)) {
                if(1 != getOppositeDirection()) {
                    pendingAction = 1;
                    pendingTarget = 1;
                    waitTicks = 5;
                } else {
                    waitTicks = 0;
                }
            }
            break;
        case 14:
            if(KeyInput.isPressed(16384)) {
                if(s >= 3 && s <= 4) {
                    pendingAction = 9;
                    pendingTarget = attrs[14];
                }
            }
            break;
        case 16:
            if(KeyInput.isPressed(16384)) {
                pendingAction = 9;
                pendingTarget = attrs[14];
            }
            break;
        case 17:
            if(KeyInput.isPressed(16384)) {
                pendingAction = 10;
                pendingTarget = attrs[14];
            }
            break;
        case 2:
        case 3:
        case 4:
        case 6:
        case 7:
        case 8:
        case 13:
        case 15:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        default:
            break;
        }
        // Key 16 cycles modeIndex 0 to 3 and back to 0, setting the two HUD switches: (bars off,
        // minimap shown), (off, hidden), (on, hidden), (on, shown).
        if(KeyInput.isPressed(16)) {
            GameWorld.modeIndex++;
            if(GameWorld.modeIndex > 3) {
                GameWorld.modeIndex = 0;
            }
            switch(GameWorld.modeIndex) {
            default:
                break;

            case 0:
                GameWorld.showHealthBars = false;
                GameWorld.minimapHidden = false;
                break;

            case 1:
                GameWorld.showHealthBars = false;
                GameWorld.minimapHidden = true;
                break;

            case 2:
                GameWorld.showHealthBars = true;
                GameWorld.minimapHidden = true;
                break;

            case 3:
                GameWorld.showHealthBars = true;
                GameWorld.minimapHidden = false;
                break;
            }
        }
        // Uses skill 0, or skill 1 if none of skill 0 is left; key 2048 does the same with skills
        // 6 and 7.
        if(KeyInput.isPressed(1024)) {
            if(skillCounts[0] > 0) {
                useSkill(0);
            } else {
                if(skillCounts[1] > 0) {
                    useSkill(1);
                }
            }
        }
        if(KeyInput.isPressed(2048)) {
            if(skillCounts[6] > 0) {
                useSkill(6);
            } else {
                if(skillCounts[7] > 0) {
                    useSkill(7);
                }
            }
        }
        if(pendingAction == 3) {
            moveTargetX = attrs[8];
            moveTargetY = attrs[9];
        }
    }

    public final void gainExpFrom(Actor other)
    {
        stats[10] += other.stats[10];
        checkLevelUp();
    }

    public final byte[][] getFrameTable()
    {
        return null;
    }

    private void clearEffects() {
        for(int i = 0; i < effectSlots.length; i++) {
            effectSlots[i] = -1;
        }

    }

    public final boolean canMove() {
        switch(attrs[3]) {
        case 0:
        case 1:
        case 3:
        case 4:
        case 12:
            return true;

        case 2:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        default:
            return false;
        }
    }

    /**
     * Returns attrs[1] of the first present actor whose attrs[0] is 43 and which reports
     * isInvincible, or -1 if there is none.
     */
    public final int findCompanionSlot(int targetX, int targetY) {
        for(int i = 0; i < GameWorld.actorCount; i++) {
            Actor entity;
            if((entity = GameWorld.actors[GameWorld.actorIds[i]]) != null && entity.attrs[0] == 43 && entity.isInvincible()) {
                return entity.attrs[1];
            }
        }

        return -1;
    }

    /**
     * prevState 6 returns stats[8] alone; any other prevState adds Item.getBookLevelValue for that
     * book.
     */
    public final int getCurrentValue() {
        if(prevState == 6) {
            return stats[8];
        } else {
            return stats[8] + Item.getBookLevelValue(prevState, (byte)0);
        }
    }
}
