/*
 * Provides the static helpers for random rolls, half-open box tests, fixed-point trigonometry and
 * MIDP drawing. The only shared state is one Random and a quarter-wave SIN table. sin folds any
 * angle onto that table. scaleX and scaleY multiply by it with rounding, angleOf inverts it by
 * binary search, and inCone projects a target onto an angle's axis. The drawing helpers paint
 * directly on the Graphics they are given. drawScrollText restores the clip it narrows, and the
 * others leave the colour as they last set it.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Collision {

    private static final Random rnd = new Random();

    // sin(i * 2pi / 256) * 16384 for i = 0..64 (a quarter turn)
    private static final short[] SIN = {
        0, 402, 804, 1205, 1606, 2006, 2404, 2801, 3196, 3590, 3981, 4370, 4756,
        5139, 5520, 5897, 6270, 6639, 7005, 7366, 7723, 8076, 8423, 8765, 9102,
        9434, 9760, 10080, 10394, 10702, 11003, 11297, 11585, 11866, 12140, 12406,
        12665, 12916, 13160, 13395, 13623, 13842, 14053, 14256, 14449, 14635,
        14811, 14978, 15137, 15286, 15426, 15557, 15679, 15791, 15893, 15986,
        16069, 16143, 16207, 16261, 16305, 16340, 16364, 16379, 16384
    };

    public static final int randomInt(int n) {
        if (n <= 0) {
            return 0;
        }
        // The unsigned shift clears the sign bit, so a negative nextInt still gives a remainder in
        // 0..n-1. The guard above turns n = 0 into 0 rather than a division by zero.
        return (rnd.nextInt() >>> 1) % n;
    }

    /**
     * randomInt(100) is 0..99, so rollPercent(30) succeeds on 30 of 100 outcomes. A percent of 100
     * or more always succeeds, and 0 or less never does.
     */
    public static final boolean rollPercent(int percent) {
        return randomInt(100) < percent;
    }

    /**
     * Succeeds with chance num/den. If den <= 0, randomInt gives 0, so the result is just num > 0.
     */
    public static final boolean roll(int num, int den) {
        return randomInt(den) < num;
    }

    /**
     * Both ends are inclusive: range(3, 5) yields 3, 4 or 5. If max < min, the size is not
     * positive, so min comes back.
     */
    public static final int range(int min, int max) {
        return min + randomInt(max - min + 1);
    }

    public static final boolean pointInRect(int x, int y, int left, int top, int right, int bottom) {
        // The right and bottom edges are excluded: x = right is outside.
        return left <= x && x < right && top <= y && y < bottom;
    }

    // boxes are {l,t,r,b}, half-open; an empty box (l>=r or t>=b) never hits
    public static final boolean hitsBox(short[] a, short[] b) {
        // The strict comparisons mean boxes that only share an edge, such as a right = 10 and b
        // left = 10, do not hit.
        return a[0] < a[2] && a[1] < a[3] && b[0] < b[2] && b[1] < b[3]
                && a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    public static final void translateRect(short[] box, int dx, int dy) {
        box[0] += dx;
        box[1] += dy;
        box[2] += dx;
        box[3] += dy;
    }

    // sine of a 256ths-of-a-turn angle, scaled by 16384
    private static int sin(int angle) {
        // The mask wraps any angle, negatives included (-1 becomes 255). Each quadrant then
        // mirrors onto the table: 100 reads SIN[28], and 200 reads -SIN[56].
        angle &= 255;
        if (angle <= 64) {
            return SIN[angle];
        }
        if (angle <= 128) {
            return SIN[128 - angle];
        }
        if (angle <= 192) {
            return -SIN[angle - 128];
        }
        return -SIN[256 - angle];
    }

    public static final int angleOf(int dx, int dy) {
        // The values are widened to long so that negating Integer.MIN_VALUE and the products with
        // SIN values up to 16384 cannot overflow.
        long ax = dx < 0 ? -(long) dx : dx;
        long ay = dy < 0 ? -(long) dy : dy;
        // smallest a in 0..64 with tan(a) >= ay/ax, then the nearer of a-1 and a
        int lo = 0;
        int hi = 64;
        while (lo < hi) {
            int mid = (lo + hi) >> 1;
            // SIN[64 - mid] is cos(mid), so this tests tan(mid) >= ay/ax without dividing. The
            // test is monotonic in mid, which the binary search relies on. With (0, 0) it always
            // holds and the result is 0.
            if (ax * SIN[mid] - ay * SIN[64 - mid] >= 0) {
                hi = mid;
            } else {
                lo = mid + 1;
            }
        }
        int a = lo;
        // SIN[65 - a] is cos(a - 1). The two cross products measure how far a - 1 falls short and
        // how far a overshoots, and the nearer one is kept. For (0, 5), lo ends at 64 and 5*402 <
        // 0 fails, so 64 stays.
        if (a > 0 && ay * SIN[65 - a] - ax * SIN[a - 1] < ax * SIN[a] - ay * SIN[64 - a]) {
            a--;
        }
        // Maps the first-quadrant angle to the real quadrant: (-3, 0) gives 128 and (0, -5) gives
        // 192. The final mask turns 256 into 0.
        if (dx < 0) {
            a = dy < 0 ? 128 + a : 128 - a;
        } else if (dy < 0) {
            a = 256 - a;
        }
        return a & 255;
    }

    public static final int scaleX(int n, int angle) {
        // Shifting by 64, a quarter turn, makes this n * cos(angle).
        return scaleY(n, angle + 64);
    }

    public static final int scaleY(int n, int angle) {
        // n * sin / 16384, rounded half away from zero. When v = -8192, the negated branch yields
        // -1 where a plain shift would give 0. With n = 10 and angle 32, 115850 rounds to 7.
        long v = (long) n * sin(angle);
        if (v < 0) {
            return (int) -((-v + 8192) >> 14);
        }
        return (int) ((v + 8192) >> 14);
    }

    public static final boolean inCone(int angle, int x, int y, int width, int reach, int tx, int ty) {
        long dx = tx - x;
        long dy = ty - y;
        long c = sin(angle + 64);
        long s = sin(angle);
        // Rotates the offset into the angle's frame, scaled by 16384: along is the distance ahead
        // and across is the sideways distance. The accepted region is a strip reach long and width
        // wide, starting at (x, y). For angle 0, a target (10, 3) with reach 20 and width 8
        // passes.
        long along = dx * c + dy * s;
        long across = dy * c - dx * s;
        if (across < 0) {
            across = -across;
        }
        // Doubling across instead of halving width keeps the half pixel of an odd width.
        return along >= 0 && along <= ((long) reach << 14) && (across << 1) <= ((long) width << 14);
    }

    public static final void drawOutlinedString(Graphics g, String s, int x, int y, int anchor,
            int color, int outlineColor) {
        g.setColor(outlineColor);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    // rect = {id, x, y, w, h}
    public static final void drawGradient(Graphics g, int[] rect, int topColor, int bottomColor,
            boolean vertical) {
        // n is rows when vertical, else columns. The denominator is n - 1 so that the last line
        // gets exactly bottomColor; when n is 1 it is 1, giving topColor.
        int n = vertical ? rect[4] : rect[3];
        int last = n > 1 ? n - 1 : 1;
        int r0 = topColor >> 16 & 255;
        int g0 = topColor >> 8 & 255;
        int b0 = topColor & 255;
        int dr = (bottomColor >> 16 & 255) - r0;
        int dg = (bottomColor >> 8 & 255) - g0;
        int db = (bottomColor & 255) - b0;
        for (int i = 0; i < n; i++) {
            g.setColor(r0 + dr * i / last, g0 + dg * i / last, b0 + db * i / last);
            if (vertical) {
                g.fillRect(rect[1], rect[2] + i, rect[3], 1);
            } else {
                g.fillRect(rect[1] + i, rect[2], 1, rect[4]);
            }
        }
    }

    // wraps text to rect[3] ('&' breaks), draws it clipped to rect, returns the text height
    public static final int drawScrollText(Graphics g, String text, int offsetY, int[] rect, int anchor) {
        Font font = g.getFont();
        int lineH = font.getHeight();
        int x = (anchor & Graphics.HCENTER) != 0 ? rect[1] + rect[3] / 2 : rect[1];
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // clipRect intersects with the current clip, which is saved above and restored after the
        // loop.
        g.clipRect(rect[1], rect[2], rect[3], rect[4]);
        int len = text.length();
        int lines = 0;
        int start = 0;
        int w = 0;
        for (int i = 0; i <= len; i++) {
            // A virtual '&' past the end flushes the last line. Empty text therefore draws one
            // empty line and returns lineH, and a trailing '&' adds an empty line.
            char c = i < len ? text.charAt(i) : '&';
            int cw = c == '&' ? 0 : font.charWidth(c);
            // Breaks before a character that would overflow, unless the line is still empty, so a
            // glyph wider than rect[3] gets its own line. At width 20 with 8-pixel glyphs, "abc"
            // draws "ab", then "c".
            if (c == '&' || (w + cw > rect[3] && i > start)) {
                g.drawString(text.substring(start, i), x, rect[2] + offsetY + lines * lineH, anchor);
                lines++;
                // An '&' is dropped, while a width break starts the next line with the current
                // character.
                start = c == '&' ? i + 1 : i;
                w = 0;
            }
            w += cw;
        }
        g.setClip(clipX, clipY, clipW, clipH);
        return lines * lineH;
    }

    public static final void fillTranslucentRect(Graphics g, int x, int y, int w, int h, int argb) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // One row of the ARGB colour is reused for every line, and drawRGB with alpha processing
        // blends it, needing w ints rather than w*h.
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        for (int i = 0; i < h; i++) {
            g.drawRGB(row, 0, w, x, y + i, w, 1, true);
        }
    }

    // digits: one-row strip of 11 glyphs "0123456789-"; rect = {id, x, y, w, h}
    public static final void drawDigits(Graphics g, Image digits, String s, int[] rect) {
        int len = s.length();
        // Each glyph is a eleventh of the strip. Character i is placed at rect[1] + i*rect[3]/len,
        // so the string spreads over the rect width. Other characters keep their slot but draw
        // nothing, and an empty string skips the loop.
        int gw = digits.getWidth() / 11;
        int gh = digits.getHeight();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            int idx = c == '-' ? 10 : c - '0';
            if (idx >= 0 && idx <= 10) {
                g.drawRegion(digits, idx * gw, 0, gw, gh, Sprite.TRANS_NONE,
                        rect[1] + i * rect[3] / len, rect[2], Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Left-pads to width: padNumber(255, 16, 4, '0') gives "00ff". Longer strings are not cut, and
     * -5 padded to 3 with '0' gives "0-5".
     */
    public static final String padNumber(int value, int radix, int width, char pad) {
        String s = Integer.toString(value, radix);
        StringBuffer sb = new StringBuffer();
        for (int i = s.length(); i < width; i++) {
            sb.append(pad);
        }
        return sb.append(s).toString();
    }
}
