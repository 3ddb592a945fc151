/*
 * Drives enemy behaviour on top of Actor: initState copies spawn attributes into a stats table,
 * update handles its own action codes 9 to 15 whenever the base update does not, and the on*
 * callbacks move it between actions such as idling, wandering, chasing, attacking, being hit and
 * dying. The field type picks one of three frame tables and changes the chase, attack and counter
 * rules. Sight and reach are tested with cones and rectangles around the player, and attack
 * decides whether a hit is dodged, ignored, fatal or passed to Actor. Drops are spawned through
 * Drop.create.
 */
import javax.microedition.lcdui.Graphics;

public final class Monster extends Actor {
	/**
	 * Ticks down each update; onFall sets it from stats[27], and approach starts an attack only
	 * when it is zero.
	 */
	private int attackCooldown;

	/**
	 * Ticks of waiting that onIdle spends before it checks for the player again.
	 */
	private int idleTimer;

	private int type;

	public final void initState() {
		// Spawn attributes are copied into a 39-entry stats table that the behaviour methods read.
		this.stats = new short[39];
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
		
		this.stats[35] = this.attrs[21];
		this.stats[36] = this.attrs[20];
		this.stats[37] = this.attrs[41];
		this.stats[21] = this.attrs[33];
		this.stats[38] = this.attrs[42];
		this.stats[19] = this.attrs[43];
		
		
		this.stats[11] = this.attrs[31];
		this.stats[10] = this.attrs[32];
		this.stats[20] = this.attrs[44];
		if (this.attrs[0] == 10)
			setAction((short)15);
		// attrs[35] picks which of stats[12], [13] or [14] receives attrs[34]; the other two
		// become -1, and other values leave all three at 0.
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
		
		// attrs[37] values 3, 4 and 5 route attrs[38] into stats[15], [16] or [17], with -1 in the
		// other two.
		switch (this.attrs[37]) {
		case 3:
			this.stats[15] = this.attrs[38];
			this.stats[16] = -1;
			this.stats[17] = -1;
			return;
		case 4:
			this.stats[16] = this.attrs[38];
			this.stats[15] = -1;
			this.stats[17] = -1;
			return;
		case 5:
			this.stats[17] = this.attrs[38];
			this.stats[15] = -1;
			this.stats[16] = -1;
			return;
		}
	}

	public Monster(int kind) {
		this.type = kind;
	}

	public final boolean update() {
		if (this.attackCooldown > 0)
			this.attackCooldown--;
		// The base update is tried first; only when it does not handle the action are codes 9 to
		// 15 handled here, and other codes return false.
		if (super.update())
			return true;
		switch (this.attrs[3]) {
		case 9:
			approach();
			return true;
		case 10:
			idleStart();
			return true;
		case 11:
			ambush();
			return true;
		case 12:
			wake();
			return true;
		case 13:
			cooldownTick();
			return true;
		case 14:
			afterCharge();
			return true;
		case 15:
			standBy();
			return true;
		}
		return false;
	}

	public final void refreshPose() {
		// Action 2 resets the animation cursor and does not change the animation.
		if (this.attrs[3] == 2) {
			this.animState[1] = 0;
			this.animState[0] = 0;
			return;
		}
		// group picks a block of four frames in the row for the current action; the column inside
		// the block is the facing direction.
		byte group = 0;
		switch (this.attrs[3]) {
		case 5:
			group = this.prevState;
			break;
		case 6:
			if (this.type == 1 || this.type == 2)
				this.attackCount = 0;
			group = this.attackCount;
			break;
		case 8:
			group = this.comboIndex;
			break;
		}
		switch (this.type) {
		case 0:
			// For example action 6, step 2, facing 3 gives index 2*4+3 = 11, and
			// frameTableA[6][11] is 20.
			super.setAnim(frameTableA[this.attrs[3]][(group << 2) + this.attrs[14]]);
			break;
		case 1:
			super.setAnim(frameTableB[this.attrs[3]][(group << 2) + this.attrs[14]]);
			break;
		case 2:
			super.setAnim(frameTableC[this.attrs[3]][(group << 2) + this.attrs[14]]);
			break;
		}
		// On the third attack step, a clear tile is found in the direction opposite the facing,
		// and its two results are stored in spawnTime and hitCount for onSwing to use.
		if (this.attrs[3] == 6 && this.attackCount == 2) {
			int dir = 0;
			switch (this.attrs[14]) {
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
				break;
			}
			int[] tile = findClearTile(dir, this.attrs[8], this.attrs[9],
					calcWeight(this.attrs[6], this.attrs[7]));
			this.spawnTime = tile[0];
			this.hitCount = tile[1];
		}
		
	}

	public final void onIdle() {
		if (this.idleTimer > 0) {
			// While idleTimer is above 0 the monster just waits; status slot 2 also blocks any
			// change of action.
			this.idleTimer--;
			return;
		}
		if (this.statusActive[2])
			return;
		if (seesPlayer()) {
			setAction((short)9);
		} else {
			setAction((short)1);
		}
	}

	public final void onRun() {
		tryMove(this.attrs[14]);
		if (seesPlayer()) {
			setAction((short)9);
			return;
		}
		// After its walk animation ends, the monster picks a random direction and waits 10 ticks
		// in action 0.
		if (isIdle()) {
			setDirection((short)Collision.randomInt(4));
			this.idleTimer = 10;
			setAction((short)0);
		}
	}

	public final void onSwing() {
		this.actionTimer++;
		boolean flag = false;
		switch (this.attackCount) {
		case 0:
			// attackCount selects the step: 0 runs attackAlt, 1 moves by the animation, and 2
			// retreats opposite the facing inside the area computed in refreshPose.
			attackAlt();
			break;
		case 1:
			moveByAnim();
			break;
		case 2:
			if (isAnimFinished()) {
				int dir = 0;
				switch (this.attrs[14]) {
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
					break;
				}
				tryMoveInArea(dir, this.animPacks[this.attrs[6]].getNibble2(
						this.attrs[7], this.animState[0]), this.spawnTime,
						this.hitCount);
			}
			// On the last frame, once the cursor is past 20, a 1-in-100 roll can end step 2 early.
			if (this.animState[0] + 1 >= this.animPacks[this.attrs[6]].tileFlags[this.attrs[7]]
					&& this.animState[1] > 20 && Collision.roll(1, 100))
				flag = true;
			break;
		}
		if (flag || (this.actionTimer > 1 && isIdle())) {
			if (this.attackCount == 2) {
				// A step-2 finish on a tile with flag bit 4 kills the monster: it takes flag 128,
				// gives experience, goes to action 8 and takes a world target; elsewhere it goes
				// to action 13.
				if ((TileMap.getTileFlags(this.attrs[8], this.attrs[9]) & 0x4) == 4) {
					setFlag(128);
					GameWorld.player.gainExpFrom(this);
					setAction((short)8);
					this.targetId = GameWorld.acquireTarget();
				} else {
					setAction((short)13);
				}
			} else {
				this.idleTimer = 10;
				setAction((short)0);
			}
			this.attackCount = 0;
		}
	}

	public final void cooldownTick() {
		// Goes from action 13 to 14 when the animation ends; afterCharge then goes to 10 and
		// idleStart to 0.
		if (isIdle())
			setAction((short)14);
	}

	public final void onFall() {
		if (isAnimFinished()) {
			attackForward();
			// When the attack frame lands without reaching any party member, the cursor skips
			// ahead by the animation span.
			if (isAnimHit() && !hitsEnemyArea())
				this.animState[1] += getAnimSpan();
		}
		if (isIdle()) {
			this.attackCooldown = this.stats[27];
			setAction((short)0);
		}
	}

	public final void onStun() {
		// stats[2] is swapped for the frame's nibble value so that tryMove pushes the monster back
		// by that amount; it is then restored.
		short savedSpeed = this.stats[2];
		this.stats[2] = (short)this.animPacks[this.attrs[6]].getNibble2(
				this.attrs[7], this.animState[0]);
		tryMove(getOppositeDirection());
		this.stats[2] = savedSpeed;
		if (isIdle())
			if (this.type == 0 && Collision.rollPercent(this.stats[29])) {
				this.prevState = 0;
				setAction((short)5);
			} else {
				setAction((short)0);
			}
	}

	public final void onKnockback() {
		// Once the world reports its target done, the target is released and flag 16 is cleared.
		if (this.targetId != -1 && GameWorld.isTargetDone(this.targetId)) {
			GameWorld.releaseTarget(this.targetId);
			this.targetId = -1;
			clearFlag(16);
		}
		if (isIdle()) {
			if (TileMap.getTileFlags(this.attrs[8], this.attrs[9]) == 0) {
				// Drops go one pixel inside the current tile: with a tile width of 16 and x = 37,
				// the item lands at x 33 and the gold at x 47.
				int px = this.attrs[8] / TileMap.tileWidth()
						* TileMap.tileWidth() + 1;
				int py = this.attrs[9] / TileMap.tileHeight()
						* TileMap.tileHeight() + 1;
				int px2 = px + TileMap.tileWidth() - 2;
				int py2 = py + TileMap.tileHeight() - 2;
				// Item and gold each roll the attrs[29] chance separately; the item also needs
				// attrs[30] >= 0 and the gold needs stats[11] > 0.
				if (Collision.rollPercent(this.attrs[29])
						&& this.attrs[30] >= 0) {
					Drop itemDrop;
					itemDrop = Drop.create((byte)-1, this.attrs[30]);
					if (itemDrop != null)
						itemDrop.setPosition((short)px, (short)py);
				}
				if (Collision.rollPercent(this.attrs[29])
						&& this.stats[11] > 0) {
					Drop goldDrop;
					goldDrop = Drop.create((byte)2, this.stats[11]);
					if (goldDrop != null)
						goldDrop.setPosition((short)px2, (short)py2);
				}
			}
		}

		super.onKnockback();
	}

	public final void approach() {
		this.actionTimer++;
		// Turns toward the player on the first tick or after the animation ends, but only when
		// blinkTimer is 0, and then restarts blinkTimer from stats[38].
		if ((this.actionTimer == 1 || isIdle()) && this.blinkTimer == 0) {
			setDirection(directionTo(GameWorld.player));
			this.blinkTimer = (byte)this.stats[38];
		}
		tryMove(this.attrs[14]);
		// Losing sight of the player returns the monster to action 0 with a 15-tick wait.
		if (!seesPlayer()) {
			this.idleTimer = 15;
			setAction((short)0);
			return;
		}
		switch (this.type) {
		case 0:
			// Type 0 can switch to the ambush action at stats[37] percent; otherwise, with a party
			// member in reach and no cooldown, it attacks using group 1 at stats[26] percent and
			// group 0 otherwise.
			if (Collision.rollPercent(this.stats[37])) {
				setAction((short)11);
				return;
			}
			if (isBlockedAhead() && this.attackCooldown == 0) {
				if (Collision.rollPercent(this.stats[26])) {
					this.prevState = 1;
					setAction((short)5);
					return;
				}
				this.prevState = 0;
				setAction((short)5);
			}
			break;
		case 1:
		case 2:
			if (isBlockedAhead() && this.attackCooldown == 0) {
				setAction((short)5);
				return;
			}
			break;
		}
	}

	public final void afterCharge() {
		if (isIdle())
			setAction((short)10);
	}

	public final void idleStart() {
		if (isIdle())
			setAction((short)0);
	}

	public final void standBy() {
		if (nearPlayer()) {
			setAction((short)12);
			return;
		}
	}

	public final void wake() {
		if (isIdle())
			setAction((short)0);
	}

	public final void ambush() {
		// Moves forward by the frame's nibble value; a frame whose third nibble is 2 can start an
		// attack using group 1.
		if (isAnimFinished()) {
			short savedSpeed = this.stats[2];
			this.stats[2] = (short)this.animPacks[this.attrs[6]].getNibble2(
					this.attrs[7], this.animState[0]);
			tryMove(this.attrs[14]);
			this.stats[2] = savedSpeed;
			if (this.animPacks[this.attrs[6]].getNibble3(this.attrs[7],
					this.animState[0]) == 2)
				if (Collision.rollPercent(this.stats[26])) {
					this.prevState = 1;
					setAction((short)5);
					return;
				}
		}
		if (isIdle()) {
			setDirection(directionTo(GameWorld.player));
			setAction((short)0);
		}
	}

	/**
	 * Tests a rectangle in front of the monster that is stats[25] deep and stats[24] wide, centred
	 * on its position: with x 100, y 50, depth 20, width 10 and facing 0, it spans (80,45) to
	 * (100,55).
	 */
	public final boolean isBlockedAhead() {
		int x1 = 0;
		int y1 = 0;
		int x2 = 0;
		int y2 = 0;
		switch (this.attrs[14]) {
		case 0:
			x1 = this.attrs[8] - this.stats[25];
			y1 = this.attrs[9] - (this.stats[24] >> 1);
			x2 = x1 + this.stats[25];
			y2 = y1 + this.stats[24];
			break;
		case 1:
			x1 = this.attrs[8];
			y1 = this.attrs[9] - (this.stats[24] >> 1);
			x2 = x1 + this.stats[25];
			y2 = y1 + this.stats[24];
			break;
		case 2:
			x1 = this.attrs[8] - (this.stats[24] >> 1);
			y1 = this.attrs[9] - this.stats[25];
			x2 = x1 + this.stats[24];
			y2 = y1 + this.stats[25];
			break;
		case 3:
			x1 = this.attrs[8] - (this.stats[24] >> 1);
			y1 = this.attrs[9];
			x2 = x1 + this.stats[24];
			y2 = y1 + this.stats[25];
			break;
		}
		// Only each party member's position point is tested, not its box.
		for (int j = 0; j < GameWorld.party.length; j++) {
			if (Collision
					.pointInRect(GameWorld.party[j].attrs[8], GameWorld.party[j].attrs[9], x1, y1, x2, y2))
				return true;
		}
		return false;
	}

	public final boolean seesPlayer() {
		// Sight uses the cone from stats[22] and stats[23]; nearPlayer uses the cone from
		// stats[35] and stats[36].
		return Collision.inCone(dirToAngle(this.attrs[14]), this.attrs[8],
				this.attrs[9], this.stats[22], this.stats[23],
				GameWorld.player.attrs[8], GameWorld.player.attrs[9]);
	}

	public final boolean nearPlayer() {
		return Collision.inCone(dirToAngle(this.attrs[14]), this.attrs[8],
				this.attrs[9], this.stats[35], this.stats[36],
				GameWorld.player.attrs[8], GameWorld.player.attrs[9]);
	}

	public final boolean hitsEnemyArea() {
		boolean result = false;
		// Every overlapping party member is attacked, with no early exit; the result is true if
		// any of them accepted the hit.
		for (int j = 0; j < GameWorld.party.length; j++) {
			if (Collision.hitsBox(getHitBox(), GameWorld.party[j].getAnimBox()))
				if (GameWorld.party[j].attack(this))
					result = true;
		}
		if (result == true)
			return true;
		return false;
	}

	public final boolean attack(Actor attacker) {
		// No hit lands in actions 7 or 2, in action 6 while cooldown is running, or in action 14
		// unless the attacker's prevState is 3.
		if (this.attrs[3] == 7 || this.attrs[3] == 2
				|| (this.attrs[3] == 6 && this.cooldown > 0)
				|| (this.attrs[3] == 14 && attacker.prevState != 3))
			return false;
		// A stats[28] percent dodge turns the monster toward the attacker and puts it in action 7;
		// an attacker in prevState 6 is also sent to action 22.
		if (Collision.rollPercent(this.stats[28]) && this.attrs[3] != 14) {
			setDirection(directionTo(attacker));
			setAction((short)7);
			if (attacker.prevState == 6 && attacker.attrs[3] != 22)
				attacker.setAction((short)22);
			return false;
		}
		if (this.attrs[3] == 14) {
			// In action 14 any accepted hit lowers HP by stats[4] + 1, for example 31 when
			// stats[4] is 30.
			changeHp(-this.stats[4] - 1);
			addFloatText(this.stats[4], null);
			addFloatText(0, "一击必杀");
			if (hasFlag(128)) {
				GameWorld.player.gainExpFrom(this);
				this.comboIndex = 1;
				setAction((short)8);
			}
			return true;
		}
		return super.attack(attacker);
	}

	public final byte[][] getFrameTable() {
		return new byte[][] { allowedAnims, new byte[0] };
	}

	public final void paint(Graphics g, int x, int y) {
		// While it holds a world target, the monster is drawn through that target instead of its
		// own sprite.
		if (this.targetId != -1) {
			GameWorld.drawTarget(g, this.targetId, x, y);
			return;
		}
		super.paint(g, x, y);
	}
	
	/**
	 * One row per action code; the length of a row is four entries times the number of frame
	 * groups, indexed by refreshPose as group*4 + facing.
	 */
	public static final short[][] frameTableA = new short[][] {
			{ 0, 0, 1, 2 },
			{ 3, 3, 4, 5 },
			{ 0, 0, 1, 2 },
			{ 0, 0, 1, 2 },
			{ 3, 3, 4, 5 },
			{ 6, 6, 7, 8, 39, 39, 40, 41 },
			{ 12, 12, 13, 14, 15, 15, 16, 17, 18, 18, 19, 20 },
			{ 9, 9, 10, 11 },

			{ 24, 24, 25, 26, 27, 27, 28, 29 },
			{ 3, 3, 4, 5 },
			{ 33, 33, 34, 35 },
			{ 36, 36, 37, 38 },
			{ 0, 0, 1, 2 },
			{ 21, 21, 22, 23 },
			{ 30, 30, 31, 32 },
			new short[0] };
	public static final short[][] frameTableB = new short[][] {
			{ 0, 0, 1, 2 },
			{ 3, 3, 4, 5 },
			{ 0, 0, 1, 2 },
			{ 0, 0, 1, 2 }, 
			{ 3, 3, 4, 5 },
			{ 6, 6, 7, 8 }, 
			{ 12, 12, 13, 14 }, 
			{ 9, 9, 10, 11 }, 
			
			{ 15, 15, 16, 17 }, 
			{ 3, 3, 4, 5 }, 
			{ 0, 0, 1, 2 }, 
			{ 0, 0, 1, 2 }, 
			{ 0, 0, 1, 2 },
			{ 0, 0, 1, 2 }, 
			new short[0],
			new short[0] };
	
	public static final short[][] frameTableC = new short[][] {
			{ 0, 0, 1, 2 },
			{ 3, 3, 4, 5 },
			{ 0, 0, 1, 2 },
			{ 0, 0, 1, 2 },
			{ 3, 3, 4, 5 },
			{ 6, 6, 7, 8 }, 
			{ 9, 9, 10, 11 }, 
			{ 12, 12, 13, 14 }, 
			{ 15, 15, 16, 17 }, 
			{ 3, 3, 4, 5 }, 
			{ 0, 0, 1, 2 }, 
			{ 0, 0, 1, 2 }, 
			{ 19, 19, 19, 19 },
			{ 0, 0, 1, 2 }, 
			new short[0],
			{ 18, 18, 18, 18 }};
}
