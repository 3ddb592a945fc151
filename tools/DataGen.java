import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Builds the placeholder run-time data of 刀剑江湖录 (plain colour rectangles, no figures).
 * Run from the repository root: java tools/DataGen.java src/main/resources
 * Writes uidata_7370.bin + uires.bin (GameMenu), anims.bin (Actor.animPacks) and
 * digits_s.png / digits_l.png (damage numbers). Formats: shared/gaps/resources.md §1, §2, §3.2.
 */
public class DataGen {

    // === Indexed PNG writer (every sheet has a PLTE chunk, as PalettedImageSet.applyPalette needs) ===

    static byte[] png(int w, int h, byte[] pixels, int[] colours, boolean clear0) throws IOException {
        Buf out = new Buf();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        Buf ihdr = new Buf();
        ihdr.writeInt(w);
        ihdr.writeInt(h);
        ihdr.write(new byte[]{8, 3, 0, 0, 0}); // 8-bit indexed
        chunk(out, "IHDR", ihdr.bytes());
        chunk(out, "PLTE", rgb(colours));
        if (clear0) {
            chunk(out, "tRNS", new byte[1]); // index 0 transparent, the others opaque
        }
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < h; y++) {
                z.write(0); // filter: none
                z.write(pixels, y * w, w);
            }
        }
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.bytes();
    }

    static void chunk(Buf out, String type, byte[] body) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(body);
        out.writeInt(body.length);
        out.writeBytes(type);
        out.write(body);
        out.writeInt((int) crc.getValue());
    }

    static byte[] rgb(int[] colours) { // PLTE layout
        byte[] b = new byte[colours.length * 3];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (colours[i / 3] >> (16 - 8 * (i % 3)));
        }
        return b;
    }

    static void shorts(Buf o, int... v) throws IOException {
        for (int x : v) {
            o.writeShort(x);
        }
    }

    static class Buf extends DataOutputStream {
        Buf() {
            super(new ByteArrayOutputStream());
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }

    // === GameMenu UI: uires.bin + uidata_7370.bin ===

    // uires.bin image 0 is a stack of 210x24 solid bands, one per colour; image parts cut from a band.
    static final int HL = 0, CURSOR = 1, RED = 2, ORANGE = 3, YELLOW = 4, GREEN = 5, CYAN = 6, BLUE = 7,
            PURPLE = 8, GREY = 9, LOGO = 10;
    static final int[] UI_RGB = {0x9C6A22, 0xF0E0A0, 0xD83030, 0xF0A020, 0xE8D040, 0x30C040, 0x40C8D0,
            0x3070F0, 0xA050D0, 0xB0B0B0, 0x7A1E1E};
    static final int[] ICONS = {RED, ORANGE, YELLOW, GREEN, CYAN, BLUE, PURPLE, GREY};

    static List<int[]> parts = new ArrayList<>();
    static Map<String, Integer> partIds = new HashMap<>();
    static Map<Integer, List<Integer>> frames = new HashMap<>();

    static int part(int... v) { // frameTable entry, shared by equal values
        return partIds.computeIfAbsent(Arrays.toString(v), k -> {
            parts.add(v);
            return parts.size() - 1;
        });
    }

    static void triple(int id, int p, int ox, int oy) {
        frames.computeIfAbsent(id, k -> new ArrayList<>()).addAll(List.of(p, ox, oy));
    }

    // A rect at (x,y,w,h) in 240x320 screen coordinates (buildFrameMap: x = ox-(w>>1)+120).
    static void rect(int id, int x, int y, int w, int h) {
        triple(id, part(-1, 0, 0, 0, w, h), x + (w >> 1) - 120, y + (h >> 1) - 160);
    }

    // A filled colour block whose centre is (ox,oy) from the frame anchor.
    static void block(int id, int c, int ox, int oy, int w, int h) {
        triple(id, part(0, 0, c * 24, w, h), ox, oy);
    }

    // A filled colour block at screen rect (x,y,w,h) of a centred frame.
    static void fill(int id, int c, int x, int y, int w, int h) {
        block(id, c, x + (w >> 1) - 120, y + (h >> 1) - 160, w, h);
    }

    // n rects (x + i*dx, y + i*dy, w, h)
    static void rects(int id, int n, int x, int y, int w, int h, int dx, int dy) {
        for (int i = 0; i < n; i++) {
            rect(id, x + i * dx, y + i * dy, w, h);
        }
    }

    static void header(int id, boolean stats) { // title bar [0], then label/value pairs [1..12]
        rect(id, 0, 0, 240, 24);
        for (int k = 0; stats && k < 6; k++) {
            rect(id, 10, 28 + 18 * k, 50, 18);
            rect(id, 80, 28 + 18 * k, 70, 18);
        }
    }

    static void popup(int id, int buttonW) { // 131335, 65548: area, 2 buttons, text
        rect(id, 20, 90, 200, 140);
        rects(id, 2, 70 - buttonW / 2, 200, buttonW, 22, 100, 0);
        rect(id, 30, 100, 180, 92);
    }

    // Rect layout for 240x320 after resources.md §1.6 (departures commented).
    static void buildUi() {
        rects(0, 2, 0, 4, 240, 16, 0, 22); // help/about: title, heading
        rect(0, 10, 50, 220, 240); // scroll text
        for (int m = 0; m < 7; m++) { // title intro: 5 menu items + logo area; the logo panel grows
            rects(327680 + m, 5, 70, 170, 100, 20, 0, 25);
            rect(327680 + m, 20, 30, 200, 110);
            for (int k = 0; k < 5; k++) {
                block(327680 + m, LOGO, 0, -119 + 22 * k, 20 + 30 * m, 22);
            }
        }
        int menu = 131072; // game menu
        header(menu, false);
        rects(menu, 6, 10, 36, 80, 24, 0, 30);
        rect(menu, 110, 36, 120, 96); // portrait
        rects(menu, 2, 110, 136, 120, 18, 0, 20); // name, level
        for (int i = 0; i < 3; i++) { // HP, MP, EXP label/value
            rect(menu, 100, 180 + 20 * i, 50, 18);
            rect(menu, 150, 180 + 20 * i, 80, 18);
        }
        rect(menu, 0, 296, 240, 24);
        int equip = 131328;
        header(equip, true);
        rects(equip, 4, 0, 140, 60, 22, 60, 0); // slot tabs
        rect(equip, 8, 168, 30, 30); // icon
        rects(equip, 3, 44, 166, 180, 22, 0, 24);
        rect(equip, 228, 166, 8, 70); // scroll track
        rect(equip, 0, 296, 240, 24);
        int potion = 131584;
        header(potion, true);
        rects(potion, 2, 20, 140, 80, 24, 120, 0); // tabs 80x24 (§1.6: 120x22), the size of highlight 2
        rect(potion, 8, 168, 30, 30);
        rects(potion, 3, 44, 166, 180, 22, 0, 24);
        rect(potion, 228, 166, 8, 70);
        rect(potion, 0, 296, 240, 24);
        int skill = 132096;
        header(skill, true);
        rects(skill, 6, 8, 142, 20, 20, 0, 22); // lock markers
        for (int i = 0; i < 6; i++) { // name, level
            rect(skill, 30, 142 + 22 * i, 130, 20);
            rect(skill, 160, 142 + 22 * i, 60, 20);
        }
        rect(skill, 10, 276, 150, 18);
        rect(skill, 160, 276, 60, 18);
        rect(skill, 0, 296, 240, 24);
        popup(131335, 60); // buttons 60x22 (§1.6: 80x22), the size of highlight 131333 (equip tabs)
        popup(65548, 80);
        rect(132102, 20, 70, 200, 180); // detail: area, title, text
        rect(132102, 30, 76, 180, 20);
        rect(132102, 30, 100, 180, 140);
        int task = 131840;
        header(task, false);
        rect(task, 0, 26, 240, 22);
        rects(task, 5, 10, 52, 210, 24, 0, 28);
        rect(task, 228, 52, 8, 136);
        rect(task, 0, 296, 240, 24);
        int sys = 132352;
        header(sys, false);
        rect(sys, 0, 40, 240, 22);
        rects(sys, 2, 30, 70, 80, 24, 100, 0); // on/off 80x24 (§1.6: 70x22), the size of highlight 2
        rect(sys, 0, 110, 240, 22);
        rect(sys, 20, 140, 200, 48);
        rect(sys, 0, 296, 240, 24);
        int shop = 65536;
        header(shop, false);
        rects(shop, 2, 0, 26, 120, 22, 120, 0);
        rect(shop, 10, 50, 210, 20);
        rects(shop, 7, 10, 72, 210, 24, 0, 26);
        rect(shop, 228, 72, 8, 180);
        rect(shop, 0, 296, 240, 24);
        rect(196608, 134, 324, 52, 40); // minimap: below the screen, slides up-right into view while shown
        rects(196609, 2, 30, 4, 80, 5, 0, 8); // HP, MP: the code paints only the empty part, so fill them
        fill(196609, RED, 30, 4, 80, 5);
        fill(196609, BLUE, 30, 12, 80, 5);

        // Drawn-only frames. Every highlight is drawn before its text, so a filled bar the size of
        // the rect it marks is fine (drawFrameAt centres the frame on that rect).
        int[][] bars = {{2, 80, 24}, {131333, 60, 22}, {131334, 180, 22}, {65537, 80, 22}, {65538, 120, 22},
                {65546, 210, 24}, {131841, 210, 24}, {132100, 130, 20}, {328192, 100, 20}};
        for (int[] b : bars) {
            block(b[0], HL, 0, 0, b[1], b[2]);
        }
        block(3, CURSOR, 0, 0, 8, 8); // pager cursor on the scroll track
        block(5, ORANGE, 0, 0, 12, 12); // skill lock marker
        block(131842, ORANGE, 0, 0, 10, 10); // task open
        block(131843, GREEN, 0, 0, 10, 10); // task done
        for (int r = 0; r < 4; r++) { // 7 down (red), 8 up (green): triangles of 2 px rows
            block(7, RED, 0, -3 + 2 * r, 7 - 2 * r, 2);
            block(8, GREEN, 0, -3 + 2 * r, 1 + 2 * r, 2);
        }
        for (int k = 0; k < 13; k++) {
            block(256 + k, ICONS[k % ICONS.length], 0, 0, 24, 24); // weapon kinds
        }
        for (int k = 0; k < 8; k++) {
            block(512 + k, ICONS[k], 0, 0, 24, 24); // consumables
        }
    }

    // Frames per state, by scene (frame indices are positional: unused ones get a 1x1 rect filler).
    static final int[][] STATES = {{9, 13, 8}, {13}, {1, 8, 1, 4, 7, 1}, {2}, {}, {7, 0, 1}};

    static void writeUi(File dir) throws IOException {
        buildUi();
        int filler = part(-1, 0, 0, 0, 1, 1);
        Buf out = new Buf();
        out.writeShort(parts.size());
        for (int[] p : parts) {
            shorts(out, p.length);
            shorts(out, p);
        }
        out.writeShort(STATES.length);
        for (int s = 0; s < STATES.length; s++) {
            out.writeShort(STATES[s].length);
            for (int st = 0; st < STATES[s].length; st++) {
                out.writeShort(STATES[s][st]);
                for (int f = 0; f < STATES[s][st]; f++) {
                    List<Integer> d = frames.getOrDefault(s << 16 | st << 8 | f, List.of(filler, 0, 0));
                    out.writeShort(d.size());
                    for (int v : d) {
                        out.writeShort(v);
                    }
                }
            }
        }
        write(dir, "uidata_7370.bin", out.bytes());

        byte[] px = new byte[210 * 24 * UI_RGB.length];
        for (int i = 0; i < px.length; i++) {
            px[i] = (byte) (i / (210 * 24));
        }
        byte[] sheet = png(210, 24 * UI_RGB.length, px, UI_RGB, false);
        Buf res = new Buf();
        shorts(res, 1, 1, 0); // pictures[] size, entries, index 0
        res.writeInt(sheet.length);
        res.write(sheet);
        write(dir, "uires.bin", res.bytes());
    }

    // === Anim packs: anims.bin = byte N, then N SpriteSet.load streams ===

    // One step layout shared by every anim of every pack, so forced step indices are valid anywhere
    // (Player.handleTargetLost sets step 4, EnemyUnit draws anim 25 steps 0..2, Enemy draws anim 1 at
    // the current step) and every class sees the same timing. {ticks, info}; info nibbles from low:
    // attackCount (always 0: it picks the victim's hurt row), miss skip, px move, hit.
    // - Every step moves 2 px (nibble2): AI states that take their speed from nibble2 (stun back-off,
    //   hurt knock-back via attackAlt, Minion2 pursue/charge, Monster ambush) move smoothly, attacks
    //   step forward (attackForward), and calcWeight(12) = calcWeight(15) = 9 ticks * 2 = 18 px jump.
    // - Every info is > 0, so each step is a key step (isAnimFinished) and the last one ends the anim.
    // - Step 2 is the hit step: nibble3 = 2 (isAnimHit; Monster.ambush strikes on 2), 2 ticks of
    //   hit-stop, nibble1 = 1 skips one of them on a miss.
    // - Player combos: a press on step 3..4 queues the next swing, taken at step 4 (2 ticks long);
    //   the jump air attack is taken at step 5 (anim 15) or 6 (anim 12), so 7 steps are needed.
    // - 9 ticks (0.63 s) in all: walk cycles loop, attacks/hurt/jump/death end on the wrap to {0,0}.
    static final int[][] STEPS = {{1, 0x0200}, {1, 0x0200}, {2, 0x2210}, {1, 0x0200}, {2, 0x0200},
            {1, 0x0200}, {1, 0x0200}};
    static final int ANIMS = 65;

    // Shapes of the shared pack 0 (refs 700+i): status icons and the level-up ring.
    static final int[][] SHARED = {{8, 8, 0x30C040}, {8, 8, 0x40D0E0}, {8, 8, 0xF0E040}, {24, 2, 0xF0C040},
            {2, 36, 0xF0C040}};

    static int cell(int ref, int dx, int dy) {
        return ref << 18 | (dx & 511) << 9 | (dy & 511);
    }

    /**
     * blocks: {w, h, rgb} images of the sheet (shape i = block i); poses: cells per pose;
     * animPose: pose of each anim; body/attack: vectorsA/vectorsB shared by all poses;
     * oneStepAnim: an anim that is only its first step, so it is idle again on each tick (-1 for none).
     */
    static byte[] pack(int[][] blocks, int[][] poses, int[] animPose, int[] body, int[] attack, int oneStepAnim)
            throws IOException {
        Buf o = new Buf();
        o.writeByte(1); // one PalettedImageSet
        int sheetW = 0, sheetH = 0;
        for (int[] b : blocks) {
            sheetW += b[0];
            sheetH = Math.max(sheetH, b[1]);
        }
        int[] colours = new int[blocks.length + 1]; // index 0 transparent
        byte[] px = new byte[sheetW * sheetH];
        o.writeShort(blocks.length);
        for (int[] b : blocks) {
            shorts(o, b[0], b[1]);
        }
        for (int i = 0, x = 0; i < blocks.length; x += blocks[i][0], i++) {
            shorts(o, x, 0);
            colours[i + 1] = blocks[i][2];
            for (int y = 0; y < blocks[i][1]; y++) {
                Arrays.fill(px, y * sheetW + x, y * sheetW + x + blocks[i][0], (byte) (i + 1));
            }
        }
        o.writeByte(1); // one set
        o.writeByte(1); // one palette, equal to the PNG's PLTE
        o.writeShort(colours.length * 3);
        o.write(rgb(colours));
        byte[] sheet = png(sheetW, sheetH, px, colours, true);
        o.writeInt(sheet.length);
        o.write(sheet);
        o.writeShort(blocks.length); // shapes: part 0, frame i
        for (int i = 0; i < blocks.length; i++) {
            o.writeShort(i);
        }
        o.writeShort(poses.length);
        o.write(new byte[poses.length * 2]); // every pose uses vectorsA[0] / vectorsB[0]
        int cells = 0;
        for (int[] p : poses) {
            o.writeByte(p.length);
        }
        for (int[] p : poses) { // frameStart[0..P-1]
            o.writeShort(cells);
            cells += p.length;
        }
        o.writeShort(cells); // frameStart[P]
        o.writeShort(cells); // cellCount
        for (int[] p : poses) {
            for (int c : p) {
                o.writeInt(c);
            }
        }
        o.writeShort(ANIMS);
        o.write(new byte[ANIMS]); // tileIdxA, unused
        for (int a = 0; a < ANIMS; a++) {
            o.writeByte(a == oneStepAnim ? 1 : STEPS.length);
        }
        for (int a = 0; a <= ANIMS; a++) { // anims of one pose share that pose's steps
            o.writeShort(a < ANIMS ? animPose[a] * STEPS.length * 2 : poses.length * STEPS.length * 2);
        }
        o.writeShort(poses.length * STEPS.length);
        for (int p = 0; p < poses.length; p++) {
            for (int[] s : STEPS) {
                shorts(o, s[0] << 10 | p, s[1]);
            }
        }
        shorts(o, 1, 1); // one body box, one attack box
        shorts(o, body);
        shorts(o, attack);
        o.writeShort(0); // no extra pairs
        return o.bytes();
    }

    // A pack of one w x h body block drawn with its anchor at the feet, for all 65 anims.
    static byte[] bodyPack(int w, int h, int rgb, int[][] extraPoses, int[] attack, int oneStepAnim)
            throws IOException {
        int[][] poses = new int[1 + extraPoses.length][];
        poses[0] = new int[]{cell(0, -w / 2, -h)};
        System.arraycopy(extraPoses, 0, poses, 1, extraPoses.length);
        int[] animPose = new int[ANIMS];
        for (int i = 0; i < extraPoses.length; i++) {
            animPose[ANIMS - extraPoses.length + i] = i + 1; // extra poses go to the last anims
        }
        int[] body = {-w / 2, -h, w / 2, 0};
        if (attack == null) { // reach ~24 px in front (art faces left; computeHitBox mirrors)
            attack = new int[]{-w / 2 - 16, -h + 4, 0, -4};
        }
        return pack(new int[][]{{w, h, rgb}}, poses, animPose, body, attack, oneStepAnim);
    }

    static void writeAnims(File dir) throws IOException {
        // Hero anims 61..64 use pack 0's shapes: 61 level-up ring around the body, 62 poison (green),
        // 63 ice/slow (cyan), 64 stun (yellow); icons sit side by side between head and health bar.
        int[][] heroExtra = {
                {cell(703, -12, -36), cell(703, -12, 2), cell(704, -12, -34), cell(704, 10, -34)},
                {cell(700, -14, -46)}, {cell(701, -4, -46)}, {cell(702, 6, -46)}};
        int[] none = new int[ANIMS];
        byte[][] packs = {
                pack(SHARED, new int[][]{{}}, none, new int[]{0, 0, 0, 0}, new int[]{0, 0, 0, 0}, -1), // 0 shared
                bodyPack(16, 32, 0x3060E0, heroExtra, null, -1), // 1 hero
                bodyPack(20, 28, 0xD03030, new int[0][], null, -1), // 2 monsters
                bodyPack(10, 10, 0xF0D020, new int[0][], null, -1), // 3 drops (anims 8..13)
                // anim 1 opens the chest and breaks the jar: Trap.onKnockback drops their items when idle
                bodyPack(16, 32, 0x30B040, new int[0][], null, 1), // 4 objects, NPCs, areas, traps
                bodyPack(6, 6, 0xFFFFFF, new int[0][], new int[]{-3, -6, 3, 0}, -1)}; // 5 bullets: hit box = body
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(packs.length);
        for (byte[] p : packs) {
            out.write(p);
        }
        write(dir, "anims.bin", out.toByteArray());
    }

    // === Damage digits "0123456789-": white 5x7 pixel glyphs; the large set is emboldened ===

    static final int[][] GLYPHS = {
            {14, 17, 19, 21, 25, 17, 14}, {4, 12, 4, 4, 4, 4, 14}, {14, 17, 1, 2, 4, 8, 31},
            {31, 2, 4, 2, 1, 17, 14}, {2, 6, 10, 18, 31, 2, 2}, {31, 16, 30, 1, 1, 17, 14},
            {6, 8, 16, 30, 17, 17, 14}, {31, 1, 2, 4, 8, 8, 8}, {14, 17, 17, 14, 17, 17, 14},
            {14, 17, 17, 15, 1, 2, 12}, {0, 0, 0, 31, 0, 0, 0}};

    static void writeDigits(File dir, String name, int cw, int ch, int x0, int y0, boolean bold) throws IOException {
        int w = cw * GLYPHS.length;
        byte[] px = new byte[w * ch];
        for (int g = 0; g < GLYPHS.length; g++) {
            for (int y = 0; y < 7; y++) {
                for (int x = 0; x < 5; x++) {
                    if ((GLYPHS[g][y] >> (4 - x) & 1) != 0) {
                        px[(y0 + y) * w + g * cw + x0 + x] = 1;
                        if (bold) {
                            px[(y0 + y) * w + g * cw + x0 + x + 1] = 1;
                        }
                    }
                }
            }
        }
        write(dir, name, png(w, ch, px, new int[]{0, 0xFFFFFF}, true));
    }

    static void write(File dir, String name, byte[] b) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
            f.write(b);
        }
        System.out.println(name + ": " + b.length + " bytes");
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        writeUi(dir);
        writeAnims(dir);
        writeDigits(dir, "digits_s.png", 8, 7, 1, 0, false);
        writeDigits(dir, "digits_l.png", 9, 9, 1, 1, true);
    }
}
