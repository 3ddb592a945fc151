/*
 * Drives one enemy through a per-tick state machine keyed on attrs[3], copying its configuration
 * from attrs into a working stats array in initState. initState must run before any other method,
 * because stats is allocated there. update counts down the timers, lets Actor handle its own
 * states first, then sends states 9 to 12 to this class's handlers. Each handler moves to the next
 * state through setAction codes. When HP crosses a quarter step, onSwing doubles three stats for a
 * timed boost, and paint draws an overlay while that boost lasts.
 */
import javax.microedition.lcdui.Graphics;

public final class EnemyUnit extends Actor {
    
   
    /**
     * Indexed as frameTable[attrs[3]][(index << 2) + attrs[14]], giving four entries per variant,
     * one per direction. Rows of eight hold a second variant: for example, state 6 with
     * attackCount 1 and direction 3 reads entry 7, which is 14.
     */
    public static final short[][] frameTable = {{0, 0, 1, 2}, {3, 3, 4, 5}, 
                                                {0, 0, 1, 2}, {0, 0, 1, 2}, {3, 3, 4, 5}, {6, 6, 7, 8, 21, 21, 21, 21}, 
                                                {9, 9, 10, 11, 12, 12, 13, 14}, {15, 15, 16, 17}, {18, 18, 19, 20}, 
                                                {3, 3, 4, 5}, {24, 24, 24, 24}, {24, 24, 24, 24}, {26, 26, 26, 26}};
    /**
     * Loaded from stats[27] when an attack ends. It counts down once per update, and moveState
     * only attacks once it reaches zero.
     */
    private int attackCooldown;
    
    /**
     * Overlay frame drawn while boosted. It cycles 0, 1, 2, advancing once per paint call.
     */
    private int animFrame;
    /**
     * Ticks onIdle waits before it looks for the player again.
     */
    private int idleTimer;
    /**
     * One-shot flags for the 3/4, 1/2 and 1/4 HP thresholds, cleared by initState.
     */
    private boolean threeQuarterHpHit;
    private boolean halfHpHit;
    private boolean quarterHpHit;
    private boolean boosted;
    /**
     * Ticks left in the boost. When it reaches 0, update halves the stats that onSwing doubled.
     */
    private short boostTimer;
    
    public boolean hitThreshold = false;


    public final void initState() {
        // Replaced on every call, so any slot not written below stays 0. HP (slot 4) starts equal
        // to its maximum (slot 5).
        this.stats = new short[36];
        this.attrs[14] = this.attrs[14];
        this.stats[2] = this.attrs[16];
        this.stats[5] = this.attrs[15];
        this.stats[4] = this.attrs[15];
        this.stats[8] = this.attrs[24];
        this.stats[27] = this.attrs[39];
        this.stats[24] = this.attrs[23];
        this.stats[25] = this.attrs[22];
        this.stats[22] = this.attrs[19];
        this.stats[23] = this.attrs[18];
        this.stats[28] = this.attrs[40];
        this.stats[9] = this.attrs[25];
        this.stats[29] = this.attrs[28];
        this.stats[26] = this.attrs[26];
        this.stats[21] = this.attrs[33];
        this.stats[35] = this.attrs[41];
        this.stats[19] = this.attrs[42];
        this.stats[11] = this.attrs[31];
        this.stats[10] = this.attrs[32];
        this.stats[20] = this.attrs[43];
        
        // attrs[35] picks which one of slots 12, 13 or 14 receives attrs[34], and marks the other
        // two -1. Any other value leaves all three at 0.
        switch (this.attrs[35]) {
        case 0:
            this.stats[12] = this.attrs[34];
            this.stats[14] = -1;
            this.stats[13] = -1;
            break;
        case 1:
            this.stats[12] = -1;
            this.stats[14] = -1;
            this.stats[13] = this.attrs[34];
            break;
        case 2:
            this.stats[12] = -1;
            this.stats[14] = this.attrs[34];
            this.stats[13] = -1;
        }
        
        this.stats[18] = this.attrs[36];
        // attrs[37] values 3, 4 and 5 route attrs[38] into slots 15, 16 and 17 in the same way.
        switch (this.attrs[37]) {
        case 3:
            this.stats[15] = this.attrs[38];
            this.stats[16] = -1;
            this.stats[17] = -1;
            break;
        case 4:
            this.stats[16] = this.attrs[38];
            this.stats[15] = -1;
            this.stats[17] = -1;
            break;
        case 5:
            this.stats[17] = this.attrs[38];
            this.stats[15] = -1;
            this.stats[16] = -1;
        }
        
        // Re-arms every HP threshold so the boost can trigger again after a re-init.
        this.threeQuarterHpHit = false;
        this.halfHpHit = false;
        this.quarterHpHit = false;
        
    }
    
    public final boolean update() { 
        if(this.attackCooldown > 0)
        {
            --this.attackCooldown;
        }
        
        if(this.boostTimer > 0)
        {
            this.boostTimer--; 
            if(this.boostTimer == 0)
            {
                this.boosted = false;
                
                // Halving exactly undoes the doubling in onSwing, because the doubled values are
                // even.
                this.stats[8] /= 2;
                this.stats[9] /= 2;
                this.stats[2] /= 2;
            }
        }
        
        // Actor gets the first chance at the tick. Only states it does not handle fall through to
        // this class's handlers.
        if(super.update())
        {
            return true;
        }
        else
        {
            switch (this.attrs[3]) {
            case 9:
                this.moveState();
                return true;
            case 10:
                this.hitState();
                return true;
            case 11:
                this.waitState();
                return true;
            case 12:
                this.fallState();
                return true;
            default:
                return false;
            }
        }
    }
    
    public final void refreshPose()
    {
        if(this.attrs[3] == 2)
        {
            this.animState[1] = 0;
            this.animState[0] = 0;
            return;
        }
        
        byte index = 0;
        switch (this.attrs[3]) {
        case 5:
            // prevState is set to 0 or 1 before action 5, which selects the first or second
            // four-entry half of row 5.
            index = this.prevState;
           break;
        case 6:
            // Row 6 has only two variants, so an attackCount of 2 is clamped back to 1.
            if(this.attackCount == 2)
            {
                this.attackCount = 1;
            }
            index = this.attackCount;
        }
        
        super.setAnim(frameTable[this.attrs[3]][(index << 2) + this.attrs[14]]);
    }
    
    public final void onIdle() {
        if(this.idleTimer > 0)
        {
            --this.idleTimer;
        }
        else if (!this.statusActive[2]) {
            if(this.nearPlayer()) {
                setAction((short) 9);
            }
            else {
                setAction((short) 1);
            }
        }
    }
    
    public final void onRun() {
        this.tryMove(this.attrs[14]);
        
        if(this.nearPlayer())
        {
            setAction((short) 9);   
        }
        else if(isIdle())
        {
            // Picks a new random facing and pauses for 15 ticks before the next search.
            this.setDirection((short)Collision.randomInt(4));
            this.idleTimer = 15;
            setAction((short) 0);
        }
    }
    
    public final void waitState() {
        if(isIdle())
        {
            setAction((short) 0);
        }
    }
    
    public final void hitState() {
        if (isIdle()) {
            this.prevState = 1;
            setAction((short) 5);
        }
    }
    
    public final void moveState() {
        ++this.actionTimer;
        // Re-aims at the player on the first tick of the chase, or when an action completes, but
        // only while blinkTimer is 0. Reloading blinkTimer from stats[35] spaces out the turns;
        // the byte cast truncates values above 127.
        if(this.actionTimer == 1 || isIdle()) {
            if(this.blinkTimer == 0) {
                this.setDirection(this.directionTo(GameWorld.player));
                this.blinkTimer = (byte)this.stats[35];
            }
        }
        
        this.tryMove(this.attrs[14]);
        
        // The chase uses the view cone, so losing the player there drops the enemy back to idle
        // with a 15-tick pause.
        if(!this.nearPlayer())
        {
            this.idleTimer = 15;
            setAction((short) 0); 
            return;
        }
        
        if(this.hitsPlayerArea() && this.attackCooldown == 0)
        {
            // stats[26] is the percent chance of action 10 rather than action 5.
            if(Collision.rollPercent(this.stats[26]))
            {
                setAction((short) 10);
            }
            else
            {
                this.prevState = 0;
                setAction((short) 5);
            }
        }
    }
    
    public final void onFall() {
        if(isAnimFinished())
        {
            attackForward();
            if(isAnimHit())
            {
                if(!hasTargetInRange())
                {
                    // When no party member was struck, the animation skips ahead by getAnimSpan.
                    this.animState[1] += getAnimSpan();
                }
                
                // prevState 1 marks an attack entered through hitState; only those attacks shake
                // the screen.
                if(this.prevState == 1)
                {
                    GameWorld.shakeScreen(10, 500);
                }
            }
        }
        
        if(isIdle())
        {
            // Starts the cooldown that moveState waits on before attacking again.
            this.attackCooldown = this.stats[27];
            setAction((short) 0);
        }
    }
    
    public final boolean hasTargetInRange() {
        int hit = 0;
        // Every overlapping party member is attacked, with no early exit. The result is true if
        // any of them reported a hit.
        for (int i = 0; i < GameWorld.party.length; i++) {
            if(Collision.hitsBox(this.getHitBox(), GameWorld.party[i].getAnimBox())) {
                if (GameWorld.party[i].attack(this)){
                    hit = 1;
                }
            }
        }
        
        if(hit == 1)
        {
            return true;
        }
        
        return false;
    }
    
    public final boolean attack(Actor e) {
        // Attacks are ignored while in states 7, 2 or 5, or in state 6 while cooldown is still
        // positive.
        if(this.attrs[3] != 7 && this.attrs[3] != 2 && this.attrs[3] != 5 
                && (this.attrs[3] != 6 || this.cooldown <= 0)) {
            
            int chance = 0;
            // The chance of action 7 depends on facing: the full stats[28] when facing the player,
            // a third when the player is directly behind, and two thirds otherwise. For example,
            // 60 gives 60, 20 or 40.
            if(this.directionTo(GameWorld.player) == this.attrs[14])
            {
                chance = this.stats[28];
            }
            else if(this.getOppositeDirection() == this.directionTo(GameWorld.player))
            {
                chance = this.stats[28] / 3;
            }
            else
            {
                chance = this.stats[28] / 3 * 2;
            }
            
            // In state 12 the roll is still made but can never lead to action 7, so the attack
            // passes to Actor.
            if(Collision.rollPercent(chance) && this.attrs[3] != 12) {
                this.setDirection(this.directionTo(e));
                this.setAction((short) 7);
                // An attacker whose prevState is 6 is also forced into action 22, unless it is
                // already in that state.
                if(e.prevState == 6 && e.attrs[3] != 22)
                {
                    e.setAction((short) 22);
                }
            }
            else
            {
                return super.attack(e);
            }
        }
        
        return false;
    }
    
    public final void onStun() {
        // Temporarily swaps stats[2] for the current frame's nibble to drive the push backwards.
        // It is restored right after, so the boost arithmetic keeps the real value.
        short oldSpeed = this.stats[2];
        this.stats[2] = (short)Actor.animPacks[this.attrs[6]].getNibble2(this.attrs[7], this.animState[0]);
        this.tryMove(this.getOppositeDirection());
        this.stats[2] = oldSpeed;
        if(isIdle()) {
            // When the stun ends, stats[29] is the percent chance of counterattacking with action
            // 5.
            if(Collision.rollPercent(this.stats[29])) {
                this.prevState = 0;
                setAction((short) 5);
            }
            else
            {
                setAction((short) 0);
            }
        }
    }
    
    public final void onSwing() {
        boolean finish = false;
        ++this.actionTimer;
        
        switch (this.attackCount) {
        case 0:
            this.attackAlt();
           break;
        case 1:
            this.moveByAnim();
           break;
        case 2:
            this.moveByAnim();
            // On the last frame of the tile, once animState[1] exceeds 20, the swing may end early
            // on the roll.
            if(this.animState[0] + 1 >= Actor.animPacks[this.attrs[6]].tileFlags[this.attrs[7]]
                    && this.animState[1] > 20)
            {
                if(Collision.roll(1, 100))
                {
                    finish = true;
                }
            }
        }
        
        if(finish || this.actionTimer > 1 && isIdle()) {
            
            short hp = this.stats[4];
            short hpMax = this.stats[5];
            
            // each HP threshold triggers the boost once
            this.hitThreshold = false;
            // The else-if chain flags at most one threshold per call. With a maximum of 100 the
            // thresholds are 75, 50 and 25. A single drop from 100 to 20 flags only 75, and the
            // others are flagged on later swings. Integer division matters: a maximum of 10 gives
            // 6, 5 and 2.
            if(hp <= hpMax / 4 * 3 && !this.threeQuarterHpHit)
            {
                this.threeQuarterHpHit = true;
                this.hitThreshold = true;
            }
            else if(hp <= hpMax / 2 && !this.halfHpHit)
            {
                this.halfHpHit = true;
                this.hitThreshold = true;
            }
            else if(hp <= hpMax / 4 && !this.quarterHpHit)
            {
                this.quarterHpHit = true;
                this.hitThreshold = true;
            }
            
            if(this.hitThreshold)
            {
                setAction((short) 11);
                // Stats are doubled only on the first threshold. Later thresholds just reset the
                // timer to 150.
                if(!this.boosted)
                {
                    this.stats[8] *= 2;
                    this.stats[9] *= 2;
                    this.stats[2] *= 2;
                }
                this.boosted = true;
                this.boostTimer = 150;
            }
            else
            {
                if(this.attackCount == 1)
                {
                    setAction((short) 12);
                }
                else {
                    this.idleTimer = 10;
                    setAction((short) 0);
                }
            }
        }
    }
    
    public final void fallState() {
        if(isIdle())
        {
            setAction((short) 0);
        }
    }
    
    public final void onKnockback() {
        if(isIdle())
        {
            // Snaps the position to its tile and sets one inset corner for the item drop and the
            // opposite inset corner for the gold drop. For example, a tile width of 16 and x = 37
            // give 33 and 47.
            int x = this.attrs[8] / TileMap.tileWidth() * TileMap.tileWidth() + 1;
            int y = this.attrs[9] / TileMap.tileHeight() * TileMap.tileHeight() + 1;
            int x2 = x + TileMap.tileWidth() - 2;
            int y2 = y + TileMap.tileHeight() - 2;
            
            // The two drops roll attrs[29] independently. An item id below 0 or a gold amount of 0
            // or less skips that drop.
            if(Collision.rollPercent(this.attrs[29]) && this.attrs[30] >= 0)
            {
                Drop itemDrop = Drop.create((byte) -1, this.attrs[30]);
                if(itemDrop != null) itemDrop.setPosition((short)x, (short)y);
            }
            
            if(Collision.rollPercent(this.attrs[29]) && this.stats[11] > 0)
            {
                Drop goldDrop = Drop.create((byte) 2, this.stats[11]);
                if(goldDrop != null) goldDrop.setPosition((short)x2, (short)y2);
            }
        }
        
        // Runs on every call, whether or not drops were made.
        super.onKnockback();
    }
    
    public final boolean hitsPlayerArea() {
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        // Builds a box that reaches stats[25] ahead of the facing direction and is stats[24] wide,
        // centred across it. For example, facing 0 at (100, 50) with 30 and 20 gives (70, 40) to
        // (100, 60). Any other facing leaves all four bounds at 0.
        switch (this.attrs[14]) {
        case 0:
            left = this.attrs[8] - this.stats[25];
            top = this.attrs[9] - (this.stats[24] >> 1);
            right = left + this.stats[25];
            bottom = top + this.stats[24];
            break;
        case 1:
            left = this.attrs[8];
            top = this.attrs[9] - (this.stats[24] >> 1);
            right = left + this.stats[25];
            bottom = top + this.stats[24];
            break;
        case 2:
            left = this.attrs[8] - (this.stats[24] >> 1);
            top = this.attrs[9] - this.stats[25];
            right = left + this.stats[24];
            bottom = top + this.stats[25];
            break;
        case 3:
            left = this.attrs[8] - (this.stats[24] >> 1);
            top = this.attrs[9];
            right = left + this.stats[24];
            bottom = top + this.stats[25];
        }
        
        // Tests each party member's position point, not its box.
        for (int i = 0; i < GameWorld.party.length; i++) {
            if(Collision.pointInRect(GameWorld.party[i].attrs[8], GameWorld.party[i].attrs[9], 
                    left, top, right, bottom)) {
                return true;
            }
        }
        
        return false;
    }
    
    public final boolean nearPlayer() {
        // Only GameWorld.player is tested, using the cone size from stats[22] and stats[23],
        // whereas hitsPlayerArea checks the whole party.
        return Collision.inCone(Actor.dirToAngle(this.attrs[14]), this.attrs[8], 
                this.attrs[9], this.stats[22], this.stats[23], GameWorld.player.attrs[8],
                GameWorld.player.attrs[9]);
    }
    
    public final byte[][] getFrameTable() {
        // Returns a new array on each call, with an empty second row.
        return new byte[][] {Actor.allowedAnims, new byte[0]};
    }

    public final void paint(Graphics g, int x, int y) {
        // A set targetId draws the target in place of the enemy and its overlay.
        if(this.targetId != -1)
        {
            GameWorld.drawTarget(g, this.targetId, x, y);
        }
        else
        {
            super.paint(g, x, y);
            if(this.boosted)
            {
                SpriteSet spriteSet = Actor.animPacks[this.attrs[6]];
                // Draws frame 25 of the sprite set as the boost overlay, flipped when facing
                // direction 1.
                spriteSet.draw(g, 25, this.animFrame, x, y, this.attrs[14] == 1);
                
                ++this.animFrame;
                if(this.animFrame >= 3)
                {
                    this.animFrame = 0;
                }
            }
        }
    }
    
}
