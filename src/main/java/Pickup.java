import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Pickup extends Widget {

	public byte kind;
	byte offsetX, offsetY;
	int frame;

	public Pickup(Screen host) {
		super(host);
		// Type 4 marks a pickup; it starts hidden.
		super.type = 4;
		super.visible = false;
	}

	public final void readFrom(DataInputStream src) {
		try {
			super.readFrom(src);
			// Visibility is forced off again because the base read may have set it.
			super.visible = false;
			this.offsetX = src.readByte();
			this.offsetY = src.readByte();
			// Any read error is only printed, so fields read before the failure keep their new
			// values and the rest keep their old ones.
			this.frame = src.readInt();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final void onEvent(int event) {}

	public final void refresh() {}

	/**
	 * The second argument is a vertical scroll offset subtracted from posY.
	 */
	public final void render(Graphics g, short x) {
		DataReader.drawFrame(g, ImageStore.images[this.kind],
				this.offsetX, this.offsetY, super.width, super.height, this.frame, super.posX, super.posY - x,
				GameConfig.defaultAnchor);
	}

	public final void setActive(boolean is) {
	}

}
