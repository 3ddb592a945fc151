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
	public static boolean modeFlagB;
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
	private static boolean scriptWaits;
	private static Actor trackActor;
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
			smallDigits = Image.createImage("/digits_s.png");
			largeDigits = Image.createImage("/digits_l.png");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		KeyInput.reset();
		openMenu(0);
	}

	protected final void showNotify() {
		if (!running) {
			running = true;
			new Thread(this).start();
		}
	}

	public final void run() {
		while (running) {
			long start = System.currentTimeMillis();
			step();
			repaint();
			serviceRepaints();
			long left = 70 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(left > 0 ? left : 1);
			} catch (InterruptedException ex) {
			}
		}
	}

	public static final void shutdown() {
		running = false;
	}

	public static final void exitGame() {
		shutdown();
		CMIDlet.instance.destroyApp(true);
		CMIDlet.instance.notifyDestroyed();
	}

	// One tick: keys first, then the open screen or the scene.
	public static final synchronized void step() {
		tick++;
		KeyInput.update();
		KeyInput.lastKey &= ~releasedKeys;
		releasedKeys = 0;
		if (inMenu) {
			GameMenu.redrawCurrent();
		} else if (player != null) {
			updatePlay();
		}
	}

	protected final void keyPressed(int keyCode) {
		KeyInput.lastKey |= KeyInput.keyToMask(toGameKey(keyCode));
	}

	protected final void keyReleased(int keyCode) {
		releasedKeys |= KeyInput.keyToMask(toGameKey(keyCode));
	}

	private int toGameKey(int keyCode) {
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
			g.setColor((titleTicks & 4) == 0 ? 0xFFFFFF : 0xF0BA09);
			Collision.drawScrollText(g, "胜败乃兵家常事&大侠请重新来过", 20, new int[]{0, 10, 106, 220, 106}, 17);
		}
	}

	public static final void setGameState(int state) {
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
			g.drawRegion(img, sx, sy, w, h, TRANSFORMS[transform & 7], x, y, anchor);
		}
	}

	public static final String getLabel(int id) {
		return id >= 0 && id < labels.length ? labels[id] : "";
	}

	public static final short toShort(byte high, byte low) {
		return (short) (high << 8 | low & 0xFF);
	}

	// === Scene ===

	private static void newGame() {
		for (int i = 0; i < taskStates.length; i++) {
			taskStates[i] = 0;
		}
		playTicks = 0;
		player = new Player();
		party[0] = player;
		loadScene(0, sceneStarts[0][0], sceneStarts[0][1]);
		player.bindAttributes(new short[]{5, 0, 24, 0, 0, -1, 1, 0, sceneStarts[0][0], sceneStarts[0][1], 0, 0, 0, 0, 3, 4, 8, 0});
		writeSave();
	}

	private static void endScene() {
		Bullet.updateAll();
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
		inMenu = false;
	}

	private static void loadScene(int scene, int x, int y) {
		endScene();
		sceneIndex = scene;
		TileMap.load(16, sceneMaps[scene]);
		short[][] records = sceneActors[scene];
		for (int i = 0; i < records.length; i++) {
			Actor actor = newActor(records[i][0]);
			actor.bindAttributes((short[]) records[i].clone());
		}
		listActors();
		if (player != null) {
			player.setPosition((short) x, (short) y);
		}
	}

	private static Actor newActor(int classId) {
		int kind = classKinds[classId] & 15;
		switch (classKinds[classId] >> 4) {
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
			actors[actor.attrs[1]] = actor;
		}
	}

	public static final int findFreeSlot() {
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] == null) {
				return i;
			}
		}
		return -1;
	}

	private static void listActors() {
		actorCount = 0;
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] != null) {
				actorIds[actorCount++] = i;
			}
		}
	}

	private static void updatePlay() {
		playTicks++;
		if (player.hasFlag(256)) {
			endScene();
			player = null;
			GameMenu.exitPending = true;
			openMenu(0);
			return;
		}
		if (KeyInput.isPressed(4096)) {
			openGameMenu();
			return;
		}
		runScript();
		if (inMenu || player == null) {
			return;
		}
		player.update();
		player.playAnimation();
		for (int i = 0; i < actorCount; i++) {
			Actor actor = actors[actorIds[i]];
			if (actor != null) {
				if (actor.frameSet >= 0) {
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
				if (effectStates[i][0] == 0 && effectStates[i][1] == 0) {
					effectStates[i][0] = -1;
				}
			}
		}
		listActors();
		trackFrame = tick / 3;
		cameraX = Math.max(0, Math.min(player.attrs[8] - 120, TileMap.getWidth() - 240));
		cameraY = Math.max(0, Math.min(player.attrs[9] - 160, TileMap.getHeight() - 320));
		if (shakeTicks > 0) {
			shakeTicks--;
			cameraY += (shakeTicks & 1) == 0 ? shakeAmount : -shakeAmount;
		}
		worldBounds[0] = (short) cameraX;
		worldBounds[1] = (short) cameraY;
		worldBounds[2] = (short) (cameraX + 240);
		worldBounds[3] = (short) (cameraY + 320);
	}

	public static final void shakeScreen(int amount, int ms) {
		shakeAmount = amount;
		shakeTicks = ms / 70;
	}

	private static void paintPlay(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		int size = TileMap.tileWidth();
		for (int y = cameraY / size * size; y < cameraY + 320; y += size) {
			for (int x = cameraX / size * size; x < cameraX + 240; x += size) {
				int flags = TileMap.getTileFlags(x, y);
				g.setColor((flags & 4) != 0 ? 0x101010 : (flags & 2) != 0 ? 0x6A6A72 : (flags & 1) != 0 ? 0x7A5A32 : 0x2E5A2E);
				g.fillRect(x - cameraX, y - cameraY, size, size);
			}
		}
		for (int i = 0; i < actorCount; i++) {
			Actor actor = actors[actorIds[i]];
			if (actor != null && actor.hasFlag(16)) {
				actor.paint2(g, actor.attrs[8] - cameraX, actor.attrs[9] - cameraY);
			}
		}
		if (player.hasFlag(16)) {
			player.paint2(g, player.attrs[8] - cameraX, player.attrs[9] - cameraY);
		}
		for (int i = 0; i < Bullet.pool.length; i++) {
			if (Bullet.pool[i].state[0] >= 0) {
				Bullet.pool[i].draw(g, Bullet.pool[i].state[6] - cameraX, Bullet.pool[i].state[7] - cameraY);
			}
		}
		GameMenu.drawHudBars(g, 0);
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
		return -1;
	}

	public static final boolean isTargetDone(int id) {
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
		player.changeHp(-player.stats[4]);
	}

	// === Scripts and tracks ===

	public static final short[] findScript(int id) {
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
		scriptStep = -1;
		actor.triggered = true;
	}

	public static final boolean checkTask(int task, int state) {
		return taskStates[task] == state;
	}

	// Runs the current script's steps until one waits (a shop, a track) or the script ends.
	private static void runScript() {
		if (currentScript == null) {
			if (activeArea != null && !activeArea.hasFlag(0x100)) {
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
			if (trackActor.frameSet >= 0) {
				return;
			}
			trackActor = null;
		}
		while (currentScript != null && !inMenu && trackActor == null) {
			short[] s = currentScript;
			int op = s[scriptStep];
			switch (op) {
				case 1:
					GameMenu.setShopMode((byte) s[scriptStep + 1]);
					GameMenu.setPlayer(player);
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
					loadScene(s[scriptStep + 1], s[scriptStep + 2], s[scriptStep + 3]);
					writeSave();
					return;
				default:
					currentScript = null;
					return;
			}
			scriptStep += OP_SIZES[op];
		}
	}

	private static final int[] OP_SIZES = {1, 2, 3, 2, 2, 3, 4};

	public static final void trackEventStart() {
		player.setFlag(0x800);
		minimapHidden = true;
	}

	public static final void trackEventEnd() {
		player.clearFlag(0x800);
		minimapHidden = false;
	}

	// === Saves: RMS_GAME, slot i in record i + 1 ===

	public static final void readSaveSlots() {
		for (int i = 0; i < 2; i++) {
			saveSlotData[i] = null;
			try {
				RecordStore rs = RecordStore.openRecordStore("RMS_GAME", true);
				if (rs.getNumRecords() > i) {
					saveSlotData[i] = rs.getRecord(i + 1);
				}
				rs.closeRecordStore();
			} catch (Exception ex) {
			}
			saveSlotExists[i] = saveSlotData[i] != null;
		}
	}

	private static void writeSave() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(playTicks);
			out.writeInt(sceneIndex);
			out.writeShort(0);
			out.writeShort(player.stats[0]);
			out.writeShort(player.attrs[8]);
			out.writeShort(player.attrs[9]);
			writeShorts(out, player.stats);
			out.writeShort(player.nextItemKey);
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
			out.write(taskStates);
			byte[] data = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("RMS_GAME", true);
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

	private static DataInputStream loaded;

	public static final void loadRecord(String store, int record) {
		try {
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
			player = new Player();
			party[0] = player;
			loadScene(scene, x, y);
			player.bindAttributes(new short[]{5, 0, 24, 0, 0, -1, 1, 0, x, y, 0, 0, 0, 0, 3, 4, 8, 0});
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
			player.loadDamageRange();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// === Scene data ===
	// SCENE-DATA-BEGIN
	public static final byte[] classFlags = new byte[51];
	public static final byte[] classKinds = new byte[51];
	public static final short[] spawnDefaults = new short[51];
	private static final String[] labels = {"江湖侠客"};
	public static final String[] levelNames = {"江湖"};
	private static final String[][] sceneMaps = {{"....", "....", "...."}};
	private static final short[][] sceneStarts = {{24, 24}};
	private static final short[][][] sceneActors = {{}};
	public static byte[][][] trackData = {{}};
	private static final short[][][] sceneScripts = {{}};
	// SCENE-DATA-END
}
