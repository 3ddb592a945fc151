import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Actor
{
	public short nextX;
	public short nextY;
	public short actionTimer;
	public short[] animState;
	public short attackDir;
	public byte prevState;
	public byte attackCount;
	public byte comboIndex;
	public byte cooldown;
	public byte blinkTimer;
	public short[] bounds;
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
	public boolean[] statusActive;
	public int[] statusTimers;
	public short[] statusSaved;
	public short[][] statusAnimArgs;

	public final void bindAttributes(final short[] array) {
		this.attrs = array;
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
	
	public final void setFlag(final int n) {
		final short[] attrs = this.attrs;
		final int n2 = 2;
		attrs[n2] |= n;
	}
	
	public final void clearFlag(final int n) {
		final short[] attrs = this.attrs;
		final int n2 = 2;
		attrs[n2] &= (n ^ 0xFFFFFFFF);
	}
	
	public final boolean hasFlag(final int n) {
		return (this.attrs[2] & n) != 0x0;
	}
	
	public final short[] getRect() {
		this.bounds[0] = this.attrs[10];
		this.bounds[1] = this.attrs[11];
		this.bounds[2] = this.attrs[12];
		this.bounds[3] = this.attrs[13];
		return this.bounds;
	}
	
	public final boolean checkTrigger() {
		if (this.attrs[5] <= -1 || this.triggered) {
			return false;
		}
		GameWorld.fireTrigger(this);
		return this.triggered;
	}
	
	public final void setTimer(final short n) {
		this.attrs[4] = n;
	}
	
	public boolean update() {
		this.tickStatus();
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
		if (this.checkTrigger()) {
			return true;
		}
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
	
	public void onStun() {
		if (this.isIdle()) {
			this.setAction((short) 0);
		}
	}
	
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
		final byte[] array = GameWorld.trackData[GameWorld.sceneIndex][this.frameSet];
		final int n = array.length / 9;
		int n2;
		while (true) {
			n2 = this.frameIndex * 9;
			final byte b = array[n2 + 8];
			if (GameWorld.trackFrame == GameWorld.toShort(array[n2 + 0], array[n2 + 0 + 1])) {
				if (GameWorld.tick % 3 == 0) {
					if ((b & 0x2) == 0x2 || (b & 0x4) == 0x4) {
						this.clearFlag(0x10);
						this.clearFlag(0x8);
					} else {
						this.setFlag(0x10);
					}
					if ((b & 0x1) == 0x1) {
						this.setDirection((short) 1);
					} else {
						this.setDirection((short) 3);
					}
					if ((b & 0x8) == 0x8) {
						this.frameSet = -1;
						return;
					}
					final int n3 = array[n2 + 2] & 0xFF;
					this.attrs[8] = GameWorld.toShort(array[n2 + 4], array[n2 + 4 + 1]);
					this.attrs[9] = GameWorld.toShort(array[n2 + 6], array[n2 + 6 + 1]);
					final byte b2 = array[n2 + 3];
					if (b2 == 99) {
						GameWorld.trackEventStart();
					}
					else if (b2 == 100) {
						GameWorld.trackEventEnd();
					}
					int step = 0;
					this.setAnim((short)n3);
				}
				break;
			}
			if (GameWorld.trackFrame > GameWorld.toShort(array[array.length - 9 + 0], array[array.length - 9 + 0 + 1])
					|| (GameWorld.trackFrame > GameWorld.toShort(array[n2 + 0], array[n2 + 0 + 1]) && GameWorld.trackFrame < GameWorld.toShort(array[n2 + 9 + 0], array[n2 + 9 + 0 + 1]))) {
				break;
			}
			if (GameWorld.trackFrame < GameWorld.toShort(array[n2 + 0], array[n2 + 0 + 1])) {
				--this.frameIndex;
				if (this.frameIndex < 0) {
					this.clearFlag(0x10);
					this.frameIndex = 0;
					return;
				}
				continue;
			}
			if (GameWorld.trackFrame >= GameWorld.toShort(array[n2 + 9 + 0], array[n2 + 9 + 0 + 1])) {
				++this.frameIndex;
			}
		}
		if (this.frameIndex < n - 1) {
			final short a = GameWorld.toShort(array[n2 + 4], array[n2 + 4 + 1]);
			final short a2 = GameWorld.toShort(array[n2 + 6], array[n2 + 6 + 1]);
			final short a3 = GameWorld.toShort(array[n2 + 4 + 9], array[n2 + 4 + 9 + 1]);
			final short a4 = GameWorld.toShort(array[n2 + 6 + 9], array[n2 + 6 + 9 + 1]);
			final int n4 = (GameWorld.toShort(array[n2 + 9 + 0], array[n2 + 9 + 0 + 1]) - GameWorld.toShort(array[n2 + 0], array[n2 + 0 + 1])) * 3;
			final int n5 = GameWorld.tick - GameWorld.toShort(array[n2 + 0], array[n2 + 0 + 1]) * 3;
			this.attrs[8] = (short)(a + (a3 - a) * n5 / n4);
			this.attrs[9] = (short)(a2 + (a4 - a2) * n5 / n4);
		}
	}
	
	public void paint(final Graphics graphics, final int n, final int n2) {
		try {
			final short n3 = this.attrs[6];

			if (n3 < 0) {
				return;
			}
			final SpriteSet set = animPacks[n3];
			if (set != null) {
				if (this.attrs[0] != 5) {
					set.drawCells(graphics, this.attrs[7], this.animState[0], n, n2, this.attrs[14] == 1);
				} else {
					set.drawWithStates(graphics, this.attrs[7], this.animState[0], n, n2, this.attrs[14] == 1, this.pixelOffsets);
				}
				if (!this.hasFlag(128) && !this.hasFlag(256)) {
					this.drawFloatTexts(graphics, n, n2);
					if (this.attrs[3] != 8 && ((GameWorld.classFlags[this.attrs[0]] & 0x4) == 0x4 || (GameWorld.classFlags[this.attrs[0]] & 0x2) == 0x2) && GameWorld.showHealthBars) {
						this.drawHealthBar(graphics, n, n2);
					}
					this.drawIcon(graphics, n, n2 - 50);
					this.drawStatusIcons(graphics, n, n2);
				}
			} else {
				System.out.println(new StringBuffer().append(">>paint(): Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation\n\tactorID=").append(this.attrs[1]).append("\n\tclassID=").append(this.attrs[0]).append("\n\tanimationID=").append(n3).toString());
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public final void drawHealthBar(final Graphics graphics, final int n, final int n2) {
		final short n3 = 0;
		final short n4 = 0;
		final int n5 = n - 10;
		final int n6 = n2 - 50;
		final int n7 = this.stats[4] * 20 / this.stats[5] + 1;
		graphics.setColor(16711680);
		graphics.fillRect(n5, n6, n7, 2);
		graphics.setColor(0);
		graphics.drawRect(n5, n6, 20, 2);
		Collision.drawOutlinedString(graphics, GameWorld.getLabel(this.stats[19]), n, n6 - 3, 33, colorPalette[this.stats[20]], 0);
	}
	
	public final void setIcon(final int effectId) {
		if (this.effectId != effectId) {
			this.effectId = effectId;
		}
	}
	
	public final void drawIcon(final Graphics graphics, final int n, final int n2) {
		if (this.effectId != -1) {
			GameWorld.drawTarget(graphics, this.effectId, n, n2);
		}
	}
	
	public final void drawFloatTexts(final Graphics graphics, final int n, final int n2) {
		final short n3 = 0;
		for (int i = 0; i < this.floatTexts.size(); ++i) {
			final String[] array = (String[])this.floatTexts.elementAt(i);
			int n4 = Integer.parseInt(array[1]);
			if (array[0].startsWith("-")) {
				++n4;
				final short n5 = 0;
				if (n4 > 1) {
					final int n6 = String.valueOf(array[0]).length() * 8 >> 1;
					Collision.drawDigits(graphics, GameWorld.smallDigits, String.valueOf(array[0]), new int[] { n5, n - n6, n2 - 50 - n4 * 2 - 7, n6 << 1, 7 });
				}
				else {
					final int n7 = String.valueOf(array[0]).length() * 9 >> 1;
					Collision.drawDigits(graphics, GameWorld.largeDigits, String.valueOf(array[0]), new int[] { n5, n - n7, n2 - 50 - n4 * 2 - 9, n7 << 1, 9 });
				}
			}
			else if (++n4 > 0) {
				Collision.drawOutlinedString(graphics, array[0], n, n2 - 20 - n4 * 2, 33, 15776265, 0);
			}
			this.floatTexts.removeElementAt(i);
			if (n4 < 8) {
				array[1] = String.valueOf(n4);
				this.floatTexts.insertElementAt(array, i);
			}
			else {
				--i;
			}
		}
	}
	
	public abstract void initState();
	
	public boolean attack(final Actor actor) {
		final int n = (actor.attrs[0] == 5) ? 1 : 0;
		final byte b = GameWorld.classFlags[this.attrs[0]];
		if (n != 0 && (((b & 0x2) != 0x2 && (b & 0x4) != 0x4) || this.attrs[3] == 8 || ((b & 0x2) == 0x2 && this.attrs[3] == 6 && this.attackCount == 2))) {
			return false;
		}
		boolean b2 = false;
		int n2;
		if (actor instanceof Player) {
			n2 = ((Player)actor).getCurrentValue();
		}
		else {
			n2 = actor.stats[8];
		}
		if (Collision.rollPercent(actor.stats[32])) {
			n2 *= 2;
			b2 = true;
		}
		final int applyDamage;
		if ((applyDamage = this.applyDamage(n2, this.stats[9])) > 0) {
			this.addFloatText(applyDamage, null);
			this.cooldown = 4;
			if (b2) {
				GameWorld.player.addFloatText(0, "致命一击");
			}
		}
		if (n != 0) {
			this.onHitBy(actor, b, false);
		}
		return true;
	}
	
	private void onHitBy(final Actor actor, final byte b, final boolean b2) {
		if (this.hasFlag(128)) {
			GameWorld.player.gainExpFrom(this);
			this.attackCount = 0;
			this.setAction((short)8);
			return;
		}
		final short n = 0;
		final int animLength = actor.getAnimLength();
		if ((b & 0x2) == 0x2) {
			if (animLength > 0) {
				this.setDirection(this.directionTo(actor));
				this.approach(actor, animLength);
			}
			else {
				this.attackCount = (byte)animLength;
			}
		}
		else if ((b & 0x4) == 0x4) {
			this.attackCount = 0;
		}
		this.attackDir = actor.attrs[14];
		this.setAction((short)6);
		this.applyStatusEffects(actor);
	}
	
	public final void applyStatusEffects(final Actor actor) {
		int n;
		for (n = this.statusActive.length - 1; n >= 0; --n) {
			if (this.statusActive[n]) {
				return;
			}
		}
		n = 0;
		for (byte b = 12; b <= 14 && n == 0; ++b) {
			if (Collision.rollPercent(actor.stats[b])) {
				final int n2;
				final int offsetX = actor.getStatusTime(n2 = b - 12);
				final int offsetY = actor.getStatusPower(n2);
				final int n3 = n2 + 3;
				short elementProb = 0;
				short elementElemD = 0;
				if (this.stats[12 + n3] >= 0) {
					elementProb = Item.randomRollTables[n3][this.stats[12 + n3]][2];
					elementElemD = Item.randomRollTables[n3][this.stats[12 + n3]][1];
				}
				final int min = offsetX - elementProb;
				final int max = offsetY - elementElemD;
				final int n4 = min;
				if (n4 <= 0) {
					continue;
				}
				this.startStatus((byte)n2, n4, (short)max);
				n = 1;
			}
		}
	}
	
	private final int getStatusTime(final int n) {
		if (this instanceof Player) {
			return ((Player)this).getWeaponStatusTime(n);
		}
		if (this.stats[18] >= 0) {
			switch (n) {
				case 0: {
					return (int)Item.randomRollTables[n][this.stats[18]][2];
				}
				case 1: {
					return (int)Item.randomRollTables[n][this.stats[18]][2];
				}
				case 2: {
					return (int)Item.randomRollTables[n][this.stats[18]][2];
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
	
	private final int getStatusPower(final int n) {
		if (this instanceof Player) {
			return ((Player)this).getWeaponStatusPower(n);
		}
		if (this.stats[18] >= 0) {
			switch (n) {
				case 0: {
					return (int)Item.randomRollTables[n][this.stats[18]][1];
				}
				case 1: {
					return (int)Item.randomRollTables[n][this.stats[18]][1];
				}
				case 2: {
					return (int)Item.randomRollTables[n][this.stats[18]][1];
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
	
	private final void startStatus(final byte b, final int n, final short n2) {
		this.statusActive[b] = true;
		this.statusTimers[b] = n * 1000 / 70;
		switch (b) {
			case 0: {
				this.statusSaved[b] = this.stats[2];
				this.stats[2] = (short)(this.stats[2] * (100 - n2) / 100);
				if (this.stats[2] <= 0) {
					this.stats[2] = 2;
					return;
				}
				break;
			}
			case 1: {
				this.statusSaved[b] = n2;
				break;
			}
			case 2: {
				this.statusSaved[b] = 0;
				this.setAction((short)0);
				return;
			}
		}
	}
	
	public final void endStatus(final byte b) {
		switch (b) {
			case 0: {
				this.stats[2] = this.statusSaved[b];
				break;
			}
		}
		this.statusActive[b] = false;
		this.statusTimers[b] = 0;
		this.statusSaved[b] = 0;
	}
	
	private final void tickStatus() {
		byte b = 0;
		while (b < this.statusActive.length) {
			if (this.statusActive[b]) {
				final int[] statusTimers = this.statusTimers;
				final byte b2 = b;
				--statusTimers[b2];
				if (this.statusTimers[b] <= 0) {
					this.endStatus(b);
				}
				if (this.statusTimers[b] % 14 == 0) {
					switch (b) {
						case 1: {
							this.changeHp(-this.statusSaved[b]);
							if (this.statusSaved[b] > 0) {
								this.addFloatText(this.statusSaved[b], null);
							}
							if (this.hasFlag(128)) {
								if (!(this instanceof Player)) {
									GameWorld.player.gainExpFrom(this);
								}
								this.setAction((short)8);
								this.statusTimers[b] = 0;
								this.endStatus(b);
								this.playAnimation();
								break;
							}
							break;
						}
					}
				}
			}
			++b;
		}
	}
	
	public final void drawStatusIcons(final Graphics graphics, final int n, final int n2) {
		for (byte index = 2; index >= 0; --index) {
			if (this.statusActive[index]) {
				final SpriteSet set;
				(set = animPacks[GameWorld.player.attrs[6]]).advanceCursor((short)statusAnims[index], this.statusAnimArgs[index]);
				set.drawCells(graphics, statusAnims[index], this.statusAnimArgs[index][0], n, n2, false);
			}
		}
	}
	
	// 80% of the damage above defence plus 20% of the raw attack.
	public final int applyDamage(final int n, final int n2) {
		final int n3 = 0;
		int n4;
		if ((n4 = (n - n2) * 80 / 100) < 0) {
			n4 = 0;
		}
		final int n5 = n4 + n * 20 / 100;
		this.changeHp(-n5);
		return n5;
	}
	
	public final boolean tryMove(final int n) {
		final short nextX = this.nextX = this.attrs[8];
		final short nextY = this.nextY = this.attrs[9];
		final byte a;
		final byte b = a = TileMap.getLayerCell((byte)1, nextX, nextY);
		TileMap.setLayerCell((byte)1, nextX, nextY, (byte)(-1));
		this.moveStep(n);
		boolean b2 = true;
		if (this.attrs[4] != 100) {
			b2 = (TileMap.collisionAt(this.nextX, this.nextY) == 0);
		}
		if (this instanceof Player && GameWorld.player != this && !Collision.pointInRect(this.nextX, this.nextY, GameWorld.worldBounds[0], GameWorld.worldBounds[1], GameWorld.worldBounds[2], GameWorld.worldBounds[3])) {
			b2 = false;
		}
		if (!b2) {
			this.nextX = this.attrs[8];
			this.nextY = this.attrs[9];
		}
		else {
			this.setPosition(this.nextX, this.nextY);
		}
		TileMap.setLayerCell((byte)1, nextX, nextY, a);
		return b2;
	}
	
	public final boolean tryMoveInArea(final int n, final int n2, final int n3, final int n4) {
		final short n5 = this.stats[2];
		this.stats[2] = (short)n2;
		final short nextX = this.nextX = this.attrs[8];
		final short nextY = this.nextY = this.attrs[9];
		final byte a;
		final byte b = a = TileMap.getLayerCell((byte)1, nextX, nextY);
		TileMap.setLayerCell((byte)1, nextX, nextY, (byte)(-1));
		this.moveStep(n);
		boolean b2 = true;
		final int n6 = n3 / TileMap.tileWidth() * TileMap.tileWidth();
		final int n7 = n4 / TileMap.tileHeight() * TileMap.tileHeight();
		if (Collision.pointInRect(nextX, nextY, n6, n7, n6 + TileMap.tileWidth(), n7 + TileMap.tileHeight()) && !Collision.pointInRect(this.nextX, this.nextY, n6, n7, n6 + TileMap.tileWidth(), n7 + TileMap.tileHeight())) {
			b2 = false;
		}
		if (this instanceof Player && GameWorld.player != this && !Collision.pointInRect(this.nextX, this.nextY, GameWorld.worldBounds[0], GameWorld.worldBounds[1], GameWorld.worldBounds[2], GameWorld.worldBounds[3])) {
			b2 = false;
		}
		if (!b2) {
			this.nextX = this.attrs[8];
			this.nextY = this.attrs[9];
		}
		else {
			this.setPosition(this.nextX, this.nextY);
		}
		TileMap.setLayerCell((byte)1, nextX, nextY, a);
		this.stats[2] = n5;
		return b2;
	}
	
	private final void moveStep(final int n) {
		final short n2 = this.stats[2];
		switch (n) {
			case 0: {
				if (this.nextX > n2) {
					this.nextX -= n2;
					break;
				}
				break;
			}
			case 1: {
				if (this.nextX < TileMap.getWidth() - n2) {
					this.nextX += n2;
					break;
				}
				break;
			}
			case 2: {
				if (this.nextY > n2) {
					this.nextY -= n2;
					break;
				}
				break;
			}
			case 3: {
				if (this.nextY < TileMap.getHeight() - n2) {
					this.nextY += n2;
					break;
				}
				break;
			}
		}
	}
	
	public final void addFloatText(final int n, String string) {
		if (string == null) {
			string = String.valueOf(-n);
		}
		int n2 = 0;
		if (this.floatTexts.size() > 0) {
			Integer.parseInt(((String[])this.floatTexts.elementAt(this.floatTexts.size() - 1))[1]);
			n2 = 0 - Fonts.fontHeight;
		}
		this.floatTexts.addElement(new String[] { string, String.valueOf(n2) });
	}
	
	public final void changeHp(final int n) {
		final short[] stats = this.stats;
		final int n2 = 4;
		stats[n2] += n;
		if (this.stats[4] <= 0) {
			this.setFlag(128);
		}
		this.clampStats();
	}
	
	public final void changeMp(final int n) {
		final short[] stats = this.stats;
		final int n2 = 6;
		stats[n2] += n;
		this.clampStats();
	}
	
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
	
	public void setAction(final short n) {
		this.attrs[3] = n;
		this.actionTimer = 0;
		this.refreshPose();
		if (n == 8) {
			this.setTimer((short)0);
		}
	}
	
	public final void setDirection(final short n) {
		this.attrs[14] = n;
		this.refreshPose();
	}
	
	public abstract void refreshPose();
	
	public final void setAnim(final short n) {
		this.attrs[7] = n;
		this.animState[1] = (this.animState[0] = 0);
	}
	
	public final boolean isIdle() {
		return this.animState[0] == 0 && this.animState[1] == 0;
	}
	
	public final void setPosition(final short n, final short n2) {
		this.attrs[8] = n;
		this.attrs[9] = n2;
	}
	
	public final void playAnimation() {
		if (this.statusActive[0] && (this.statusTimers[0] & 0x1) == 0x0 && this.attrs[3] != 8) {
			return;
		}
		final short n = this.attrs[6];
		final short n2 = this.attrs[7];
		if (n <= 0) {
			return;
		}
		if (n2 >= 0) {
			final SpriteSet set;
			if ((set = animPacks[n]) == null) {
				return;
			}
			set.advanceCursor(n2, this.animState);
		}
	}
	
	public final short directionTo(final Actor actor) {
		return directionFromDelta(actor.attrs[8] - this.attrs[8], actor.attrs[9] - this.attrs[9]);
	}
	
	public final byte getOppositeDirection() {
		return oppositeDir(this.attrs[14]);
	}
	
	public static final short directionFromDelta(final int n, final int n2) {
		final int angle = Collision.angleOf(n, n2);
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
	
	public static final byte oppositeDir(final int n) {
		switch (n) {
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
	
	public static final short dirToAngle(final int n) {
		switch (n) {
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
	
	public final short[] computeHitBox(final short n, final short n2, final short n3, final short n4, final short n5) {
		short[] frameVectors;
		if (((frameVectors = animPacks[n].getFrameVectors((byte)2, n2, n3))[0] != 0 || frameVectors[0] != frameVectors[2]) && this.attrs[14] == 1) {
			short n6;
			if ((n6 = (short)(frameVectors[0] + frameVectors[2])) < 0) {
				n6 = (short)(-n6);
			}
			final short n7 = 0;
			frameVectors[n7] += n6;
			final short n8 = 2;
			frameVectors[n8] += n6;
		}
		Collision.translateRect(frameVectors, n4, n5);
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
		final int nibble3 = animPacks[this.attrs[6]].getNibble3(this.attrs[7], this.animState[0]);
		return this.animState[1] == 0 && nibble3 != 0;
	}
	
	public final void attackForward() {
		final short animCount;
		if ((animCount = (short)this.getAnimCount()) != 0) {
			final short saved = this.stats[2];
			this.stats[2] = animCount;
			this.tryMove(this.attrs[14]);
			this.stats[2] = saved;
		}
	}
	
	public final void attackAlt() {
		final short animCount;
		if ((animCount = (short)this.getAnimCount()) != 0) {
			final short saved = this.stats[2];
			this.stats[2] = animCount;
			this.tryMove(this.attackDir);
			this.stats[2] = saved;
		}
	}
	
	public final void moveByAnim() {
		final short animCount;
		if ((animCount = (short)this.getAnimCount()) != 0) {
			this.moveByAngle(animCount);
		}
	}
	
	public final void approach(final Actor actor, final int n) {
		this.attackCount = (byte)n;
		this.setAimAngle(actor.attrs[8], actor.attrs[9], true);
	}
	
	public final void setAimAngle(final int n, final int n2, final boolean b) {
		final int n3 = this.attrs[9] - n2;
		this.aimAngle = Collision.angleOf(this.attrs[8] - n, n3);
	}
	
	public final boolean moveByAngle(final int n) {
		final int e = Collision.scaleY(n, this.aimAngle);
		final int d = Collision.scaleX(n, this.aimAngle);
		boolean b = true;
		final short nextX = this.nextX = this.attrs[8];
		final short nextY = this.nextY = this.attrs[9];
		final byte a;
		final byte b2 = a = TileMap.getLayerCell((byte)1, nextX, nextY);
		TileMap.setLayerCell((byte)1, nextX, nextY, (byte)(-1));
		this.nextX += d;
		this.nextY += e;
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
				b = false;
			}
		}
		else if (TileMap.collisionAt(this.nextX, this.nextY) != 0) {
			b = false;
		}
		if (b) {
			this.attrs[8] = this.nextX;
			this.attrs[9] = this.nextY;
		}
		TileMap.setLayerCell((byte)1, nextX, nextY, b2);
		return b;
	}
	
	public final void setPatrol(final short n, final short n2, final short n3, final boolean b) {
		this.patrolX = n;
		this.patrolY = n2;
		this.patrolAction = n3;
		this.stuckCount = 0;
		this.setFlag(64);
		this.setAction((short)4);
		if (b) {
			this.setFlag(512);
			++Actor.aggroCount;
		}
	}
	
	public final void returnHome() {
		int n = 1;
		if (this.attrs[8] < this.patrolX) {
			n = 1;
		}
		else if (this.attrs[8] > this.patrolX) {
			n = 0;
		}
		else if (this.attrs[9] < this.patrolY) {
			n = 3;
		}
		else if (this.attrs[9] > this.patrolY) {
			n = 2;
		}
		if (n != this.attrs[14]) {
			this.setDirection((short)n);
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
	
	private final void stepToward(final short n) {
		final short nextX = this.nextX = this.attrs[8];
		final short nextY = this.nextY = this.attrs[9];
		final byte a;
		final byte b = a = TileMap.getLayerCell((byte)1, nextX, nextY);
		TileMap.setLayerCell((byte)1, nextX, nextY, (byte)(-1));
		this.moveStep(n);
		switch (n) {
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
		TileMap.setLayerCell((byte)1, nextX, nextY, b);
	}
	
	public static final int calcWeight(final int n, final int n2) {
		int n3 = 0;
		final SpriteSet animPack;
		final byte b = (animPack = animPacks[n]).tileFlags[n2];
		for (int i = 0; i < b; ++i) {
			n3 += (animPack.edges[animPack.tileStart[n2] + (i << 1)] >> 10 & 0x1F) * animPack.getNibble2(n2, i);
		}
		return n3;
	}
	
	public static final int[] findClearTile(final int n, final int n2, final int n3, final int n4) {
		int n5 = -1;
		int n6 = -1;
		final short n7 = 0;
		final short n8 = 0;
		final int d = TileMap.tileWidth();
		final int e = TileMap.tileHeight();
		byte[] array = null;
		switch (n) {
			case 0: {
				array = new byte[n2 / d - (n2 - n4) / d + 1];
				array[0] = 0;
				for (int i = 1; i < array.length; ++i) {
					array[i] = TileMap.collisionAt((n2 / d - i) * d, n3);
				}
				break;
			}
			case 1: {
				final int sum = n2 + n4;
				array = new byte[sum / d - n2 / d + 1];
				array[0] = 0;
				for (int j = 1; j < array.length; ++j) {
					array[j] = TileMap.collisionAt((n2 / d + j) * d, n3);
				}
				break;
			}
			case 2: {
				array = new byte[n3 / e - (n3 - n4) / e + 1];
				array[0] = 0;
				for (int k = 1; k < array.length; ++k) {
					array[k] = TileMap.collisionAt(n2, (n3 / e - k) * e);
				}
				break;
			}
			case 3: {
				final int sum = n3 + n4;
				array = new byte[sum / e - n3 / e + 1];
				array[0] = 0;
				for (int l = 1; l < array.length; ++l) {
					array[l] = TileMap.collisionAt(n2, (n3 / e + l) * e);
				}
				break;
			}
		}
		int b = 0;
		for (int n9 = 0; n9 < array.length; ++n9) {
			if ((array[n9] & 0x1) != 0x1) {
				b = n9;
			}
			if ((array[n9] & 0x2) == 0x2) {
				break;
			}
		}
		switch (n) {
			case 0: {
				n5 = (n2 / d - b) * d;
				n6 = n3;
				break;
			}
			case 1: {
				n5 = (n2 / d + b) * d;
				n6 = n3;
				break;
			}
			case 2: {
				n5 = n2;
				n6 = (n3 / e - b) * e;
				break;
			}
			case 3: {
				n5 = n2;
				n6 = (n3 / e + b) * e;
				break;
			}
		}
		return new int[] { n5, n6 };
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
		colorPalette = new int[] { 16777215, 65331, 52479, 13408512, 16763904, 16448770 };
		statusAnims = new byte[] { 63, 62, 64 };
		final short[] dirAngles = new short[] { 128, 0, 192, 64 };
	}
	
	public Actor() {
		this.targetId = -1;
		this.animState = new short[2];
		this.bounds = new short[4];
		this.floatTexts = new Vector();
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
