/*
 * Base class for game characters that keeps each actor's state in shared attrs and stats arrays
 * and runs a per-tick update. The update ages status effects, may freeze some subclasses, checks
 * the actor's trigger, then dispatches on the action code in attrs[3] to overridable handlers.
 * Movement helpers propose a position in nextX/nextY, test it against the tile collision layer and
 * world bounds with the actor's own layer-1 cell blanked, then commit it to attrs[8] and attrs[9].
 * Combat runs attack, then applyDamage, then changeHp, with onHitBy and applyStatusEffects adding
 * knockback and timed effects. bindAttributes must run before the rest, since the other methods
 * read attrs.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Actor
{
	/**
	 * Candidate position written by the movement helpers; it is copied into attrs[8]/attrs[9] only
	 * when the move is accepted, and reset to the current position when it is refused.
	 */
	public short nextX;
	public short nextY;
	public short actionTimer;
	/**
	 * Two-entry animation cursor; entry 0 is the frame passed to drawing and frame-data lookups,
	 * and both entries are advanced by SpriteSet.advanceCursor and zeroed by setAnim.
	 */
	public short[] animState;
	public short attackDir;
	public byte prevState;
	public byte attackCount;
	public byte comboIndex;
	public byte cooldown;
	public byte blinkTimer;
	public short[] bounds;
	/**
	 * Each element is a String[] of {text, rise}, where rise is kept as a decimal string and
	 * advanced by drawFloatTexts.
	 */
	public Vector floatTexts;
	public int effectId;
	public byte[][] tileFrames;
	public byte[][] tileFlags;
	public short rangeCode;
	public short levelId;
	public byte[] aiState;
	public boolean triggered;
	public Vector eventQueue;
	public int frameSet;
	public int frameIndex;
	/**
	 * The four status arrays are indexed by status type 0 to 2; statusSaved holds the speed saved
	 * by type 0 and the per-pulse damage of type 1.
	 */
	public boolean[] statusActive;
	public int[] statusTimers;
	public short[] statusSaved;
	public short[][] statusAnimArgs;

	/**
	 * Keeps a reference to the caller's array rather than a copy, so later writes through attrs
	 * are seen by whoever else holds it. The action code is reset to 0 before GameWorld.initActor
	 * runs. The origin is read from attrs[8]/attrs[9] only after that call, and initState runs
	 * last so subclasses see the final values.
	 */
	public final void bindAttributes(final short[] attrs) {
		this.attrs = attrs;
		this.attrs[3] = 0;
		GameWorld.initActor(this);
		this.originX = this.attrs[8];
		this.originY = this.attrs[9];
		this.initState();
	}
	
	public final void clearEvents() {
		this.eventQueue.removeAllElements();
	}
	
	public abstract byte[][] getFrameTable();
	
	/**
	 * attrs[2] is a bit set; setFlag, clearFlag and hasFlag are the only accessors here, and a
	 * flag argument with several bits set makes hasFlag true if any one of them is set.
	 */
	public final void setFlag(final int flag) {
		this.attrs[2] |= flag;
	}
	
	public final void clearFlag(final int flag) {
		this.attrs[2] &= ~flag;
	}
	
	public final boolean hasFlag(final int flag) {
		return (this.attrs[2] & flag) != 0;
	}
	
	/**
	 * Refills and returns the same shared bounds array on every call, so a caller that keeps the
	 * result sees it change on the next call.
	 */
	public final short[] getRect() {
		this.bounds[0] = this.attrs[10];
		this.bounds[1] = this.attrs[11];
		this.bounds[2] = this.attrs[12];
		this.bounds[3] = this.attrs[13];
		return this.bounds;
	}
	
	/**
	 * attrs[5] of -1 or lower means the actor has no trigger. Once triggered is true the trigger
	 * is not fired again, and the result is whatever GameWorld.fireTrigger left in triggered.
	 */
	public final boolean checkTrigger() {
		if (this.attrs[5] <= -1 || this.triggered) {
			return false;
		}
		GameWorld.fireTrigger(this);
		return this.triggered;
	}
	
	public final void setTimer(final short time) {
		this.attrs[4] = time;
	}
	
	/**
	 * Status timers tick first, so a type 1 damage pulse or an expiry happens even on ticks where
	 * the freeze below returns early.
	 */
	public boolean update() {
		this.tickStatus();
		// While status 2 is active and the action is not 0, 6 or 8, the listed classes skip the
		// whole tick, including the blink and cooldown countdowns and the trigger check. Warrior,
		// ChasingMonster and Monster each exempt three further actions of their own.
		if (this.statusActive[2] && this.attrs[3] != 0 && this.attrs[3] != 6 && this.attrs[3] != 8) {
			if (this instanceof EnemyUnit || this instanceof ChaserEnemy || this instanceof ShooterEnemy) {
				return true;
			}
			if (this instanceof Warrior && this.attrs[3] != 12 && this.attrs[3] != 11 && this.attrs[3] != 10) {
				return true;
			}
			if (this instanceof ChasingMonster && this.attrs[3] != 14 && this.attrs[3] != 11 && this.attrs[3] != 10) {
				return true;
			}
			if (this instanceof Monster && this.attrs[3] != 13 && this.attrs[3] != 14 && this.attrs[3] != 10) {
				return true;
			}
		}
		if (this.blinkTimer > 0) {
			--this.blinkTimer;
		}
		if (this.cooldown > 0) {
			--this.cooldown;
		}
		// A fired trigger consumes the tick, so the action handler does not run on that frame.
		if (this.checkTrigger()) {
			return true;
		}
		// Action 3 does nothing but still reports the tick as handled; any code outside 0 to 8
		// returns false.
		switch (this.attrs[3]) {
			case 0: {
				this.onIdle();
				return true;
			}
			case 1: {
				this.onRun();
				return true;
			}
			case 2: {
				this.onJump();
				return true;
			}
			case 3: {
				return true;
			}
			case 4: {
				this.onReturn();
				return true;
			}
			case 5: {
				this.onFall();
				return true;
			}
			case 6: {
				this.onSwing();
				return true;
			}
			case 7: {
				this.onStun();
				return true;
			}
			case 8: {
				this.onKnockback();
				return true;
			}
			default: {
				return false;
			}
		}
	}
	
	public void onIdle() {
	}
	
	public void onJump() {
	}
	
	public void onRun() {
	}
	
	public void onReturn() {
		this.returnHome();
	}
	
	public void onFall() {
	}
	
	public void onSwing() {
	}
	
	/**
	 * Leaves action 7 for action 0 only once the animation cursor is back at 0/0.
	 */
	public void onStun() {
		if (this.isIdle()) {
			this.setAction((short) 0);
		}
	}
	
	/**
	 * Once the animation cursor is back at 0/0, flag 128 is replaced by flag 256 and flags 8 and
	 * 16 are cleared. The action code is left at 8.
	 */
	public void onKnockback() {
		if (this.isIdle()) {
			this.clearFlag(128);
			this.setFlag(256);
			this.clearFlag(8);
			this.clearFlag(16);
		}
	}

	// Each track record is 9 bytes: frame (2), animation, command, x (2), y (2), flags.
	public final void followTrack() {
		final byte[] track = GameWorld.trackData[GameWorld.sceneIndex][this.frameSet];
		final int recordCount = track.length / 9;
		int at;
		while (true) {
			at = this.frameIndex * 9;
			final byte flags = track[at + 8];
			if (GameWorld.trackFrame == GameWorld.toShort(track[at], track[at + 1])) {
				// Record effects are applied only on ticks divisible by 3, so the same matching
				// record is not re-applied on the other ticks of a frame.
				if (GameWorld.tick % 3 == 0) {
					if ((flags & 0x2) == 0x2 || (flags & 0x4) == 0x4) {
						this.clearFlag(0x10);
						this.clearFlag(0x8);
					} else {
						this.setFlag(0x10);
					}
					if ((flags & 0x1) == 0x1) {
						this.setDirection((short) 1);
					} else {
						this.setDirection((short) 3);
					}
					// Flag 0x8 ends the track: frameSet becomes -1 and no position or animation
					// change is made.
					if ((flags & 0x8) == 0x8) {
						this.frameSet = -1;
						return;
					}
					final int anim = track[at + 2] & 0xFF;
					this.attrs[8] = GameWorld.toShort(track[at + 4], track[at + 5]);
					this.attrs[9] = GameWorld.toShort(track[at + 6], track[at + 7]);
					final byte command = track[at + 3];
					if (command == 99) {
						GameWorld.trackEventStart();
					}
					else if (command == 100) {
						GameWorld.trackEventEnd();
					}
					this.setAnim((short)anim);
				}
				break;
			}
			// The search stops when the frame is past the last record's frame, or lies strictly
			// between the current and next records. The last-record test comes first so the
			// lookahead at at + 9 is only reached for earlier records.
			if (GameWorld.trackFrame > GameWorld.toShort(track[track.length - 9], track[track.length - 8])
					|| (GameWorld.trackFrame > GameWorld.toShort(track[at], track[at + 1]) && GameWorld.trackFrame < GameWorld.toShort(track[at + 9], track[at + 10]))) {
				break;
			}
			if (GameWorld.trackFrame < GameWorld.toShort(track[at], track[at + 1])) {
				--this.frameIndex;
				// A frame before the first record clears flag 0x10 and pins the index at 0 without
				// moving the actor.
				if (this.frameIndex < 0) {
					this.clearFlag(0x10);
					this.frameIndex = 0;
					return;
				}
				continue;
			}
			if (GameWorld.trackFrame >= GameWorld.toShort(track[at + 9], track[at + 10])) {
				++this.frameIndex;
			}
		}
		// Linear interpolation uses 3 ticks per track frame. For example, records at frames 10 and
		// 20 with x going from 0 to 60 give duration 30; at tick 45, elapsed is 45 - 30 = 15, so x
		// = 0 + 60 * 15 / 30 = 30. This overwrites any position the matching record wrote above.
		if (this.frameIndex < recordCount - 1) {
			final short fromX = GameWorld.toShort(track[at + 4], track[at + 5]);
			final short fromY = GameWorld.toShort(track[at + 6], track[at + 7]);
			final short toX = GameWorld.toShort(track[at + 13], track[at + 14]);
			final short toY = GameWorld.toShort(track[at + 15], track[at + 16]);
			final int duration = (GameWorld.toShort(track[at + 9], track[at + 10]) - GameWorld.toShort(track[at], track[at + 1])) * 3;
			final int elapsed = GameWorld.tick - GameWorld.toShort(track[at], track[at + 1]) * 3;
			this.attrs[8] = (short)(fromX + (toX - fromX) * elapsed / duration);
			this.attrs[9] = (short)(fromY + (toY - fromY) * elapsed / duration);
		}
	}
	
	/**
	 * attrs[6] selects the sprite pack; a negative pack draws nothing. Class id 5 is drawn with
	 * drawWithStates and its pixelOffsets. The overlays are skipped while flag 128 or 256 is set.
	 */
	public void paint(final Graphics graphics, final int x, final int y) {
		try {
			final short pack = this.attrs[6];

			if (pack < 0) {
				return;
			}
			final SpriteSet set = animPacks[pack];
			if (set != null) {
				if (this.attrs[0] != 5) {
					set.drawCells(graphics, this.attrs[7], this.animState[0], x, y, this.attrs[14] == 1);
				} else {
					set.drawWithStates(graphics, this.attrs[7], this.animState[0], x, y, this.attrs[14] == 1, this.pixelOffsets);
				}
				if (!this.hasFlag(128) && !this.hasFlag(256)) {
					this.drawFloatTexts(graphics, x, y);
					// The health bar is drawn only when the actor's class has flag bit 0x2 or 0x4,
					// it is not in action 8, and GameWorld.showHealthBars is on.
					if (this.attrs[3] != 8 && ((GameWorld.classFlags[this.attrs[0]] & 0x4) == 0x4 || (GameWorld.classFlags[this.attrs[0]] & 0x2) == 0x2) && GameWorld.showHealthBars) {
						this.drawHealthBar(graphics, x, y);
					}
					this.drawIcon(graphics, x, y - 50);
					this.drawStatusIcons(graphics, x, y);
				}
			} else {
				System.out.println(new StringBuffer().append(">>paint(): Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation\n\tactorID=").append(this.attrs[1]).append("\n\tclassID=").append(this.attrs[0]).append("\n\tanimationID=").append(pack).toString());
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public final void drawHealthBar(final Graphics graphics, final int x, final int y) {
		final int left = x - 10;
		final int top = y - 50;
		// The bar is 20 px wide at full scale plus one; for example 50 of 100 gives 50 * 20 / 100
		// + 1 = 11 px. The filled part is drawn first and the 20 px outline over it.
		final int width = this.stats[4] * 20 / this.stats[5] + 1;
		graphics.setColor(16711680);
		graphics.fillRect(left, top, width, 2);
		graphics.setColor(0);
		graphics.drawRect(left, top, 20, 2);
		// The label text comes from GameWorld.getLabel(stats[19]), and its colour is
		// colorPalette[stats[20]].
		Collision.drawOutlinedString(graphics, GameWorld.getLabel(this.stats[19]), x, top - 3, 33, colorPalette[this.stats[20]], 0);
	}
	
	public final void setIcon(final int effectId) {
		if (this.effectId != effectId) {
			this.effectId = effectId;
		}
	}
	
	public final void drawIcon(final Graphics graphics, final int x, final int y) {
		if (this.effectId != -1) {
			GameWorld.drawTarget(graphics, this.effectId, x, y);
		}
	}
	
	/**
	 * Each call advances every entry by one step and drops it once rise reaches 8; an entry added
	 * with rise 0 is therefore drawn on 8 calls. Entries are removed and re-inserted at the same
	 * index to update their rise. When an entry is dropped, i is decremented so the element that
	 * shifted into its slot is not skipped.
	 */
	public final void drawFloatTexts(final Graphics graphics, final int x, final int y) {
		for (int i = 0; i < this.floatTexts.size(); ++i) {
			final String[] text = (String[])this.floatTexts.elementAt(i);
			int rise = Integer.parseInt(text[1]);
			// Texts starting with "-" come from addFloatText's damage path and are drawn as digit
			// sprites. While rise is 1 or less they use the larger 9 px font, then the 8 px one,
			// and they move up 2 px per step.
			if (text[0].startsWith("-")) {
				++rise;
				if (rise > 1) {
					final int halfWidth = text[0].length() * 8 >> 1;
					Collision.drawDigits(graphics, GameWorld.smallDigits, text[0], new int[] { 0, x - halfWidth, y - 50 - rise * 2 - 7, halfWidth << 1, 7 });
				}
				else {
					final int halfWidth = text[0].length() * 9 >> 1;
					Collision.drawDigits(graphics, GameWorld.largeDigits, text[0], new int[] { 0, x - halfWidth, y - 50 - rise * 2 - 9, halfWidth << 1, 9 });
				}
			}
			else if (++rise > 0) {
				Collision.drawOutlinedString(graphics, text[0], x, y - 20 - rise * 2, 33, 15776265, 0);
			}
			this.floatTexts.removeElementAt(i);
			if (rise < 8) {
				text[1] = String.valueOf(rise);
				this.floatTexts.insertElementAt(text, i);
			}
			else {
				--i;
			}
		}
	}
	
	public abstract void initState();
	
	/**
	 * A hit from class id 5 is refused when the target's class has neither flag bit 0x2 nor 0x4,
	 * when the target is in action 8, or when a 0x2 class is in action 6 with attackCount 2. Every
	 * other hit returns true even if it dealt no damage. Damage uses the Player's current value or
	 * the attacker's stats[8], doubled when the stats[32] percent roll succeeds, against the
	 * target's stats[9].
	 */
	public boolean attack(final Actor actor) {
		final boolean byPlayer = actor.attrs[0] == 5;
		final byte classFlags = GameWorld.classFlags[this.attrs[0]];
		if (byPlayer && (((classFlags & 0x2) != 0x2 && (classFlags & 0x4) != 0x4) || this.attrs[3] == 8 || ((classFlags & 0x2) == 0x2 && this.attrs[3] == 6 && this.attackCount == 2))) {
			return false;
		}
		boolean critical = false;
		int power;
		if (actor instanceof Player) {
			power = ((Player)actor).getCurrentValue();
		}
		else {
			power = actor.stats[8];
		}
		if (Collision.rollPercent(actor.stats[32])) {
			power *= 2;
			critical = true;
		}
		final int damage = this.applyDamage(power, this.stats[9]);
		// Float text and the 4-tick cooldown are applied only for positive damage; the
		// critical-hit text is always added to GameWorld.player, whoever the attacker is.
		if (damage > 0) {
			this.addFloatText(damage, null);
			this.cooldown = 4;
			if (critical) {
				GameWorld.player.addFloatText(0, "致命一击");
			}
		}
		if (byPlayer) {
			this.onHitBy(actor, classFlags, false);
		}
		return true;
	}
	
	/**
	 * Reached only for hits from class id 5. If changeHp has already set flag 128, the player
	 * gains experience and the target goes to action 8 with no knockback. Otherwise the target
	 * takes action 6, remembers the attacker's facing in attackDir and may receive a status
	 * effect.
	 */
	private void onHitBy(final Actor actor, final byte classFlags, final boolean unused) {
		if (this.hasFlag(128)) {
			GameWorld.player.gainExpFrom(this);
			this.attackCount = 0;
			this.setAction((short)8);
			return;
		}
		final int animLength = actor.getAnimLength();
		// For 0x2 classes a positive animation length from the attacker's current frame turns the
		// target toward the attacker and sets up approach with that many steps; a zero or negative
		// value is stored directly as attackCount.
		if ((classFlags & 0x2) == 0x2) {
			if (animLength > 0) {
				this.setDirection(this.directionTo(actor));
				this.approach(actor, animLength);
			}
			else {
				this.attackCount = (byte)animLength;
			}
		}
		else if ((classFlags & 0x4) == 0x4) {
			this.attackCount = 0;
		}
		this.attackDir = actor.attrs[14];
		this.setAction((short)6);
		this.applyStatusEffects(actor);
	}
	
	/**
	 * Does nothing while any status is already active, so effects never stack. Chances
	 * stats[12..14] of the attacker are rolled in order for types 0, 1 and 2. The first type that
	 * succeeds and still has positive time after the target's resistance is applied. A roll that
	 * succeeds but is resisted to 0 or less moves on to the next type.
	 */
	public final void applyStatusEffects(final Actor actor) {
		int started;
		for (started = this.statusActive.length - 1; started >= 0; --started) {
			if (this.statusActive[started]) {
				return;
			}
		}
		started = 0;
		for (byte chanceStat = 12; chanceStat <= 14 && started == 0; ++chanceStat) {
			if (Collision.rollPercent(actor.stats[chanceStat])) {
				final int type = chanceStat - 12;
				final int time = actor.getStatusTime(type);
				final int power = actor.getStatusPower(type);
				final int resist = type + 3;
				short timeResist = 0;
				short powerResist = 0;
				// Resistance for type t is read from the target's stats[15 + t]. A negative level
				// means no resistance; otherwise its time and power are taken from columns 2 and 1
				// of Item.randomRollTables[t + 3].
				if (this.stats[12 + resist] >= 0) {
					timeResist = Item.randomRollTables[resist][this.stats[12 + resist]][2];
					powerResist = Item.randomRollTables[resist][this.stats[12 + resist]][1];
				}
				if (time - timeResist <= 0) {
					continue;
				}
				this.startStatus((byte)type, time - timeResist, (short)(power - powerResist));
				started = 1;
			}
		}
	}
	
	/**
	 * Non-player actors read the duration from column 2 of Item.randomRollTables[type] at level
	 * stats[18]; a negative level gives 0, which applyStatusEffects then treats as fully resisted.
	 */
	private final int getStatusTime(final int type) {
		if (this instanceof Player) {
			return ((Player)this).getWeaponStatusTime(type);
		}
		if (this.stats[18] >= 0) {
			switch (type) {
				case 0: {
					return Item.randomRollTables[type][this.stats[18]][2];
				}
				case 1: {
					return Item.randomRollTables[type][this.stats[18]][2];
				}
				case 2: {
					return Item.randomRollTables[type][this.stats[18]][2];
				}
				default: {
					return 0;
				}
			}
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Same lookup as getStatusTime but from column 1, giving the effect's power.
	 */
	private final int getStatusPower(final int type) {
		if (this instanceof Player) {
			return ((Player)this).getWeaponStatusPower(type);
		}
		if (this.stats[18] >= 0) {
			switch (type) {
				case 0: {
					return Item.randomRollTables[type][this.stats[18]][1];
				}
				case 1: {
					return Item.randomRollTables[type][this.stats[18]][1];
				}
				case 2: {
					return Item.randomRollTables[type][this.stats[18]][1];
				}
				default: {
					return 0;
				}
			}
		}
		else {
			return 0;
		}
	}
	
	/**
	 * The duration in seconds is converted to ticks as seconds * 1000 / 70; for example 3 s gives
	 * 42 ticks.
	 */
	private final void startStatus(final byte type, final int seconds, final short power) {
		this.statusActive[type] = true;
		this.statusTimers[type] = seconds * 1000 / 70;
		switch (type) {
			case 0: {
				// Type 0 saves the current stats[2] and scales it by (100 - power) percent,
				// floored at 2. For example 6 with power 50 becomes 3, and power 100 or more gives
				// 2. stats[2] is the step size used by moveStep.
				this.statusSaved[type] = this.stats[2];
				this.stats[2] = (short)(this.stats[2] * (100 - power) / 100);
				if (this.stats[2] <= 0) {
					this.stats[2] = 2;
					return;
				}
				break;
			}
			case 1: {
				// Type 1 stores its power as the amount taken from stats[4] on each pulse in
				// tickStatus.
				this.statusSaved[type] = power;
				break;
			}
			case 2: {
				// Type 2 forces action 0, which together with the freeze in update holds the
				// listed subclasses still until it ends.
				this.statusSaved[type] = 0;
				this.setAction((short)0);
				return;
			}
		}
	}
	
	/**
	 * Only type 0 needs undoing, by restoring the saved stats[2]; every type then has its slot
	 * zeroed.
	 */
	public final void endStatus(final byte type) {
		switch (type) {
			case 0: {
				this.stats[2] = this.statusSaved[type];
				break;
			}
		}
		this.statusActive[type] = false;
		this.statusTimers[type] = 0;
		this.statusSaved[type] = 0;
	}
	
	/**
	 * The timer is tested for expiry before the pulse check. On the expiry tick endStatus has
	 * already zeroed statusSaved, so the pulse that 0 % 14 selects takes nothing. A 42-tick type 1
	 * effect therefore deals damage at 28 and 14 only.
	 */
	private final void tickStatus() {
		byte type = 0;
		while (type < this.statusActive.length) {
			if (this.statusActive[type]) {
				--this.statusTimers[type];
				if (this.statusTimers[type] <= 0) {
					this.endStatus(type);
				}
				if (this.statusTimers[type] % 14 == 0) {
					switch (type) {
						case 1: {
							this.changeHp(-this.statusSaved[type]);
							if (this.statusSaved[type] > 0) {
								this.addFloatText(this.statusSaved[type], null);
							}
							// If the pulse set flag 128, non-player actors award experience to the
							// player, the actor enters action 8 and the effect is ended at once.
							if (this.hasFlag(128)) {
								if (!(this instanceof Player)) {
									GameWorld.player.gainExpFrom(this);
								}
								this.setAction((short)8);
								this.statusTimers[type] = 0;
								this.endStatus(type);
								this.playAnimation();
								break;
							}
							break;
						}
					}
				}
			}
			++type;
		}
	}
	
	/**
	 * Status icons use the player's sprite pack for every actor, with a separate animation cursor
	 * per status. They are drawn in order 2, 1, 0, so type 0 ends up on top.
	 */
	public final void drawStatusIcons(final Graphics graphics, final int x, final int y) {
		for (byte index = 2; index >= 0; --index) {
			if (this.statusActive[index]) {
				final SpriteSet set = animPacks[GameWorld.player.attrs[6]];
				set.advanceCursor(statusAnims[index], this.statusAnimArgs[index]);
				set.drawCells(graphics, statusAnims[index], this.statusAnimArgs[index][0], x, y, false);
			}
		}
	}
	
	// 80% of the damage above defence plus 20% of the raw attack.
	public final int applyDamage(final int attack, final int defence) {
		int aboveDefence = (attack - defence) * 80 / 100;
		if (aboveDefence < 0) {
			aboveDefence = 0;
		}
		final int damage = aboveDefence + attack * 20 / 100;
		this.changeHp(-damage);
		return damage;
	}
	
	/**
	 * The actor's own layer-1 cell is blanked while the move is tested and restored afterwards. A
	 * timer value of 100 in attrs[4] skips the tile collision check. A Player that is not
	 * GameWorld.player must also stay inside GameWorld.worldBounds.
	 */
	public final boolean tryMove(final int direction) {
		final short x = this.nextX = this.attrs[8];
		final short y = this.nextY = this.attrs[9];
		final byte cell = TileMap.getLayerCell((byte)1, x, y);
		TileMap.setLayerCell((byte)1, x, y, (byte)(-1));
		this.moveStep(direction);
		boolean moved = true;
		if (this.attrs[4] != 100) {
			moved = (TileMap.collisionAt(this.nextX, this.nextY) == 0);
		}
		if (this instanceof Player && GameWorld.player != this && !Collision.pointInRect(this.nextX, this.nextY, GameWorld.worldBounds[0], GameWorld.worldBounds[1], GameWorld.worldBounds[2], GameWorld.worldBounds[3])) {
			moved = false;
		}
		if (!moved) {
			this.nextX = this.attrs[8];
			this.nextY = this.attrs[9];
		}
		else {
			this.setPosition(this.nextX, this.nextY);
		}
		TileMap.setLayerCell((byte)1, x, y, cell);
		return moved;
	}
	
	/**
	 * Moves with a temporary step size and no tile collision check. A move is refused if it would
	 * leave the tile containing (areaX, areaY) while the actor is inside it. The area is snapped
	 * to the tile grid; for example with 16 px tiles, areaX 37 gives a left edge of 32.
	 */
	public final boolean tryMoveInArea(final int direction, final int speed, final int areaX, final int areaY) {
		final short savedSpeed = this.stats[2];
		this.stats[2] = (short)speed;
		final short x = this.nextX = this.attrs[8];
		final short y = this.nextY = this.attrs[9];
		final byte cell = TileMap.getLayerCell((byte)1, x, y);
		TileMap.setLayerCell((byte)1, x, y, (byte)(-1));
		this.moveStep(direction);
		boolean moved = true;
		final int left = areaX / TileMap.tileWidth() * TileMap.tileWidth();
		final int top = areaY / TileMap.tileHeight() * TileMap.tileHeight();
		if (Collision.pointInRect(x, y, left, top, left + TileMap.tileWidth(), top + TileMap.tileHeight()) && !Collision.pointInRect(this.nextX, this.nextY, left, top, left + TileMap.tileWidth(), top + TileMap.tileHeight())) {
			moved = false;
		}
		if (this instanceof Player && GameWorld.player != this && !Collision.pointInRect(this.nextX, this.nextY, GameWorld.worldBounds[0], GameWorld.worldBounds[1], GameWorld.worldBounds[2], GameWorld.worldBounds[3])) {
			moved = false;
		}
		if (!moved) {
			this.nextX = this.attrs[8];
			this.nextY = this.attrs[9];
		}
		else {
			this.setPosition(this.nextX, this.nextY);
		}
		TileMap.setLayerCell((byte)1, x, y, cell);
		this.stats[2] = savedSpeed;
		return moved;
	}
	
	/**
	 * Direction 0 decreases x, 1 increases x, 2 decreases y and 3 increases y, by stats[2]. A step
	 * that would reach or cross a map edge is dropped entirely rather than shortened. For example
	 * with speed 4 and x = 3 a move in direction 0 does nothing, while x = 5 becomes 1.
	 */
	private final void moveStep(final int direction) {
		final short speed = this.stats[2];
		switch (direction) {
			case 0: {
				if (this.nextX > speed) {
					this.nextX -= speed;
					break;
				}
				break;
			}
			case 1: {
				if (this.nextX < TileMap.getWidth() - speed) {
					this.nextX += speed;
					break;
				}
				break;
			}
			case 2: {
				if (this.nextY > speed) {
					this.nextY -= speed;
					break;
				}
				break;
			}
			case 3: {
				if (this.nextY < TileMap.getHeight() - speed) {
					this.nextY += speed;
					break;
				}
				break;
			}
		}
	}
	
	/**
	 * A numeric entry shows the damage negated, so positive damage starts with "-" and is drawn as
	 * digits. If texts are already pending, the new one starts at -Fonts.fontHeight so it lags
	 * behind them.
	 */
	public final void addFloatText(final int damage, String text) {
		if (text == null) {
			text = String.valueOf(-damage);
		}
		int rise = 0;
		if (this.floatTexts.size() > 0) {
			rise = -Fonts.fontHeight;
		}
		this.floatTexts.addElement(new String[] { text, String.valueOf(rise) });
	}
	
	/**
	 * The flag is set before clamping, so damage beyond the remaining value still sets flag 128
	 * even though stats[4] is then clamped to 0.
	 */
	public final void changeHp(final int amount) {
		this.stats[4] += amount;
		if (this.stats[4] <= 0) {
			this.setFlag(128);
		}
		this.clampStats();
	}
	
	public final void changeMp(final int amount) {
		this.stats[6] += amount;
		this.clampStats();
	}
	
	/**
	 * stats[4] is kept within 0..stats[5] and stats[6] within 0..stats[7].
	 */
	public final void clampStats() {
		if (this.stats[4] < 0) {
			this.stats[4] = 0;
		}
		else if (this.stats[4] > this.stats[5]) {
			this.stats[4] = this.stats[5];
		}
		if (this.stats[6] < 0) {
			this.stats[6] = 0;
			return;
		}
		if (this.stats[6] > this.stats[7]) {
			this.stats[6] = this.stats[7];
		}
	}
	
	/**
	 * Every action change restarts actionTimer and re-derives the pose; action 8 also zeroes the
	 * attrs[4] timer.
	 */
	public void setAction(final short action) {
		this.attrs[3] = action;
		this.actionTimer = 0;
		this.refreshPose();
		if (action == 8) {
			this.setTimer((short)0);
		}
	}
	
	public final void setDirection(final short direction) {
		this.attrs[14] = direction;
		this.refreshPose();
	}
	
	public abstract void refreshPose();
	
	public final void setAnim(final short anim) {
		this.attrs[7] = anim;
		this.animState[1] = this.animState[0] = 0;
	}
	
	public final boolean isIdle() {
		return this.animState[0] == 0 && this.animState[1] == 0;
	}
	
	public final void setPosition(final short x, final short y) {
		this.attrs[8] = x;
		this.attrs[9] = y;
	}
	
	/**
	 * While status 0 is active the cursor advances only when its timer is odd, halving the
	 * animation speed except in action 8. A pack index of 0 or below also skips advancing, unlike
	 * paint, which only skips negative packs.
	 */
	public final void playAnimation() {
		if (this.statusActive[0] && (this.statusTimers[0] & 0x1) == 0x0 && this.attrs[3] != 8) {
			return;
		}
		final short pack = this.attrs[6];
		final short anim = this.attrs[7];
		if (pack <= 0) {
			return;
		}
		if (anim >= 0) {
			final SpriteSet set = animPacks[pack];
			if (set == null) {
				return;
			}
			set.advanceCursor(anim, this.animState);
		}
	}
	
	public final short directionTo(final Actor actor) {
		return directionFromDelta(actor.attrs[8] - this.attrs[8], actor.attrs[9] - this.attrs[9]);
	}
	
	public final byte getOppositeDirection() {
		return oppositeDir(this.attrs[14]);
	}
	
	/**
	 * Maps an angle from Collision.angleOf to a direction: 32..96 gives 3, 97..160 gives 0,
	 * 161..223 gives 2, and anything else gives 1. dirToAngle's values 128, 0, 192 and 64 each
	 * fall in the band that maps back to the same direction.
	 */
	public static final short directionFromDelta(final int dx, final int dy) {
		final int angle = Collision.angleOf(dx, dy);
		if (32 <= angle && angle <= 96) {
			return 3;
		}
		if (96 < angle && angle <= 160) {
			return 0;
		}
		if (160 < angle && angle < 224) {
			return 2;
		}
		return 1;
	}
	
	public static final byte oppositeDir(final int direction) {
		switch (direction) {
			case 0: {
				return 1;
			}
			case 1: {
				return 0;
			}
			case 2: {
				return 3;
			}
			case 3: {
				return 2;
			}
			default: {
				return -1;
			}
		}
	}
	
	public static final short dirToAngle(final int direction) {
		switch (direction) {
			case 0: {
				return 128;
			}
			case 1: {
				return 0;
			}
			case 2: {
				return 192;
			}
			case 3: {
				return 64;
			}
			default: {
				return 0;
			}
		}
	}
	
	public final short[] getHitBox() {
		return this.computeHitBox(this.attrs[6], this.attrs[7], this.animState[0], this.attrs[8], this.attrs[9]);
	}
	
	/**
	 * When facing direction 1, the horizontal extent is shifted by the absolute value of its two x
	 * values' sum, mirroring it about the origin. For example -20..-4 has sum -24 and becomes
	 * 4..20. The box is then moved to the given position.
	 */
	public final short[] computeHitBox(final short pack, final short anim, final short frame, final short x, final short y) {
		final short[] frameVectors = animPacks[pack].getFrameVectors((byte)2, anim, frame);
		if ((frameVectors[0] != 0 || frameVectors[0] != frameVectors[2]) && this.attrs[14] == 1) {
			short shift = (short)(frameVectors[0] + frameVectors[2]);
			if (shift < 0) {
				shift = (short)(-shift);
			}
			frameVectors[0] += shift;
			frameVectors[2] += shift;
		}
		Collision.translateRect(frameVectors, x, y);
		return frameVectors;
	}
	
	public final short[] getAnimBox() {
		final short[] frameVectors = animPacks[this.attrs[6]].getFrameVectors((byte)1, this.attrs[7], this.animState[0]);
		Collision.translateRect(frameVectors, this.attrs[8], this.attrs[9]);
		return frameVectors;
	}
	
	public final boolean isAnimFinished() {
		return animPacks[this.attrs[6]].hasEdge(this.attrs[7], this.animState[0]) && this.animState[1] == 0;
	}
	
	public final int getAnimLength() {
		return animPacks[this.attrs[6]].getLowNibble(this.attrs[7], this.animState[0]);
	}
	
	public final int getAnimSpan() {
		return animPacks[this.attrs[6]].getNibble1(this.attrs[7], this.animState[0]);
	}
	
	public final int getAnimCount() {
		return animPacks[this.attrs[6]].getNibble2(this.attrs[7], this.animState[0]);
	}
	
	public final boolean isAnimHit() {
		return this.animState[1] == 0 && animPacks[this.attrs[6]].getNibble3(this.attrs[7], this.animState[0]) != 0;
	}
	
	/**
	 * attackForward and attackAlt swap stats[2] for the frame's step count, call tryMove in the
	 * facing or attackDir direction, and restore the speed afterwards; a count of 0 means no
	 * movement.
	 */
	public final void attackForward() {
		final short animCount = (short)this.getAnimCount();
		if (animCount != 0) {
			final short saved = this.stats[2];
			this.stats[2] = animCount;
			this.tryMove(this.attrs[14]);
			this.stats[2] = saved;
		}
	}
	
	public final void attackAlt() {
		final short animCount = (short)this.getAnimCount();
		if (animCount != 0) {
			final short saved = this.stats[2];
			this.stats[2] = animCount;
			this.tryMove(this.attackDir);
			this.stats[2] = saved;
		}
	}
	
	public final void moveByAnim() {
		final short animCount = (short)this.getAnimCount();
		if (animCount != 0) {
			this.moveByAngle(animCount);
		}
	}
	
	public final void approach(final Actor actor, final int steps) {
		this.attackCount = (byte)steps;
		this.setAimAngle(actor.attrs[8], actor.attrs[9], true);
	}
	
	/**
	 * The angle is computed from this actor's position minus the target's, the reverse of the
	 * vector directionTo uses.
	 */
	public final void setAimAngle(final int x, final int y, final boolean unused) {
		this.aimAngle = Collision.angleOf(this.attrs[8] - x, this.attrs[9] - y);
	}
	
	/**
	 * The result is kept 8 px inside the map on both axes. A Player that is not GameWorld.player
	 * is checked only against worldBounds, and every other actor only against tile collision.
	 */
	public final boolean moveByAngle(final int distance) {
		final int dy = Collision.scaleY(distance, this.aimAngle);
		final int dx = Collision.scaleX(distance, this.aimAngle);
		boolean moved = true;
		final short x = this.nextX = this.attrs[8];
		final short y = this.nextY = this.attrs[9];
		final byte cell = TileMap.getLayerCell((byte)1, x, y);
		TileMap.setLayerCell((byte)1, x, y, (byte)(-1));
		this.nextX += dx;
		this.nextY += dy;
		if (this.nextX <= 0) {
			this.nextX = 8;
		}
		else if (this.nextX >= TileMap.getWidth()) {
			this.nextX = (short)(TileMap.getWidth() - 8);
		}
		if (this.nextY <= 0) {
			this.nextY = 8;
		}
		else if (this.nextY >= TileMap.getHeight()) {
			this.nextY = (short)(TileMap.getHeight() - 8);
		}
		if (this instanceof Player && GameWorld.player != this) {
			if (!Collision.pointInRect(this.nextX, this.nextY, GameWorld.worldBounds[0], GameWorld.worldBounds[1], GameWorld.worldBounds[2], GameWorld.worldBounds[3])) {
				moved = false;
			}
		}
		else if (TileMap.collisionAt(this.nextX, this.nextY) != 0) {
			moved = false;
		}
		if (moved) {
			this.attrs[8] = this.nextX;
			this.attrs[9] = this.nextY;
		}
		TileMap.setLayerCell((byte)1, x, y, cell);
		return moved;
	}
	
	/**
	 * Marks the actor as returning with flag 64 and action 4. Flag 512 counts it in aggroCount,
	 * which returnHome decrements exactly once when it clears that flag.
	 */
	public final void setPatrol(final short x, final short y, final short direction, final boolean aggro) {
		this.patrolX = x;
		this.patrolY = y;
		this.patrolAction = direction;
		this.stuckCount = 0;
		this.setFlag(64);
		this.setAction((short)4);
		if (aggro) {
			this.setFlag(512);
			++Actor.aggroCount;
		}
	}
	
	/**
	 * Closes the x gap first, then the y gap; if already home the default direction 1 is kept. It
	 * gives up after 4 blocked steps, then idles facing patrolAction.
	 */
	public final void returnHome() {
		int direction = 1;
		if (this.attrs[8] < this.patrolX) {
			direction = 1;
		}
		else if (this.attrs[8] > this.patrolX) {
			direction = 0;
		}
		else if (this.attrs[9] < this.patrolY) {
			direction = 3;
		}
		else if (this.attrs[9] > this.patrolY) {
			direction = 2;
		}
		if (direction != this.attrs[14]) {
			this.setDirection((short)direction);
		}
		this.stepToward(this.attrs[14]);
		if (this.stuckCount == 4 || (this.attrs[8] == this.patrolX && this.attrs[9] == this.patrolY)) {
			this.setAction((short)0);
			this.setDirection(this.patrolAction);
			this.clearFlag(64);
			if (this.hasFlag(512)) {
				this.clearFlag(512);
				--Actor.aggroCount;
			}
		}
	}
	
	/**
	 * Like moveStep, but clamped so it never passes the patrol point. For example at speed 5 from
	 * x = 12 toward patrolX 10 the step lands on 10, not 7. A blocked step increments stuckCount
	 * and leaves the position unchanged.
	 */
	private final void stepToward(final short direction) {
		final short x = this.nextX = this.attrs[8];
		final short y = this.nextY = this.attrs[9];
		final byte cell = TileMap.getLayerCell((byte)1, x, y);
		TileMap.setLayerCell((byte)1, x, y, (byte)(-1));
		this.moveStep(direction);
		switch (direction) {
			case 0: {
				if (this.nextX < this.patrolX) {
					this.nextX = this.patrolX;
					break;
				}
				break;
			}
			case 1: {
				if (this.nextX > this.patrolX) {
					this.nextX = this.patrolX;
					break;
				}
				break;
			}
			case 2: {
				if (this.nextY < this.patrolY) {
					this.nextY = this.patrolY;
					break;
				}
				break;
			}
			case 3: {
				if (this.nextY > this.patrolY) {
					this.nextY = this.patrolY;
					break;
				}
				break;
			}
		}
		if (TileMap.collisionAt(this.nextX, this.nextY) != 0) {
			++this.stuckCount;
			this.nextX = this.attrs[8];
			this.nextY = this.attrs[9];
		}
		else {
			this.attrs[8] = this.nextX;
			this.attrs[9] = this.nextY;
		}
		TileMap.setLayerCell((byte)1, x, y, cell);
	}
	
	/**
	 * Sums, over the animation's frames, the 5-bit field in bits 10 to 14 of each frame's edge
	 * entry, multiplied by that frame's step count.
	 */
	public static final int calcWeight(final int pack, final int anim) {
		int weight = 0;
		final SpriteSet animPack = animPacks[pack];
		final byte frameCount = animPack.tileFlags[anim];
		for (int i = 0; i < frameCount; ++i) {
			weight += (animPack.edges[animPack.tileStart[anim] + (i << 1)] >> 10 & 0x1F) * animPack.getNibble2(anim, i);
		}
		return weight;
	}
	
	/**
	 * Samples one collision cell per tile from the actor's tile out to range in the given
	 * direction, with the starting cell treated as passable. The result is the furthest sampled
	 * tile whose bit 0 is clear, and the scan stops at the first cell with bit 1 set.
	 */
	public static final int[] findClearTile(final int direction, final int x, final int y, final int range) {
		int clearX = -1;
		int clearY = -1;
		final int tileW = TileMap.tileWidth();
		final int tileH = TileMap.tileHeight();
		byte[] cells = null;
		switch (direction) {
			case 0: {
				cells = new byte[x / tileW - (x - range) / tileW + 1];
				cells[0] = 0;
				for (int i = 1; i < cells.length; ++i) {
					cells[i] = TileMap.collisionAt((x / tileW - i) * tileW, y);
				}
				break;
			}
			case 1: {
				cells = new byte[(x + range) / tileW - x / tileW + 1];
				cells[0] = 0;
				for (int j = 1; j < cells.length; ++j) {
					cells[j] = TileMap.collisionAt((x / tileW + j) * tileW, y);
				}
				break;
			}
			case 2: {
				cells = new byte[y / tileH - (y - range) / tileH + 1];
				cells[0] = 0;
				for (int k = 1; k < cells.length; ++k) {
					cells[k] = TileMap.collisionAt(x, (y / tileH - k) * tileH);
				}
				break;
			}
			case 3: {
				cells = new byte[(y + range) / tileH - y / tileH + 1];
				cells[0] = 0;
				for (int l = 1; l < cells.length; ++l) {
					cells[l] = TileMap.collisionAt(x, (y / tileH + l) * tileH);
				}
				break;
			}
		}
		// For example with 16 px tiles, x = 40, range 48 and direction 1, cells cover tiles 2 to
		// 5. If the cells are {0, 0, 1, 0}, the clear index ends at 3, so the result is x = (2 +
		// 3) * 16 = 80 on the same y.
		int clear = 0;
		for (int i = 0; i < cells.length; ++i) {
			if ((cells[i] & 0x1) != 0x1) {
				clear = i;
			}
			if ((cells[i] & 0x2) == 0x2) {
				break;
			}
		}
		switch (direction) {
			case 0: {
				clearX = (x / tileW - clear) * tileW;
				clearY = y;
				break;
			}
			case 1: {
				clearX = (x / tileW + clear) * tileW;
				clearY = y;
				break;
			}
			case 2: {
				clearX = x;
				clearY = (y / tileH - clear) * tileH;
				break;
			}
			case 3: {
				clearX = x;
				clearY = (y / tileH + clear) * tileH;
				break;
			}
		}
		return new int[] { clearX, clearY };
	}
	
	public boolean isInvincible() {
		return false;
	}
	public short[] attrs;
	public short[] stats;
	public short[] pixelOffsets;
	public short originX;
	public short originY;
	public int spawnTime;
	public int hitCount;
	public int targetId;
	public static SpriteSet[] animPacks;
	public static final byte[] allowedAnims;
	public short patrolX;
	public short patrolY;
	public short patrolAction;
	public int stuckCount;
	public static byte aggroCount;
	private int aimAngle;
	public static final int[] colorPalette;
	public static final byte[] statusAnims;
	
	static {
		allowedAnims = new byte[] { 2, 3, 4, 7, 8, 9, 14 };
		// Label colours chosen by stats[20] in drawHealthBar.
		colorPalette = new int[] { 16777215, 65331, 52479, 13408512, 16763904, 16448770 };
		// Animation ids for status types 0, 1 and 2, looked up in the player's sprite pack by
		// drawStatusIcons.
		statusAnims = new byte[] { 63, 62, 64 };
	}
	
	public Actor() {
		this.targetId = -1;
		this.animState = new short[2];
		this.bounds = new short[4];
		this.floatTexts = new Vector();
		// effectId -1 means no icon is drawn by drawIcon.
		this.effectId = -1;
		this.levelId = 0;
		this.eventQueue = new Vector();
		this.frameIndex = 0;
		this.statusActive = new boolean[3];
		this.statusTimers = new int[3];
		this.statusSaved = new short[3];
		this.statusAnimArgs = new short[3][2];
	}
}
