import javax.microedition.lcdui.Graphics;

public interface SpriteRenderer
{
    public SpriteSheet[] getSprites();

    /**
     * Draws a frame of the given sprite sheet at (x, y).
     */
    public void drawSprite(Graphics g, SpriteSheet spr, int x, int y, int frame, int sX, int sY, int rotation, byte vector);
}
