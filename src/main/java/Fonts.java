import javax.microedition.lcdui.Font;

public final class Fonts {

    public static final Font smallFont = Font.getFont(0, 1, 8);
    public static final Font mediumFont = Font.getFont(0, 1, 0);
    public static final Font largeFont = Font.getFont(64, 1, 16);
    public static final int fontHeight = smallFont.getHeight() - 1;
    public static final int wideCharWidth = smallFont.stringWidth("宽");
    private static final int baseline = smallFont.getBaselinePosition();
    public static final int textOffset = baseline - (fontHeight >> 1);
    
    static {
        String[] labels = {"初入江湖", "再征沙场", "关于", "帮助", "卸甲归田"};
    }

}
