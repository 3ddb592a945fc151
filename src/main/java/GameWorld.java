import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// The game's core: the Canvas, its 70 ms tick, the scene with its actors, scripts and saves.
public final class GameWorld extends Canvas implements Runnable {

	public static Player player;
	public static Actor[] party = new Actor[1];
	public static Actor[] actors = new Actor[64];
	public static int[] actorIds = new int[64];
	public static int actorCount;
	public static Interactable activeArea;
	public static short[] worldBounds = new short[4];
	public static int cameraX;
	public static int cameraY;
	public static int tick;
	public static int trackFrame;
	public static int sceneIndex;
	public static short[] currentScript;
	public static int scriptStep;
	public static boolean showHealthBars;
	public static int modeIndex;
	public static boolean minimapHidden;
	public static int minimapX;
	public static int minimapY;
	public static Image smallDigits;
	public static Image largeDigits;
	public static boolean[] saveSlotExists = new boolean[2];
	public static byte[][] saveSlotData = new byte[2][];
	public static final String[] aboutTexts = {
		"示例-中国地区发行商&网址：&www.publisher.example&客服电话：&000-00000000-000&客服邮箱：&support@publisher.example"
	};

	private static boolean running;
	private static boolean inMenu;
	private static int releasedKeys;
	private static int titleTicks;
	private static int playTicks;
	private static int shakeAmount;
	private static int shakeTicks;
	private static int[] viewport = {0, 0, 240, 320};
	private static Actor trackActor;
	private static DataInputStream loaded;
	private static final byte[] taskStates = new byte[Item.storyTexts.length / 2];
	private static final short[][] effectStates = new short[8][];
	// Sprite.TRANS_* for the game's transform codes 0-7 (1/3 rotate 90/270, 4 mirrors, 2/5 turn 180)
	private static final int[] TRANSFORMS = {0, 5, 3, 6, 2, 1, 4, 7};
	private static final int EFFECT_PACK = 5;

	public GameWorld() {
		setFullScreenMode(true);
		try {
			GameMenu.init();
			GameMenu.loadImages();
			DataInputStream in = openResource("anims.bin");
			Actor.animPacks = new SpriteSet[in.readByte()];
			for (int i = 0; i < Actor.animPacks.length; i++) {
				Actor.animPacks[i] = SpriteSet.load(in);
			}
			in.close();
			smallDigits = Image.createImage(in = openResource("digits_s.png"));
			in.close();
			largeDigits = Image.createImage(in = openResource("digits_l.png"));
			in.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		KeyInput.reset();
		openMenu(0);
	}

	protected final void showNotify() {
		// Starts the game thread only once per running period. After shutdown, the next showNotify
		// starts a fresh one.
		if (!running) {
			running = true;
			new Thread(this).start();
		}
	}

	/**
	 * Runs at most one tick every 70 ms. A tick that overruns still sleeps 1 ms, so the thread
	 * always yields before the next tick.
	 */
	public final void run() {
		while (running) {
			long start = System.currentTimeMillis();
			step();
			repaint();
			// Blocks until paint has finished, so a frame is never drawn while the next step runs.
			serviceRepaints();
			long left = 70 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(left > 0 ? left : 1);
			} catch (InterruptedException ex) {
			}
		}
	}

	public static final void shutdown() {
		// The loop ends after the current tick finishes.
		running = false;
	}

	public static final void exitGame() {
		CMIDlet midlet = CMIDlet.instance;
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	// One tick: keys first, then the open screen or the scene.
	public static final synchronized void step() {
		tick++;
		synchronized (KeyInput.class) {
			// The pending releases are cleared only after update runs. A key pressed and released
			// between two ticks is therefore still in lastKey for this update and is not lost.
			KeyInput.update();
			KeyInput.lastKey &= ~releasedKeys;
			releasedKeys = 0;
		}
		if (inMenu) {
			GameMenu.redrawCurrent();
		} else if (player != null) {
			updatePlay();
		}
	}

	protected final void keyPressed(int keyCode) {
		int mask = KeyInput.keyToMask(toGameKey(keyCode));
		synchronized (KeyInput.class) {
			KeyInput.lastKey |= mask;
			// A new press cancels a release seen earlier in the same tick, so press, release,
			// press leaves the key down.
			releasedKeys &= ~mask;
		}
	}

	protected final void keyReleased(int keyCode) {
		synchronized (KeyInput.class) {
			// Only records the release. The bit leaves lastKey at the next step, after
			// KeyInput.update.
			releasedKeys |= KeyInput.keyToMask(toGameKey(keyCode));
		}
	}

	private int toGameKey(int keyCode) {
		// Digits 48-57, '*' (42) and '#' (35) pass through unchanged. The soft keys -6 and -7
		// become 6 and 7, which cannot collide with the digit codes.
		if (keyCode >= 48 && keyCode <= 57 || keyCode == 42 || keyCode == 35) {
			return keyCode;
		}
		if (keyCode == -6 || keyCode == -7) {
			return -keyCode;
		}
		switch (getGameAction(keyCode)) {
			case UP: return 1;
			case DOWN: return 2;
			case LEFT: return 3;
			case RIGHT: return 4;
			case FIRE: return 5;
		}
		// Any other key maps to 0.
		return 0;
	}

	public static final void resetKeys() {
		KeyInput.reset();
		releasedKeys = 0;
	}

	public static final DataInputStream openResource(String name) throws Exception {
		return new DataInputStream(GameWorld.class.getResourceAsStream("/" + name));
	}

	// === Title and screens ===

	private static void openMenu(int screen) {
		inMenu = true;
		GameMenu.pushScreen(screen);
	}

	public static final void setViewport(int x, int y, int w, int h) {
		viewport = new int[]{x, y, w, h};
	}

	public static final void tickTitle() {
		titleTicks++;
	}

	// The game-over prompt over the title: any confirm or back starts a new game.
	public static final void drawForeground(Graphics g) {
		if (GameMenu.exitPending) {
			Collision.fillTranslucentRect(g, 10, 106, 220, 106, 0x80404040);
			// Bit 2 of the tick count flips the colour every 4 title ticks, so white and gold
			// alternate.
			g.setColor((titleTicks & 4) == 0 ? 0xFFFFFF : 0xF0BA09);
			Collision.drawScrollText(g, "胜败乃兵家常事&大侠请重新来过", 20, new int[]{0, 10, 106, 220, 106}, 17);
		}
	}

	public static final void setGameState(int state) {
		// State 0 starts a new game, 2 returns to the title, 4 and 8 resume play. Other values are
		// ignored.
		switch (state) {
			case 0:
				newGame();
				break;
			case 2:
				endScene();
				player = null;
				openMenu(0);
				break;
			case 4:
			case 8:
				inMenu = false;
				break;
		}
	}

	private static void openGameMenu() {
		GameMenu.setPlayer(player);
		openMenu(3);
	}

	protected final void paint(Graphics g) {
		synchronized (GameWorld.class) {
			g.setClip(viewport[0], viewport[1], viewport[2], viewport[3]);
			if (inMenu) {
				GameMenu.drawStack(g);
			} else if (player != null) {
				paintPlay(g);
			}
		}
	}

	public static final void drawPart(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y, int anchor, int transform) {
		if (img != null) {
			// The & 7 keeps any transform code inside the 8-entry table.
			g.drawRegion(img, sx, sy, w, h, TRANSFORMS[transform & 7], x, y, anchor);
		}
	}

	public static final String getLabel(int id) {
		// An id outside the table gives "" rather than throwing.
		return id >= 0 && id < labels.length ? labels[id] : "";
	}

	public static final short toShort(byte high, byte low) {
		// The & 0xFF stops a negative low byte from sign-extending over the high byte. For
		// example, high 1 and low -112 give 0x0190 = 400, as in the track keys.
		return (short) (high << 8 | low & 0xFF);
	}

	// === Scene ===

	private static void newGame() {
		// Task and book progress are cleared before the first scene loads, so a new game never
		// inherits a loaded one.
		for (int i = 0; i < taskStates.length; i++) {
			taskStates[i] = 0;
		}
		for (int i = 0; i < Item.bookState.length; i++) {
			Item.bookState[i][0] = Item.bookState[i][1] = 0;
		}
		playTicks = 0;
		startPlay(0, sceneStarts[0][0], sceneStarts[0][1]);
		// Writes record 1 at once, so a new game overwrites the stored save.
		writeSave();
	}

	// A new hero (class 5: pack 1, speed 4, dash 8, name 0) in the scene at (x, y).
	private static void startPlay(int scene, int x, int y) {
		player = new Player();
		party[0] = player;
		player.bindAttributes(new short[]{5, 0, 24, 0, 0, -1, 1, 0, 0, 0, 0, 0, 0, 0, 3, 4, 8, 0});
		loadScene(scene, x, y);
	}

	private static void endScene() {
		Bullet.updateAll();
		// Empties all 64 slots and all 8 effect slots. The player is not in actors, so it survives
		// a scene change.
		for (int i = 0; i < actors.length; i++) {
			actors[i] = null;
		}
		for (int i = 0; i < effectStates.length; i++) {
			effectStates[i] = null;
		}
		actorCount = 0;
		activeArea = null;
		currentScript = null;
		trackActor = null;
		// Any scene change also leaves the menu.
		inMenu = false;
	}

	private static void loadScene(int scene, int x, int y) {
		// The old scene must be emptied first, because initActor writes each new actor straight
		// into its slot.
		endScene();
		sceneIndex = scene;
		TileMap.load(16, sceneMaps[scene]);
		short[][] records = sceneActors[scene];
		for (int i = 0; i < records.length; i++) {
			Actor actor = newActor(records[i][0]);
			// The record is cloned so the actor can change its attrs without altering sceneActors.
			// Reloading the scene then starts from the same data.
			actor.bindAttributes((short[]) records[i].clone());
		}
		listActors();
		// startPlay creates the player before loading, so the position is applied after the
		// scene's actors exist.
		if (player != null) {
			player.setPosition((short) x, (short) y);
		}
	}

	private static Actor newActor(int classId) {
		int kind = classKinds[classId] & 15;
		// The & 0xFF is needed because codes 8 and above are stored as negative bytes. For
		// example, (byte) 0xB1 is -79, and & 0xFF gives 177, >> 4 gives 11 and & 15 gives kind 1.
		// Codes not listed, including 0 and 11-13, make an Interactable.
		switch ((classKinds[classId] & 0xFF) >> 4) {
			case 1: return new Monster(kind);
			case 2: return new Warrior(kind);
			case 3: return new ChaserEnemy();
			case 4: return new ShooterEnemy();
			case 5: return new EnemyUnit();
			case 6: return new ChasingMonster();
			case 7: return new Minion(kind);
			case 8: return new Minion2(kind);
			case 9: return new Enemy(kind);
			case 10: return new Trap(kind);
			default: return new Interactable(kind);
		}
	}

	// Called by bindAttributes before initState: the actor takes its slot and has no track.
	public static final void initActor(Actor actor) {
		actor.frameSet = -1;
		if (actor != player) {
			// attrs[1] is the slot index. A second record with the same id replaces the first. The
			// player never occupies a slot.
			actors[actor.attrs[1]] = actor;
		}
	}

	public static final int findFreeSlot() {
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] == null) {
				return i;
			}
		}
		// Returns -1 when all 64 slots are taken.
		return -1;
	}

	private static void listActors() {
		// Rebuilds the compact list of occupied slots in ascending order. Only the first
		// actorCount entries of actorIds are valid.
		actorCount = 0;
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] != null) {
				actorIds[actorCount++] = i;
			}
		}
	}

	private static void updatePlay() {
		playTicks++;
		// Flag 256 on the player ends the run. exitPending makes the title show the game-over
		// prompt.
		if (player.hasFlag(256)) {
			endScene();
			player = null;
			GameMenu.exitPending = true;
			openMenu(0);
			return;
		}
		if (KeyInput.isPressed(4096)) {
			// The menu opens instead of the tick, so nothing else moves this frame.
			openGameMenu();
			return;
		}
		runScript();
		// A script may have opened a shop or changed the scene, so the tick stops here until play
		// resumes.
		if (inMenu || player == null) {
			return;
		}
		player.update();
		player.playAnimation();
		for (int i = 0; i < actorCount; i++) {
			Actor actor = actors[actorIds[i]];
			if (actor != null && !actor.hasFlag(256)) {
				// An actor walking a track is driven by its keys instead of its own logic until
				// frameSet drops below 0.
				if (actor == trackActor && actor.frameSet >= 0) {
					actor.followTrack();
				} else {
					actor.update();
				}
				actor.playAnimation();
			}
		}
		Bullet.updateEffects();
		for (int i = 0; i < effectStates.length; i++) {
			if (effectStates[i] != null && effectStates[i][0] >= 0) {
				Actor.animPacks[EFFECT_PACK].advanceCursor((short) 0, effectStates[i]);
				// When both cursor values are back at 0 the animation has played once. The slot is
				// marked done but stays taken until releaseTarget.
				if (effectStates[i][0] == 0 && effectStates[i][1] == 0) {
					effectStates[i][0] = -1;
				}
			}
		}
		// Rebuilt after the updates so actors added or removed this tick are drawn and updated
		// consistently.
		listActors();
		// Track frames advance once every 3 ticks (210 ms). Starting a track resets tick, so its
		// frames count from 0.
		trackFrame = tick / 3;
		// Centres the player on the 240x320 screen and clamps to the map. For example, scene 0 is
		// 40 tiles x 16 = 640 px wide, so cameraX stays within 0..400, and a player at x 264 gives
		// 144.
		cameraX = Math.max(0, Math.min(player.attrs[8] - 120, TileMap.getWidth() - 240));
		cameraY = Math.max(0, Math.min(player.attrs[9] - 160, TileMap.getHeight() - 320));
		if (shakeTicks > 0) {
			shakeTicks--;
			// The shake alternates +amount and -amount each tick. It is added after clamping, so
			// the view may pass the map edge by amount.
			cameraY += (shakeTicks & 1) == 0 ? shakeAmount : -shakeAmount;
		}
		// worldBounds is the visible rectangle in world pixels: left, top, right, bottom.
		worldBounds[0] = (short) cameraX;
		worldBounds[1] = (short) cameraY;
		worldBounds[2] = (short) (cameraX + 240);
		worldBounds[3] = (short) (cameraY + 320);
	}

	public static final void shakeScreen(int amount, int ms) {
		shakeAmount = amount;
		// Converts to whole ticks. For example, 350 ms gives 5 ticks, and anything under 70 ms
		// gives no shake.
		shakeTicks = ms / 70;
	}

	private static void paintPlay(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		int size = TileMap.tileWidth();
		// Starts at the tile boundary at or before the camera, so partly visible edge tiles are
		// drawn too.
		for (int y = cameraY / size * size; y < cameraY + 320; y += size) {
			for (int x = cameraX / size * size; x < cameraX + 240; x += size) {
				int flags = TileMap.getTileFlags(x, y);
				// When a tile has several flags, 4 wins over 2, and 2 wins over 1.
				g.setColor((flags & 4) != 0 ? 0x101010 : (flags & 2) != 0 ? 0x6A6A72 : (flags & 1) != 0 ? 0x7A5A32 : 0x2E5A2E);
				g.fillRect(x - cameraX, y - cameraY, size, size);
			}
		}
		for (int i = 0; i < actorCount; i++) {
			Actor actor = actors[actorIds[i]];
			// Only actors with flag 16 are drawn. They are drawn before the player, so the player
			// appears on top.
			if (actor != null && actor.hasFlag(16)) {
				actor.paint(g, actor.attrs[8] - cameraX, actor.attrs[9] - cameraY);
			}
		}
		if (player.hasFlag(16)) {
			player.paint(g, player.attrs[8] - cameraX, player.attrs[9] - cameraY);
		}
		for (int i = 0; i < Bullet.pool.length; i++) {
			// Bullets with state[0] < 0 are idle pool entries.
			if (Bullet.pool[i].state[0] >= 0) {
				Bullet.pool[i].draw(g, Bullet.pool[i].state[6] - cameraX, Bullet.pool[i].state[7] - cameraY);
			}
		}
		GameMenu.drawHudBars(g, 0);
		// Restores the viewport clip after the HUD.
		g.setClip(viewport[0], viewport[1], viewport[2], viewport[3]);
	}

	// === Effect slots: one-shot animations shown instead of a falling or caught actor ===

	public static final int acquireTarget() {
		for (int i = 0; i < effectStates.length; i++) {
			if (effectStates[i] == null) {
				effectStates[i] = new short[2];
				return i;
			}
		}
		// Returns -1 when all 8 slots are busy.
		return -1;
	}

	public static final boolean isTargetDone(int id) {
		// A -1 id or a freed slot counts as done, so a caller that got no slot never waits.
		return id < 0 || effectStates[id] == null || effectStates[id][0] < 0;
	}

	public static final void releaseTarget(int id) {
		if (id >= 0) {
			effectStates[id] = null;
		}
	}

	public static final void drawTarget(Graphics g, int id, int x, int y) {
		if (id >= 0 && effectStates[id] != null && effectStates[id][0] >= 0) {
			Actor.animPacks[EFFECT_PACK].drawCells(g, 0, effectStates[id][0], x, y, false);
		}
	}

	public static final void onPlayerCaught() {
		// The player loses stats[4] HP.
		player.changeHp(-player.stats[4]);
	}

	// === Scripts and tracks ===

	public static final short[] findScript(int id) {
		// Scripts belong to the current scene and are matched by their first element. A missing id
		// yields null, and the trigger then does nothing.
		short[][] scripts = sceneScripts[sceneIndex];
		for (int i = 0; i < scripts.length; i++) {
			if (scripts[i][0] == id) {
				return scripts[i];
			}
		}
		return null;
	}

	public static final void fireTrigger(Actor actor) {
		currentScript = findScript(actor.attrs[5]);
		// A step of -1 marks a fresh start. runScript then moves to step 1, past the id, and flags
		// the active area.
		scriptStep = -1;
		actor.triggered = true;
	}

	public static final boolean checkTask(int task, int state) {
		return taskStates[task] == state;
	}

	// Runs the current script's steps until one waits (a shop, a track) or the script ends.
	private static void runScript() {
		if (currentScript == null) {
			if (activeArea != null) {
				// With no script running, the area is released once the player leaves its rect,
				// which lets it fire again on re-entry.
				short[] r = activeArea.getRect();
				if (!Collision.pointInRect(player.attrs[8], player.attrs[9], r[0], r[1], r[2], r[3])) {
					activeArea.areaState = -1;
					activeArea = null;
				}
			}
			return;
		}
		if (scriptStep < 0) {
			scriptStep = 1;
			if (activeArea != null) {
				activeArea.areaState = 1;
			}
		}
		if (trackActor != null) {
			// Waits while the track actor is still walking. Once its frameSet drops below 0, the
			// script resumes at the next step.
			if (trackActor.frameSet >= 0) {
				return;
			}
			trackActor = null;
		}
		// Steps run in one tick until a shop opens, a track starts, or the script ends.
		while (currentScript != null && !inMenu && trackActor == null) {
			short[] s = currentScript;
			int op = s[scriptStep];
			switch (op) {
				case 1:
					GameMenu.setShopMode((byte) s[scriptStep + 1]);
					GameMenu.setPlayer(player);
					// The step still advances below, so after the shop closes the script continues
					// past this opcode.
					openMenu(9);
					break;
				case 2:
					taskStates[s[scriptStep + 1]] = (byte) s[scriptStep + 2];
					break;
				case 3:
					player.skillSlots[s[scriptStep + 1]]++;
					player.addFloatText(0, Item.itemDescriptions[s[scriptStep + 1]][0]);
					break;
				case 4:
					Item.learnBook((byte) s[scriptStep + 1]);
					player.addFloatText(0, Item.bookNames[s[scriptStep + 1]]);
					break;
				case 5:
					trackActor = actors[s[scriptStep + 2]];
					trackActor.frameSet = s[scriptStep + 1];
					trackActor.frameIndex = 0;
					tick = 0;
					trackFrame = 0;
					break;
				case 6:
					currentScript = null;
					// Returns before advancing. The new scene's endScene clears the script anyway,
					// so opcode 6 needs no closing 0.
					loadScene(s[scriptStep + 1], s[scriptStep + 2], s[scriptStep + 3]);
					writeSave();
					return;
				case 7:
					// Gate step: the rest of the script runs only if the task holds the given
					// state.
					if (!checkTask(s[scriptStep + 1], s[scriptStep + 2])) {
						currentScript = null;
						return;
					}
					break;
				default:
					// Opcode 0 and any unknown opcode end the script before OP_SIZES is indexed.
					currentScript = null;
					return;
			}
			scriptStep += OP_SIZES[op];
		}
	}

	/**
	 * Length of each opcode including its arguments, indexed by opcode. For example, script 37
	 * runs steps at 1 (7), 4 (2), 7 (3), 9, 11 and 13 (4), 15 (5), then stops on the 0 at 18.
	 */
	private static final int[] OP_SIZES = {1, 2, 3, 2, 2, 3, 4, 3};

	public static final void trackEventStart() {
		// For the length of a track event, the player carries flag 0x800 and the minimap is
		// hidden.
		player.setFlag(0x800);
		minimapHidden = true;
	}

	public static final void trackEventEnd() {
		player.clearFlag(0x800);
		minimapHidden = false;
	}

	// === Saves: RMS_GAME, slot i in record i + 1 ===

	public static final void readSaveSlots() {
		saveSlotData[0] = saveSlotData[1] = null;
		try {
			RecordStore rs = RecordStore.openRecordStore("RMS_GAME", true);
			// Record ids start at 1, so slot i is record i + 1. Slots beyond the record count stay
			// null.
			for (int i = 0; i < 2 && i < rs.getNumRecords(); i++) {
				saveSlotData[i] = rs.getRecord(i + 1);
			}
			rs.closeRecordStore();
		} catch (Exception ex) {
		}
		for (int i = 0; i < 2; i++) {
			saveSlotExists[i] = saveSlotData[i] != null;
		}
	}

	private static void writeSave() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// This field order must match startLoadedGame exactly. The 0 and stats[0] written next
			// are read back and discarded.
			out.writeInt(playTicks);
			out.writeInt(sceneIndex);
			out.writeShort(0);
			out.writeShort(player.stats[0]);
			out.writeShort(player.attrs[8]);
			out.writeShort(player.attrs[9]);
			// The number of shorts follows the array length, so stats, item stats and
			// elementLevels must be the same length when the save is loaded.
			writeShorts(out, player.stats);
			out.writeShort(player.nextItemKey);
			// The item count is written as a short. Items are written in the table's enumeration
			// order.
			out.writeShort(player.items.size());
			for (Enumeration keys = player.items.keys(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				Item item = (Item) player.items.get(key);
				out.writeUTF(key);
				out.writeUTF(item.name);
				out.writeShort(item.category);
				writeShorts(out, item.stats);
				writeShorts(out, item.elementLevels);
			}
			for (int i = 0; i < player.skillCounts.length; i++) {
				out.writeInt(player.skillCounts[i]);
			}
			for (int i = 0; i < player.skillSlots.length; i++) {
				out.writeInt(player.skillSlots[i]);
			}
			for (int i = 0; i < Item.bookState.length; i++) {
				writeShorts(out, Item.bookState[i]);
			}
			// Written raw, with a fixed length of storyTexts.length / 2.
			out.write(taskStates);
			byte[] data = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("RMS_GAME", true);
			// Only record 1 is written. It is added when the store is empty and overwritten
			// otherwise.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void writeShorts(DataOutputStream out, short[] values) throws Exception {
		for (int i = 0; i < values.length; i++) {
			out.writeShort(values[i]);
		}
	}

	private static void readShorts(DataInputStream in, short[] values) throws Exception {
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readShort();
		}
	}

	public static final void loadRecord(String store, int record) {
		try {
			// Opens without creating the store. Any failure leaves loaded null.
			RecordStore rs = RecordStore.openRecordStore(store, false);
			loaded = new DataInputStream(new ByteArrayInputStream(rs.getRecord(record)));
			rs.closeRecordStore();
		} catch (Exception ex) {
			loaded = null;
		}
	}

	public static final void startLoadedGame(int slot) {
		try {
			DataInputStream in = loaded;
			playTicks = in.readInt();
			int scene = in.readInt();
			in.readShort();
			in.readShort();
			short x = in.readShort();
			short y = in.readShort();
			// The scene is rebuilt from its template, so actor states are not part of a save. Only
			// the player's position comes from the record.
			startPlay(scene, x, y);
			// Overwrites the stats that startPlay just set from the hero's defaults.
			readShorts(in, player.stats);
			player.nextItemKey = in.readShort();
			player.items.clear();
			for (int n = in.readShort(); n > 0; n--) {
				String key = in.readUTF();
				Item item = new Item();
				item.name = in.readUTF();
				item.category = in.readShort();
				readShorts(in, item.stats);
				readShorts(in, item.elementLevels);
				player.items.put(key, item);
			}
			for (int i = 0; i < player.skillCounts.length; i++) {
				player.skillCounts[i] = in.readInt();
			}
			for (int i = 0; i < player.skillSlots.length; i++) {
				player.skillSlots[i] = in.readInt();
			}
			for (int i = 0; i < Item.bookState.length; i++) {
				readShorts(in, Item.bookState[i]);
			}
			in.readFully(taskStates);
			// Recomputed last, after both stats and items have been restored.
			player.loadDamageRange();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// === Scene data ===
	// ===== scene data (generated for GameWorld) =====
	// class id -> (classCode << 4) | kind. classCode: 1 Monster, 2 Warrior, 3 ChaserEnemy, 4 ShooterEnemy,
	// 5 EnemyUnit, 6 ChasingMonster, 7 Minion, 8 Minion2, 9 Enemy, 10 Trap, 11 Interactable, 12 Player, 13 Drop, 0 unused.
	// Decode with (classKinds[id] & 0xFF) >> 4 and classKinds[id] & 0x0F (codes 8..13 are negative bytes).
	static final byte[] classKinds = {
		0,          // 0
		0x10,       // 1: Monster 0: 野狼 wolf
		0x11,       // 2: Monster 1: 野猪 boar
		0x71,       // 3: Minion 1: hint mark, shown only while the hero is in its rect (Minion.java tests class 3 or 4)
		(byte)0xD0, // 4: Drop (Drop.java sets attrs[0]=4; no health bar: stats is null)
		(byte)0xC0, // 5: Player
		0x12,       // 6: Monster 2: 毒蛇 snake
		0x20,       // 7: Warrior 0: 山贼刀客 sabre bandit
		0x21,       // 8: Warrior 1: 山贼 bandit
		0x22,       // 9: Warrior 2: 山贼棍手 cudgel bandit
		0x12,       // 10: Monster 2 that waits in action 15 until the hero is near (Monster.java:38): 猛虎 tiger
		0x23,       // 11: Warrior 3: 山贼喽啰 lackey
		0x30,       // 12: ChaserEnemy: 黑衣人
		0x40,       // 13: ShooterEnemy: 黑衣首领 (no knock-back)
		0x50,       // 14: EnemyUnit: 山贼头目 boss (no knock-back)
		0x60,       // 15: ChasingMonster: 巡山恶犬
		0,          // 16
		(byte)0xB0, // 17: Interactable 0: trigger / ChasingMonster waypoint (invisible)
		(byte)0xB1, // 18: Interactable 1: script area (invisible)
		(byte)0xA0, // 19: Trap 0: chest, opened with FIRE while facing it
		(byte)0xA1, // 20: Trap 1: breakable jar (player melee hits it)
		0x70,       // 21: Minion 0: critter wandering in 4 directions
		0x72,       // 22: Minion 2: critter pacing left/right
		0x74,       // 23: Minion 4: animated decoration
		(byte)0x81, // 24: Minion2 1: shy critter
		(byte)0x82, // 25: Minion2 2: bush, rustles when passed, shakes when hit
		(byte)0x83, // 26: Minion2 3: bird, flies off the map when the hero enters its rect
		(byte)0x84, // 27: Minion2 4: object that vanishes when the hero enters its rect
		(byte)0x85, // 28: Minion2 5: same as kind 4
		0,          // 29
		0,          // 30
		0,          // 31
		0,          // 32
		0,          // 33
		0,          // 34
		0,          // 35
		0,          // 36
		(byte)0x80, // 37: Minion2 0: wasps, hurt the hero, cannot be hurt (no HP)
		(byte)0x91, // 38: Enemy 1: spike trap
		(byte)0x92, // 39: Enemy 2: arrow trap (bolt falls down through its rect)
		(byte)0x93, // 40: Enemy 3: falling rock
		0,          // 41
		0,          // 42
		(byte)0x86, // 43: Minion2 6: stepping stone over a pit (Player.findCompanionSlot)
		0,          // 44
		0,          // 45
		0,          // 46
		0,          // 47
		0,          // 48
		0,          // 49
		(byte)0x90, // 50: Enemy 0: ShooterEnemy's ally (chain: shooter attrs[39], then stats[21] = attrs[22])
	};

	// class id -> 1 player melee/bullets hit it, 2 enemy with knock-back, 4 enemy without knock-back
	static final byte[] classFlags = {
		0, 3, 3, 0, 0, 0, 3, 3, 3, 3, // 0-9
		3, 3, 3, 5, 5, 3, 0, 0, 0, 0, // 10-19
		1, 0, 0, 0, 0, 1, 0, 0, 0, 0, // 20-29
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, // 30-39
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, // 40-49
		0, // 50-50
	};

	// class id -> anim pack (1 hero, 2 monsters, 3 drops, 4 objects/NPCs/traps, 5 effects; -1 none/invisible)
	static final short[] spawnDefaults = {
		-1, 2, 2, 4, 3, 1, 2, 2, 2, 2, // 0-9
		2, 2, 2, 2, 2, 2, -1, -1, -1, 4, // 10-19
		4, 4, 4, 4, 4, 4, 4, 4, 4, -1, // 20-29
		-1, -1, -1, -1, -1, -1, -1, 2, 4, 4, // 30-39
		4, -1, -1, 4, -1, -1, -1, -1, -1, -1, // 40-49
		2, // 50-50
	};

	// name ids (stats[19]); 0 is the hero (player attrs[17] = 0)
	static final String[] labels = {
		"聂凡", "野狼", "野猪", "毒蛇", "山贼喽啰", "山贼", "山贼棍手", "山贼刀客", // 0-7
		"黑衣人", "黑衣首领", "山贼头目", "巡山恶犬", "猛虎", "黑影", "山鸡", "黄狗", // 8-15
	};
	static final String[] levelNames = {"吴村郊外", "吴村"};

	// '.' floor, '#' wall, 'x' blocked, 'o' pit, digit = floor + waypoint of that group; tiles 16x16
	static final String[][] sceneMaps = {
		{ // scene 0: 吴村郊外, 40x30 tiles
			"########################################", // 0
			"#....................#.................#", // 1
			"#.............xx.....#..9............9.#", // 2
			"#.............xx.....#......9..........#", // 3
			"#....................#.................#", // 4
			"#....................#....xx...........#", // 5
			"#....####...####.......................#", // 6
			"#......................................#", // 7
			"#..x...........................9.......#", // 8
			"#..x.................#.................#", // 9
			"#................xx..#...9.............#", // 10
			"#................xx..#............xx...#", // 11
			"#....................#........x.....9..#", // 12
			"#....................#.................#", // 13
			"#....................#.................#", // 14
			"###############....########....#########", // 15
			"#......................................#", // 16
			"#......................................#", // 17
			"#.....xx...............................#", // 18
			"#....................xx..............###", // 19
			"#...........................ooooo......#", // 20
			"#...........................ooooo......#", // 21
			"#...........................ooooo......#", // 22
			"#..............x............ooooo......#", // 23
			"#..............x.......................#", // 24
			"#......................................#", // 25
			"#......................................#", // 26
			"#......................................#", // 27
			"#......................................#", // 28
			"########################################", // 29
		},
		{ // scene 1: 吴村, 16x22 tiles
			"################", // 0
			"#..............#", // 1
			"#.#####..#####.#", // 2
			"#.#####..#####.#", // 3
			"#.#####..#####.#", // 4
			"#.#####..#####.#", // 5
			"#..............#", // 6
			"#..............#", // 7
			"#..............#", // 8
			"#......xx......#", // 9
			"#..............#", // 10
			"#..............#", // 11
			"#.xx...........#", // 12
			"#.xx........xx.#", // 13
			"#...........xx.#", // 14
			"#..............#", // 15
			"#..............#", // 16
			"#..............#", // 17
			"#..............#", // 18
			"#..............#", // 19
			"#..............#", // 20
			"################", // 21
		},
	};

	// hero feet position per scene (world px)
	static final short[][] sceneStarts = {{104, 440}, {120, 248}};

	// attrs records. Common: 0 class, 1 id, 2 flags, 3 action, 4 timer, 5 trigger, 6 pack, 7 anim, 8-9 x,y,
	// 10-13 rect l,t,r,b, 14 dir (Interactable 0 waypoints: 14 = next waypoint id). Per class:
	// Monster(45): 15 hp,16 spd,18/19 sight reach/width,20/21 wake reach/width (class 10),22/23 attack box len/width,
	//   24 atk,25 def,26 heavy%,28 counter%,29 drop%,30 item,31 gold,32 exp,33 -1,34 status%,35 type,36 row,37/38 resist,
	//   39 cooldown,40 block%,41 lunge%/tick,42 re-aim ticks,43 name,44 colour
	// Warrior/ChaserEnemy/EnemyUnit(44): as Monster up to 38 without 20/21; 39 cooldown,40 block%,41 re-aim,42 name,43 colour
	// ChasingMonster(44): 17 follow id,18/19 chase cone,20/21 creep cone,22/23 strike cone (reach/width), rest as Warrior
	// ShooterEnemy(45): as Warrior but 39 first ally id,40 cooldown,41 block%,42 re-aim,43 name,44 colour
	// Minion(23): 15 spd,22 name. Minion2(21): 15 spd,16/17 cone A reach/width,18/19 cone B,20 atk.
	// Enemy(23): 15 spd,20 atk,22 next ally id. Trap(18): 15 drop%,16 item,17 gold. Interactable(15).
	static final short[][][] sceneActors = {
		{ // scene 0
			{1,0,24,0,0,-1,2,0,264,424,208,368,320,464,0,100,2,0,96,64,0,0,24,24,22,5,20,0,30,60,100,20,15,-1,0,0,-1,3,-1,12,10,2,6,1,0}, // 0 Monster 0: 野狼 wolf, first fight east of the start
			{11,1,24,0,0,-1,2,0,216,344,160,288,272,400,3,120,2,0,96,64,0,0,24,24,22,5,20,0,30,60,100,20,18,-1,0,0,-1,3,-1,12,10,6,4,0}, // 1 Warrior 3: 山贼喽啰 bandit lackey, north of the start
			{2,2,24,0,0,-1,2,0,392,424,336,368,448,464,0,140,2,0,96,64,0,0,24,24,26,8,0,0,30,60,8,25,20,-1,0,0,-1,3,-1,15,10,0,6,2,0}, // 2 Monster 1: 野猪 boar, drops boots (皮靴)
			{15,3,24,0,0,-1,2,0,344,280,288,224,400,336,1,150,2,5,112,80,48,48,20,24,26,6,0,0,30,60,106,25,25,-1,0,0,-1,3,-1,12,10,6,11,0}, // 3 ChasingMonster: 巡山恶犬 patrol dog, follows waypoint 5 -> 6 -> 7 -> 4 -> 5 ...
			{17,4,0,0,0,-1,-1,0,296,280,288,272,304,288,5}, // 4 Interactable 0: waypoint A (18,17), next = 5
			{17,5,0,0,0,-1,-1,0,408,280,400,272,416,288,6}, // 5 Interactable 0: waypoint B (25,17), next = 6
			{17,6,0,0,0,-1,-1,0,408,344,400,336,416,352,7}, // 6 Interactable 0: waypoint C (25,21), next = 7
			{17,7,0,0,0,-1,-1,0,296,344,288,336,304,352,4}, // 7 Interactable 0: waypoint D (18,21), next = 4 (loop)
			{20,8,24,0,0,-1,4,0,328,440,320,432,336,448,3,100,100,10}, // 8 Trap 1: 酒坛 breakable jar, HP potion + gold
			{20,9,24,0,0,-1,4,0,344,440,336,432,352,448,3,100,106,10}, // 9 Trap 1: 酒坛 breakable jar, MP potion + gold
			{21,10,16,0,0,-1,4,0,120,360,80,320,160,400,3,1,0,0,0,0,0,0,14}, // 10 Minion 0: 山鸡 pheasant wandering near the start
			{22,11,16,0,0,-1,4,0,72,328,32,288,112,368,1,1,0,0,0,0,0,0,15}, // 11 Minion 2: 黄狗 village dog pacing left/right
			{23,12,16,0,0,-1,4,0,40,376,32,368,48,384,3,0,0,0,0,0,0,0,0}, // 12 Minion 4: 篝火 camp fire (animated decoration)
			{24,13,16,0,0,-1,4,0,152,280,112,240,192,320,1,1,64,48,16,16,0}, // 13 Minion2 1: 野兔 hare, scurries along its facing while the hero is near
			{25,14,24,0,0,-1,4,0,40,280,32,272,48,288,3,0,0,0,0,0,0}, // 14 Minion2 2: 草丛 bush, rustles when passed and shakes when hit
			{18,15,0,0,0,-1,-1,0,264,264,240,256,304,272,0}, // 15 Interactable 1: 路牌 sign area below the west gap (placeholder script id 15)
			{43,16,16,0,0,-1,4,0,488,360,480,352,496,368,3,0,0,0,0,0,0}, // 16 Minion2 6: 浮石 stepping stone over the pond tile (30,22)
			{3,17,0,0,0,-1,4,0,440,344,416,320,448,384,3,0,0,0,0,0,0,0,0}, // 17 Minion 1: 足迹 hint mark on the pond shore, shown only while the hero stands on it
			{27,18,16,0,0,-1,4,0,472,344,448,304,528,320,3,0,0,0,0,0,0}, // 18 Minion2 4: 鱼影 fish ripple, vanishes when the hero walks the north shore
			{28,19,16,0,0,-1,4,0,424,392,416,384,432,400,3,0,0,0,0,0,0}, // 19 Minion2 5: 落叶 leaf pile, vanishes when stepped on
			{26,20,16,0,0,-1,4,0,536,424,512,400,560,448,1,3,0,0,0,0,0}, // 20 Minion2 3: 白鹤 crane, flies off when the hero comes near
			{8,21,24,0,0,-1,2,0,568,376,512,320,624,432,0,150,2,0,96,64,0,0,24,24,26,8,0,0,30,60,4,30,22,-1,0,0,-1,3,-1,12,15,6,5,0}, // 21 Warrior 1: 山贼 bandit east of the pond, drops armour (侠衣)
			{12,22,24,0,0,-1,2,0,584,280,528,224,624,336,3,160,2,0,96,64,0,0,24,24,28,10,20,0,30,60,100,30,25,-1,0,0,-1,3,-1,12,15,6,8,0}, // 22 ChaserEnemy: 黑衣人 man in black watching the way down to the exit corner
			{10,23,24,0,0,-1,2,0,40,216,16,160,96,272,1,220,2,0,96,64,80,96,24,28,32,10,0,0,30,100,0,60,40,-1,0,0,-1,3,-1,15,10,0,6,12,2}, // 23 Monster 2 waiting (class 10): 猛虎 sleeping tiger, wakes when the hero is in front of it
			{9,24,24,0,0,-1,2,0,136,168,80,112,192,224,1,170,2,0,96,64,0,0,24,24,28,10,0,0,30,60,106,30,25,-1,10,2,0,3,-1,12,15,6,6,0}, // 24 Warrior 2: 山贼棍手 cudgel bandit, 10% stun
			{7,25,24,0,0,-1,2,0,232,152,176,96,288,208,3,200,2,0,96,64,0,0,24,28,30,12,20,0,30,70,0,40,30,-1,10,0,0,3,-1,12,15,6,7,2}, // 25 Warrior 0: 山贼刀客 sabre bandit guarding the camp, 10% slow, drops a blade (短刃)
			{14,26,24,0,0,-1,2,0,168,72,112,16,224,128,3,500,2,0,112,80,0,0,28,32,34,16,25,0,30,100,1,200,100,-1,10,2,0,3,-1,20,15,6,10,3}, // 26 EnemyUnit: 山贼头目 bandit chief (boss), drops a sabre (长刀) and 200 gold
			{19,27,24,0,0,-1,4,0,104,40,96,32,112,48,3,100,4,100}, // 27 Trap 0: 宝箱 chest behind the chief, armour (侠衣) + 100 gold
			{40,28,16,0,0,-1,4,0,200,216,176,192,224,240,3,0,0,0,0,0,24,0,-1}, // 28 Enemy 3: 落石 falling rock on the path up to the camp
			{39,29,16,0,0,-1,4,0,344,88,336,80,352,144,3,4,0,0,0,0,20,0,-1}, // 29 Enemy 2: 暗箭 arrow trap in the wall, shoots down the gap (21,6-8)
			{6,30,24,0,0,-1,2,0,392,216,336,160,448,272,1,80,2,0,80,64,0,0,20,20,20,0,0,0,30,60,102,15,15,-1,10,1,0,3,-1,12,5,0,6,3,0}, // 30 Monster 2: 毒蛇 snake just inside the east gap, 10% poison, drops antidote
			{13,31,24,0,0,-1,2,0,504,72,448,16,560,128,3,300,2,0,96,80,0,0,24,24,32,14,20,0,50,100,11,120,60,-1,0,0,-1,3,-1,32,15,15,6,9,4}, // 31 ShooterEnemy: 黑衣首领 black-clad leader, teleports to the 9 cells and calls allies 32, 33
			{50,32,0,0,0,-1,2,0,424,152,352,16,624,208,1,3,0,0,0,0,20,0,33}, // 32 Enemy 0 (class 50): 黑影 shadow ally 1 of the leader, next ally = 33
			{50,33,0,0,0,-1,2,0,568,152,352,16,624,208,0,3,0,0,0,0,20,0,-1}, // 33 Enemy 0 (class 50): 黑影 shadow ally 2, end of the chain
			{38,34,16,0,0,-1,4,0,472,248,464,240,480,256,3,0,0,0,0,0,18,0,-1}, // 34 Enemy 1: 地刺 spike trap in the east gap (29,15)
			{37,35,16,0,0,-1,2,0,312,216,272,176,352,256,0,1,64,48,24,24,10}, // 35 Minion2 0: 毒蜂 wasps just north of the west gap (sting for little, cannot be hurt)
			{18,36,0,0,0,-1,-1,0,40,440,16,416,64,464,0}, // 36 Interactable 1: the shop (script 36)
			{18,37,0,0,0,-1,-1,0,184,440,160,416,208,464,0}, // 37 Interactable 1: gives task 0, a quest item and books 1-3 (script 37)
			{18,38,0,0,0,-1,-1,0,40,40,16,16,64,64,0}, // 38 Interactable 1: teaches books 0, 4, 5, task 0 done (script 38)
			{18,39,0,0,0,-1,-1,0,600,440,576,416,624,464,0}, // 39 Interactable 1: exit to 吴村 (script 39)
			{17,40,0,0,0,-1,4,0,176,400,176,400,176,400,1}, // 40 Interactable 0: 信使 messenger who walks track 0
		},
		{ // scene 1
			{21,0,16,0,0,-1,4,0,72,168,32,128,112,208,3,1,0,0,0,0,0,0,14}, // 0 Minion 0: 山鸡 chicken in the village square
			{22,1,16,0,0,-1,4,0,168,184,128,144,208,224,0,1,0,0,0,0,0,0,15}, // 1 Minion 2: 黄狗 village dog
			{23,2,16,0,0,-1,4,0,120,120,112,112,128,128,3,0,0,0,0,0,0,0,0}, // 2 Minion 4: 灯笼 lantern by the well
			{26,3,16,0,0,-1,4,0,72,104,48,96,96,144,1,3,0,0,0,0,0}, // 3 Minion2 3: 麻雀 sparrow below the west house, flies off
			{20,4,24,0,0,-1,4,0,40,136,32,128,48,144,3,100,100,20}, // 4 Trap 1: 酒坛 jar by the west house
			{19,5,24,0,0,-1,4,0,216,136,208,128,224,144,3,100,8,50}, // 5 Trap 0: 宝箱 chest by the east house, boots (皮靴) + 50 gold
			{18,6,0,0,0,-1,-1,0,120,312,96,288,144,336,0}, // 6 Interactable 1: exit back to 吴村郊外 (script 6)
		},
	};
	// per scene, per track: 9-byte keys: frame (2), anim, command (99 hold / 100 release the hero), x (2), y (2), flags (1 face right, 8 end)
	public static byte[][][] trackData = {
		{
			{0, 0, 1, 99, 0, -80, 1, -112, 1, 0, 30, 1, 100, 1, -112, 1, -112, 1, 0, 31, 0, 0, 1, -112, 1, -112, 9}, // the messenger walks (176,400) to (400,400)
		},
		{},
	};
	// per scene: {area id, steps..., 0}; steps: 1 shop mode, 2 task state, 3 quest item, 4 skill book, 5 track actor,
	// 6 scene x y, 7 task state (the script ends unless the task is in that state)
	private static final short[][][] sceneScripts = {
		{
			{36, 1, 0, 1, 1, 0}, // potions, then equipment
			{37, 7, 0, 0, 2, 0, 1, 3, 0, 4, 1, 4, 2, 4, 3, 5, 0, 40, 0}, // task 0 given, the three attack books
			{38, 7, 0, 1, 4, 0, 4, 4, 4, 5, 2, 0, 100, 0}, // task 0 done, the three inner books
			{39, 6, 1, 120, 248},
		},
		{
			{6, 6, 0, 544, 440},
		},
	};
}
