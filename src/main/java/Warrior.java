/*
 * Runs an enemy that patrols, chases the player once the player is inside its view cone, and
 * starts action 5 when a party member stands in a box ahead of it. initState copies spawn settings
 * from attrs into stats once, and the variant picks which frame table refreshPose reads. update
 * lets Actor's update go first and handles only actions 9 to 12 itself; actions 12, 11 and 10 each
 * wait for an idle animation and then step to 11, 10 and 0. attackCooldown, idleTimer and
 * actionTimer carry timing between the handlers.
 */
import javax.microedition.lcdui.Graphics;

public final class Warrior extends Actor {

    /**
     * Rows follow the action in attrs[3], and each row holds groups of four frames, one per
     * facing, so longer rows give extra poses. Variant 0 reads this table.
     */
    public static final short[][] attackFrames = { {0, 0, 1, 2}, {3, 3, 4, 5}, {0, 0, 1, 2}, {0, 0, 1, 2}, {3, 3, 4, 5}, {6, 6, 7, 8, 36, 36, 37, 38}, {12, 12, 13, 14, 15, 15, 16, 17, 18, 18, 19, 20}, {9, 9, 10, 11}, {24, 24, 25, 26, 27, 27, 28, 29}, {3, 3, 4, 5}, {33, 33, 34, 35}, {30, 30, 31, 32}, {21, 21, 22, 23} };


    /**
     * Variant 3 reads this table; row 6 holds only two poses here, so refreshPose lowers
     * attackCount 2 to 1 for it.
     */
    public static final short[][] idleFrames = { {0, 0, 1, 2}, {3, 3, 4, 5}, {0, 0, 1, 2}, {0, 0, 1, 2}, {0, 0, 1, 2}, {6, 6, 7, 8, 21, 21, 21, 21}, {12, 12, 13, 14, 15, 15, 16, 17}, {9, 9, 10, 11}, {18, 18, 19, 20}, {3, 3, 4, 5}, {0, 0, 1, 2}, {0, 0, 1, 2}, new short[0] };

    /**
     * Variants 1 and 2 read this table and hurtFrames; row 5 has a single pose, so handleChase
     * never gives them prevState 1.
     */
    public static final short[][] walkFrames = { {0, 0, 1, 2}, {3, 3, 4, 5}, {0, 0, 1, 2}, {0, 0, 1, 2}, {3, 3, 4, 5}, {6, 6, 7, 8}, {12, 12, 13, 14, 15, 15, 16, 17, 18, 18, 19, 20}, {9, 9, 10, 11}, {24, 24, 25, 26, 27, 27, 28, 29}, {3, 3, 4, 5}, {33, 33, 34, 35}, {30, 30, 31, 32}, {21, 21, 22, 23} };
    public static final short[][] hurtFrames = { {0, 0, 1, 2}, {3, 3, 4, 5}, {0, 0, 1, 2}, {0, 0, 1, 2}, {3, 3, 4, 5}, {6, 6, 7, 8}, {12, 12, 13, 14, 15, 15, 16, 17, 18, 18, 19, 20}, {9, 9, 10, 11}, {24, 24, 25, 26, 27, 27, 28, 29}, {3, 3, 4, 5}, {33, 33, 34, 35}, {30, 30, 31, 32}, {21, 21, 22, 23} };

    private int variant;

    /**
     * Set from stats[27] when onFall ends and counted down in update; handleChase starts action 5
     * only once it reaches 0.
     */
    private int attackCooldown;

    /**
     * Frames that onIdle waits before picking its next action.
     */
    private int idleTimer;

    public Warrior(int variant) {
        this.variant = variant;
    }

    /**
     * Fills a new 36-slot stats array from attrs, and the handlers here read stats after this has
     * run. Slots not copied stay 0.
     */
    public final void initState() {
        this.stats = new short [36];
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
        this.stats[21] = this.attrs[33];
        this.stats[26] = this.attrs[26];
        this.stats[35] = this.attrs[41];
        this.stats[19] = this.attrs[42];
        this.stats[11] = this.attrs[31];
        this.stats[10] = this.attrs[32];
        this.stats[20] = this.attrs[43];
        // An attrs[35] of 0, 1 or 2 gives attrs[34] to stats[12], stats[13] or stats[14] and sets
        // the other two to -1; any other value leaves all three at 0.
        label150:
        {
            label123:
            {
                switch(this.attrs[35]) {
                    case 0:
                        this.stats[12] = this.attrs[34];
                        this.stats[14] = -1;
                        this.stats[13] = -1;
                        break label150;
                    case 1:
                        this.stats[12] = -1;
                        this.stats[14] = -1;
                        this.stats[13] = this.attrs[34];
                        break label150;
                    case 2:
                        this.stats[12] = -1;
                        this.stats[14] = this.attrs[34];
                        this.stats[13] = -1;
                        break label123;
                    default:
                        break label150;
                }
            }
        }
        this.stats[18] = this.attrs[36];
        label116:
        {
            label89:
            {
                // Same scheme for attrs[37] values 3, 4 and 5 into stats[15], stats[16] and
                // stats[17]. Case 4 reaches the fill after the inner block, and case 5 falls
                // through to the exit.
                switch(this.attrs[37]) {
                    case 3:
                        this.stats[15] = this.attrs[38];
                        this.stats[16] = -1;
                        this.stats[17] = -1;
                        break label116;
                    case 4:
                        break label89;
                    case 5:
                        this.stats[17] = this.attrs[38];
                        this.stats[15] = -1;
                        this.stats[16] = -1;
                    default:
                        break label116;
                }
            }
            this.stats[16] = this.attrs[38];
            this.stats[15] = -1;
            this.stats[17] = -1;
        }
    }

    /**
     * attackCooldown drops even on frames that Actor's update returns true for. The method returns
     * false only when neither Actor nor a handler for actions 9 to 12 took the frame.
     */
    public final boolean update() {
        if (this.attackCooldown > 0) {
            --this.attackCooldown;
        }

        if (super.update()) {
            return true;
        } else {
            switch(this.attrs[3]) {
                case 9:
                    this.handleChase();
                    break;
                case 10:
                    this.handleIdle();
                    break;
                case 11:
                    this.handleFlee();
                    break;
                case 12:
                    this.handleWait();
                    break;
                default:
                    return false;
            }

            return true;
        }
    }

    public final void setAction(short act) {
        super.setAction(act);
    }

    public final void refreshPose() {
        if (this.attrs[3] == 2) {
            this.animState[1] = 0;
            this.animState[0] = 0;
        } else {
            byte pose = 0;
            switch(this.attrs[3]) {
                case 5:
                    pose = this.prevState;
                    break;
                case 6:
                    if (this.variant == 3 && this.attackCount == 2) {
                        this.attackCount = 1;
                    }

                    pose = this.attackCount;
                    break;
                case 7:
                default:
                    break;
                case 8:
                    pose = this.comboIndex;
            }

            // The index is pose * 4 + facing, with the pose chosen above. For example, variant 0,
            // action 6, pose 2, facing 1 gives attackFrames[6][9], frame 18. Any other variant
            // sets no frame.
            switch(this.variant) {
                case 0:
                    super.setAnim(attackFrames[this.attrs[3]][(pose << 2) + this.attrs[14]]);
                    break;
                case 1:
                    super.setAnim(walkFrames[this.attrs[3]][(pose << 2) + this.attrs[14]]);
                    break;
                case 2:
                    super.setAnim(hurtFrames[this.attrs[3]][(pose << 2) + this.attrs[14]]);
                    break;
                case 3:
                    super.setAnim(idleFrames[this.attrs[3]][(pose << 2) + this.attrs[14]]);
            }

            // For pose 2 of action 6 the facing is mirrored: 0 and 1 swap, as do 2 and 3. Variant
            // 3 never gets here, because it was lowered to pose 1 above.
            if (this.attrs[3] == 6 && this.attackCount == 2) {
                int dir = 0;
                switch(this.attrs[14]) {
                    case 0:
                        dir = 1;
                        break;
                    case 1:
                        dir = 0;
                        break;
                    case 2:
                        dir = 3;
                        break;
                    case 3:
                        dir = 2;
                }

                // The pair is kept in spawnTime and hitCount for onSwing's tryMoveInArea call.
                int[] pair = findClearTile(dir, this.attrs[8], this.attrs[9], calcWeight(this.attrs[6], this.attrs[7]));
                this.spawnTime = pair[0];
                this.hitCount = pair[1];
            }
        }
    }

    /**
     * Once idleTimer runs out, it chases with action 9 if it sees the player and takes action 1
     * otherwise. While statusActive[2] is set, it starts nothing.
     */
    public final void onIdle() {
        if (this.idleTimer > 0) {
            --this.idleTimer;
        } else if (!this.statusActive[2]) {
            if (this.canSeePlayer()) {
                this.setAction((short)9);
            } else {
                this.setAction((short)1);
            }

        }
    }

    /**
     * A blocked step turns it round with a 10-frame wait, but the sight check after it can still
     * replace that with a chase in the same frame. Otherwise an idle animation brings a random
     * facing and the same wait.
     */
    public final void onRun() {
        if (!this.tryMove(this.attrs[14])) {
            this.setDirection(this.getOppositeDirection());
            this.idleTimer = 10;
            this.setAction((short)0);
        }

        if (this.canSeePlayer()) {
            this.setAction((short)9);
        } else if (this.isIdle()) {
            this.setDirection((short)Collision.randomInt(4));
            this.idleTimer = 10;
            this.setAction((short)0);
        }
    }

    /**
     * attackCount 0 calls attackAlt and 1 moves by the animation. With 2, each finished frame
     * moves it toward the mirrored facing by that frame's nibble.
     */
    public final void onSwing() {
        ++this.actionTimer;
        boolean revert = false;
        switch(this.attackCount) {
            case 0:
                this.attackAlt();
                break;
            case 1:
                this.moveByAnim();
                break;
            case 2:
                if (this.isAnimFinished()) {
                    int dir = 0;
                    switch(this.attrs[14]) {
                        case 0:
                            dir = 1;
                            break;
                        case 1:
                            dir = 0;
                            break;
                        case 2:
                            dir = 3;
                            break;
                        case 3:
                            dir = 2;
                    }

                    this.tryMoveInArea(dir, animPacks[this.attrs[6]].getNibble2(this.attrs[7], this.animState[0]), this.spawnTime, this.hitCount);
                }

                // Once animState[0] + 1 reaches tileFlags[attrs[7]] with animState[1] above 20, a
                // Collision.roll(1, 100) success ends the action early, even without an idle
                // animation.
                if (this.animState[0] + 1 >= animPacks[this.attrs[6]].tileFlags[this.attrs[7]] && this.animState[1] > 20 && Collision.roll(1, 100)) {
                    revert = true;
                }
        }

        // actionTimer > 1 stops idleness alone from ending the action on its first frame.
        if (revert || this.actionTimer > 1 && this.isIdle()) {
            if (this.attackCount == 2) {
                // If pose 2 ends on a tile with flag bit 4, it sets flag 128, gives experience,
                // starts action 8 and takes a GameWorld target id, which onKnockback releases and
                // paint draws. On any other tile it starts the 12, 11, 10 chain.
                if ((TileMap.getTileFlags(this.attrs[8], this.attrs[9]) & 4) == 4) {
                    this.setFlag(128);
                    GameWorld.player.gainExpFrom(this);
                    this.setAction((short)8);
                    this.targetId = GameWorld.acquireTarget();
                } else {
                    this.setAction((short)12);
                }
            } else {
                this.idleTimer = 10;
                this.setAction((short)0);
            }
        }

    }

    public final void handleWait() {
        if (this.isIdle()) {
            this.setAction((short)11);
        }

    }

    /**
     * Each finished frame calls attackForward. On a hit frame where no party member's attack(this)
     * returned true, it also adds getAnimSpan to animState[1]. An idle animation then starts the
     * cooldown and returns to action 0.
     */
    public final void onFall() {
        if (this.isAnimFinished()) {
            this.attackForward();
            if (this.isAnimHit() && !this.isBlocked()) {
                this.animState[1] += this.getAnimSpan();
            }
        }

        if (this.isIdle()) {
            this.attackCooldown = this.stats[27];
            this.setAction((short)0);
        }

    }

    public final void onStun() {
        // stats[2] holds the frame's nibble only for this one tryMove toward the opposite facing
        // and is restored straight after, so no later call sees it.
        short saved = this.stats[2];
        this.stats[2] = (short)animPacks[this.attrs[6]].getNibble2(this.attrs[7], this.animState[0]);
        this.tryMove(this.getOppositeDirection());
        this.stats[2] = saved;
        if (this.isIdle()) {
            // A stats[29] percent roll starts action 5, and every variant ends up with prevState
            // 0.
            if (Collision.rollPercent(this.stats[29])) {
                switch(this.variant) {
                    case 0:
                    case 3:
                        this.prevState = 0;
                        break;
                    case 1:
                    case 2:
                        this.prevState = 0;
                }

                this.setAction((short)5);
            } else {
                this.setAction((short)0);
            }

        }
    }

    /**
     * Drops spawn only while idle on a tile with no flags, and Actor's onKnockback runs in every
     * case.
     */
    public final void onKnockback() {
        if (this.targetId != -1 && GameWorld.isTargetDone(this.targetId)) {
            GameWorld.releaseTarget(this.targetId);
            this.targetId = -1;
            this.clearFlag(16);
        }

        if (this.isIdle() && TileMap.getTileFlags(this.attrs[8], this.attrs[9]) == 0) {
            // drop positions are snapped to the corners of the current tile
            int dropX = this.attrs[8] / TileMap.tileWidth() * TileMap.tileWidth() + 1;
            // With 16-pixel tiles and x = 37, the tile spans 32 to 47, so dropX is 33 and dropMaxX
            // is 47.
            int dropY = this.attrs[9] / TileMap.tileHeight() * TileMap.tileHeight() + 1;
            int dropMaxX = dropX + TileMap.tileWidth() - 2;
            int dropMaxY = dropY + TileMap.tileHeight() - 2;
            Drop drop;
            // Each drop has its own attrs[29] percent roll: kind -1 with attrs[30] goes at the low
            // corner, and kind 2 with stats[11] goes at the high one. A null from Drop.create
            // places nothing.
            if (Collision.rollPercent(this.attrs[29]) && this.attrs[30] >= 0) {
                if ((drop = Drop.create((byte)-1, this.attrs[30])) != null) drop.setPosition((short)dropX, (short)dropY);
            }

            if (Collision.rollPercent(this.attrs[29]) && this.stats[11] > 0) {
                if ((drop = Drop.create((byte)2, this.stats[11])) != null) drop.setPosition((short)dropMaxX, (short)dropMaxY);
            }
        }

        super.onKnockback();
    }

    public final void handleChase() {
        ++this.actionTimer;
        // The facing is re-aimed at the player on the first frame or on an idle animation, but
        // only while blinkTimer is 0; each re-aim reloads blinkTimer from stats[35].
        if ((this.actionTimer == 1 || this.isIdle()) && this.blinkTimer == 0) {
            this.setDirection(this.directionTo(GameWorld.player));
            this.blinkTimer = (byte)this.stats[35];
        }

        boolean moved = this.tryMove(this.attrs[14]);
        // The range check below still runs after this fallback to action 0 and can replace it with
        // action 5 in the same frame.
        if (!this.canSeePlayer() || !moved) {
            this.idleTimer = 15;
            this.setAction((short)0);
        }

        if (this.isInAttackRange() && this.attackCooldown == 0) {
            // A stats[26] percent roll picks prevState 1, the second pose of row 5, which only the
            // tables of variants 0 and 3 hold.
            if (Collision.rollPercent(this.stats[26]) && (this.variant == 0 || this.variant == 3)) {
                this.prevState = 1;
                this.setAction((short)5);
            } else {
                this.prevState = 0;
                this.setAction((short)5);
            }
        }

    }

    public final void handleIdle() {
        if (this.isIdle()) {
            this.setAction((short)0);
        }

    }

    public final void handleFlee() {
        if (this.isIdle()) {
            this.setAction((short)10);
        }

    }

    /**
     * The box lies ahead of the facing, stats[25] deep and stats[24] wide. Facing 0 points toward
     * lower x, 1 higher x, 2 lower y and 3 higher y, and any other facing leaves a zero box. For
     * example, x = 100, y = 50, depth 30, width 20 and facing 0 give the box 70, 40 to 100, 60.
     */
    public final boolean isInAttackRange() {
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        switch(this.attrs[14]) {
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

        for(int idx = 0; idx < GameWorld.party.length; ++idx) {
            if (Collision.pointInRect(GameWorld.party[idx].attrs[8], GameWorld.party[idx].attrs[9], left, top, right, bottom)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only GameWorld.player is tested here, while the range check covers the whole party;
     * stats[22] and stats[23] size the cone.
     */
    public final boolean canSeePlayer() {
        return Collision.inCone(Actor.dirToAngle(this.attrs[14]), this.attrs[8], this.attrs[9], this.stats[22], this.stats[23], GameWorld.player.attrs[8], GameWorld.player.attrs[9]);
    }

    /**
     * attack(this) is called on every party member whose anim box overlaps this hit box, not only
     * the first, and any true result makes the method return true.
     */
    public final boolean isBlocked() {
        boolean hit = false;

        for(int idx = 0; idx < GameWorld.party.length; ++idx) {
            if (Collision.hitsBox(this.getHitBox(), GameWorld.party[idx].getAnimBox()) && GameWorld.party[idx].attack(this)) {
                hit = true;
            }
        }

        if (hit == true) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean attack(Actor target) {
        // Actions 7 and 2, action 6 with cooldown left, and action 11 unless target.prevState is 3
        // all return false at once.
        if (this.attrs[3] != 7 && this.attrs[3] != 2 && (this.attrs[3] != 6 || this.cooldown <= 0) && (this.attrs[3] != 11 || target.prevState == 3)) {
            int chance = 0;
            // The chance follows the player's direction, not the target's: full stats[28] in
            // front, a third behind and two thirds to a side. For example, stats[28] = 60 gives
            // 60, 20 and 40.
            if (this.directionTo(GameWorld.player) == this.attrs[14]) {
                chance = this.stats[28];
            } else if (this.getOppositeDirection() == this.directionTo(GameWorld.player)) {
                chance = this.stats[28] / 3;
            } else {
                chance = this.stats[28] / 3 * 2;
            }

            // A success outside action 11 turns to the target in action 7 and returns false; a
            // target in prevState 6 is also moved into action 22.
            if (Collision.rollPercent(chance) && this.attrs[3] != 11) {
                this.setDirection(this.directionTo(target));
                this.setAction((short)7);
                if (target.prevState == 6 && target.attrs[3] != 22) {
                    target.setAction((short)22);
                }

                return false;
            } else if (this.attrs[3] == 11) {
                this.changeHp(-this.stats[4] - 1);
                this.addFloatText(this.stats[4], null);
                this.addFloatText(0, "一击必杀");
                if (this.hasFlag(128)) {
                    GameWorld.player.gainExpFrom(this);
                    this.comboIndex = 1;
                    this.setAction((short)8);
                }

                return true;
            } else {
                return super.attack(target);
            }
        } else {
            return false;
        }
    }

    public final byte[][] getFrameTable() {
        return new byte[][]{allowedAnims, new byte[0]};
    }

    /**
     * While a target id is held, GameWorld draws it in place of the actor.
     */
    public final void paint(Graphics g, int px, int py) {
        if (this.targetId != -1) {
            GameWorld.drawTarget(g, this.targetId, px, py);
        } else {
            super.paint(g, px, py);
        }
    }
}
