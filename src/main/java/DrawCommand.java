/**
 * One queued TextBlock drawing step: kind 0 sets color, 1 draws text, 2 draws glyph or icon cell
 * glyphCode, 3 draws a horizontal line of width; label is ignored.
 */
final class DrawCommand {


    int posX;

    int posY;

    byte kind = 0;

    String text;

    int color;

    int glyphCode;

    int width;

    int useIcon;

    public DrawCommand(TextBlock label, int col)  {
        color = col;
    }

    public DrawCommand(TextBlock label, int x, int y, String textStr) {
        kind = 1;
        posX = x;
        posY = y;
        text = textStr;
    }

    public DrawCommand(TextBlock label, int x, int y, int code, byte type, int icon) {
        posX = x;
        posY = y;
        kind = type;
        if (kind == 2) {
            glyphCode = code;
            useIcon = icon;
        }

        if (kind == 3) {
            width = code;
        }

    }


}
