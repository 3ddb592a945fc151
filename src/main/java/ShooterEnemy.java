/*
 * Drives a ranged enemy that behaves like a melee chaser but can also teleport, shoot at the
 * player and hold until a chain of linked actors is cleared. update counts three timers down,
 * defers to the base update, and handles states 9, 11, 12 and 13 itself. A shot cycle runs from
 * onIdle (state 12) to moveToWaypoint, which jumps to a random waypoint and enters state 11.
 * shootOrWait then fires and enters 13, and patrol re-arms the linked actors and stays in 13 until
 * none still carries flag 8. It then returns through 12 and 11 to state 0 with the shot cooldown
 * reloaded. The enraged flag tells states 11 and 12 whether the cycle is going out or coming back.
 */
import javax.microedition.lcdui.Graphics;

public final class ShooterEnemy extends Actor {
    /**
     * Same layout as the chaser table, with rows for states 0 to 13. Row 11 uses one frame for
     * every facing.
     */
    public static final short[][] frameTable = {
        {0, 0, 1, 2}, {3, 3, 4, 5}, {0, 0, 1, 2},
        {0, 0, 1, 2}, {3, 3, 4, 5}, {6, 6, 7, 8, 23, 23, 23, 23},
        {12, 12, 13, 14, 15, 15, 16, 17}, {9, 9, 10, 11}, {18, 18, 19, 20},
        {3, 3, 4, 5}, {18, 18, 19, 20}, {22, 22, 22, 22},
        {21, 21, 21, 21}, {0, 0, 1, 2}
    };
    private int attackTimer;
    private int idleTimer;
    private int shootCooldown;
    /**
     * True while a shot cycle is going out, false on the way back to the origin.
     */
    private boolean enraged = false;
    /**
     * Flat x,y pairs, so a table of length 6 holds three points.
     */
    public int[] waypoints;

    public final void initState() {
        this.stats = new short[39];
        this.attrs[14] = this.attrs[14];
        this.stats[2] = this.attrs[16];
        this.stats[5] = this.attrs[15];
        this.stats[4] = this.attrs[15];
        this.stats[8] = this.attrs[24];
        this.stats[27] = this.attrs[40];
        this.stats[24] = this.attrs[23];
        this.stats[25] = this.attrs[22];
        this.stats[22] = this.attrs[19];
        this.stats[23] = this.attrs[18];
        this.stats[28] = this.attrs[41];
        this.stats[9] = this.attrs[25];
        this.stats[29] = this.attrs[28];
        this.stats[26] = this.attrs[26];
        this.stats[21] = this.attrs[33];
        this.stats[38] = this.attrs[42];
        this.stats[19] = this.attrs[43];
        this.stats[11] = this.attrs[31];
        this.stats[10] = this.attrs[32];
        this.stats[20] = this.attrs[44];
        // stats[37] is the cooldown reloaded after a shot cycle, and stats[36] the percent chance
        // per idle decision to start one.
        this.stats[37] = 200;
        this.stats[36] = 50;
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
                break;
        }
        this.stats[18] = this.attrs[36];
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
                break;
        }
        // The first shot cycle cannot start during the first 50 updates.
        this.shootCooldown = 50;
        this.waypoints = TileMap.getWaypoints(9);
    }

    // Walks the linked chain of type-50 actors and resets each of them.
    private boolean activateAllies() {
        // attrs[39] heads a chain linked through each actor's stats[21]. The walk stops at -1 or
        // at the first actor whose attrs[0] is not 50. Returns false when the chain is empty, and
        // otherwise resets every member to its origin in state 0 with flags 8 and 16 set and flags
        // 128 and 256 cleared.
        short current = this.attrs[39];
        Actor actor = null;
        if (current == -1 || GameWorld.actors[current].attrs[0] != 50) {
            return false;
        } else {
            while (current != -1 && (actor = GameWorld.actors[current]).attrs[0] == 50) {
                actor.setFlag(8);
                actor.setFlag(16);
                actor.clearFlag(256);
                actor.clearFlag(128);
                actor.setAction((short) 0);
                actor.setPosition(actor.originX, actor.originY);
                current = actor.stats[21];
            }
            return true;
        }
    }

    /**
     * Follows the same chain. An empty chain counts as clear, and any member still holding flag 8
     * means not clear.
     */
    private boolean allAlliesClear() {
        short current = this.attrs[39];
        Actor actor = null;
        if (current == -1 || GameWorld.actors[current].attrs[0] != 50) {
            return true;
        } else {
            while (current != -1 && (actor = GameWorld.actors[current]).attrs[0] == 50) {
                if (actor.hasFlag(8)) return false;
                current = actor.stats[21];
            }
            return true;
        }
    }

    public final boolean update() {
        if (this.attackTimer > 0) this.attackTimer--;
        // Counted before the base update so it also runs on ticks the base consumes.
        if (this.shootCooldown > 0) this.shootCooldown--;
        if (super.update()) return true;
        
        switch (this.attrs[3]) {
            case 9: this.chase(); return true;
            case 11: this.shootOrWait(); return true;
            case 12: this.moveToWaypoint(); return true;
            case 13: this.patrol(); return true;
            default: return false;
        }
    }

    public final void refreshPose() {
        if (this.attrs[3] == 2) {
            this.animState[1] = 0;
            this.animState[0] = 0;
            return;
        }
        byte subState = 0;
        switch (this.attrs[3]) {
            case 5:
                subState = this.prevState;
                break;
            case 6:
                // Unlike the chaser, attackCount 2 maps to 1, so phase 2 reuses the phase 1
                // frames.
                if (this.attackCount == 2) this.attackCount = 1;
                subState = this.attackCount;
                break;
        }
        
        super.setAnim(frameTable[this.attrs[3]][this.attrs[14] + (subState << 2)]);
    }

    public final void onIdle() {
        if (this.idleTimer > 0) {
            this.idleTimer--;
            return;
        }
        if (statusActive[2]) return;

        // Shooting takes priority over chasing once the cooldown is zero. A roll of stats[36] (50
        // by default) starts the cycle in state 12.
        if (this.shootCooldown <= 0 && Collision.rollPercent(this.stats[36])) {
            this.enraged = true;
            setAction((short) 12);
            return;
        }

        if (touchesPlayer()) {
            setAction((short) 9);
        } else {
            setAction((short) 1);
        }
    }

    public final void patrol() {
        this.actionTimer++;
        // activateAllies runs only on the first tick. With no chain, the cycle ends at once and
        // heads back to state 12.
        if (this.actionTimer == 1 && !activateAllies()) {
            this.enraged = false;
            setAction((short) 12);
        }
        // Checked every tick. Right after activation the allies hold flag 8, so the enemy stays in
        // 13 until all of them have lost it.
        if (allAlliesClear()) {
            this.enraged = false;
            setAction((short) 12);
        }
    }

    public final void onRun() {
        tryMove(this.attrs[14]);
        if (touchesPlayer()) {
            setAction((short) 9);
        } else if (isIdle()) {
            setDirection((short) Collision.randomInt(4));
            this.idleTimer = 15;
            setAction((short) 0);
        }
    }

    public final void shootOrWait() {
        if (isIdle()) {
            if (this.enraged) {
                setAction((short) 13);
                // Fires from 12 pixels above the enemy, at the angle from the enemy to the player.
                Bullet.fire(this, 5, 0, this.attrs[8], this.attrs[9] - 12, Collision.angleOf(GameWorld.player.attrs[8] - this.attrs[8], GameWorld.player.attrs[9] - this.attrs[9]), 6, 6);
                // Only the chain head is flagged here; patrol flags the rest on its first tick.
                if (this.attrs[39] != -1) {
                    Actor partner = GameWorld.actors[this.attrs[39]];
                    if (partner != null) {
                        partner.setFlag(8);
                        partner.setFlag(16);
                    }
                }
            } else {
                // Return leg: back in state 0 with the cooldown reloaded from stats[37], 200 by
                // default.
                setAction((short) 0);
                this.shootCooldown = this.stats[37];
            }
        }
    }

    public final void moveToWaypoint() {
        if (isIdle()) {
            setAction((short) 11);
            if (this.enraged) {
                // Picks a whole pair index: 6 entries give randomInt(3), times 2, so 0, 2 or 4.
                int rWaypoint = Collision.randomInt(this.waypoints.length >> 1) * 2;
                setPosition((short) this.waypoints[rWaypoint + 0], (short) this.waypoints[rWaypoint + 1]);
            } else {
                // The return leg puts the enemy back at its origin before state 11 ends the cycle.
                this.setPosition(this.originX, this.originY);
            }
        }
    }

    public final void chase() {
        this.actionTimer++;
        if ((this.actionTimer == 1 || isIdle()) && this.blinkTimer == 0) {
            setDirection(directionTo(GameWorld.player));
            // stats[38] here plays the role stats[36] has in the chaser.
            this.blinkTimer = (byte) this.stats[38];
        }
        
        tryMove(this.attrs[14]);
        
        if (!touchesPlayer()) {
            this.idleTimer = 15;
            setAction((short) 0);
        }
        
        if (overlapsEnemy() && this.attackTimer == 0) {
            if (Collision.rollPercent(this.stats[26])) {
                this.prevState = 1;
                setAction((short) 5);
            } else {
                this.prevState = 0;
                setAction((short) 5);
            }
        }
    }

    public final void onFall() {
        if (isAnimFinished()) {
            attackForward();
            if (isAnimHit() && !isBlockedByEnemy()) {
                this.animState[1] += getAnimSpan();
            }
        }
        
        if (isIdle()) {
            this.attackTimer = this.stats[27];
            setAction((short) 0);
        }
    }

    public final boolean attack(Actor other) {
        int chance = 0;
        // Beyond the chaser's rules, states 11 and 12 cannot be hit, and state 6 only while
        // cooldown is above zero.
        if (this.attrs[3] == 7 || this.attrs[3] == 2 || this.attrs[3] == 5 || (this.attrs[3] == 6 && this.cooldown > 0)
                || this.attrs[3] == 2 || this.attrs[3] == 11 || this.attrs[3] == 12) return false;
        
        if (directionTo(GameWorld.player) == this.attrs[14]) {
            chance = this.stats[28];
        } else if (getOppositeDirection() == directionTo(GameWorld.player)) {
            chance = this.stats[28] / 3;
        } else {
            chance = (this.stats[28] / 3) * 2;
        }
        
        if (Collision.rollPercent(chance) && this.attrs[3] != 10) {
            setDirection(directionTo(other));
            setAction((short) 7);
            if (other.prevState == 6 && other.attrs[3] != 22) {
                other.setAction((short) 22);
            }
            return false;
        }
        return super.attack(other);
    }

    public final void onStun() {
        short savedSpeed = this.stats[2];
        this.stats[2] = (short) Actor.animPacks[this.attrs[6]].getNibble2(this.attrs[7], this.animState[0]);
        tryMove(getOppositeDirection());
        this.stats[2] = savedSpeed;
        
        if (isIdle()) {
            if (Collision.rollPercent(this.stats[29])) {
                this.prevState = 0;
                setAction((short) 5);
            } else setAction((short) 0);
        }
    }

    public final void onSwing() {
        boolean finish = false;
        this.actionTimer++;
        
        switch (this.attackCount) {
            case 0: attackAlt(); break;
            case 1: moveByAnim(); break;
            case 2:
                moveByAnim();
                if (this.animState[0] + 1 >= Actor.animPacks[this.attrs[6]].tileFlags[this.attrs[7]] && this.animState[1] > 20) {
                    finish = Collision.roll(1, 100);
                }
                break;
        }
        
        if (finish || (this.actionTimer > 1 && isIdle())) {
            this.idleTimer = 10;
            setAction((short) 0);
            this.attackCount = 0;
        }
    }

    public final void onKnockback() {
        if (isIdle()) {
            int dropX = (((this.attrs[8] / TileMap.tileWidth()) * TileMap.tileWidth()) + 1);
            int dropY = (((this.attrs[9] / TileMap.tileHeight()) * TileMap.tileHeight()) + 1);
            int dropMaxX = dropX + TileMap.tileWidth() - 2;
            int dropMaxY = dropY + TileMap.tileHeight() - 2;
            
            if (Collision.rollPercent(this.attrs[29]) && this.attrs[30] >= 0) {
                Drop itemDrop = Drop.create((byte) -1, this.attrs[30]);
                if (itemDrop != null) itemDrop.setPosition((short) dropX, (short) dropY);
            }
            if (Collision.rollPercent(this.attrs[29]) && this.stats[11] > 0) {
                Drop goldDrop = Drop.create((byte) 2, this.stats[11]);
                if (goldDrop != null) goldDrop.setPosition((short) dropMaxX, (short) dropMaxY);
            }
        }
        super.onKnockback();
    }

    public final boolean overlapsEnemy() {
        int minX = 0, minY = 0, maxX = 0, maxY = 0;
        // Same strike box as the chaser: stats[25] is the depth along the facing and stats[24] the
        // width across it.
        switch (this.attrs[14]) {
            case 0:
                minX = this.attrs[8] - this.stats[25];
                minY = this.attrs[9] - (this.stats[24] >> 1);
                maxX = minX + this.stats[25];
                maxY = minY + this.stats[24];
                break;
            case 1:
                minX = this.attrs[8];
                minY = this.attrs[9] - (this.stats[24] >> 1);
                maxX = minX + this.stats[25];
                maxY = minY + this.stats[24];
                break;
            case 2:
                minX = this.attrs[8] - (this.stats[24] >> 1);
                minY = this.attrs[9] - this.stats[25];
                maxX = minX + this.stats[24];
                maxY = minY + this.stats[25];
                break;
            case 3:
                minX = this.attrs[8] - (this.stats[24] >> 1);
                minY = this.attrs[9];
                maxX = minX + this.stats[24];
                maxY = minY + this.stats[25];
                break;
        }

        for (int i = 0; i < GameWorld.party.length; i++) {
            if (Collision.pointInRect(GameWorld.party[i].attrs[8], GameWorld.party[i].attrs[9], minX, minY, maxX, maxY)) {
                return true;
            }
        }
        return false;
    }

    public final boolean touchesPlayer() {
        return Collision.inCone(Actor.dirToAngle(this.attrs[14]), this.attrs[8], this.attrs[9], this.stats[22], this.stats[23], GameWorld.player.attrs[8], GameWorld.player.attrs[9]);
    }

    public final boolean isBlockedByEnemy() {
        boolean blocked = false;
        // Every overlapping party member gets its attack call, and any true result blocks the
        // strike.
        for (int i = 0; i < GameWorld.party.length; i++) {
            if (Collision.hitsBox(getHitBox(), GameWorld.party[i].getAnimBox()) && GameWorld.party[i].attack(this)) {
                blocked = true;
            }
        }
        return blocked;
    }

    public final byte[][] getFrameTable() {
        return new byte[][]{Actor.allowedAnims, new byte[0]};
    }

    public final void paint(Graphics g, int x, int y) {
        if (this.targetId != -1) {
            GameWorld.drawTarget(g, this.targetId, x, y);
        } else {
            super.paint(g, x, y);
        }
    }
}
