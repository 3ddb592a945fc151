/*
 * Runs one monster type as a state machine keyed on attrs[3]: update and the on* handlers each
 * pick an action for the tick, and they change state with setAction. initState copies the loaded
 * attrs into the stats array, which later supplies speeds, cone ranges, cooldowns and drop
 * chances. refreshPose turns the state, the direction and a per-state variant into a frame from
 * frameTable. For the third swing step, refreshPose also stores the area in spawnTime and hitCount
 * that onSwing later moves within. attack and isBlocked carry hits both ways between this monster
 * and the party.
 */
import javax.microedition.lcdui.Graphics;

public final class ChasingMonster extends Actor
{
    //对应怪物行为的表现，数组的第n个出来的是动作n
    public static final short[][] frameTable = {{0, 0, 1, 2}, {3, 3, 4, 5}, {0, 0, 1, 2}, {0, 0, 1, 2}, {3, 3, 4, 5}, {6, 6, 7, 8}, {12, 12, 13, 14, 15, 15, 16, 17, 18, 18, 19, 20},
                                {9, 9, 10, 11}, {24, 24, 25, 26, 27, 27, 28, 29}, {3, 3, 4, 5}, {33, 33, 34, 35}, {30, 30, 31, 32}, {39, 39, 40, 41}, {36, 36, 37, 38}, 
                                {21, 21, 22, 23}, {3, 3, 4, 5}};
    private int attackCooldown;   //攻击之间的间隔
    /**
     * Ticks onIdle waits before choosing a new state; set to 10 or 5 by the handlers that drop
     * back to state 0.
     */
    private int moveCooldown;


    /**
     * Must run before any handler, because the range checks and speed reads all use the stats
     * array built here; stats[4] and stats[5] both start from attrs[15].
     */
    public final void initState()
    {
        stats = new short[38];
        attrs[14] = attrs[14];
        stats[2] = attrs[16];
        stats[5] = stats[4] = attrs[15];
        stats[8] = attrs[24];
        stats[27] = attrs[39];
        stats[24] = attrs[23];
        stats[25] = attrs[22];
        stats[22] = attrs[19];
        stats[23] = attrs[18];
        stats[28] = attrs[40];
        stats[9] = attrs[25];
        stats[29] = attrs[28];
        stats[21] = attrs[33];
        stats[26] = attrs[26];
        stats[36] = attrs[21];
        stats[35] = attrs[20];
        stats[37] = attrs[41];
        stats[11] = attrs[31];
        stats[10] = attrs[32];
        stats[19] = attrs[42];
        stats[20] = attrs[43];
        // Puts attrs[34] into exactly one of stats[12], stats[13] and stats[14], chosen by
        // attrs[35], and marks the other two -1; any other attrs[35] leaves all three at 0 from
        // the fresh array.
        switch (attrs[35])
        {
        case 0: // '\0'
            stats[12] = attrs[34];
            stats[14] = -1;
            stats[13] = -1;
            break;

        case 1: // '\001'
            stats[12] = -1;
            stats[14] = -1;
            stats[13] = attrs[34];
            break;

        case 2: // '\002'
            stats[12] = -1;
            stats[14] = attrs[34];
            stats[13] = -1;
            break;
        }
        stats[18] = attrs[36];
        // Same scheme for attrs[38] into stats[15], stats[16] or stats[17], chosen by attrs[37]
        // being 3, 4 or 5; other values leave all three at 0.
        switch (attrs[37])
        {
        case 3: // '\003'
            stats[15] = attrs[38];
            stats[16] = -1;
            stats[17] = -1;
            break;

        case 4: // '\004'
            stats[16] = attrs[38];
            stats[15] = -1;
            stats[17] = -1;
            break;

        case 5: // '\005'
            stats[17] = attrs[38];
            stats[15] = -1;
            stats[16] = -1;
            break;
        }
    }

    public final boolean update()
    {
        // The attack cooldown counts down on every tick, even when the superclass handles the
        // tick.
        if (attackCooldown > 0)
            attackCooldown--;
        // A true result means the superclass already handled this tick, so no state handler here
        // runs.
        if (super.update()) return true;
        // States 9 to 15 are handled here; any other value returns false for the caller to deal
        // with.
        switch (attrs[3])
        {
            case 10:
                guard();
                return true;
                
            case 9:
                //休息
                return true;

            case 11:
                stun();
                return true;

            case 12:
                moveFast();
                return true;

            case 13:
                moveSlow();
                return true;

            case 15:
                pursue();
                return true;
            case 14:
                leap();
                return true;
        }
        return false;
    }
    //决定各个动作表现什么动画
    public final void refreshPose()
    {
        // State 2 only resets both animation counters and returns before any frame is chosen.
        if (attrs[3] == 2)
        {
            animState[1] = 0;
            animState[0] = 0;
            return;
        }
        // The variant picks a block of four frames, one per direction, inside the row for the
        // current state.
        byte variant = 0;
        switch (attrs[3])
        {
        case 5: // '\005'
            variant = prevState;
            break;

        case 6: // '\006'
            variant = attackCount;
            break;

        case 8: // '\b'
            variant = comboIndex;
            break;
        }
        // The index is variant times four plus direction: in state 6 with attackCount 2, facing
        // direction 1, the index is 9 and frameTable[6][9] gives 18. Rows 6 and 8 are the only
        // rows long enough for a non-zero variant.
        super.setAnim(frameTable[attrs[3]][(variant << 2) + attrs[14]]);
        // The switch maps each direction to its partner (0 and 1, 2 and 3). findClearTile's two
        // results are kept in spawnTime and hitCount for onSwing's third step.
        if (attrs[3] == 6 && attackCount == 2)
        {
            int i = 0;
            switch (attrs[14])
            {
            case 0: // '\0'
                i = 1;
                break;

            case 1: // '\001'
                i = 0;
                break;

            case 2: // '\002'
                i = 3;
                break;

            case 3: // '\003'
                i = 2;
                break;
            }
            int clearTile[] = findClearTile(i, attrs[8], attrs[9], calcWeight(attrs[6], attrs[7]));
            spawnTime = clearTile[0];
            hitCount = clearTile[1];
        }
    }
    //决定站着什么都不干的时候要不要移动
    public final void onIdle()
    {
        if (moveCooldown > 0)
        {
            moveCooldown--;
            return;
        }
        // No new state is chosen while statusActive[2] is set.
        if (statusActive[2])
        {
            return;
        }
        // A set attrs[17] is an actor index to follow, which pursue handles in state 15; otherwise
        // the monster starts running in state 1.
        if (attrs[17] != -1)
        {
            setAction((short) 15);
        }
        else
        {
            setAction((short) 1);
        }
    }
    //跑，这个移动函数
    public final void onRun()
    {
        tryMove(attrs[14]);   //移动
        // Spotting the player in range A switches to the fast chase, state 12, before the idle
        // check.
        if (inRangeA())
        {
            setAction((short) 12);
            return;
        }
        // When the move ends, the monster faces a random direction and rests 10 ticks in state 0.
        if (isIdle())
        {
            setDirection((short)Collision.randomInt(4));
            moveCooldown = 10;
            setAction((short) 0);
        }
    }
    //追随attrs[17]指定的角色
    public final void pursue()
    {
        // actionTimer counts ticks in this state, so the monster always re-aims on the first tick.
        actionTimer++;
        if (inRangeA())
        {
            setAction((short) 12);
            return;
        }
        // When both tile coordinates match the followed actor's, attrs[17] is replaced with that
        // actor's attrs[14] and the monster rests 5 ticks.
        if ((attrs[8] / TileMap.tileWidth() == GameWorld.actors[attrs[17]].attrs[8] / TileMap.tileWidth()) && (attrs[9] / TileMap.tileHeight() == GameWorld.actors[attrs[17]].attrs[9] / TileMap.tileHeight()))
        {
            attrs[17] = GameWorld.actors[attrs[17]].attrs[14];
            setAction((short) 0);
            moveCooldown = 5;
            return;
        }
        // Re-aims on the first tick, when the last move has ended, or when it shares a tile column
        // or row with the followed actor, so the direction changes only at those points.
        if (actionTimer == 1 || isIdle() || attrs[8] / TileMap.tileWidth() == GameWorld.actors[attrs[17]].attrs[8] / TileMap.tileWidth() ||  (attrs[9] / TileMap.tileHeight() == GameWorld.actors[attrs[17]].attrs[9] / TileMap.tileHeight()))
        {   
            short dir = directionTo(GameWorld.actors[attrs[17]]);
            if (attrs[14] != dir)
            {
                setDirection(dir);
            }
        }
        tryMove(attrs[14]);
    }

    public final void onSwing()
    {
        actionTimer++;    // 行动时间累计
        
        boolean flag = false;
        // attackCount selects the step: steps 0 and 1 use the inherited movement helpers, and step
        // 2 moves in the partner direction inside the area stored by refreshPose.
        switch (attackCount)
        {
            case 0:
                attackAlt();
                break;
                
            case 1:
                moveByAnim();
                break;
            case 2:
                if (isAnimFinished())        //这个意思就是判断动画是否结束
                {
                    int j = 0;
                    switch (attrs[14])
                    {
                    case 0: // '\0'
                        j = 1;
                        break;

                    case 1: // '\001'
                        j = 0;
                        break;

                    case 2: // '\002'
                        j = 3;
                        break;
 
                    case 3: // '\003'
                        j = 2;
                        break;
                    }
                    // The step speed comes from the current animation frame, and spawnTime and
                    // hitCount must already hold the area computed by refreshPose.
                    tryMoveInArea(j, animPacks[attrs[6]].getNibble2(attrs[7], animState[0]), spawnTime, hitCount);
                }
                //播放到最后一帧且animState[1]大于20时，随机结束
                if (((animState[0] + 1 >= animPacks[attrs[6]].tileFlags[attrs[7]]) && (animState[1] > 20))&& Collision.roll(1, 100))
                    flag = true;
                break;
        }


        // The swing ends either on the random roll or once the move finishes after the first tick.
        if (((flag)) || (actionTimer > 1 && isIdle()))
        {
            // A third step that ends on a tile with flag bit 4 sets flag 128, grants experience
            // and enters state 8 holding a new target; on any other tile it enters state 14.
            if (attackCount == 2)
            {
                if ((TileMap.getTileFlags(attrs[8], attrs[9]) & 4) == 4)
                {
                    setFlag(128);
                    GameWorld.player.gainExpFrom(this);
                    setAction((short) 8);
                    targetId = GameWorld.acquireTarget();
                }
                else
                    setAction((short) 14);
            }
            else
            {
                moveCooldown = 10;
                setAction((short) 0);
            }
            // The reset makes the next swing start from step 0.
            attackCount = 0;
        }
    }

    public final void leap()
    {
        // State 14 waits for the current move to finish, then enters state 11.
        if (isIdle())
        {
            setAction((short) 11);
        }
    }
    
    public final void onFall()
    {
        // A hit is tried only after the animation finishes; a hit that lands and is not blocked by
        // the party advances animState[1] by the animation span.
        if (isAnimFinished())
        {
            attackForward();
            if (isAnimHit())
            {
                if (isBlocked() == false)
                    animState[1] += getAnimSpan();
            }
        }
        if (isIdle())
        {
            // moveFast checks this cooldown before it attacks again.
            attackCooldown = stats[27];
            setAction((short) 0);
        }
    }
    
    public final void onStun()
    {
        // The frame speed replaces stats[2] only for this one tryMove; restoring it afterwards
        // keeps the base speed for every other handler.
        short tempSpeed = stats[2];            //取得原始速度
        stats[2] = (short)Actor.animPacks[attrs[6]].getNibble2(attrs[7],animState[0]);
        tryMove(getOppositeDirection());
        stats[2] = tempSpeed;                //恢复原来速度值
        
        if (isIdle())
        {
            // stats[29] is the percent chance to go straight into state 5 instead of state 0.
            if (Collision.rollPercent(stats[29]))
            {
                setAction((short) 5);
            }
            else
            {
                setAction((short) 0);
            }
        }
    }
    
    public final void onKnockback()
    {
        // A held target is released once GameWorld reports it done, and flag 16 is cleared along
        // with it.
        if (targetId != -1 && GameWorld.isTargetDone(targetId))
        {
            GameWorld.releaseTarget(targetId);
            targetId = -1;
            clearFlag(16);
        }
        
        // Drops happen only when the move has ended on a tile with no flags.
        if (isIdle() &&  TileMap.getTileFlags(attrs[8], attrs[9]) == 0)
        {
            // Tile corners: with tile width 16 and attrs[8] = 37, x = 32 + 1 = 33 and bottomRightX
            // = 33 + 14 = 47, the last pixel column of that tile.
            int x = attrs[8] / TileMap.tileWidth() * TileMap.tileWidth() + 1;
            int y = attrs[9] / TileMap.tileHeight() * TileMap.tileHeight() + 1;
            int bottomRightX = x + TileMap.tileWidth() - 2;
            int bottomRightY = y + TileMap.tileHeight() - 2;

            Drop itemDrop;

            // The item and gold drops roll attrs[29] separately; the item needs attrs[30] >= 0 and
            // the gold needs stats[11] > 0.
            if (Collision.rollPercent(attrs[29]) && attrs[30] >= 0)
            {
                if ((itemDrop = Drop.create((byte)-1, attrs[30])) != null) itemDrop.setPosition((short)x, (short)y);
            }
            
            Drop goldDrop;
            if (Collision.rollPercent(attrs[29]) && stats[11] > 0)
            {
                if ((goldDrop = Drop.create((byte)2, stats[11])) != null) goldDrop.setPosition((short)bottomRightX, (short)bottomRightY);
            }
        }
        // The superclass handler runs on every call, after any drop.
        super.onKnockback();
    }
    //冲锋
    public final void moveSlow()
    {
        actionTimer++;    // 行动时间累计
                          // 行动第一帧或站立时朝向玩家，并初始化冲锋次数
        if ((actionTimer == 1 || isIdle()) && blinkTimer == 0)
        {
            setDirection(directionTo(GameWorld.player));
            // The monster aims only while blinkTimer is zero; this refills blinkTimer from
            // stats[37].
            blinkTimer = (byte)stats[37];
        }
        short tempSpeed = stats[2];            //取得原始速度
        // Half speed, rounded down: a base speed of 5 moves 2.
        stats[2] = (short)((tempSpeed)  >> 1);//计算走路速度
        tryMove(attrs[14]);    // 移动
        stats[2] = tempSpeed;                //恢复原来速度值
        
        // Losing the player from range B returns to state 0; reaching range C starts the attack
        // state 5.
        if (!inRangeB())
        {
            setAction((short) 0);
        }
        else if (inRangeC())
        {
            setAction((short) 5);
        }
    }
    //走动
    public final void moveFast()
    {
        actionTimer++;    // 行动时间累计
                          // 行动第一帧或站立时朝向玩家，并初始化冲锋次数
        if ((actionTimer == 1 || isIdle()) && blinkTimer == 0)
        {
            setDirection(directionTo(GameWorld.player));
            blinkTimer = (byte)stats[37];
        }
        short tempSpeed = stats[2];            //取得原始速度
        // One and a half times speed, truncated: a base speed of 5 moves 7.
        stats[2] = (short)(tempSpeed * 3 / 2);//计算冲锋速度
        tryMove(attrs[14]);    // 移动
        stats[2] = tempSpeed;                //恢复原来速度值
        
        // Checked in order: leaving range A falls back to running, range C attacks only once
        // attackCooldown reaches 0, and otherwise range B slows to state 13.
        if (!inRangeA())
        {
            setAction((short) 1);
        }
        else if (inRangeC() && attackCooldown == 0)
        {
            setAction((short) 5);
        }
        else if (inRangeB())
        {
            setAction((short) 13);
        }
    }
    
    public final void stun()
    {
        // State 11 waits for the move to end, then enters state 10.
        if (isIdle())
        {
            setAction((short) 10);
        }
    }

    public final void guard()
    {
        // State 10 returns to state 0 once the move ends.
        if (isIdle())
        {
            setAction((short) 0);
        }
    }
    
    /**
     * Each range test is a cone from the current facing toward the player's position, each with
     * its own stats pair: A uses stats[22] and stats[23], B uses stats[36] and stats[35], and C
     * uses stats[24] and stats[25].
     */
    public final boolean inRangeA()//追击
    {
        return Collision.inCone(Actor.dirToAngle(attrs[14]), attrs[8], attrs[9], stats[22], stats[23], GameWorld.player.attrs[8], GameWorld.player.attrs[9]) ;
    }
    
    public final boolean inRangeB()//冲锋
    { 
        return Collision.inCone(Actor.dirToAngle(attrs[14]), attrs[8], attrs[9], stats[36], stats[35], GameWorld.player.attrs[8], GameWorld.player.attrs[9]) ;
    }
    
    public final boolean inRangeC()//攻击
    { 
        return Collision.inCone(Actor.dirToAngle(attrs[14]), attrs[8], attrs[9], stats[24], stats[25], GameWorld.player.attrs[8], GameWorld.player.attrs[9]) ;
    }

    public final boolean isBlocked() {
        // attack(this) is called on every overlapping party member, without stopping at the first;
        // the result is true if any of them accepted the hit.
        boolean flag = false;
        for (int i=0; i<GameWorld.party.length; i++)
        {
            if (Collision.hitsBox(getHitBox(), GameWorld.party[i].getAnimBox()))
            {
                if (GameWorld.party[i].attack(this))
                {
                    flag = true;
                }
            }
        }
        if (flag == true)
            return true;
        else
            return false;
    }
    
    public final boolean attack(Actor attacker)//攻击
    {
        // No hit is taken in states 7 and 2, in state 6 while cooldown is positive, or in state 11
        // unless the attacker's prevState is 3.
        if (attrs[3] == 7 || attrs[3] == 2 || (attrs[3] == 6 && cooldown > 0) || (attrs[3] == 11 && attacker.prevState != 3))
            return false;
        int counterRate = 0;
        // The counter chance follows facing relative to the player, not the attacker: with
        // stats[28] = 30 it is 30 when facing the player, 10 when facing away and 20 otherwise.
        if (directionTo(GameWorld.player) == attrs[14])
            counterRate = stats[28];
        else if (getOppositeDirection() == directionTo(GameWorld.player))
            counterRate = stats[28] / 3;
        else
            counterRate = stats[28] / 3 * 2;
        // A counter turns toward the attacker, enters state 7, may push the attacker into state
        // 22, and returns false.
        if (Collision.rollPercent(counterRate) && attrs[3] != 11)
        {
            setDirection(directionTo(attacker));
            setAction((short) 7);
            if (attacker.prevState == 6 && attacker.attrs[3] != 22)
                attacker.setAction((short) 22);
            return false;
        }
        if (attrs[3] == 11)
        {
            // In state 11 the hit removes stats[4] + 1 hit points and shows stats[4] together with
            // a fixed label.
            changeHp(-stats[4] - 1);
            addFloatText(stats[4], null);
            addFloatText(0, "\u4e00\u51fb\u5fc5\u6740");
            // Flag 128, set in onSwing, grants experience here; comboIndex 1 picks the second
            // frame block of state 8.
            if (hasFlag(128))
            {
                GameWorld.player.gainExpFrom(this);
                comboIndex = 1;
                setAction((short) 8);
            }
            return true;
        } 
        else
        {
            return super.attack(attacker);
        }
    }

    public final byte[][] getFrameTable()
    {
        // A new array is built on each call.
        return new byte[][] {Actor.allowedAnims, new byte[0] };
    }

    public final void paint(Graphics g, int drawX, int drawY)
    {
        // While a target is held, the target is drawn in place of the sprite.
        if (targetId != -1)
        {
            GameWorld.drawTarget(g, targetId, drawX, drawY);
        }
        else
        {
            super.paint(g, drawX, drawY);
        }
    }
}
