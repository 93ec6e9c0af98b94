import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text wrapped to a width, with selectable links (ChoiceMenu's choices, MenuPanel's paged text).
 * A link is written <a>cmd|flags|arg|label</a>: only the label is shown; cmd is the command sent
 * back when it is chosen, flags the byte ChoiceMenu tests bit by bit, and arg the string it sends.
 * A '\n' starts a new line.
 */
public final class MenuList {
	/** Runs of text that sit on one line and in one link (or none): {start, end, x, line, link}. */
	public Vector lines = new Vector();

	/** One entry per link: the indices in lines of that link's runs, in order. */
	public Vector[] groups;

	/** One short[] {link, cmd} per link. */
	public Vector actions = new Vector();

	/** One String[] {flags, arg} per link. */
	public Vector actionArgs = new Vector();

	String text;

	int color;

	int lineCount;

	public MenuList(String source, int color, short width) {
		this.color = color;
		StringBuffer plain = new StringBuffer();
		Vector linkStarts = new Vector();
		Vector linkEnds = new Vector();
		int p = 0;
		int open;
		int close;
		while ((open = source.indexOf("<a>", p)) != -1 && (close = source.indexOf("</a>", open)) != -1) {
			plain.append(source.substring(p, open));
			String[] parts = TextRenderer.split(source.substring(open + 3, close), "|");
			this.actions.addElement(new short[] { (short) this.actions.size(), Short.parseShort(parts[0]) });
			this.actionArgs.addElement(new String[] { parts[1], parts[2] });
			linkStarts.addElement(new Integer(plain.length()));
			plain.append(parts[3]);
			linkEnds.addElement(new Integer(plain.length()));
			p = close + 4;
		}
		plain.append(source.substring(p));
		this.text = plain.toString();
		this.groups = new Vector[this.actions.size()];
		for (int i = 0; i < this.groups.length; i++) {
			this.groups[i] = new Vector();
		}

		Font font = GameConfig.font;
		int n = this.text.length();
		int start = 0;
		while (start < n) {
			// A line ends at '\n', or after the last space that still fits, or at the last
			// character that fits when there is no such space.
			int end = start;
			int lastSpace = -1;
			while (end < n && this.text.charAt(end) != '\n' && font.substringWidth(this.text, start, end - start + 1) <= width) {
				if (this.text.charAt(end) == ' ') {
					lastSpace = end;
				}
				end++;
			}
			if (end < n && this.text.charAt(end) == ' ') {
				end++;
			} else if (end < n && this.text.charAt(end) != '\n' && lastSpace >= start) {
				end = lastSpace + 1;
			}
			if (end == start && this.text.charAt(end) != '\n') {
				end++;
			}
			this.addRuns(start, end, linkStarts, linkEnds, font);
			this.lineCount++;
			start = end < n && this.text.charAt(end) == '\n' ? end + 1 : end;
		}
	}

	/** Cuts one line into runs at the link edges. */
	private void addRuns(int start, int end, Vector linkStarts, Vector linkEnds, Font font) {
		int p = start;
		while (p < end) {
			int link = -1;
			int q = end;
			for (int i = 0; i < linkStarts.size(); i++) {
				int ls = ((Integer) linkStarts.elementAt(i)).intValue();
				int le = ((Integer) linkEnds.elementAt(i)).intValue();
				if (ls <= p && p < le) {
					link = i;
					q = Math.min(q, le);
				} else if (ls > p) {
					q = Math.min(q, ls);
				}
			}
			if (link != -1) {
				this.groups[link].addElement(new Integer(this.lines.size()));
			}
			this.lines.addElement(new int[] { p, q, font.substringWidth(this.text, start, p - start), this.lineCount, link });
			p = q;
		}
	}

	public final int getLineCount() {
		return this.lineCount;
	}

	/**
	 * Draws lines firstLine to lastLine (both included, lastLine clamped to the text) from (x, y);
	 * links are yellow and underlined, and the link numbered selected sits on a highlight bar.
	 */
	public final void draw(int x, int y, int firstLine, int lastLine, Graphics g, int selected) {
		int rowHeight = GameConfig.lineHeight;
		for (int i = 0; i < this.lines.size(); i++) {
			int[] run = (int[]) this.lines.elementAt(i);
			if (run[3] < firstLine || run[3] > lastLine) {
				continue;
			}
			String s = this.text.substring(run[0], run[1]);
			int runX = x + run[2];
			int runY = y + (run[3] - firstLine) * rowHeight;
			if (run[4] == -1) {
				UiPainter.drawString(s, runX, runY, 20, -1, this.color, g);
				continue;
			}
			int w = GameConfig.font.stringWidth(s);
			if (run[4] == selected) {
				g.setColor(7753216);
				g.fillRect(runX, runY, w, rowHeight);
			}
			UiPainter.drawString(s, runX, runY, 20, -1, 16776960, g);
			g.setColor(16776960);
			g.drawLine(runX, runY + rowHeight - 2, runX + w, runY + rowHeight - 2);
		}
	}
}
