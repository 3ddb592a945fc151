/*
 * Runs a fixed pool of 40 projectiles that move each frame, hit party members or actors, and can
 * play an end animation before their slot is freed. fire claims a free slot and fills its state
 * array, updateEffects moves and tests every live bullet, and finish or destroy retire it. While a
 * bullet lives, its slot index is written into map layer 3 at its position, and that cell is
 * cleared when it moves or is destroyed. minSlot and activeCount are shared by these paths, so
 * slots are claimed only through fire and released only through destroy.
 */
import javax.microedition.lcdui.Graphics;

public final class Bullet {
	/**
	 * Per-bullet record: [0] slot index or -1 when free, [1] phase (0 flying, 1 ending), [2]
	 * behaviour flags, [3] anim pack, [4] current anim, [5] end anim or -1, [6],[7] position, [8]
	 * speed, [9] acceleration, [10],[11] per-frame step, [12],[13] step change per frame,
	 * [14],[15] heading angle.
	 */
	public int[] state = new int[18];

	private Actor owner;

	/**
	 * Animation cursor pair that advanceCursor moves each frame; draw uses entry 0 as the frame,
	 * and isStopped treats both being zero as a stopped animation.
	 */
	public short[] velocity = new short[2];

	public static Bullet[] pool = new Bullet[40];

	/**
	 * Lowest slot that may be free: every slot below it is in use, so fire can start its search
	 * here.
	 */
	private static int minSlot = 0;

	public static int activeCount = 0;

	static {
		for (int i = 0; i < 40; i++) {
			pool[i] = new Bullet();
			// Marks every slot free at class load, since fire treats a negative state[0] as free.
			pool[i].state[0] = -1;
		}
	}

	/**
	 * Destroys every live bullet, which clears each one's layer-3 cell and returns its slot to the
	 * pool.
	 */
	public static final void updateAll() {
		for (int i = 0; i < 40; i++) {
			if (pool[i].state[0] >= 0)
				pool[i].destroy();
		}
	}

	// Starts a bullet from the pool: pack/anim drawn, flying from (x, y) at speed along angle.
	public static final Bullet fire(Actor owner, int pack, int anim, int x, int y, int angle, int speed, int flags) {
		// Takes the first free slot at or after minSlot and returns null when slots minSlot..39
		// are all busy; the new bullet starts with zero acceleration and its step set to speed
		// split along angle.
		for (int i = minSlot; i < 40; i++) {
			if (pool[i].state[0] < 0) {
				Bullet b = pool[i];
				int[] s = b.state;
				b.owner = owner;
				s[0] = i;
				s[1] = 0;
				s[2] = flags;
				s[3] = pack;
				s[4] = anim;
				s[5] = -1;
				s[6] = x;
				s[7] = y;
				s[8] = speed;
				s[9] = 0;
				s[10] = Collision.scaleX(speed, angle);
				s[11] = Collision.scaleY(speed, angle);
				s[12] = s[13] = 0;
				s[14] = s[15] = angle;
				b.velocity[0] = b.velocity[1] = 0;
				activeCount++;
				// Slot i is now taken and every slot before it was already taken, so the next
				// search can start at i + 1.
				minSlot = i + 1;
				return b;
			}
		}
		return null;
	}

	public final void finish() {
		// With no end animation the slot is freed at once; otherwise the bullet switches to that
		// animation in phase 1, and updateEffects frees it only when its cursor stops.
		if (this.state[5] == -1) {
			destroy();
			return;
		}
		this.state[4] = this.state[5];
		this.state[1] = 1;
	}

	private void destroy() {
		// Pulls minSlot down to this slot so the next fire call finds it.
		if (this.state[0] < minSlot) {
			minSlot = this.state[0];
			if (this.state[0] < 0)
				System.out.println("destroy(): error!");
		}
		this.state[0] = -1;
		this.owner = null;
		activeCount--;
		// Clears the layer-3 cell that marked this bullet's last position.
		TileMap.setLayerCell((byte)3, this.state[6], this.state[7], (byte) 0);
	}

	private boolean isStopped() {
		if (this.velocity[0] == 0 && this.velocity[1] == 0)
			return true;
		return false;
	}

	private void advance() {
		SpriteSet pack = Actor.animPacks[this.state[3]];
		pack.advanceCursor((short)this.state[4], this.velocity);
	}

	public final void draw(Graphics g, int x, int y) {
		SpriteSet pack = Actor.animPacks[this.state[3]];
		pack.draw(g, this.state[4], this.velocity[0], x, y,
				(this.state[2] & 0x20) == 32);
	}

	public static final void updateEffects() {
		boolean destroy = false;
		// Walks slots from 39 down to 0, advancing each live bullet's animation before doing
		// anything else.
		for (int i = 39; i >= 0; i--) {
			if (pool[i].state[0] < 0)
				continue;
			destroy = false;
			pool[i].advance();
			// A bullet in its end animation no longer moves or hits; it is only freed once the
			// animation stops.
			if (pool[i].state[1] == 1) {
				if (pool[i].isStopped())
					pool[i].destroy();
				continue;
			}

			// Hit box comes from vector set 2 of the current frame, shifted to the bullet's world
			// position.
			short[] box = Actor.animPacks[pool[i].state[3]].getFrameVectors(
					(byte)2, pool[i].state[4],
					pool[i].velocity[0]);
			Collision.translateRect(box, pool[i].state[6], pool[i].state[7]);
			// Flag 4 tests every party member without breaking, so one bullet can hit several
			// members in the same frame; flag 0x40 lets it stay alive after a hit.
			if ((pool[i].state[2] & 4) == 4)
				for (int j = 0; j < GameWorld.party.length; j++) {
					if (Collision.hitsBox(box,
							GameWorld.party[j].getAnimBox()))
						if (GameWorld.party[j].attack(pool[i].owner))
							if ((pool[i].state[2] & 0x40) != 64)
								destroy = true;
				}
			// Flags 8 or 16 test world actors, but only those lacking flag 128 whose class has bit
			// 1 set; a non-piercing bullet stops at the first accepted hit.
			if ((pool[i].state[2] & 8) == 8
					|| (pool[i].state[2] & 0x10) == 16) {
				Actor actor = null;
				for (int j = 0; j < GameWorld.actorCount; j++) {
					if ((actor = GameWorld.actors[GameWorld.actorIds[j]]) != null
							&& (!actor.hasFlag(128) || !actor
									.hasFlag(256))
							&& (GameWorld.classFlags[actor.attrs[0]] & 1) == 1)
						if (!actor.hasFlag(128)) {
							if (Collision.hitsBox(box, actor.getAnimBox())) {
								if(actor.attack(pool[i].owner))
									if ((pool[i].state[2] & 0x40) != 64) {
										destroy = true;
										break;
									}
							}
						}
				}
			}
			// A bullet with flag 0x40 survives hits, so it is retired when its animation stops
			// instead.
			if ((pool[i].state[2] & 0x40) == 64 && pool[i].isStopped())
				destroy = true;
			if (!destroy) {
				// homing: turn the speed and acceleration toward the player
				if ((pool[i].state[2] & 0x100) == 256) {
					// Flag 0x100 re-aims the bullet at the player every frame, rebuilding both the
					// step and its per-frame change from state[8] and state[9] along the new
					// angle.
					int angle = Collision.angleOf(
							GameWorld.player.attrs[8]
									- pool[i].state[6],
							GameWorld.player.attrs[9]
									- pool[i].state[7]);
					pool[i].state[14] = (pool[i].state[15] = angle);
					int accel = pool[i].state[9];
					int speed = pool[i].state[8];
					pool[i].state[12] = Collision.scaleX(accel, angle);
					pool[i].state[13] = Collision.scaleY(accel, angle);
					pool[i].state[10] = Collision.scaleX(speed, angle);
					pool[i].state[11] = Collision
							.scaleY(speed, angle);
				}
				int x = pool[i].state[6];
				int y = pool[i].state[7];
				// The move uses the step from before this frame's change is added, so acceleration
				// first shows up on the next frame.
				int nextX = x + pool[i].state[10];
				int nextY = y + pool[i].state[11];
				pool[i].state[10] += pool[i].state[12];
				pool[i].state[11] += pool[i].state[13];

				// Leaving worldBounds, or hitting a blocked tile without flag 1, ends the bullet
				// through finish.
				if (Collision.pointInRect(nextX, nextY, GameWorld.worldBounds[0],
						GameWorld.worldBounds[1], GameWorld.worldBounds[2],
						GameWorld.worldBounds[3])) {
					// Flag 1 moves through any tile; flag 2 moves only onto tiles whose flags are
					// 0.
					if ((pool[i].state[2] & 0x1) == 1
							|| ((pool[i].state[2] & 0x2) == 2 && TileMap
									.getTileFlags(nextX, nextY) == 0)) {
						TileMap.setLayerCell((byte)3, pool[i].state[6],
								pool[i].state[7], (byte) 0);
						pool[i].state[6] = nextX;
						pool[i].state[7] = nextY;
						TileMap.setLayerCell((byte)3, pool[i].state[6],
								pool[i].state[7], (byte)(-127 + pool[i].state[0]));
						continue;
					}
					pool[i].finish();
					continue;
				}
				pool[i].finish();
				continue;
			}
			pool[i].finish();
		}
	}
}
