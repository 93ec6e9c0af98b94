import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Vẽ chuỗi có tag: nhóm
 * <cf></cf> chứa
 * <str>chữ</str> với màu <c></c> và khung <r></r>, hoặc <img>số thứ tự ảnh</img>.
 */
public final class TextRenderer
{
    public TextRenderer()
    {
        String riches = "<cf>" + "<fc>" + com.evvevia.mmorpg.dreamgame.ColorPalette.colors[0] + "</fc>" + "<str>" + "Sting" + "</str>" + "</cf>";
    }

    /**
     * Gói chuỗi vào tag
     * <cf></cf>
     * 
     * @param s Chuỗi cần bao bọc
     * @return Chuỗi đã bao bọc
     */
    private static String wrapCf(String s)
    {
        return "<cf>" + s + "</cf>";
    }

    /**
     * Thêm màu cho chuỗi bằng cú pháp
     * <c>màu</c>
     * 
     * @param a   Chuỗi cần in màu
     * @param set Màu
     * @return Chuỗi đã thêm màu
     */
    private static String wrapColor(String a, int set)
    {
        return "<c>" + set + "</c>" + a;
    }

    /**
     * Gói chuỗi vào tag <str>
     * 
     * @param s Chuỗi cần gói
     * @return Chuỗi đã bao bọc
     */
    private static String wrapStr(String s)
    {
        return "<str>" + s + "</str>";
    }

    /**
     * Thêm tag <r> (màu khung)
     * 
     * @param str  Chuỗi cần gói
     * @param rank Màu khung
     * @return Chuỗi đã bao bọc
     */
    private static String wrapRank(String str, int rank)
    {
        return "<r>" + rank + "</r>" + str;
    }

    /**
     * Gói chỉ số ảnh vào tag <img>
     * 
     * @param idx Chỉ số ảnh
     * @return Chuỗi đã bao bọc
     */
    private static String wrapImg(int idx)
    {
        return "<img>" + idx + "</img>";
    }

    /**
     * Tạo chuỗi có tag cho một đoạn chữ, có thể kèm khung và ảnh
     * 
     * @param text       Văn bản
     * @param color      Màu chữ
     * @param framed     Có vẽ khung không
     * @param frameColor Màu khung
     * @param withImage  Có thêm ảnh không
     * @param imgIndex   Chỉ số ảnh
     * @return Chuỗi đã xử lý
     */
    public static final String formatText(String text, int color, boolean framed, int frameColor, boolean withImage, int imgIndex)
    {
        // Color is wrapped first and the frame after it. formatText("Hi", 255, true, 0, true, 2)
        // gives "<cf><r>0</r><c>255</c><str>Hi</str></cf><cf><img>2</img></cf>".
        String result = TextRenderer.wrapStr(text);
        result = TextRenderer.wrapColor(result, color);
        if (framed)
        {
            result = TextRenderer.wrapRank(result, frameColor);
        }
        result = wrapCf(result);

        // The image goes in its own cf group after the text group.
        if (withImage)
        {
            result += wrapCf(wrapImg(imgIndex));
        }
        return result;
    }

    /**
     * Tách chuỗi theo chuỗi phân cách.
     * 
     * @param text      Chuỗi cần tách
     * @param CharBegin Chuỗi phân cách
     * @return Mảng các đoạn
     */
    public static final String[] split(String text, String CharBegin)
    {
        int start = 0, end = 0;
        // Separators are dropped, and the piece after the last one is always added. "a,b," split
        // on "," gives "a", "b" and "".
        end = text.indexOf(CharBegin);
        Vector s = new Vector();
        while (end > 0)
        {
            s.addElement(text.substring(start, end));
            start = end + CharBegin.length();
            end = text.indexOf(CharBegin, start);
        }
        s.addElement(text.substring(start));
        String[] string = new String[s.size()];
        for (int i = 0; i < s.size(); i++)
        {
            string[i] = (String) s.elementAt(i);
        }
        return string;
    }

    /**
     * Tách chuỗi args theo tag đóng của spl, rồi bỏ phần tag mở ở đầu mỗi đoạn (trừ đoạn cuối).
     * <br>
     * Trả về null nếu không có tag đóng.
     */

    private static String[] getSubStrings(String args, String spl)
    {
        String open = ("<") + (spl) + (">");
        String close = ("</") + (spl) + (">");
        if (args.indexOf((close)) == -1)
        {
            return null;
        }
        String[] s = split(args, close);
        int i, j;
        for (i = 0; i < s.length - 1; i++)
        {
            // spl never holds its own open tag, so j is -1 and each piece loses its first
            // open.length() characters, which is the open tag when the piece starts with it. The
            // last piece is left as it is.
            j = spl.indexOf((open));
            s[i] = s[i].substring(j + open.length() + 1, s[i].length());
        }
        return s;
    }

    private static String getSubString(String s, String spl)
    {
        String open = ("<") + (spl) + (">");
        String close = ("</") + (spl) + (">");
        int i, j;
        // Only the first open tag and the first close tag are used. Both must be present with the
        // open tag first, or substring throws.
        i = s.indexOf((open));
        j = s.indexOf((close));
        return s.substring(i + open.length(), j);
    }

    /**
     * Returns how far the caller moves x: 5 + fH for the plus box, 5 + 2 * fH for the button, and
     * 0 for the stars and the bar.
     */
    private static int drawRichIcons(Graphics g, int _x, int _y, int img_idx)
    {
        int xText, fH = GameConfig.fontHeight;
        switch (img_idx)
        {
            case 0:
                xText = _x + 5;
                // Ô vuông có dấu cộng
                g.setColor(65280);
                // A green square with a black square inside leaves a 2 px border, and the two
                // white lines draw the plus.
                g.fillRect(xText + 2, _y + 2, fH - 4, fH - 4);
                g.setColor(0);
                g.fillRect(xText + 4, _y + 4, fH - 8, fH - 8);
                g.setColor(-1);
                g.drawLine(xText + 6, _y + (fH >> 1), xText + fH - 6, _y + (fH >> 1));
                g.drawLine(xText + (fH >> 1), _y + 6, xText + (fH >> 1), _y + fH - 6);
                return 5 + fH;
            case 1:
                xText = _x + 5;
                // Nút có chữ
                g.setColor(com.evvevia.mmorpg.dreamgame.ColorPalette.colors[4]);

                UiPainter.drawButtonBox(xText, _y, UiPainter.textWidth("\u0110\u1ed5i t\u00ean") + 14, fH + 4, g);

                UiPainter.drawString("\u0110\u1ed5i t\u00ean", xText + 7, _y + 2, GameConfig.textAnchor, 3147014, 16765184, g);
                return 5 + (fH << 1);

            case 2: // Draw stars
                int tmp = 0;
                // Ten stars sit 16 px apart. The first strength stars use the rank color and the
                // rest use the tier color.
                for (int i = 0; i < 10; i++)
                {
                    int color;
                    if (i < PetPanel.getInstance().strength)
                    {
                        color = com.evvevia.mmorpg.dreamgame.ColorPalette.getColor(PetPanel.getInstance().rank);
                    }
                    else
                    {
                        color = com.evvevia.mmorpg.dreamgame.ColorPalette.getColor(PetPanel.getInstance().tier);
                    }
                    drawStar(g, _x + tmp + i * 16, _y, color);
                }
                break;
            case 3:
                // The bar starts 5 px right of _x and ends at panelX.
                int w = PetPanel.getInstance().panelX - _x - 5;
                UiPainter.drawProgressFill(g, PetPanel.getInstance().agility, PetPanel.getInstance().stamina, _x + 5, _y, w, GameConfig.fontHeight, 0);
                break;

        }
        return 0;
    }

    private static void drawStar(Graphics g, int sX, int sY, int color)
    {
        g.setColor(color);
        // The star fits a box about 14 px wide around (sX + 6, sY + 6). Each triangle joins two
        // outer points that are not side by side with one inner point.
        int cX = sX + 6;
        int cY = sY + 6;
        int[][] star1 = new int[5][2];
        // Assign outer star vertices
        star1[0][0] = cX;
        star1[0][1] = cY - 7;
        star1[1][0] = cX + 7;
        star1[1][1] = cY - 2;
        star1[2][0] = cX + 6;
        star1[2][1] = cY + 7;
        star1[3][0] = cX - 5;
        star1[3][1] = cY + 7;
        star1[4][0] = cX - 7;
        star1[4][1] = cY - 2;
        int[][] star2 = new int[5][2];

        // Assign inner star vertices
        star2[0][0] = cX + 2;
        star2[0][1] = cY - 2;
        star2[1][0] = cX + 3;
        star2[1][1] = cY + 1;
        star2[2][0] = cX;
        star2[2][1] = cY + 3;
        star2[3][0] = cX - 3;
        star2[3][1] = cY + 1;
        star2[4][0] = cX - 2;
        star2[4][1] = cY - 2;

        // Draw star triangles
        g.fillTriangle(star1[0][0], star1[0][1], star1[2][0], star1[2][1], star2[3][0], star2[3][1]);
        g.fillTriangle(star1[1][0], star1[1][1], star1[3][0], star1[3][1], star2[4][0], star2[4][1]);
        g.fillTriangle(star1[2][0], star1[2][1], star1[4][0], star1[4][1], star2[0][0], star2[0][1]);
        g.fillTriangle(star1[3][0], star1[3][1], star1[0][0], star1[0][1], star2[1][0], star2[1][1]);
        g.fillTriangle(star1[4][0], star1[4][1], star1[1][0], star1[1][1], star2[2][0], star2[2][1]);
    }

    /**
     * Vẽ chuỗi có tag; chuỗi không có tag cf được vẽ trực tiếp với màu color.
     * 
     * @param compare Chuỗi cần vẽ
     * @param g       Graphics
     * @param _x      Tọa độ x
     * @param _y      Tọa độ y
     * @param anchor  Không dùng
     * @param color   Màu cho chuỗi không có tag
     */
    public static final void drawRichText(String compare, Graphics g, int _x, int _y, int anchor, int color)
    {
        int columnX = 0;
        // Text without a "</cf>" tag is drawn as a single string in color.
        if (compare.indexOf("</cf>") == -1)
        {
            // Hiển thị 1 chuỗi
            UiPainter.drawString(compare, _x, _y, 20, color, color, g);
        }
        else
        {
            // Nhiều hình vẽ và nội dung
            String[] group = getSubStrings(compare, "cf");
            int hpWidth, hp_x, index = 0;
            int color2 = -1;
            for (int i = 0; i < group.length; i++)
            {
                // A group without a <c> tag is drawn with color -1.
                color2 = -1;
                hp_x = 0;
                hpWidth = 0;

                // Nếu là nội dung
                if (group[i].indexOf("<str>") != (-1))
                {
                    final String text = getSubString(group[i], "str");
                    // Nếu có khung
                    if (group[i].indexOf("<r>") != -1)
                    {
                        // The frame uses the text's width and the font height, and is drawn before
                        // the text.
                        g.setColor(Integer.parseInt(getSubString(group[i], "r")));
                        g.drawRect(_x + columnX, _y, measureWidth(getSubString(group[i], "str")), GameConfig.fontHeight);
                    }
                    // Nếu có màu
                    if (group[i].indexOf("<c>") != -1)
                    {
                        color2 = Integer.parseInt(getSubString(group[i], "c"));
                    }
                    UiPainter.drawString(text, _x + columnX, _y, 20, color2, color2, g);
                    // columnX grows by each group's width, so the groups line up left to right on
                    // one line.
                    columnX += measureWidth(text);
                }
                // Nếu là hình ảnh
                else if (group[i].indexOf("<img>") != -1)
                {
                    columnX += drawRichIcons(g, _x + columnX, _y, Integer.parseInt(getSubString(group[i], "img")));
                }

            }
        }

    }

    /**
     * Adds up the width of each character in GameConfig.font.
     */
    private static int measureWidth(String str)
    {
        int result = 0;
        char[] ch = str.toCharArray();
        for (byte k = 0; k < ch.length; k++)
        {
            result += GameConfig.font.charWidth(ch[k]);
        }
        return result;
    }

}
