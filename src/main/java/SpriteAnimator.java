/*
 * Reads a sprite animation header and frame table from a stream, then draws the frame chosen by
 * the game's frame counter through the game's sprite sheet. readFrom must run before draw, because
 * draw indexes frameData.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteAnimator {
    public TileMap2 game;
    public byte[] frameData;
    public byte scale=0;
    public byte offsetY =0;
    public byte frameCount;
    public final void readFrom(InputStream stream) throws Exception
    {
        stream.read();
        this.scale= (byte) stream.read();
        this.offsetY =(byte)stream.read();

        // Rescales both values to a percent of DataReader.scaleBase using integer division, so 50
        // with a base of 200 becomes 25.
        this.scale =(byte)(this.scale*100/DataReader.scaleBase);
        this.offsetY =(byte)(this.offsetY*100/DataReader.scaleBase);
        this.frameCount=(byte)stream.read();
        if(this.frameCount >0)
        {
            // Each frame takes three bytes: two passed to drawFrame, then a flag byte.
            frameData =new byte[this.frameCount*3];
            stream.read(frameData);

        }
    }

    public final void draw(Graphics g, int xPosition, int yPosition, boolean flipX, boolean flipY) {
        // For example, counter 10 with 4 frames picks frame 2, which is bytes 6 to 8.
        int frameIndex = this.game.frameCounter % this.frameCount;
        int frameOffset = frameIndex * 3;

        // bit 7 hides the frame, bits 1 and 0 invert the horizontal and vertical flip
        byte flags = this.frameData[frameOffset + 2];
        if ((flags & 0x80) != 0) {
            return;
        }

        boolean adjustedFlipX = (flags & 0x02) > 0 ? !flipX : flipX;
        boolean adjustedFlipY = (flags & 0x01) > 0 ? !flipY : flipY;

        this.game.spriteSheet.drawFrame(g, this.frameData[frameOffset], this.frameData[frameOffset + 1], xPosition, yPosition, adjustedFlipX, adjustedFlipY);
    }
}
