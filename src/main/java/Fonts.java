/*
 * Creates the shared bold fonts once when the class loads and derives text layout metrics from the
 * small one.
 */
import javax.microedition.lcdui.Font;

public final class Fonts {

    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static final int fontHeight = smallFont.getHeight() - 1;
    /**
     * Width of a one-character sample string in the small font.
     */
    public static final int wideCharWidth = smallFont.stringWidth("宽");
    private static final int baseline = smallFont.getBaselinePosition();
    /**
     * Baseline minus half the font height. For example, a baseline of 12 and a height of 13 give
     * 6.
     */
    public static final int textOffset = baseline - (fontHeight >> 1);

}
