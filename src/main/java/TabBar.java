import javax.microedition.lcdui.Graphics;

/**
 * A strip of equal-width tabs. While handled is false the bar takes the keys: left and right move
 * between tabs (wrapping) and Down sets handled, so the keys go on to the selected tab's content;
 * the owner clears handled when that content gives focus back.
 */
public final class TabBar {
	String[] names;

	int x;

	public int tabY;

	public int width;

	public int tabHeight;

	int selected = 0;

	public boolean handled = false;

	public TabBar(String[] names, int x, int y, int width, int height) {
		this.names = names;
		this.x = x;
		this.tabY = y;
		this.width = width;
		this.tabHeight = height;
	}

	public final int getSelected() {
		return this.selected;
	}

	public final void handleKey(int key) {
		if (this.handled) {
			return;
		}
		if (key == -3) {
			this.selected = this.selected > 0 ? this.selected - 1 : this.names.length - 1;
		} else if (key == -4) {
			this.selected = this.selected < this.names.length - 1 ? this.selected + 1 : 0;
		} else if (key == -2) {
			this.handled = true;
		}
	}

	/**
	 * Drawn like TabMenu's tabs: the selected one is raised and, while the bar has the keys,
	 * carries pulsing corner marks.
	 */
	public final void paint(Graphics g) {
		int tabWidth = this.width / this.names.length;
		for (int i = 0; i < this.names.length; i++) {
			int left = this.x + i * tabWidth;
			if (i != this.selected) {
				UiPainter.drawOutline(left, this.tabY, tabWidth, this.tabHeight, 2499361, g);
				UiPainter.drawString(this.names[i], left + 3, this.tabY + 2, GameConfig.anchorTopLeft, -1, 16777215, g);
				continue;
			}
			g.setColor(8021322);
			g.drawRoundRect(left - 1, this.tabY - 4, tabWidth, this.tabHeight + 5, 8, 8);
			UiPainter.drawString(this.names[i], left + 3, this.tabY + 2, GameConfig.anchorTopLeft, -1, 16762624, g);
			g.setColor(1184274);
			g.drawLine(left + 1, this.tabY + this.tabHeight, left + tabWidth - 2, this.tabY + this.tabHeight);
			g.drawLine(left + 1, this.tabY, left + tabWidth - 2, this.tabY);
			if (!this.handled) {
				g.setColor(16776960);
				int inset = GameContext.frameCounter % 4 < 2 ? 1 : 2;
				UiPainter.drawCornerMarks(left + inset, this.tabY + inset, tabWidth - 2 * inset, this.tabHeight - 2 * inset, 3, g);
			}
		}
	}

	public final void release() {
		this.names = null;
	}
}
