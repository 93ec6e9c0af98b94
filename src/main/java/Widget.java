import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {

	public byte kind;

	short posX;

	short posY;

	short width;

	short height;

	byte layer;

	boolean hasExtra;

	Screen owner;

	byte extraA;

	byte extraB;

	byte extraC;

	byte extraD;

	short offsetX;

	short offsetY;

	public Widget(Screen owner) {
		this.owner = owner;
	}

	public abstract void setState(int state);

	public abstract void paint(Graphics graphics, short tick);

	public abstract void update();

	public abstract void setEnabled(boolean enabled);

	/**
	 * Fields are read in this fixed order. The offsets are zeroed first, so the position is the
	 * raw stream value. The four extra bytes are present only when the flag is true; otherwise
	 * they keep their old values.
	 */
	public void readFrom(DataInputStream stream) throws IOException {
		this.offsetX = 0;
		this.offsetY = 0;
		this.layer = stream.readByte();
		this.posX = (short) (stream.readShort() + this.offsetX);
		this.posY = (short) (stream.readShort() + this.offsetY);
		this.width = stream.readShort();
		this.height = stream.readShort();
		this.hasExtra = stream.readBoolean();
		if (this.hasExtra) {
			this.extraA = stream.readByte();
			this.extraB = stream.readByte();
			this.extraC = stream.readByte();
			this.extraD = stream.readByte();
		}
	}
}
