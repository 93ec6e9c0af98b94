/*
 * A widget of type 4 that draws one frame of a shared image. load reads the base fields, then the
 * source offsets and the frame number. paint cuts that part at the widget's position. It ignores
 * keys, release and activation.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Pickup extends Widget {

	public byte kind;
	byte offsetX, offsetY;
	int frame;

	public Pickup(Screen host) {
		super(host);
		super.type = 4;
		super.hasExtra = false;
	}

	public final void load(DataInputStream src) {
		try {
			super.load(src);
			super.hasExtra = false;
			this.offsetX = src.readByte();
			this.offsetY = src.readByte();
			this.frame = src.readInt();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final void handleKey(int event) {}

	public final void release() {}

	/**
	 * The second argument is a vertical scroll offset subtracted from y.
	 */
	public final void paint(Graphics g, short x) {
		// kind indexes UiConstants.images, so it must lie within that array.
		DataReader.drawPart(g, UiConstants.images[this.kind],
				this.offsetX, this.offsetY, super.width, super.height, this.frame, super.x, super.y - x,
				GameConfig.defaultAnchor);
	}

	public final void setActive(boolean is) {
	}

}
