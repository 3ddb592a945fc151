/**
 * Handles a stationary actor in one of two modes: mode 0 is set off when the player stands within
 * one tile, faces it and presses the key with mask 16384, while mode 1 is triggered by being
 * attacked. Both modes enter action 8, and leaving the knockback state can spawn item and gold
 * drops through Drop.create. Frames are chosen only by action and facing, from one of two small
 * tables.
 */
public final class Trap extends Actor {
	private int mode;

	public final void initState() {
		this.stats = new short[21];
		
	}

	public Trap(int mode) {
		this.mode = mode;
	}

	public final void refreshPose() {
		switch (this.mode) {
		case 0:
			super.setAnim(frameTableA[this.attrs[3]][this.attrs[14]]);
			return;
		case 1:
			super.setAnim(frameTableB[this.attrs[3]][this.attrs[14]]);
			return;
		}
	}

	public final void onIdle() {
		if (this.mode == 0) {
			// Goes on only when the player faces back toward the trap, for example when the trap
			// lies in direction 2 from the player and the player faces 3; any other pair of
			// directions returns.
			short dir = directionTo(getPlayer());
			short playerDir = getPlayer().attrs[14];
			if ((dir != 2 || playerDir != 3) && (dir != 3 || playerDir != 2)
					&& (dir != 1 || playerDir != 0)
					&& (dir != 0 || playerDir != 1))
				return;
			int dx = Math.abs(this.attrs[8] - getPlayer().attrs[8]);
			int dy = Math.abs(this.attrs[9] - getPlayer().attrs[9]);
			if (dx > TileMap.tileWidth() || dy > TileMap.tileHeight())
				return;
			// The key state is reset once it is consumed, so the same press cannot set the trap
			// off twice; action 8 then gets a 50-tick timer.
			if (KeyInput.isPressed(16384)) {
				KeyInput.reset();
				setAction((short)8);
				setTimer((short) 50);
			} else {
				return;
			}
		}
	}

	public final void onKnockback() {
		this.actionTimer++;
		if (isIdle()) {
			int px = this.attrs[8] / TileMap.tileWidth()
					* TileMap.tileWidth() + 1;
			int py = this.attrs[9] / TileMap.tileHeight()
					* TileMap.tileHeight() + 1;
			int px2 = px + TileMap.tileWidth() - 2;
			int py2 = py + TileMap.tileHeight() - 2;
			// Both drops use the attrs[15] chance, rolled separately; the item needs attrs[16] >=
			// 0 and the gold needs attrs[17] > 0.
			if (Collision.rollPercent(this.attrs[15])
					&& this.attrs[16] >= 0) {
				Drop itemDrop;
				itemDrop = Drop.create((byte)-1, this.attrs[16]);
				if (itemDrop != null)
					itemDrop.setPosition((short)px, (short)py);
			}
			if (Collision.rollPercent(this.attrs[15])
					&& this.attrs[17] > 0) {
				Drop goldDrop;
				goldDrop = Drop.create((byte)2, this.attrs[17]);
				if (goldDrop != null)
					goldDrop.setPosition((short)px2, (short)py2);
			}
		}
		// Mode 0 goes to action 2 instead of running the base knockback handling.
		if (this.mode == 0)
			setAction((short)2);
		else
			super.onKnockback();
	}
	public final boolean attack(Actor attacker) {
		// Mode 0 cannot be hit, and mode 1 ignores hits while already in action 8.
		if (this.mode == 0)
			return false;
		if (this.attrs[3] == 8)
			return false;
		setAction((short)8);
		return true;
	}

	public final Actor getPlayer() {
		return GameWorld.player;
	}

	public final byte[][] getFrameTable() {
		byte[][] frames = new byte[][] { allowedAnims,
				new byte[0] };
		return frames;
	}
	/**
	 * Rows are action codes and columns are facings; empty rows are actions this mode has no
	 * frames for.
	 */
	public static final short[][] frameTableA = new short[][] { { 0, 0, 0, 0 },
			new short[0], { 1, 1, 1, 1 }, { 1, 1, 1, 1 }, new short[0],
			new short[0], new short[0], new short[0], { 1, 1, 1, 1 } };

	public static final short[][] frameTableB = new short[][] { { 0, 0, 0, 0 },
			new short[0], new short[0], new short[0], new short[0],
			new short[0], new short[0], new short[0], { 1, 1, 1, 1 } };
}
