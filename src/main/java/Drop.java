/*
 * Creates pickups in free world-actor slots and lets the player collect them by standing within
 * one tile. create chooses one of three kinds: a rolled item, a consumable named by
 * Item.rollDrop's output vector, or a gold amount. update runs the pickup, shows floating text on
 * success, warns once when pickup fails, and removes the drop after it is collected or its
 * lifetime runs out.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Drop extends Actor {
	private int kind;

	private Item item;

	private short itemId;

	/**
	 * Counts down once per update; with 10000 the drop is removed on the 10002nd update, when the
	 * post-decremented value is -1.
	 */
	private int lifetime = 10000;

	/**
	 * Makes the full-inventory warning appear only once per drop.
	 */
	private boolean warnPending;

	private static final short[] defaultStats;

	static {
		defaultStats = new short[15];
		
		defaultStats[4] = 0;
		defaultStats[5] = -1;
		defaultStats[6] = (short)GameWorld.spawnDefaults[4];
		defaultStats[7] = 0;
		defaultStats[8] = 0;
		defaultStats[9] = 0;
	}

	public static final Drop create(byte type, int value) {
		int slot;
		// Returns null without allocating when the world actor table has no free slot.
		if ((slot = GameWorld.findFreeSlot()) == -1)
			return null;
		Vector v = null;
		Drop temp;
		temp = new Drop();
		// Registers the drop in the world table before its kind is known, so each failing path
		// must clear this slot again.
		GameWorld.actors[slot] = temp;
		temp.attrs = new short[15];
		temp.attrs[0] = 4;
		temp.attrs[1] = (short)slot;
		temp.attrs[4] = 0;
		temp.attrs[5] = -1;
		temp.attrs[6] = (short)GameWorld.spawnDefaults[4];
		temp.attrs[7] = 0;
		temp.attrs[8] = 0;
		temp.attrs[9] = 0;
		temp.setFlag(8);
		temp.setFlag(16);
		temp.warnPending = true;
		switch (type) {
		case -1:
			v = new Vector();
			temp.item = Item.rollDrop(value, v);
			// A non-empty vector means the roll produced a consumable; its first element is parsed
			// as the consumable id.
			if (v.size() > 0) {
				temp.itemId = (short)Integer.parseInt((String)v.elementAt(0));
				temp.attrs[7] = 12;
				temp.kind = 1;
			} else {
				if (temp.item != null) {
					// Rolls again without a vector and keeps that second result; its type id 0..3
					// picks display frame 8..11.
					temp.item = Item.rollDrop(value, null);
					switch (temp.item.getTypeId()) {
					case 0:
						temp.attrs[7] = 8;
						break;
					case 1:
						temp.attrs[7] = 9;
						break;
					case 2:
						temp.attrs[7] = 10;
						break;
					case 3:
						temp.attrs[7] = 11;
						break;
					}
					temp.kind = 0;
					break;
				}
				// Neither a consumable nor an item was rolled, so the reserved slot is released
				// and no drop is created.
				GameWorld.actors[slot] = null;
				return null;
			}
			break;
		case 2:
			// For gold drops the value is the amount, kept in itemId and passed to addGold on
			// pickup.
			temp.itemId = (short)value;
			temp.attrs[7] = 13;
			temp.kind = 2;
			break;
		}
		return temp;
	}

	public final boolean update() {
		boolean remove = false;
		boolean picked = false;
		// Pickup needs the player to be less than one tile away on both axes.
		if (Math.abs(getPlayer().attrs[8]
				- this.attrs[8]) < TileMap.tileWidth()
				&& Math.abs(getPlayer().attrs[9]
						- this.attrs[9]) < TileMap.tileHeight()) {
			switch (this.kind) {
			case 0:
				if (picked = getPlayer().addItem(this.item))
					getPlayer().addFloatText(0, this.item.name);
				break;
			case 1:
				if (picked = getPlayer().addSkillCount(this.itemId, 1))
					getPlayer().addFloatText(0,
							Item.consumableInfo[this.itemId][0]);
				break;
			case 2:
				if (picked = getPlayer().addGold(this.itemId))
					getPlayer().addFloatText(0, "金钱" + this.itemId);
				break;
			}
			if (!picked && this.warnPending) {
				GameWorld.player.addFloatText(0, "装备栏已满！");
				this.warnPending = false;
			} else if (picked) {
				remove = true;
			}
		}
		if (this.lifetime-- < 0)
			remove = true;
		if (remove)
			GameWorld.actors[this.attrs[1]] = null;
		// Always reports true; removal is done by clearing the drop's slot in GameWorld.actors.
		return true;
	}

	public final Player getPlayer() {
		return GameWorld.player;
	}

	public final byte[][] getFrameTable() {
		return null;
	}

	public final void initState() {
	}

	public final void refreshPose() {
	}

	public final void paint(Graphics g, int x, int y) {
		super.paint(g, x, y);
	}
}
