/*
 * Holds and paints one list cell: an optional icon, text parts drawn by UiPainter with their
 * styles, and description segments with four layer vectors and numeric values. setup fills the row
 * and measures the text width. setVectors later replaces the layers and parses the numbers once.
 * draw paints the row each frame and scrolls selected text that is too wide to fit, and reset
 * drops the contents.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A single row of a menu: an optional icon, styled text parts and optional segments.
 */
final class MenuItemRow {
	
	/** Icon drawn at the left of the row. */
	public Image icon = null;

 	/** Text parts of the row. */
	public String[] texts = null;
	
	/** Total pixel width of all text parts. */
	private int textWidth;
	/** Style values matching the text parts. */
	public int[] textStyles = null;

	/** Segments split from the description at "$#". */
	String[] segments = null;
	
	/** Hints attached to the row. */
	String[] hints = null;
	
	/** Color value of the row. */
	int highlightColor = -1;
	
	/** Numeric values associated with this row. */
	int[] numericValues = null;
	
	/** Whether icon and text are centered horizontally. */
	private boolean centered = false;
	
	/** Offset for scrolling text. */
	private int scrollOffset = 0;
	
	/**
	 * Created empty by setup only when the row has segments; setVectors can replace them.
	 */
	Vector layerOne;
	Vector layerTwo;
	Vector layerThree;
	Vector layerFour;
	 
	/** Set until the numeric values are first taken from the vectors. */
	private boolean firstLoad = true;
	
	/**
	 * Sets the row contents and measures the text width.
	 */
	public final void setup(Image img, int[] drawParametres, String[] str, String segmentNames, int[] values, int color, String[] h, boolean centered) {
		icon = img;
		textStyles = drawParametres;
		texts = str;
		
		if (segmentNames != null) {
			segments = UiPainter.splitString(segmentNames, "$#"); 
		} else segments = null;
		
		highlightColor = color;
		numericValues = values;
		 hints = h;
		 this.centered = centered;
		 
		// measure the total text width
		if (texts == null) {
			// Without texts, segments and styles are dropped too, and textWidth keeps its previous
			// value.
			segments = null;
			textStyles = null;
		} else {
			int n;
			textWidth = 0;
			// Null text parts add no width.
			for (int i = 0; i < texts.length; i++) 
				if (texts[i] != null) {
					n = GameConfig.font.stringWidth(texts[i]);
					textWidth += n;
				}
		}
		if (segments != null) {
			layerOne = new Vector();
			layerTwo = new Vector();
			layerThree = new Vector();
			layerFour = new Vector();
		}
	}
	
	/**
	 * Acts only when segments exist and exactly five vectors are given. The fifth vector holds
	 * number strings, parsed only on the first accepted call; a non-numeric entry throws
	 * NumberFormatException.
	 */
	public final void setVectors(Vector[] vectors) {
		if (segments == null || vectors.length != 5)
			return;
		
		layerOne = vectors[0];
		layerTwo = vectors[1];
		layerThree = vectors[2];
		layerFour = vectors[3];

		if (firstLoad) {
			firstLoad = false;
			numericValues = null;
			numericValues = new int[vectors[4].size()];
			for (int i = 0; i < vectors[4].size(); i++) {
				numericValues[i] = Integer.parseInt((String) vectors[4].elementAt(i));
			}
		}
	} 

	
	public final void draw(Graphics g, short x, short y, short width, short height, int fShowString, int lastFont, boolean selected) {
		int n = 0;
		// While fShowString is 20 or less the offset stays 0, which delays the scroll; an
		// unselected row always draws unscrolled.
		if(fShowString <= 20) {
			scrollOffset = 0;
		} else {
			++scrollOffset;
		}
			
		if (!selected)
			scrollOffset = 0;

		if (texts != null && textStyles != null) {
			int offsetX = 0;
			if (icon != null) {
				if (selected) {
					// Take width 100, icon 16 and textWidth 120, giving an overflow of 36. Offsets
					// 0 to 36 slide the text left, offsets 37 to 55 hold it at the end, and at 56
					// the offset restarts from 0.
					if (textWidth > (width - icon.getWidth())) {
						g.drawImage(icon, x, y + (height - icon.getHeight() >> 1) + 0, 0);
					    g.setClip(x + icon.getWidth() + 1, y, width - icon.getWidth() - 1, height);
					    if(scrollOffset <= textWidth - width + icon.getWidth()) {
								UiPainter.drawColoredParts(x + icon.getWidth() - scrollOffset + 1, y, texts, textStyles, g);
					    }else {
					    	if(scrollOffset - (textWidth - width + icon.getWidth()) >= 20) {
									scrollOffset = 0;
									UiPainter.drawColoredParts(x + icon.getWidth() - scrollOffset + 1, y, texts, textStyles, g);
					    	}else {
					    		UiPainter.drawColoredParts(x + icon.getWidth() - (textWidth - width + icon.getWidth()) + 1, y, texts, textStyles, g);
					    	}
					    }
									
					} else {
						n = 0;
						if (centered) {
							// Centering halves the free space: width 100, icon 16 and textWidth 40
							// give (100 - 16 - 40 - 1) >> 1 = 21.
							n = width - icon.getWidth() - textWidth - 1 >> 1;
						}
						g.drawImage(icon, x + n, y + (height - icon.getHeight() >> 1) + 0, 0);
				
						UiPainter.drawColoredParts(x + icon.getWidth() + n + 1, y, texts, textStyles, g);
					}
				} else {
					// Unselected rows never scroll, and they center only when the text fits next
					// to the icon.
					if (textWidth <= (width - icon.getWidth() - 1) && centered) {
						n = width - icon.getWidth() - textWidth - 1 >> 1;
					}
					g.drawImage(icon, x + n, y + (height - icon.getHeight() >> 1) + 0, 0);
					UiPainter.drawColoredParts(x + icon.getWidth() + n + 1, y, texts, textStyles, g);
				}
			} else {
				// Without an icon the same scrolling uses an overflow of textWidth - width, and no
				// clip is set.
				if (selected) {
					if (textWidth > width) {
						if(scrollOffset <= textWidth - width) {
							UiPainter.drawColoredParts(x - scrollOffset, y, texts, textStyles, g);
						}else {
							if(scrollOffset - (textWidth - width) >= 20) {
								scrollOffset = 0;
								UiPainter.drawColoredParts(x - scrollOffset, y, texts, textStyles, g);
							}else{
								UiPainter.drawColoredParts(x - (textWidth - width), y, texts, textStyles, g);
							}
						}
					} else {
						n = 0;
						if (centered) {
							n = width - textWidth >> 1;
						}
						UiPainter.drawColoredParts(x + n, y, texts, textStyles, g);
					}
				} else {
					if (textWidth <= width && centered) {
						n = width - textWidth >> 1;
						offsetX = n;
					}
					UiPainter.drawColoredParts(x + offsetX, y, texts, textStyles, g);
				}
			}
			
		} else if (icon != null) {
			if (centered) {
				g.drawImage(icon, x + (width - icon.getWidth() >> 1), y + (height - icon.getHeight() >> 1) + 0, 0);
			} else {
				g.drawImage(icon, x, y + (height - icon.getHeight() >> 1) + 0, 0);
			}
		}
		 
	}
	
	/**
	 * firstLoad and highlightColor are kept, so setVectors on a reused row does not parse numbers
	 * again.
	 */
	public final void  reset() {
		texts = null;
		textStyles = null;
		icon = null;
		
		segments = null;
		layerOne = null;
		layerTwo = null;
		layerThree = null;
		layerFour = null;
		hints = null;
		numericValues = null;
	}
}
