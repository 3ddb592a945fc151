/*
 * Runs a small enemy whose kind, fixed in the constructor, picks both its frame table and its
 * behaviour in onIdle, onRun, onFall, onSwing and attack. update forwards states 9, 10 and 11 to
 * pursue, chargeStep and leapStep once the superclass declines the tick, and the handlers move
 * between states with setAction. initState must fill stats first, because speed reads stats[2] and
 * the two range cones read stats[22] to stats[25]. restTimer, stepCount, chargeCount and leapCount
 * carry counts across ticks. Flag 16 is set by onReturn and by the kind 6 timeout, and cleared by
 * kinds 3 to 6 in onRun and onSwing.
 */
import javax.microedition.lcdui.Graphics;

public final class Minion2 extends Actor
{

    /**
     * Each row is one state, with four entries indexed by direction; this kind 0 table is the only
     * one with rows for states 8 to 11, and empty rows hold no frame to select.
     */
    public static final short[][] idleFrames = { { 0, 0, 0, 0 }, { 1, 1, 1, 1 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 1, 1, 1, 1 }, { 3, 3, 3, 3 }, new short[0], { 0, 0, 0, 0 }, new short[0], { 1, 1, 1, 1 }, { 2, 2, 2, 2 }, { 2, 2, 2, 2 } };
    public static final short[][] hurtFrames = { { 0, 0, 0, 0 }, { 2, 2, 2, 2 }, { 1, 1, 1, 1 }, { 0, 0, 0, 0 }, { 2, 2, 2, 2 }, { 1, 1, 1, 1 }, new short[0], new short[0] };
    public static final short[][] attackFrames = { { 0, 0, 0, 0 }, { 1, 1, 1, 1 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 1, 1, 1, 1 }, { 2, 2, 2, 2 }, { 2, 2, 2, 2 }, new short[0] };
    /**
     * Shared by kinds 4 and 5.
     */
    public static final short[][] deathFrames = { { 0, 0, 0, 0 }, { 1, 1, 1, 1 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 1, 1, 1, 1 }, new short[0], new short[0], new short[0] };
    public static final short[][] walkFrames = { { 0, 0, 0, 0 }, { 1, 1, 1, 1 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 1, 1, 1, 1 }, new short[0], new short[0], new short[0] };
    public static final short[][] chargeFrames = { { 0, 0, 0, 0 }, { 1, 1, 1, 1 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 1, 1, 1, 1 }, { 2, 2, 2, 2 }, { 2, 2, 2, 2 }, new short[0] };
    /**
     * Set to 15 or 10 when a run ends, and counted down in onIdle before any new decision.
     */
    private int restTimer;   // 行动间隔
    private int chargeCount;   // 冲锋次数
    /**
     * Counts idle decisions in chargeStep and leapStep; the seventh forces state 9 and resets the
     * count.
     */
    private int leapCount;
    /**
     * Chosen at construction and never changed; it selects both the frame table and the branch in
     * each handler.
     */
    private int kind;
    /**
     * Ticks left for kind 6; set to 30 in onFall and counted down in onSwing.
     */
    public int lifetime;
    /**
     * Counts ticks spent in range B; the twelfth drops back to state 0 and resets the count.
     */
    private byte stepCount;  // 靠近值

    public Minion2(int kind)
    {
        this.kind = kind;
    }

    public final void initState()
    {
        // Only speed in stats[2], the two cone pairs and stats[8] are filled.
        stats = new short[26];
        attrs[14] = attrs[14];
        stats[2] = attrs[15];
        stats[22] = attrs[17];
        stats[23] = attrs[16];
        stats[24] = attrs[19];
        stats[25] = attrs[18];
        stats[8] = attrs[20];
    }
 
    public final boolean update()
    {
        // States 9 to 11 run here only when the superclass has not handled the tick.
        if (super.update()) return true;

        switch (attrs[3])
        {
            case 9:
                pursue();
                return true;

            case 10:
                chargeStep();
                return true;
            case 11:
                leapStep();
                return true;
        }
        return false;
    }
    //按kind和当前行为选择动画帧
    public final void refreshPose()
    {
        // Only state 5 takes a variant, prevState, which shifts the index by four per step.
        int i = 0;
        switch (attrs[3])
        {
        case 5: // '\005'
            i = prevState;
            break;
        }
        // kind picks the table; kinds 4 and 5 share deathFrames, and any other kind sets no frame.
        switch (kind)
        {
        case 0: // '\0'
            super.setAnim(idleFrames[attrs[3]][(i << 2) + attrs[14]]);
            break;

        case 1: // '\001'
            super.setAnim(hurtFrames[attrs[3]][(i << 2) + attrs[14]]);
            break;

        case 2: // '\002'
            super.setAnim(attackFrames[attrs[3]][(i << 2) + attrs[14]]);
            break;

        case 3: // '\003'
            super.setAnim(walkFrames[attrs[3]][(i << 2) + attrs[14]]);
            break;

        case 5: // '\005'
        case 4: // '\004'
            super.setAnim(deathFrames[attrs[3]][(i << 2) + attrs[14]]);
            break;

        case 6: // '\006'
            super.setAnim(chargeFrames[attrs[3]][(i << 2) + attrs[14]]);
            break;
        }
    }

    public final void onIdle()
    {
        if (restTimer > 0)
        {
            restTimer--;
            return;
        }
        switch (kind)
        {
        case 2: // '\002'
            // Tile distance to the player: with tile width 16, player x 40 and own x 20 give |2 -
            // 1| = 1, which is close enough.
            int i = Math.abs(GameWorld.player.attrs[8] / TileMap.tileWidth() - attrs[8] / TileMap.tileWidth());
            int j = Math.abs(GameWorld.player.attrs[9] / TileMap.tileHeight() - attrs[9] / TileMap.tileHeight());
            // Kind 2 wakes only when the player is within one tile on both axes and the player's
            // attrs[3] is not 0.
            if (i <= 1 && j <= 1 && GameWorld.player.attrs[3] != 0)
                setAction((short) 1);
            break;

        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
            // Kinds 3 to 5 wake only when the player's point is inside this actor's rect; they
            // face 0 if the player is at or past its x, else 1.
            if (isInvincible())
            {
                if (GameWorld.player.attrs[8] >= attrs[8])
                {
                    setDirection((short) 0);
                }
                else
                {
                    setDirection((short) 1);
                }
                setAction((short) 1);
            }
            break;

        case 0: // '\0'
        case 1: // '\001'
            setAction((short) 1);
            break;
        }
    }

    public final void onRun()
    {
        switch (kind)
        {
        case 0: // '\0'
            // 当在考虑攻击范围内时，检查以下条件
            if (inRangeB()) 
            {
                setAction((short) 5);
                // stepCount is compared before it increments, so the twelfth tick in range B
                // returns to state 0 and resets it.
                if(stepCount++ > 10)
                {
                    setAction((short) 0);
                    stepCount = 0;
                }
            }
            // The move still happens on the tick the state changed.
            tryMove(attrs[14]);

            // Range A takes priority over the idle check and starts the charge, state 10.
            if (inRangeA())
            {
                setAction((short) 10);
                return;
                
            }

            if (isIdle())    // 如果没有在动，变成站立
            {
                setDirection((short) Collision.randomInt(2));    // 随机方向
                restTimer = 15;    		// 初始化静止时间
                setAction((short) 0);    // 变成休息
            }
            break;

        case 1:
            // In range A, kind 1 moves 5 faster for one step, turns back if the move fails, then
            // enters state 2 if the player is also in range B.
            if (inRangeA())
            {
                int tempSpeed = stats[2]+5;
                short savedSpeed = stats[2];
                stats[2] = (short)tempSpeed;
                if (!tryMove(attrs[14]))
                {
                	setDirection(getOppositeDirection());
                }
                stats[2] = savedSpeed;
                if (inRangeB())
                {
                    setAction((short)2);
                }
                return;
            }
            tryMove(attrs[14]);
            if (isIdle())
            {
                setDirection((short) Collision.randomInt(2));
                restTimer = 10;
                setAction((short) 0);
            }
            break;

        case 2:
            if (isIdle())
                setAction((short) 0);
            break;

        case 3:
            // Kind 3 moves diagonally upward by stats[2] on each axis, left when facing 0 and
            // right when facing 1.
            int nextX = 0;
            int nextY = 0;
            if (attrs[14] == 1)
            {
                nextX = attrs[8] + stats[2];
                nextY = attrs[9] - stats[2];
            }
            else if (attrs[14] == 0)
            {
                nextX = attrs[8] - stats[2];
                nextY = attrs[9] - stats[2];
            }
            // The bounds test uses the position before this tick's step, so the step that leaves
            // the map is still taken and the exit is noticed on the next tick.
            if (attrs[8] < 0 || attrs[8] >= TileMap.getWidth() || attrs[9] < 0 || attrs[9] >= TileMap.getHeight())
            {
                clearFlag(16);
                setAction((short) 2);
                return;
            }

            setPosition((short) nextX, (short) nextY);
            break;

        case 5: // '\005'
        case 4: // '\004'
            // Kinds 4 and 5 wait for the move to end, then clear flag 16 and enter state 2.
            if (isIdle())
            {
                setAction((short) 2);
                clearFlag(16);
            }
            break;

        case 6: // '\006'
            // Kind 6 falls back to state 0 as soon as the player leaves its rect.
            if (!isInvincible())
            {
                setAction((short) 0);
                return;
            }
            if (isIdle())
            {
                setAction((short) 5);
            }
            break;
        }
    }

    public final void pursue()
    {
        // Shares stepCount with onRun, so ticks in range B from both handlers count toward the
        // same limit.
        if (inRangeB())
        {
            setAction((short) 5);
            if (stepCount++ > 10)
            {
                setAction((short) 0);
                stepCount = 0;
            }
        }
        else
        {
            short savedSpeed = stats[2];
            // The speed for this step comes from the current animation frame; stats[2] is restored
            // right after the move.
            stats[2] = (short)Actor.animPacks[attrs[6]].getNibble2(attrs[7], animState[0]);
            boolean moved = tryMove(attrs[14]);
            stats[2] = savedSpeed;
            if (!moved)
            {
                setDirection(getOppositeDirection());
            }
            if (isIdle())
            {
                setAction((short) 0);
            }
        }
    }

    //不在活动区域内时回到原点
    public final void onReturn()
    {
        // Kind 1 never teleports; it only returns to state 0 once idle and the player is outside
        // range B.
        if (kind == 1)
        {
            if (isIdle() && !inRangeB())
            {
                setAction((short) 0);
            }
            return;
        }
        // For other kinds, an origin outside the world bounds puts the actor back at its origin
        // with flag 16 set.
        if (!Collision.pointInRect(originX, originY, GameWorld.worldBounds[0], GameWorld.worldBounds[1], GameWorld.worldBounds[2], GameWorld.worldBounds[3]))
        {
            setPosition(originX, originY);
            setFlag(16);
            setAction((short) 0);
        }
    }

    public final void chargeStep()
    {
        int savedSpeed = stats[2];
        stats[2] = (short)Actor.animPacks[attrs[6]].getNibble2(attrs[7], animState[0]);
        boolean moved = tryMove(attrs[14]);
        stats[2] = (short)savedSpeed;

        if (!moved || chargeCount >= 3)
        {
        	setDirection(getOppositeDirection());
        }

        if (isIdle())
        {
            // On each idle decision, leaving range A stops the actor; otherwise every seventh
            // decision goes to state 9 through leapCount.
            if (!inRangeA())
            {
                setAction((short) 0);

            }
            else if (leapCount++ > 5)
            {
                setAction((short) 9);
                leapCount = 0;
            }
            else
            {
            	// Charges count 1 and 2, which re-enter state 10; the third enters state 11 and
            	// restarts the count at 0.
            	chargeCount++;
            	if (chargeCount >= 3)
            	{
            		setAction((short) 11);
            		chargeCount = 0;
            	}
            	else
            	if (chargeCount <= 3)
            	{
	                setAction((short) 10);
            	}
            }
        }
    }
    
    /**
     * Moves like chargeStep but leaves chargeCount alone, so after state 11 the next idle decision
     * returns to state 10, or to state 9 when leapCount allows.
     */
    public final void leapStep()
    {
        int savedSpeed = stats[2];
        stats[2] =(short) Actor.animPacks[attrs[6]].getNibble2(attrs[7], animState[0]);
        boolean moved = tryMove(attrs[14]);
        stats[2] = (short)savedSpeed;

        if (!moved || chargeCount >= 3)
        {
        	setDirection(getOppositeDirection());
        }
        
        if (isIdle())
        {
            if (!inRangeA())
            {
                setAction((short) 0);

            }
            else if (leapCount++ > 5)
            {
                setAction((short) 9);
                leapCount = 0;
            }
            else
            {
                setAction((short) 10);
            }
        }
    }

    public final void onFall()
    {
    	// Kind 6 does not attack here; once idle it enters state 6 with lifetime set to 30.
    	if (kind == 6)
    	{
	    	if (isIdle())
	    	{
	    		lifetime = 30;
	    		setAction((short) 6);
	    	}
    	}
    	else
    	{
	        if (isAnimFinished())
	        {
	            attackForward();
	            // A hit that lands and is not blocked by the party advances animState[1] by the
	            // animation span; no attack cooldown is set here.
	            if (isAnimHit() && !isBlocked())
	            {
	                animState[1] += getAnimSpan();
	            }
	        }
	        if (isIdle())
	        {
	            setAction((short) 0);
	        }
    	}
    }
    //计时器
    public final void onSwing()
    {
        if (kind == 6)
        {
        	// Kind 6 clears flag 16 on every tick while its timer runs.
        	clearFlag(16);
        	
            // If the player stands in its rect with attrs[3] equal to 0, the player enters state 8
            // holding a new target and GameWorld is told of the catch.
            if (isInvincible() && GameWorld.player.attrs[3]==0)
            {
                GameWorld.player.setAction((short)8);
                GameWorld.player.targetId = GameWorld.acquireTarget();
                GameWorld.onPlayerCaught();
            }
            lifetime--;
            // A lifetime of 30 drops below 0 on the 31st tick, which sets flag 16 again and
            // returns to state 0.
            if (lifetime < 0)
            {
                setFlag(16);
                setAction((short)(0));            
            }
    	}   
        else
        {
	        if(isIdle() && kind == 2)
	        {
	            setAction((short) 0);   
	        }
        }
    }

    public final boolean attack(Actor attacker)
    {
        // States 7, 5 and 6 ignore hits.
        if (attrs[3] == 7 || attrs[3] == 5 || attrs[3] == 6)
        {
            return false;
        }
        // Kind 2 takes every other hit by entering state 6 and skips super.attack.
        if (kind == 2)
        {
            setAction((short) 6);
            return true;
        }
        else
        {
            return super.attack(attacker);
        }
    }

    public final boolean isBlocked()
    {
        // attack(this) is called on every overlapping party member; the result is true if any of
        // them accepted the hit.
        boolean flag = false;

        for (int i = 0; i < GameWorld.party.length; i++)
        {
        	if (Collision.hitsBox(getHitBox(), GameWorld.party[i].getAnimBox()))
        	{
                if (GameWorld.party[i].attack(this))
                {
                    flag = true;
                }
            }
        }

        if (flag)
        {
            return true;
        }
        return false;
    }

    /**
     * Cone tests from the current facing toward the player: A uses stats[22] and stats[23], and B
     * uses stats[24] and stats[25].
     */
    public final boolean inRangeA()
    {
        return Collision.inCone(Actor.dirToAngle(attrs[14]), attrs[8], attrs[9], stats[22], stats[23], GameWorld.player.attrs[8], GameWorld.player.attrs[9]);
    }

    public final boolean inRangeB()
    {
        return Collision.inCone(Actor.dirToAngle(attrs[14]), attrs[8], attrs[9], stats[24], stats[25], GameWorld.player.attrs[8], GameWorld.player.attrs[9]);
    }

    public final boolean isInvincible()  // 玩家是否在自身区域内
    {
        // Only the player's position point is tested, not its box.
        short surface[] = getRect();
        return Collision.pointInRect(GameWorld.player.attrs[8], GameWorld.player.attrs[9], surface[0], surface[1], surface[2], surface[3]);
    }

    public final byte[][] getFrameTable()
    {
        // A new array is built on each call.
        return new byte[][] { Actor.allowedAnims, new byte[0] };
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
