/*
 * Enemy actor with four behaviour variants chosen by kind 0 to 3. refreshPose picks the animation
 * from one of four tables using the current action and facing. The on* handlers move between
 * actions with setAction and are mostly triggered when the player's position lies inside the
 * enemy's rectangle. posX/posY hold a second object's position for kinds 2 and 3, which paint
 * draws over the body. attackCooldown is reloaded from stats[22] after an attack and counted down
 * in update, and kinds 1 and 2 wait for it to reach zero before acting again.
 */
import javax.microedition.lcdui.Graphics;

public final class Enemy extends Actor {

	public static final short[][] damageTable = new short[][] { { 0, 0, 0, 0 },
			{ 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
			{ 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, };
	public static final short[][] stunTable = new short[][] { { 0, 0, 0, 0 },
			{ 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
			{ 1, 1, 1, 1 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, };

	public static final short[][] defenseTable = new short[][] { { 0, 0, 0, 0 },
			{ 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
			{ 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, };

	public static final short[][] attackTable = new short[][] { { 0, 0, 0, 0 },
			{ 0, 0, 0, 0 }, { 3, 3, 3, 3 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
			{ 2, 2, 2, 2 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 3, 3, 3, 3 }, };

	private int kind;
	private int idleTimer;
	private int attackCooldown;
	private int aiTimer;
	private int aiInterval = 75;
	private int posX;
	private int posY;
	private int velocityY;

	public Enemy(int kind) {
		this.kind = kind;
	}

	public final void initState() {
		stats = new short[23];
		attrs[14] = attrs[14];
		// stats[2] is the per-call vertical step used by onRun and by the kind 2 branch of onFall;
		// stats[22] is the 20-tick cooldown reloaded after an attack.
		stats[2] = attrs[15];
		stats[8] = attrs[20];
		stats[21] = attrs[22];
		stats[22] = 20;
	}

	public final void refreshPose() {
		// Column index is (offset << 2) + facing, so offset picks a block of four facings. With
		// action 2, offset 0 and facing 1, kind 3 reads attackTable[2][1] = 3.
		byte offset = 0;
		switch (attrs[3]) {
		case 5:
			offset = prevState;
			break;
		default:
			break;
		}
		switch (kind) {
		case 0:
			super.setAnim(damageTable[attrs[3]][(offset << 2) + attrs[14]]);
			break;
		case 1:
			super.setAnim(stunTable[attrs[3]][(offset << 2) + attrs[14]]);
			break;
		case 2:
			super.setAnim(defenseTable[attrs[3]][(offset << 2) + attrs[14]]);
			break;
		case 3:
			super.setAnim(attackTable[attrs[3]][(offset << 2) + attrs[14]]);
			break;
		default:
			break;
		}
	}

	public final boolean update() {
		// Counts down before the base update so a cooldown of 20 clears after 20 calls.
		if (attackCooldown > 0) {
			attackCooldown--;
		}
		if (super.update()) {
			return true;
		}
		return false;
	}

	public final void onIdle() {
		switch (kind) {
		case 0:
			// All four kinds react only while the player's point is inside this enemy's rectangle.
			if (isInvincible()) {
				setFlag(16);
				setAction((short) 5);
			}
			break;
		case 2:
			if (isInvincible() && attackCooldown == 0) {
				posX = attrs[8];
				posY = attrs[9];
				setAction((short) 5);
			}
			break;
		case 1:
			if (isInvincible() && attackCooldown == 0) {
				posX = attrs[8];
				posY = attrs[9];
				setAction((short) 5);
			}
			break;
		case 3:
			if (isInvincible()) {
				posX = attrs[8];
				// Kind 3 drops its object from 10 pixels above the camera's top edge, at the
				// enemy's x.
				posY = GameWorld.cameraY - 10;
				velocityY = 0;
				setAction((short) 1);
			}
			break;
		default:
			break;
		}
	}

	public final void onRun() {
		posY += stats[2];
		// velocityY grows by 2 per call, so after the constant stats[2] step the extra offsets are
		// 0, 2, 4, ….
		posY += velocityY;
		velocityY += 2;
		// Once the object passes the enemy's own y, the action switches to 5.
		if (posY > attrs[9]) {
			setAction((short) 5);
		}
	}

	public final void onFall() {
		if (kind == 2) {
			posY += stats[2];
			// Kind 2's object hits the player when its box at posX/posY overlaps the player's
			// animation box. It is also discarded once its point leaves the enemy rectangle. Both
			// cases return to action 0 with a fresh cooldown.
			if (Collision.hitsBox(computeHitBox(attrs[6], (short) 1,
					(short) 0, (short) posX, (short) posY), GameWorld.player.getAnimBox())) {
				GameWorld.player.attack(this);
				setAction((short) 0);
				attackCooldown = stats[22];
			} else if (!Collision.pointInRect(posX, posY, getRect()[0],
					getRect()[1], getRect()[2], getRect()[3])) {
				setAction((short) 0);
				attackCooldown = stats[22];
			}
			return;
		}
		if (kind == 0) {
			if (!tryMove(attrs[14])) {
				setDirection(getOppositeDirection());
			}
			// Post-increment compares the old value, so with aiInterval 75 action 8 fires on the
			// 77th call.
			if (aiTimer++ > aiInterval) {
				setAction((short) 8);
				aiTimer = 0;
			}
		}
		// hitsOtherEntity is only evaluated when the animation is finished on a hit frame, so
		// party members are attacked only then.
		if (isAnimFinished() && isAnimHit() && !hitsOtherEntity()) {
			animState[1] += getAnimSpan();
		}
		if (isIdle()) {
			switch (kind) {
			case 1:
				setAction((short) 0);
				attackCooldown = stats[22];
				break;
			case 3:
				setAction((short) 2);
				break;
			default:
				break;
			}
		}
	}

	public final void onJump() {
		// Kind 3 stays in this action until the seventh call, then returns to action 0.
		if (kind == 3 && idleTimer++ > 5) {
			setAction((short) 0);
			idleTimer = 0;
		}
	}

	public final byte[][] getFrameTable() {
		// A new pair of arrays is built on every call; the second list is always empty.
		return new byte[][] { Actor.allowedAnims, new byte[0] };
	}

	public final void paint(Graphics graphics, int px, int py) {
		switch (kind) {
		case 0:
		case 1:
			super.paint(graphics, px, py);
			break;
		case 3:
			super.paint(graphics, px, py);
			if (attrs[3] == 1) {
				// The overlay uses animation 1 of this enemy's pack, and flips when facing is 1.
				Actor.animPacks[attrs[6]].draw(graphics, 1, animState[0], posX
						- GameWorld.cameraX, posY - GameWorld.cameraY, attrs[14] == 1);
			}
			break;
		case 2:
			super.paint(graphics, px, py);
			if (attrs[3] == 5) {
				Actor.animPacks[attrs[6]].draw(graphics, 1, 0, posX - GameWorld.cameraX,
						posY - GameWorld.cameraY, attrs[14] == 1);
			}
			break;
		default:
			break;
		}
	}

	public final boolean hitsOtherEntity() {
		int hit = 0;
		// The loop does not stop at the first hit, so every overlapping party member is attacked.
		// The result is true if any attack returned true.
		for (int j = 0; j < GameWorld.party.length; j++) {
			if (Collision.hitsBox(getHitBox(), GameWorld.party[j].getAnimBox())
					&& GameWorld.party[j].attack(this)) {
				hit = 1;
			}
		}
		if (hit == 1) {
			return true;
		}
		return false;
	}

	public final boolean isInvincible() {
		short[] hb = getRect();
		return Collision.pointInRect(GameWorld.player.attrs[8], GameWorld.player.attrs[9], hb[0], hb[1],
				hb[2], hb[3]);
	}
}
