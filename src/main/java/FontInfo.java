/*
 * The one text font and the measures derived from it, the colours of the HP, MP and gauge bars,
 * and the hints shown on the loading screen.
 */
import javax.microedition.lcdui.Font;

public final class FontInfo {

    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // Distance between two lines of text
    public static final int lineHeight = font.getHeight();
    // Half a line: text is centred on a row by drawing it this far above the row's middle
    public static final int baseline = lineHeight >> 1;
    public static final int topPad = baseline << 1;
    // Width of one Chinese glyph, the step of the dialogue reveal
    public static final int charWidth = font.charWidth('\u4e2d');
    // Body and highlight colour of the HP, MP and gauge bars
    public static final int[] barColors = {0xC00000, 0xFF8080, 0x0040C0, 0x80C0FF, 0xD79B69, 0xFFFF00};

    // Loading hints; the first five are the controls every player needs
    private static final String[] tips = {
            "方向键上（2键）：向上移动",
            "方向键下（8键）：向下移动",
            "方向键左（4键）：向左移动",
            "方向键右（6键）：向右移动",
            "中心键（5键）：确定、对话、开锁",
            "0键：查看任务",
            "9键：风筝模式",
            "左软键：属性菜单",
            "靠近人物按中心键（5键）对话",
            "面对宝箱按中心键（5键）开锁",
            "按住方向键可以一直行走" };

    /** Returns loading hint index, 0 to 10. */
    public static String tip(int index) {
        return tips[index];
    }
}
