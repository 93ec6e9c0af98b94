import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {

	public byte type;

	short x;

	short y;

	short width;

	short height;

	byte id;

	boolean hasExtra;

	Screen owner;

	byte upId;

	byte downId;

	byte leftId;

	byte rightId;

	short offsetX;

	short offsetY;

	boolean active;

	public Widget(Screen owner) {
		this.owner = owner;
	}

	public abstract void handleKey(int key);

	public abstract void paint(Graphics graphics, short tick);

	public abstract void release();

	public abstract void setActive(boolean active);

	/**
	 * Fields are read in this fixed order. The offsets are zeroed first, so the position is the
	 * raw stream value. The four neighbour ids (up, down, left, right) are present only when the flag
	 * is true; otherwise they keep their old values.
	 */
	public void load(DataInputStream stream) throws IOException {
		this.offsetX = 0;
		this.offsetY = 0;
		this.id = stream.readByte();
		this.x = (short) (stream.readShort() + this.offsetX);
		this.y = (short) (stream.readShort() + this.offsetY);
		this.width = stream.readShort();
		this.height = stream.readShort();
		this.hasExtra = stream.readBoolean();
		if (this.hasExtra) {
			this.upId = stream.readByte();
			this.downId = stream.readByte();
			this.leftId = stream.readByte();
			this.rightId = stream.readByte();
		}
	}
}
