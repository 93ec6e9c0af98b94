/*
 * Static helpers for a fixed 320 by 240 screen: framed boxes, buttons, footers and dialogs built
 * from Graphics primitives and corner images held in GameConfig; text wrapping by font width,
 * inline "=NN" glyph codes and keyword colouring; digit, timer and coin-amount rendering from
 * sprite strips; and small numeric, byte, string and image utilities. Most multi-line text
 * routines call wrapText to cut lines and drawString to draw each one, and most dialogs combine
 * drawShadowBox with drawButtonBox. Sprite-strip cells usually go through drawImageClipped, which
 * skips cells outside the image. State lives in static fields: the loading screen's counters, one
 * marquee offset shared by both marquee methods, the scrolling label state, and the hit rectangles
 * that drawConfirmDialog writes for other code to read.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class UiPainter
{
    /**
     * Squares of 1 through 16; sqrtIndex scans it to get an integer square root for inputs below
     * 256.
     */
    private static short[] sqrtTable = { 1, 4, 9, 16, 25, 36, 49, 64, 81, 100, 121, 144, 169, 196, 225, 256 };
    /**
     * Screen bands on a 240-pixel-high screen: the footer band starts at y 213 and its 27 pixels
     * end at 240, while the body box drawn from y 25 with height 189 reaches y 214.
     */
    public static short headerHeight = 25;
    public static short footerHeight = 27;
    public static short bodyHeight = 189;
    public static short footerY = 213;
    /**
     * Shared generator behind randomInt.
     */
    static Random random = new Random();
    /**
     * Loaded by drawLoadingScreen on its first call and kept. loadingImage2 supplies the end caps
     * drawn by drawLoadingBar, so drawLoadingBar needs drawLoadingScreen to have loaded it first.
     */
    static Image loadingImage1;
    static Image loadingImage2;
    /**
     * Width in pixels of the loading bar and also the progress value that counts as full, so
     * loadingProgress is measured in filled pixels: at 65 the bar is half full and the label shows
     * 50%.
     */
    static int loadingBarWidth = 130;
    /**
     * loadingFrame cycles 0 to 3; progress grows by one pixel only on the calls where the frame
     * reaches 3, so once per four frames.
     */
    static int loadingProgress = 0;
    static int loadingFrame = 0;
    /**
     * Horizontal offset shared by drawScrollingText and drawScrollingTextBg. Both subtract their
     * speed from it, so two marquees drawn in one frame move by the sum of their speeds and
     * restart together.
     */
    private static int scrollOffset = 0;
    /**
     * Rectangle of the input field drawn by drawConfirmDialog, stored as left, top, right, bottom;
     * rewritten on each call of that method.
     */
    public static int[] inputBounds = new int[4];
    /**
     * Two rectangles in the same left, top, right, bottom order for the two tabs of
     * drawConfirmDialog; index 0 is the left tab at x 30.
     */
    public static int[][] buttonBounds = new int[2][4];
    /**
     * The next three fields hold the drawScrollingLabel state, which all callers share.
     */
    private static int scrollTicks = 0;
    /**
     * Set while the label window is moving through the text; clear while it waits at the start.
     */
    private static boolean scrollingBack = false;
    private static int scrollPosition = 0;
    
    /**
     * Draws the same border as drawBox with no fill step: three nested rectangles, side lines in
     * two colours, then the corner pieces, leaving the interior as it was.
     */
    public static final void drawFrame(final int x, final int y, final int width, final int height, final int colorKey, final Graphics g) {
        g.setColor( 0 );
        // drawRect covers width plus one pixels, so passing width - 1 makes the outline exactly
        // width pixels wide; each inner rectangle shrinks by two more per side.
        g.drawRect( x, y, width - 1, height - 1 );
        g.drawRect( x + 2, y + 2, width - 5, height - 5 );
        g.setColor( 8021322 );
        g.drawRect( x + 1, y + 1, width - 3, height - 3 );
        g.setColor( 8021322 );
        // The side lines stop two pixels above the bottom and repaint the left and right edges of
        // the outer rectangles in the middle colour.
        g.drawLine( x, y, x, y + height - 2 );
        g.drawLine( x + width - 1, y, x + width - 1, y + height - 2 );
        g.setColor( 2884894 );
        g.drawLine( x + 1, y, x + 1, y + height - 2 );
        g.drawLine( x + width - 2, y, x + width - 2, y + height - 2 );
        // Corners come last so their 14 by 15 pieces cover the ends of the lines drawn above.
        drawCornerImages( x, y, width, height, g );
    }
    
    /**
     * Returns 0 for null, empty, non-numeric or out-of-range text, since Integer.parseInt throws
     * NumberFormatException for all of them; a result of 0 therefore cannot tell "0" apart from a
     * failed parse.
     */
    public static final int parseIntSafe( final String s ) {
        try {
            return Integer.parseInt( s );
        }
        catch( Exception e ) {
            return 0;
        }
    }
    
    /**
     * Reads the first four bytes as a big-endian int. Masking with 0xFF stops sign extension, so
     * {0x00,0x00,0x01,0xFF} gives 256 + 255 = 511. Bytes after the fourth are ignored, and an
     * array shorter than four throws ArrayIndexOutOfBoundsException.
     */
    public static final int bytesToInt( final byte[] array ) {
        return ( ( 0xFF & array[0] ) << 24 ) | ( ( 0xFF & array[1] ) << 16 ) | ( ( 0xFF & array[2] ) << 8 ) | ( 0xFF & array[3] );
    }
    
    /**
     * Big-endian inverse of bytesToInt with an extra fifth byte b, so bytesToInt of the result
     * gives n back. Example: n 511 and b 7 give {0, 0, 1, -1, 7}, since 0xFF as a byte reads -1.
     */
    public static final byte[] intToBytes( final int n, final byte b ) {
        final byte[] array = new byte[5];
        array[3] = (byte)( 0xFF & n );
        array[2] = (byte)( ( 0xFF00 & n ) >> 8 );
        array[1] = (byte)( ( 0xFF0000 & n ) >> 16 );
        // 0xFF000000 is a negative int and the arithmetic shift sign-extends, but the byte cast
        // keeps only the low eight bits, which are the top byte of n.
        array[0] = (byte)( ( 0xFF000000 & n ) >> 24 );
        array[4] = b;
        return array;
    }
    
    public static final boolean isNull( final Object o ) {
        return o == null;
    }
    
    /**
     * Maps codes 0 to 5 onto fixed entries of UiConstants.colors; any other code, negatives
     * included, falls back to the same entry as code 0.
     */
    public static final int colorForCode( final byte b ) {
        switch ( b ) {
            case 0: {
                return UiConstants.colors[2];
            }
            case 1: {
                return UiConstants.colors[7];
            }
            case 2: {
                return UiConstants.colors[15];
            }
            case 3: {
                return UiConstants.colors[16];
            }
            case 4: {
                return UiConstants.colors[12];
            }
            case 5: {
                return UiConstants.colors[1];
            }
            default: {
                return UiConstants.colors[2];
            }
        }
    }
    
    /**
     * When b is 0 the number is printed as is. Otherwise formatCoins formats it by code b. The
     * percent sign is added when b2 is nonzero in the plain case, but only when b2 is exactly 1 in
     * the coded case.
     */
    public static final String formatAmount( final int n, final byte b, final byte b2 ) {
        // Example: n 150, b -2, b2 1 gives formatCoins(150, -2) followed by "%". formatCoins
        // returns an empty string for codes other than -2, -3 and -4, so such a b yields "" or
        // just "%".
        String s = null;
        if ( b == 0 ) {
            if ( b2 == 0 ) {
                s = String.valueOf( n );
            }
            else {
                s = new StringBuffer().append( String.valueOf( n ) ).append( "%" ).toString();
            }
        }
        else {
            s = formatCoins( n, b );
            if ( b2 == 1 ) {
                s = new StringBuffer().append( s ).append( "%" ).toString();
            }
        }
        return s;
    }
    
    /**
     * Builds a new array one longer with b at index n and the later elements shifted right. i
     * turns to 1 once index n is passed, so each later slot copies from one position earlier.
     * Example: b 9, {1, 2, 3}, n 1 gives {1, 9, 2, 3}; n equal to the old length appends. n below
     * 0 or above the length never matches, so the last copy reads past the source and throws.
     */
    public static final byte[] insertByte( final byte b, final byte[] array, final int n ) {
        final byte[] array2 = new byte[array.length + 1];
        int i = 0;
        for ( int length = array2.length, n2 = 0; n2 < length; ++n2 ) {
            if ( n2 != n ) {
                array2[n2] = array[n2 - i];
            }
            else {
                array2[n2] = b;
                i = 1;
            }
        }
        return array2;
    }
    
    /**
     * Integer.MIN_VALUE has no positive counterpart in int, so negating it overflows and it comes
     * back unchanged and negative.
     */
    public static final int absValue( final int n ) {
        return ( n >= 0 ) ? n : ( -n );
    }
    
    /**
     * Tests whether (n, n2) lies inside or on the circle of radius n5 around (n3, n4) by comparing
     * squared lengths, which needs no square root. Example: (3, 4) against (0, 0) with radius 5
     * gives 25 <= 25, true. The squares overflow int once a difference exceeds 46340.
     */
    public static final boolean isWithinRadius( final int n, final int n2, final int n3, final int n4, final int n5 ) {
        final int n6 = n - n3;
        final int n7 = n2 - n4;
        return n6 * n6 + n7 * n7 <= n5 * n5;
    }
    
    /**
     * The shorts widen to int before subtracting, so the differences are exact; compare the result
     * with a squared threshold rather than taking its root.
     */
    public static final int squaredDistance( final short n, final short n2, final short n3, final short n4 ) {
        final int n5 = n - n3;
        final int n6 = n2 - n4;
        return n5 * n5 + n6 * n6;
    }
    
    /**
     * Integer square root by table scan: returns the first i with n < (i + 1)², which is
     * floor(sqrt(n)) for 0 <= n < 256. Example: n 10 stops at i 3 because 10 < 16, and n 16 gives
     * 4. Negative n gives 0, and 256 or more gives 16.
     */
    public static final int sqrtIndex( final int n ) {
        for ( int i = 0; i < 16; ++i ) {
            if ( n < UiPainter.sqrtTable[i] ) {
                return i;
            }
        }
        return 16;
    }
    
    /**
     * Returns null when the resource is missing or cannot be decoded, because any exception from
     * reading or createImage is swallowed, so callers must check the result.
     */
    public static final Image loadImage( final String s ) {
        Image image = null;
        try {
            // Read through the class, not the MIDlet: the start loads its images while the MIDlet
            // is still being constructed, before a host may hand out the MIDlet's resources.
            image = Image.createImage( UiPainter.class.getResourceAsStream( s ) );
        }
        catch ( Exception ex ) {}
        return image;
    }
    
    /**
     * Draws the n5 by n6 cell at source (n3, n4) at screen (n, n2) through DataReader.drawPart
     * with anchor 20, which is TOP | LEFT in MIDP. A cell running past the image's right or bottom
     * edge, or a null image, draws nothing instead of throwing. Example: a 120-pixel strip of
     * 12-pixel cells accepts source x up to 108.
     */
    public static final void drawImageClipped( final Image image, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final Graphics graphics ) {
        if ( image != null ) {
            if ( image.getWidth() < n3 + n5 ) {
                return;
            }
            if ( image.getHeight() < n4 + n6 ) {
                return;
            }
            DataReader.drawPart( graphics, image, n3, n4, n5, n6, 0, n, n2, 20 );
        }
    }
    
    /**
     * Joins the arrays into a new one, first array first. When one side is null the other array
     * itself is returned, not a copy, so later writes to the result also change the caller's
     * array; both null gives null.
     */
    public static final String[] concatArrays( final String[] array, final String[] array2 ) {
        if ( array == null && array2 == null ) {
            return null;
        }
        if ( array == null ) {
            return array2;
        }
        if ( array2 == null ) {
            return array;
        }
        final String[] array3 = new String[array.length + array2.length];
        System.arraycopy( array, 0, array3, 0, array.length );
        System.arraycopy( array2, 0, array3, array.length, array2.length );
        return array3;
    }
    
    /**
     * Wraps at a fixed 160 pixels and draws the lines one lineHeight apart from (x, n) in colour
     * n2, each lifted two pixels by drawString.
     */
    public static final void drawWrappedText( final String s, final int x, final int n, final int n2, final Graphics graphics ) {
        final String[] stringSplit = wrapText( s, 160, GameConfig.font );
        final int color = n2;
        graphics.setColor( color );
        for ( byte b = 0; b < stringSplit.length; b = (byte)( b + 1 ) ) {
            drawString( stringSplit[b], x, n + b * GameConfig.lineHeight, GameConfig.anchorLeft, -1, color, graphics );
        }
    }
    
    /**
     * Wraps to width n2 less a margin n3 on each side, indents each line by n3, and returns the
     * line count so the caller can place what follows. Example: width 200 with margin 10 wraps at
     * 180 and draws from x + 10.
     */
    public static final byte drawWrappedTextLines( final String s, final int x, final int n, final int n2, final int n3, final int n4, final Graphics graphics ) {
        final String[] stringSplit = wrapText( s, n2 - n3 * 2, GameConfig.font );
        final int color = n4;
        graphics.setColor( color );
        for ( byte b = 0; b < stringSplit.length; b = (byte)( b + 1 ) ) {
            drawString( stringSplit[b], x + n3, n + b * GameConfig.lineHeight, GameConfig.anchorLeft, -1, color, graphics );
        }
        return (byte)stringSplit.length;
    }
    
    /**
     * Deletes every non-overlapping occurrence of s2, scanning left to right; n marks the end of
     * the last match and each pass copies the text between it and the next match. Example: "aXbXc"
     * without "X" gives "abc". s2 must be non-empty.
     */
    public static final String removeSubstring( final String s, final String s2 ) {
        final StringBuffer sb = new StringBuffer();
        // With no match, s itself is returned and no buffer is built.
        if ( s.indexOf( s2 ) == -1 ) {
            return s;
        }
        int n = 0;
        // The header's indexOf only decides whether to go on; the if repeats the search from n and
        // uses that result.
        for ( int i = 0; i != -1; i = s.indexOf( s2, n ) ) {
            if ( ( i = s.indexOf( s2, n ) ) != -1 ) {
                sb.append( s.substring( n, i ) );
                n = i + s2.length();
            }
        }
        // Appends the tail after the last match.
        sb.append( s.substring( n, s.length() ) );
        return sb.toString();
    }
    
    /**
     * Same scan as removeSubstring with s3 written in place of each match. Searching resumes in s
     * after the match, so inserted s3 text is never searched again and replacing "a" by "aa" still
     * ends. Example: ("a-b-c", "-", "+") gives "a+b+c".
     */
    public static final String replaceSubstring( final String s, final String s2, final String s3 ) {
        final StringBuffer sb = new StringBuffer();
        if ( s.indexOf( s2 ) == -1 ) {
            return s;
        }
        int n = 0;
        for ( int i = 0; i != -1; i = s.indexOf( s2, n ) ) {
            if ( ( i = s.indexOf( s2, n ) ) != -1 ) {
                sb.append( s.substring( n, i ) );
                sb.append( s3 );
                n = i + s2.length();
            }
        }
        sb.append( s.substring( n, s.length() ) );
        return sb.toString();
    }
    
    /**
     * Applies the GameConfig.replaceFrom and replaceTo pairs in array order, each on the output of
     * the one before, so a later pair can rewrite text an earlier pair inserted. replaceTo needs
     * an entry for each replaceFrom entry, and the count is cast to a byte.
     */
    public static final String applyTextReplacements( final String s ) {
        final byte b = (byte)GameConfig.replaceFrom.length;
        String s2 = s;
        for ( byte b2 = 0; b2 < b; ++b2 ) {
            s2 = replaceSubstring( s2, GameConfig.replaceFrom[b2], GameConfig.replaceTo[b2] );
        }
        return s2;
    }
    
    // Rejoins "=NN" glyph codes that line wrapping split across two lines.
    public static final String[] repairSplitCodes( final String[] array ) {
        // Set when a moved digit empties the following line; the scan then stops and the copy at
        // the end keeps all but the last entry. Lines are rewritten in the array passed in, so the
        // caller's array changes even when it is returned.
        boolean b = false;
        for ( int i = 0; i < array.length; ++i ) {
            // First case: a line of at least two characters ends in '='. If the next line starts
            // with two digits forming a code below 106, the '=' moves to the front of the next
            // line so the whole code sits on one line. Example: "ab=" and "12cd" become "ab" and
            // "=12cd".
            if ( array[i].length() - 1 > 0 && array[i].charAt( array[i].length() - 1 ) == '=' ) {
                if ( i + 1 < array.length ) {
                    int code = 0;
                    try {
                        // substring(0, 2) throws when the next line is shorter than two
                        // characters; the catch turns that, like any non-number, into -1 so
                        // nothing moves.
                        code = Integer.parseInt( array[i + 1].substring( 0, 2 ) );
                    }
                    catch ( Exception ex ) {
                        code = -1;
                    }
                    if ( code >= 0 && code < 106 ) {
                        array[i] = array[i].substring( 0, array[i].length() - 1 );
                        array[i + 1] = new StringBuffer().append( "=" ).append( array[i + 1] ).toString();
                    }
                }
            }
            else if ( array[i].length() - 2 > 0 && array[i].charAt( array[i].length() - 2 ) == '=' && i + 1 < array.length ) {
                int code2 = -1;
                try {
                    code2 = Integer.parseInt( new StringBuffer().append( array[i].substring( array[i].length() - 1 ) ).append( array[i + 1].substring( 0, 1 ) ).toString() );
                }
                catch ( Exception ex2 ) {
                    code2 = -1;
                }
                if ( code2 >= 0 && code2 < 106 ) {
                    array[i] = new StringBuffer().append( array[i] ).append( array[i + 1].substring( 0, 1 ) ).toString();
                    array[i + 1] = array[i + 1].substring( 1 );
                    // The moved character was the whole next line, which is now empty.
                    if ( array[i + 1].length() <= 0 ) {
                        b = true;
                        break;
                    }
                }
            }
        }
        if ( b ) {
            final String[] array2 = new String[array.length - 1];
            System.arraycopy( array, 0, array2, 0, array.length - 1 );
            System.gc();
            return array2;
        }
        return array;
    }
    
    /**
     * Draws array entries n3 up to but not including n4, the first at y n and each later one a
     * lineHeight lower, handing the optional icon image and marker string s to
     * drawRichTextWithIcon. n4 must not exceed the array length.
     */
    public static final void drawLinesWithImage( final Graphics graphics, final String[] array, final int x, final int n, final int n2, final int n3, final int n4, final Image image, final String s ) {
        for ( int i = n3; i < n4; ++i ) {
            drawRichTextWithIcon( graphics, array[i], x, n + ( i - n3 ) * GameConfig.lineHeight, image, s );
        }
    }
    
    /**
     * Same as drawLinesWithImage without an inline icon.
     */
    public static final void drawLines( final Graphics graphics, final String[] array, final int x, final int n, final int n2, final int n3, final int n4 ) {
        drawLinesWithImage( graphics, array, x, n, n2, n3, n4, null, null );
    }
    
    /**
     * Draws in the Graphics object's current colour, since drawRichTextWithIcon reads it back with
     * getColor.
     */
    public static final void drawRichText( final Graphics graphics, final String s, final int n, final int n2 ) {
        drawRichTextWithIcon( graphics, s, n, n2, null, null );
    }
    
    // Draws text where "=NN" codes are replaced by glyphs (NN < 94) or coin icons.
    public static final void drawRichTextWithIcon( final Graphics graphics, final String s, final int n, final int n2, final Image image, final String s2 ) {
        boolean b = false;
        int[] array = null;
        int n3 = -1;
        // When both the image and the marker s2 are given and s2 occurs in s, the icon goes where
        // s2 starts, measured as the width of the raw text before it, "=NN" codes included. It is
        // drawn after the text, so it lies on top, and the marker text is still drawn.
        if ( image != null && s2 != null ) {
            n3 = s.indexOf( s2 );
            if ( n3 >= 0 ) {
                b = true;
                array = new int[2];
                array[0] = n + GameConfig.font.stringWidth( s.substring( 0, n3 ) );
                array[1] = n2;
            }
        }
        // Codes are parsed only when the first '=' has at least two characters after it;
        // otherwise, as in "x=1", the whole string is drawn plain. Once parsing starts, every
        // later '=' is tried as well.
        if ( s.indexOf( "=" ) != -1 && s.indexOf( "=" ) != s.length() - 1 && s.indexOf( "=" ) != s.length() - 2 ) {
            int n4 = n;
            int n5 = 0;
            String s3 = null;
            for ( int i = 0; i < s.length(); ++i ) {
                // Each '=' with two characters after it is tried; "=07" parses to 7. A failed
                // parse gives -1, so the '=' stays in the next plain segment.
                if ( s.charAt( i ) == '=' && i < s.length() - 2 ) {
                    int code = 0;
                    try {
                        code = Integer.parseInt( s.substring( i + 1, i + 3 ) );
                    }
                    catch ( NumberFormatException ex ) {
                        code = -1;
                    }
                    // Codes 0 to 105 are replaced: the plain text since the last code is drawn
                    // first and x moves past it.
                    if ( code >= 0 && code < 106 ) {
                        s3 = s.substring( n5, i );
                        drawString( s3, n4, n2, GameConfig.anchorLeft, -1, graphics.getColor(), graphics );
                        n4 += GameConfig.font.stringWidth( s3 );
                        // Codes below 94 index the glyph sheet 16 to a row: code 37 gives row 2,
                        // column 5, cut at (5 × glyphWidth, 2 × glyphHeight).
                        if ( code < 94 ) {
                            final int n6 = code / 16;
                            final int n7 = code % 16;
                            if ( null != GameConfig.glyphImages[0] ) {
                                drawImageClipped( GameConfig.glyphImages[0], n4, n2, n7 * GameConfig.glyphWidth, n6 * GameConfig.glyphHeight, GameConfig.glyphWidth, GameConfig.glyphHeight, graphics );
                            }
                        }
                        else {
                            // Codes 94 to 105 pick 12-pixel coin icons, so code 96 reads the cell
                            // at x 24; the icon sheet is loaded on first need.
                            if ( GameConfig.coinIcon == null ) {
                                GameConfig.loadCoinIcon( true );
                            }
                            drawImageClipped( GameConfig.coinIcon, n4, n2, ( code - 94 ) * 12, 0, 12, 12, graphics );
                        }
                        // Each code advances x by the width of three characters like the code
                        // text, not by the glyph or icon width.
                        n4 += GameConfig.font.stringWidth( "=00" );
                        // The next plain segment starts after the '=' and its two digits.
                        n5 = i + 3;
                    }
                }
            }
            // Draws whatever follows the last code.
            if ( n5 < s.length() ) {
                s3 = s.substring( n5, s.length() );
                drawString( s3, n4, n2, GameConfig.anchorLeft, -1, graphics.getColor(), graphics );
            }
        }
        else {
            drawString( s, n, n2, GameConfig.anchorLeft, -1, graphics.getColor(), graphics );
        }
        if ( b && n3 >= 0 && array != null ) {
            graphics.drawImage( image, array[0], array[1], GameConfig.anchorLeft );
        }
    }
    
    /**
     * Greedy character-level wrap: characters are added until the running width exceeds n, and the
     * line ends before that character, so words can be split anywhere. Example: a 30-pixel limit
     * with 6-pixel characters gives five-character lines, since the sixth makes 36. Widths come
     * from GameConfig.font through measureChar. n must be at least as wide as the widest character
     * for the scan to move on. Null text gives one line holding a single space; an empty string
     * gives an empty array.
     */
    public static final String[] wrapText( final String s, final int n, final Font font ) {
        int n2 = 0;
        int n3 = 0;
        final Vector vector = new Vector( 2, 1 );
        if ( s == null ) {
            return new String[] { " " };
        }
        final int length = s.length();
        while ( n2 < length ) {
            boolean b = false;
            for ( int i = n2; i < length; ++i ) {
                // n3 holds the width of the current line; it resets at each break and the
                // character that broke the line is measured again as the first of the next.
                if ( ( n3 += measureChar( s.charAt( i ) ) ) > n ) {
                    vector.addElement( s.substring( n2, i ) );
                    n2 = i;
                    n3 = 0;
                    b = true;
                    break;
                }
            }
            // No break found, so the rest fits and becomes the last line.
            if ( !b ) {
                vector.addElement( s.substring( n2, length ) );
                n2 = length;
            }
        }
        final String[] array = new String[vector.size()];
        for ( int j = 0; j < vector.size(); ++j ) {
            array[j] = (String)vector.elementAt( j );
        }
        return array;
    }
    
    /**
     * Null gives 0; textWidth passes null straight to stringWidth instead.
     */
    public static final int measureText( final String s ) {
        if ( null == s ) {
            return 0;
        }
        return GameConfig.font.stringWidth( s );
    }
    
    public static final int measureChar( final char ch ) {
        return GameConfig.font.charWidth( ch );
    }
    
    /**
     * Wraps to width n2 and centres each line on x 160, the middle of the 320-pixel screen, from y
     * n down, in the Graphics object's current colour.
     */
    public static final void drawCenteredText( final int n, final int n2, final String s, final Graphics graphics ) {
        final String[] stringSplit = wrapText( s, n2, GameConfig.font );
        final byte b = (byte)stringSplit.length;
        final int color = graphics.getColor();
        for ( byte b2 = 0; b2 < b; ++b2 ) {
            drawString( stringSplit[b2], 160, n + GameConfig.lineHeight * b2, GameConfig.anchorCenter, -1, color, graphics );
        }
    }
    
    /**
     * Left-aligned counterpart of drawCenteredText at x.
     */
    public static final void drawTextAt( final int x, final int n, final int n2, final String s, final Graphics graphics ) {
        final String[] stringSplit = wrapText( s, n2, GameConfig.font );
        final byte b = (byte)stringSplit.length;
        final int color = graphics.getColor();
        for ( byte b2 = 0; b2 < b; ++b2 ) {
            drawString( stringSplit[b2], x, n + GameConfig.lineHeight * b2, GameConfig.anchorLeft, -1, color, graphics );
        }
    }
    
    /**
     * Text routine behind most drawing here: draws s at (x, n - 2) with anchor n2 in the given
     * colour; the two-pixel lift applies to every caller. It leaves that colour set on the
     * Graphics object, which is what later getColor calls read. Null text draws nothing.
     */
    public static final void drawString( final String s, final int x, final int n, final int n2, final int n3, final int color, final Graphics graphics ) {
        if ( s == null ) {
            return;
        }
        final int n4 = n - 2;
        final char[] charArray = s.toCharArray();
        graphics.setColor( color );
        graphics.drawChars( charArray, 0, charArray.length, x, n4, n2 );
    }
    
    /**
     * Draws a halo or shadow in colour n4 under the text according to GameConfig.shadowMode: mode
     * 1 draws four copies shifted one pixel left, up, right and down, mode 2 one copy down and
     * right. Mode 0 or n4 of -1 draws only the text. Unlike drawString, there is no two-pixel
     * lift.
     */
    public static final void drawOutlinedString( final String s, final int n, final int n2, final int n3, final int n4, final int color, final Graphics graphics ) {
        if ( s == null ) {
            return;
        }
        final int n5 = n2 + 0;
        if ( GameConfig.shadowMode > 0 && n4 != -1 ) {
            graphics.setColor( n4 );
            if ( GameConfig.shadowMode == 1 ) {
                graphics.drawString( s, n - 1, n5, n3 );
                graphics.drawString( s, n, -1 + n5, n3 );
                graphics.drawString( s, n + 1, n5, n3 );
                graphics.drawString( s, n, 1 + n5, n3 );
            }
            else if ( GameConfig.shadowMode == 2 ) {
                graphics.drawString( s, n + 1, 1 + n5, n3 );
            }
        }
        graphics.setColor( color );
        graphics.drawString( s, n, n5, n3 );
    }
    
    /**
     * The corner arcs are 50 by 50, so boxes lower than 50 pixels come out with fully rounded
     * ends.
     */
    public static final void fillRoundBox( final int n, final int n2, final int n3, final int n4, final int color, final Graphics graphics ) {
        graphics.setColor( color );
        graphics.fillRoundRect( n, n2, n3, n4, 50, 50 );
    }
    
    /**
     * Passes anchor n3, outline n4 and colour n5 to drawString for each line wrapped to width n2.
     */
    public static final void drawWrappedTextStyled( final String s, final int x, final int n, final int n2, final int n3, final int n4, final int n5, final Graphics graphics ) {
        final String[] stringSplit = wrapText( s, n2, GameConfig.font );
        for ( byte b = (byte)stringSplit.length, b2 = 0; b2 < b; ++b2 ) {
            drawString( stringSplit[b2], x, n + GameConfig.lineHeight * b2, n3, n4, n5, graphics );
        }
    }
    
    /**
     * Fills an inset panel, draws its top and side lines in one configured colour and the bottom
     * line in another, then draws s six pixels in: in GameConfig.selectedColor when n5 equals n6,
     * otherwise in unselectedColor. The box spans x + 4 to x + n3 + 2.
     */
    public static final void drawLabelBox( final Graphics graphics, final String s, final int n, final int n2, final int n3, final int n4, final int n5, final int n6 ) {
        graphics.setColor( GameConfig.panelFill );
        graphics.fillRect( n + 4, n2 + 1, n3 - 2, n4 - 2 );
        graphics.setColor( GameConfig.panelTopLine );
        graphics.drawLine( n + 4, n2 + 1, n + n3 + 2, n2 + 1 );
        graphics.drawLine( n + 4, n2 + 1, n + 4, n2 + n4 - 2 );
        graphics.drawLine( n + n3 + 2, n2 + 1, n + n3 + 2, n2 + n4 - 2 );
        graphics.setColor( GameConfig.panelBottomLine );
        graphics.drawLine( n + 4, n2 + n4 - 1, n + n3 + 2, n2 + n4 - 1 );
        if ( n5 == n6 ) {
            graphics.setColor( GameConfig.selectedColor );
        }
        else {
            graphics.setColor( GameConfig.unselectedColor );
        }
        drawString( s, n + 6, n2, 20, -1, graphics.getColor(), graphics );
    }
    
    /**
     * Unlike measureText, a null string goes straight to Font.stringWidth.
     */
    public static final int textWidth( final String s ) {
        return GameConfig.font.stringWidth( s );
    }
    
    /**
     * The first parameter is the pixel value and the rectangle follows it. With
     * GameConfig.flags[0][5] set, the area is filled through drawRGB with alpha processing, so the
     * top byte of n sets the coverage; this allocates one int per pixel, 30000 for a 300 by 100
     * box, on each call. Otherwise an opaque fill with a fixed border is drawn.
     */
    public static final void drawTintedBox( final int n, final int n2, final int n3, final int n4, final int n5, final Graphics graphics ) {
        if ( GameConfig.flags[0][5] ) {
            final int n6 = n4 * n5;
            final int[] array = new int[n6];
            for ( int i = 0; i < n6; ++i ) {
                array[i] = 0 + n;
            }
            graphics.drawRGB( array, 0, n4, n2, n3, n4, n5, true );
        }
        else {
            graphics.setColor( 1184274 );
            graphics.fillRect( n2, n3, n4, n5 );
            graphics.setColor( 16776960 );
            graphics.drawRect( n2, n3, n4 - 1, n5 - 1 );
        }
    }
    
    /**
     * Copies an n6 by n7 region at (n4, n5), adds n to each pixel whose alpha byte is nonzero, and
     * draws the result at (n2, n3) with transform n8. The addition is plain int addition, so a
     * channel that overflows carries into the next; fully transparent pixels are skipped and stay
     * invisible.
     */
    public static final void drawTintedImage( final int n, final Graphics graphics, final Image image, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8 ) {
        final int[] array = new int[n6 * n7];
        image.getRGB( array, 0, n6, n4, n5, n6, n7 );
        for ( int i = 0; i < array.length; ++i ) {
            if ( array[i] >> 24 != 0 ) {
                final int[] array2 = array;
                final int n9 = i;
                array2[n9] += n;
            }
        }
        final Image rgbImage = Image.createRGBImage( array, n6, n7, true );
        if ( rgbImage != null ) {
            DataReader.drawPart( graphics, rgbImage, 0, 0, n6, n7, n8, n2, n3, 20 );
        }
    }
    
    /**
     * Splits at each occurrence of str and keeps empty pieces, so "a,,b" split on "," gives {"a",
     * "", "b"} and a trailing separator gives a trailing empty piece. The empty string returns
     * null rather than an array; str must be non-empty.
     */
    public static final String[] splitString( final String s, final String str ) {
        if ( s.equals( "" ) ) {
            return null;
        }
        final Vector vector = new Vector();
        String s2 = null;
        String substring = s;
        int index = s.indexOf( str );
        final int length = str.length();
        while ( index != -1 ) {
            s2 = substring.substring( 0, index );
            vector.addElement( s2 );
            substring = substring.substring( index + length );
            index = substring.indexOf( str );
        }
        vector.addElement( substring );
        final String[] array = new String[vector.size()];
        for ( int i = 0; i < array.length; ++i ) {
            array[i] = (String)vector.elementAt( i );
        }
        return array;
    }
    
    /**
     * Returns the first row whose inclusive range [row[0], row[1]] contains n, or 0 when none
     * does, so a miss looks like a hit on row 0. With line ranges that share boundaries, such as
     * [0, 10] and [10, 20], offset 10 maps to row 0.
     */
    public static final short findRange( final short[][] array, final short n ) {
        short n2 = 0;
        for ( short n3 = 0; n3 < array.length; ++n3 ) {
            if ( n >= array[n3][0] && n <= array[n3][1] ) {
                n2 = n3;
                break;
            }
        }
        return n2;
    }
    
    /**
     * Reads a width by n3 region at (n, n2) and draws its grey version at (x, y) straight through
     * drawRGB, with no intermediate image. The weights are 299, 587 and 114 per thousand, so pure
     * red 255 becomes grey 76.
     */
    public static final void drawGrayscaleImage(final Image image, final Graphics graphics, final int x, final int y, final int n, final int n2, final int width, final int n3) {
        final int[] array = new int[width * n3];
        image.getRGB(array, 0, width, n, n2, width, n3);
        // replace each pixel by its luminance, keeping the alpha channel
        for ( int i = 0; i < n3; ++i ) {
            for ( int j = 0; j < width; ++j ) {
                final int pixel = array[i * width + j];
                final int gray = ( 299 * ( ( pixel & 0xFF0000 ) >> 16 ) + 587 * ( ( pixel & 0xFF00 ) >> 8 ) + 114 * ( pixel & 0xFF ) ) / 1000;
                // The arithmetic right shift sign-extends the alpha, but shifting back left by 24
                // drops those bits again, leaving the original alpha in the top byte.
                array[i * width + j] = ( pixel & 0xFF000000 ) >> 24 << 24 | gray << 16 | gray << 8 | gray;
            }
        }
        graphics.drawRGB(array, 0, width, x, y, width, n3, true);
    }

    /**
     * Chooses between drawGrayscaleImage and DataReader.drawPartEx with both boolean flags false
     * for the same n5 by n6 region at (n3, n4), drawn at (n, n2).
     */
    public static final void drawImageMaybeGray( final Graphics graphics, final Image image, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final boolean b ) {
        if ( b ) {
            drawGrayscaleImage( image, graphics, n, n2, n3, n4, n5, n6 );
        }
        else {
            DataReader.drawPartEx( graphics, image, n3, n4, n5, n6, n, n2, false, false );
        }
    }
    
    /**
     * Negatives are clamped to 0 because drawDigitString parses each character and "-" would throw
     * NumberFormatException.
     */
    public static final void drawDigitsValue( final int n, final int n2, int value, final Graphics graphics ) {
        if ( value < 0 ) {
            value = 0;
        }
        drawDigitString( n, n2, Integer.toString( value ), graphics, GameConfig.digitImage );
    }
    
    /**
     * The strip holds ten equal cells for digits 0 to 9, each image width / 10 wide. Example: a
     * 70-pixel strip has 7-pixel cells, and "42" draws cells 4 and 2 at x and x + 7. Any non-digit
     * character makes parseInt throw.
     */
    public static final void drawDigitString( final int x, final int n, final String s, final Graphics graphics, final Image image ) {
        final int length = s.length();
        final int n2 = image.getWidth() / 10;
        final int height = image.getHeight();
        final int[] array = new int[length];
        for ( int i = 0; i < length; ++i ) {
            array[i] = Integer.parseInt( s.substring( i, i + 1 ) );
            drawImageClipped( image, x + i * n2, n, array[i] * n2, 0, n2, height, graphics );
        }
    }
    
    /**
     * Draws a prefix icon just left of n, then the digits. b2 from 0 to 2 uses 8-pixel cells, b2 3
     * uses 11-pixel cells, and larger b2 draws nothing. The prefix is cell 11 when b is true, else
     * cell 10, which is source x 88 or 80 for 8-pixel cells and 121 or 110 for 11-pixel ones. n3
     * equal to 3 takes digitImages[b2] or bigDigits for the cell-10 prefix and the digits, any
     * other n3 takes numberImages; the cell-11 prefix always comes from digitImages[b2] or
     * bigDigits.
     */
    public static final void drawCounter( final int n, final int n2, int value, final boolean b, final byte b2, final Graphics graphics, final int n3 ) {
        if ( value < 0 ) {
            value = 0;
        }
        final String string = Integer.toString( value );
        final int[] array = new int[string.length()];
        if ( b2 < 3 ) {
            if ( b ) {
                drawImageClipped( GameConfig.digitImages[b2], n - 8, n2, 88, 0, 8, 8, graphics );
            }
            else if ( n3 == 3 ) {
                drawImageClipped( GameConfig.digitImages[b2], n - 8, n2, 80, 0, 8, 8, graphics );
            }
            else {
                drawImageClipped( GameConfig.numberImages[0], n - 8, n2, 80, 0, 8, 8, graphics );
            }
            for ( int i = 0; i < string.length(); ++i ) {
                array[i] = Integer.parseInt( string.substring( i, i + 1 ) );
                if ( n3 == 3 ) {
                    drawImageClipped( GameConfig.digitImages[b2], n + i * 8, n2, array[i] * 8, 0, 8, 8, graphics );
                }
                else {
                    drawImageClipped( GameConfig.numberImages[0], n + i * 8, n2, array[i] * 8, 0, 8, 8, graphics );
                }
            }
        }
        else if ( b2 == 3 ) {
            if ( b ) {
                drawImageClipped( GameConfig.bigDigits, n - 11, n2, 121, 0, 11, 11, graphics );
            }
            else if ( n3 == 3 ) {
                drawImageClipped( GameConfig.bigDigits, n - 11, n2, 110, 0, 11, 11, graphics );
            }
            else {
                drawImageClipped( GameConfig.numberImages[1], n - 11, n2, 110, 0, 11, 11, graphics );
            }
            for ( int j = 0; j < string.length(); ++j ) {
                array[j] = Integer.parseInt( string.substring( j, j + 1 ) );
                if ( n3 == 3 ) {
                    drawImageClipped( GameConfig.bigDigits, n + j * 11, n2, array[j] * 11, 0, 11, 11, graphics );
                }
                else {
                    drawImageClipped( GameConfig.numberImages[1], n + j * 11, n2, array[j] * 11, 0, 11, 11, graphics );
                }
            }
        }
    }
    
    /**
     * Negatives clamp to 0; digit d is cut at source x d × 13 from GameConfig.bigDigits and each
     * digit sits 13 pixels right of the one before.
     */
    public static final void drawSmallDigits( final int n, final int n2, int value, final Graphics graphics ) {
        if ( value < 0 ) {
            value = 0;
        }
        final String string = Integer.toString( value );
        final int[] array = new int[string.length()];
        for ( int i = 0; i < string.length(); ++i ) {
            array[i] = Integer.parseInt( string.substring( i, i + 1 ) );
            drawImageClipped( GameConfig.bigDigits, n + i * 13, n2, array[i] * 13, 0, 13, 13, graphics );
        }
    }
    
    /**
     * Fills with a fixed colour unless n5 is -1, draws nested rectangles and side lines, then the
     * four 17 by 13 pieces of GameConfig.frameCorners, laid out as a 2 by 2 grid with the top pair
     * in its first row; n6 is the y offset of the bottom pair.
     */
    public static final void drawPanelFrame( final int n, final int n2, final int n3, final int n4, final int n5, final Graphics graphics ) {
        final int n6 = n4 - 13;
        if ( n5 != -1 ) {
            graphics.setColor( 1184274 );
            graphics.fillRect( n, n2, n3, n4 );
        }
        graphics.setColor( 0 );
        graphics.drawRect( n, n2, n3 - 1, n4 - 1 );
        graphics.drawRect( n + 2, n2 + 2, n3 - 5, n4 - 5 );
        graphics.setColor( 8021322 );
        graphics.drawRect( n + 1, n2 + 1, n3 - 3, n4 - 3 );
        graphics.setColor( 8021322 );
        graphics.drawLine( n, n2, n, n2 + n4 - 2 );
        graphics.drawLine( n + n3, n2, n + n3, n2 + n4 - 2 );
        graphics.setColor( 0 );
        graphics.drawLine( n + 1, n2, n + 1, n2 + n4 - 2 );
        graphics.drawLine( n + n3 - 1, n2, n + n3 - 1, n2 + n4 - 2 );
        DataReader.drawPart( graphics, GameConfig.frameCorners, 0, 0, 17, 13, 0, n, n2, GameConfig.anchorLeft );
        DataReader.drawPart( graphics, GameConfig.frameCorners, 17, 0, 17, 13, 0, n - 17 + n3, n2, GameConfig.anchorLeft );
        DataReader.drawPart( graphics, GameConfig.frameCorners, 0, 13, 17, 13, 0, n, n2 + n6, GameConfig.anchorLeft );
        DataReader.drawPart( graphics, GameConfig.frameCorners, 17, 13, 17, 13, 0, n - 17 + n3, n2 + n6, GameConfig.anchorLeft );
    }
    
    /**
     * Places the four 14 by 15 pieces of GameConfig.boxCorners, a 2 by 2 grid, flush with the box
     * corners; n5 is the y offset of the bottom pair.
     */
    public static final void drawCornerImages( final int n, final int n2, final int n3, final int n4, final Graphics graphics ) {
        final int n5 = n4 - 15;
        DataReader.drawPart( graphics, GameConfig.boxCorners, 0, 0, 14, 15, 0, n, n2, GameConfig.anchorLeft );
        DataReader.drawPart( graphics, GameConfig.boxCorners, 14, 0, 14, 15, 0, n - 14 + n3, n2, GameConfig.anchorLeft );
        DataReader.drawPart( graphics, GameConfig.boxCorners, 0, 15, 14, 15, 0, n, n2 + n5, GameConfig.anchorLeft );
        DataReader.drawPart( graphics, GameConfig.boxCorners, 14, 15, 14, 15, 0, n - 14 + n3, n2 + n5, GameConfig.anchorLeft );
    }
    
    /**
     * n5 above -1 fills the whole box with a fixed colour; -2 and -3 fill an area inset by 3
     * pixels with other fixed colours; -1 and values below -3 leave the interior untouched. The
     * border and corners are then drawn as in drawFrame.
     */
    public static final void drawBox( final int n, final int n2, final int n3, final int n4, final int n5, final Graphics graphics ) {
        if ( n5 > -1 ) {
            graphics.setColor( 1184274 );
            graphics.fillRect( n, n2, n3, n4 );
        }
        else if ( n5 == -2 ) {
            graphics.setColor( 2499361 );
            graphics.fillRect( n + 3, n2 + 3, n3 - 6, n4 - 6 );
        }
        else if ( n5 == -3 ) {
            graphics.setColor( 1050998 );
            graphics.fillRect( n + 3, n2 + 3, n3 - 6, n4 - 6 );
        }
        graphics.setColor( 0 );
        graphics.drawRect( n, n2, n3 - 1, n4 - 1 );
        graphics.drawRect( n + 2, n2 + 2, n3 - 5, n4 - 5 );
        graphics.setColor( 8021322 );
        graphics.drawRect( n + 1, n2 + 1, n3 - 3, n4 - 3 );
        graphics.setColor( 8021322 );
        graphics.drawLine( n, n2, n, n2 + n4 - 2 );
        graphics.drawLine( n + n3 - 1, n2, n + n3 - 1, n2 + n4 - 2 );
        graphics.setColor( 2884894 );
        graphics.drawLine( n + 1, n2, n + 1, n2 + n4 - 2 );
        graphics.drawLine( n + n3 - 2, n2, n + n3 - 2, n2 + n4 - 2 );
        drawCornerImages( n, n2, n3, n4, graphics );
    }
    
    /**
     * n5 of 0 or more fills with one fixed colour, -2 with another, any other value skips the
     * fill; then a two-line border is drawn.
     */
    public static final void drawStatusBox( final int n, final int n2, final int n3, final int n4, final int n5, final Graphics graphics ) {
        if ( n5 >= 0 ) {
            graphics.setColor( 2893074 );
            graphics.fillRect( n, n2, n3, n4 );
        }
        else if ( n5 == -2 ) {
            graphics.setColor( 1050998 );
            graphics.fillRect( n, n2, n3, n4 );
        }
        graphics.setColor( 13936384 );
        graphics.drawRect( n, n2, n3 - 1, n4 - 1 );
        graphics.setColor( 1184274 );
        graphics.drawRect( n + 1, n2 + 1, n3 - 3, n4 - 3 );
    }
    
    /**
     * Any n5 except -1 fills with a fixed colour before the three nested rectangles.
     */
    public static final void drawFlatBox( final int n, final int n2, final int n3, final int n4, final int n5, final Graphics graphics ) {
        if ( n5 != -1 ) {
            graphics.setColor( 2828325 );
            graphics.fillRect( n, n2, n3, n4 );
        }
        graphics.setColor( 1770256 );
        graphics.drawRect( n, n2, n3 - 1, n4 - 1 );
        graphics.setColor( 8021322 );
        graphics.drawRect( n + 1, n2 + 1, n3 - 3, n4 - 3 );
        graphics.setColor( 1770256 );
        graphics.drawRect( n + 2, n2 + 2, n3 - 5, n4 - 5 );
    }
    
    public static final void drawHighlight( final int n, final int n2, final int n3, final int n4, final Graphics graphics ) {
        DataReader.drawDots( graphics, n, n2, 3, 3, n3, n4, 16776960 );
    }
    
    /**
     * n5 of -1 skips the fill; -2 and -3 fill opaque; -4, -5 and any other value fill through
     * drawTintedBox with fixed pixel values, inset by 3 pixels. The four rectangles sit one pixel
     * lower than they are inset from the left, and drawHighlight finishes with
     * DataReader.drawDots.
     */
    public static final void drawShadowBox( final int n, final int n2, final int n3, final int n4, final int n5, final Graphics graphics ) {
        if ( n5 != -1 ) {
            if ( n5 == -2 ) {
                graphics.setColor( 2499361 );
                graphics.fillRect( n + 3, n2 + 3, n3 - 6, n4 - 6 );
            }
            else if ( n5 == -3 ) {
                graphics.setColor( 1050998 );
                graphics.fillRect( n + 3, n2 + 3, n3 - 6, n4 - 6 );
            }
            else if ( n5 == -4 ) {
                drawTintedBox( -804255370, n + 3, n2 + 3, n3 - 6, n4 - 6, graphics );
            }
            else if ( n5 == -5 ) {
                drawTintedBox( -2013265920, n + 3, n2 + 3, n3 - 6, n4 - 6, graphics );
            }
            else {
                drawTintedBox( -805306368, n + 3, n2 + 3, n3 - 6, n4 - 6, graphics );
            }
        }
        graphics.setColor( 0 );
        graphics.drawRect( n + 1, n2 + 2, n3 - 3, n4 - 5 );
        graphics.setColor( 8021322 );
        graphics.drawRect( n + 2, n2 + 3, n3 - 5, n4 - 7 );
        graphics.setColor( 0 );
        graphics.drawRect( n + 3, n2 + 4, n3 - 7, n4 - 9 );
        graphics.setColor( 2104603 );
        graphics.drawRect( n + 5, n2 + 6, n3 - 11, n4 - 13 );
        drawHighlight( n, n2, n3, n4, graphics );
    }
    
    /**
     * n5 is both a flag and the fill colour: any value of 0 or more fills with that colour. The
     * border rectangle is given height n4, so it covers n4 + 1 rows and ends one row below the
     * fill.
     */
    public static final void drawOutline( final int n, final int n2, final int n3, final int n4, final int n5, final Graphics graphics ) {
        if ( n5 > -1 ) {
            graphics.setColor( n5 );
            graphics.fillRect( n, n2, n3, n4 );
        }
        graphics.setColor( 8021322 );
        graphics.drawRect( n, n2, n3 - 1, n4 );
    }
    
    public static final void drawPlainBox( final int n, final int n2, final int n3, final int n4, final int n5, final Graphics graphics ) {
        if ( n5 > -1 ) {
            graphics.setColor( 2893074 );
            graphics.fillRect( n, n2, n3, n4 );
        }
        graphics.setColor( 8021322 );
        graphics.drawRect( n, n2, n3 - 1, n4 - 1 );
        graphics.setColor( 0 );
        graphics.drawRect( n + 1, n2 + 1, n3 - 3, n4 - 3 );
    }
    
    /**
     * The tab is a button box sized to the text, 14 pixels wider and lineHeight + 8 tall, starting
     * 5 pixels above n2, with the label 7 pixels in.
     */
    public static final void drawTitleTab( final String s, final int n, int n2, final int n3, final int n4, final Graphics graphics, final boolean b ) {
        n2 -= 5;
        drawButtonBox( n, n2, textWidth( s ) + 14, GameConfig.lineHeight + 8, graphics );
        drawString( s, n + 7, n2 + 4, GameConfig.anchorLeft, 3147014, 16765184, graphics );
    }
    
    /**
     * b selects the first look: fixed fill and fixed text colour. Otherwise the fill is black and
     * the text uses n5, or a fixed default colour when n5 is -1.
     */
    public static final void drawLabelTab( final String s, final int n, final int n2, final int n3, final int n4, final Graphics graphics, final boolean b, final int n5 ) {
        if ( b ) {
            graphics.setColor( 1184274 );
            graphics.fillRect( n, n2, n3, n4 );
            graphics.setColor( 8021322 );
            graphics.drawRect( n, n2, n3 - 1, n4 );
            drawString( s, n + 7, n2 + 3, GameConfig.anchorLeft, -1, 16225309, graphics );
        }
        else {
            graphics.setColor( 0 );
            graphics.fillRect( n, n2, n3, n4 );
            graphics.setColor( 8021322 );
            graphics.drawRect( n, n2, n3 - 1, n4 );
            drawString( s, n + 7, n2 + 3, GameConfig.anchorLeft, -1, ( n5 == -1 ) ? 6052958 : n5, graphics );
        }
    }
    
    /**
     * Each piece b starts at n plus the width of pieces 0 to b - 1 joined, so {"HP ", "100"} draws
     * "100" at n + width("HP "). array2 must have at least as many colours as there are pieces.
     */
    public static final void drawColoredParts( final int n, final int n2, final String[] array, final int[] array2, final Graphics graphics ) {
        String s = "";
        for ( byte b = 0; b < array.length; ++b ) {
            if ( b == 0 ) {
                drawString( array[b], n, n2, GameConfig.anchorLeft, -1, array2[b], graphics );
            }
            else {
                drawString( array[b], n + GameConfig.font.stringWidth( s ), n2, GameConfig.anchorLeft, -1, array2[b], graphics );
            }
            s = new StringBuffer().append( s ).append( array[b] ).toString();
        }
    }
    
    /**
     * Linear search that stops at the first match; an empty array gives false.
     */
    public static final boolean containsByte( final byte[] array, final byte b ) {
        boolean b2 = false;
        for ( byte b3 = 0; b3 < array.length; ++b3 ) {
            if ( array[b3] == b ) {
                b2 = true;
                break;
            }
        }
        return b2;
    }
    
    /**
     * Splits n into three parts of base 100: units of 10000, then of 100, then single units, each
     * followed by its fixed suffix and left out when zero. Example: 1234567 gives 123, 45 and 67;
     * 0 gives an empty string. Negative n yields parts that are all zero or negative, so it also
     * gives an empty string.
     */
    public static final String formatCurrency( final long n ) {
        final StringBuffer sb = new StringBuffer();
        final long n2 = n / 10000L;
        final long n3 = ( n - n2 * 10000L ) / 100L;
        final long n4 = n - n2 * 10000L - n3 * 100L;
        if ( n2 > 0L ) {
            sb.append( new StringBuffer().append( n2 ).append( "Va\u0300ng" ).toString() );
        }
        if ( n3 > 0L ) {
            sb.append( new StringBuffer().append( n3 ).append( "Ba\u0323c" ).toString() );
        }
        if ( n4 > 0L ) {
            sb.append( new StringBuffer().append( n4 ).append( "\u0110\u00f4\u0300ng" ).toString() );
        }
        return sb.toString();
    }
    
    /**
     * Draws the same three-part split as formatCurrency, each part as white text followed by a
     * 12-pixel coin icon from cells at source x 0, 12 and 24. For non-negative n no part is
     * negative, so every >= 0 test passes and zero parts are drawn too, unless skipZero hides a
     * leading zero top part, or top and middle when both are zero.
     */
    public static final void drawCurrency( final Graphics graphics, final long n, final int x, final int y, final boolean alignRight, final boolean skipZero ) {
        // The coin sheet is loaded on first use; if it is still null, drawImageClipped just skips
        // the icons.
        if ( GameConfig.coinIcon == null ) {
            GameConfig.loadCoinIcon( true );
        }
        int n2 = 0;
        final long n3 = n / 10000L;
        final long n4 = ( n - n3 * 10000L ) / 100L;
        final long n5 = n - n3 * 10000L - n4 * 100L;
        int stringWidth = 0;
        int stringWidth2 = 0;
        int stringWidth3 = 0;
        int n6 = x;
        if ( n3 >= 0L ) {
            stringWidth = GameConfig.font.stringWidth( String.valueOf( n3 ) );
            if ( alignRight ) {
                n6 -= stringWidth + 12;
            }
        }
        if ( n4 >= 0L ) {
            stringWidth2 = GameConfig.font.stringWidth( String.valueOf( n4 ) );
            if ( alignRight ) {
                n6 -= stringWidth2 + 12;
            }
        }
        if ( n5 >= 0L ) {
            stringWidth3 = GameConfig.font.stringWidth( String.valueOf( n5 ) );
            if ( alignRight ) {
                n6 -= stringWidth3 + 12;
            }
        }
        // In left-aligned mode n2 collects the width of hidden parts and later parts are pulled
        // left by it. Example: 305 with skipZero hides the top part, so "3" starts at x and "5"
        // follows after the first icon. With alignRight the last icon ends at x.
        if ( n3 >= 0L ) {
            if ( skipZero && n3 <= 0L ) {
                n2 = stringWidth + 12;
            }
            else {
                final int n8 = n6 + stringWidth;
                drawString( String.valueOf( n3 ), n6, y, GameConfig.anchorLeft, -1, 16777215, graphics );
                drawImageClipped( GameConfig.coinIcon, n8, y + 3, 0, 0, 12, 12, graphics );
            }
        }
        if ( n4 >= 0L ) {
            if ( skipZero && n3 <= 0L && n4 <= 0L ) {
                n2 += stringWidth2 + 12;
            }
            else if ( alignRight ) {
                drawString( String.valueOf( n4 ), x - stringWidth3 - ( ( n5 >= 0L ) ? 12 : 0 ) - stringWidth2 - 12 - n2, y, GameConfig.anchorLeft, -1, 16777215, graphics );
                drawImageClipped( GameConfig.coinIcon, x - stringWidth3 - ( ( n5 >= 0L ) ? 12 : 0 ) - 12 - n2, y + 3, 12, 0, 12, 12, graphics );
            }
            else {
                drawString( String.valueOf( n4 ), x + stringWidth + ( ( n3 >= 0L ) ? 12 : 0 ) - n2, y, GameConfig.anchorLeft, -1, 16777215, graphics );
                drawImageClipped( GameConfig.coinIcon, x + stringWidth + stringWidth2 + ( ( n3 >= 0L ) ? 12 : 0 ) - n2, y + 3, 12, 0, 12, 12, graphics );
            }
        }
        if ( n5 >= 0L ) {
            if ( alignRight ) {
                drawString( String.valueOf( n5 ), x - stringWidth3 - 12 - n2, y, GameConfig.anchorLeft, -1, 16777215, graphics );
                drawImageClipped( GameConfig.coinIcon, x - 12 - n2, y + 3, 24, 0, 12, 12, graphics );
            }
            else {
                drawString( String.valueOf( n5 ), x + stringWidth + ( ( n3 >= 0L ) ? 12 : 0 ) + stringWidth2 + ( ( n4 >= 0L ) ? 12 : 0 ) - n2, y, GameConfig.anchorLeft, -1, 16777215, graphics );
                drawImageClipped( GameConfig.coinIcon, x + stringWidth + ( ( n3 >= 0L ) ? 12 : 0 ) + stringWidth2 + ( ( n4 >= 0L ) ? 12 : 0 ) + stringWidth3 - n2, y + 3, 24, 0, 12, 12, graphics );
            }
        }
    }
    
    /**
     * Splits value into hundreds and remainder, each followed by a suffix; n of 1 picks the second
     * pair of suffixes. Zero parts are left out, except that value 0 returns both parts as 0.
     * Example: 250 gives 2 with the first suffix then 50 with the second, and 200 gives only the
     * first part; negative values give an empty string.
     */
    public static final String formatXu(final int value, final int n) {
        String s = "";
        final int n2 = value / 100;
        final int n3 = value % 100;
        String str = "Xu va\u0300ng";
        String str2 = "Xu ba\u0323c";
        if (n == 1) {
            str = "La\u0301 va\u0300ng";
            str2 = "La\u0301 ba\u0323c";
        }
        if (n2 > 0) {
            s = new StringBuffer().append(s).append(n2).append(str).toString();
        }
        if (n3 > 0) {
            s = new StringBuffer().append(s).append(n3).append(str2).toString();
        }
        if (value == 0) {
            s = new StringBuffer().append(0).append(str).append(0).append(str2).toString();
        }
        return s;
    }
    
    /**
     * For b 0 or 1, splits amount into hundreds and remainder and draws each followed by a coin
     * icon: cells 3 and 4 for b 0, cells 5 and 6 for b 1, at source x 36 and 48 or 60 and 72. The
     * hundreds part is drawn only when positive, the remainder even when 0. Any other b draws the
     * whole amount with the icon at cell 7, x 84. Example: 250 with b 0 draws "2" and cell 3, then
     * "50" 12 pixels after the first icon's start.
     */
    public static final void drawCoinAmount( final int amount, final int x, final int y, final byte b, final Graphics graphics ) {
        if ( GameConfig.coinIcon == null ) {
            GameConfig.loadCoinIcon( true );
        }
        if ( b == 0 || b == 1 ) {
            final long n2 = amount / 100;
            final long n3 = (int)( amount - n2 * 100L );
            int stringWidth = 0;
            int stringWidth2 = 0;
            if ( n2 > 0L ) {
                stringWidth = GameConfig.font.stringWidth( String.valueOf( n2 ) );
            }
            if ( n3 >= 0L ) {
                stringWidth2 = GameConfig.font.stringWidth( String.valueOf( n3 ) );
            }
            if ( n2 > 0L ) {
                final int n4 = x + stringWidth;
                drawString( String.valueOf( n2 ), x, y, GameConfig.anchorLeft, -1, 16777215, graphics );
                drawImageClipped( GameConfig.coinIcon, n4, y + 3, ( 3 + b * 2 ) * 12, 0, 12, 12, graphics );
            }
            if ( n3 >= 0L ) {
                final int n5 = x + stringWidth + ( ( n2 > 0L ) ? 12 : 0 );
                drawString( String.valueOf( n3 ), n5, y, GameConfig.anchorLeft, -1, 16777215, graphics );
                drawImageClipped( GameConfig.coinIcon, n5 + stringWidth2, y + 3, ( 3 + b * 2 + 1 ) * 12, 0, 12, 12, graphics );
            }
        }
        else {
            drawString( String.valueOf( amount ), x, y, GameConfig.anchorLeft, -1, 16777215, graphics );
            drawImageClipped( GameConfig.coinIcon, x + GameConfig.font.stringWidth( String.valueOf( amount ) ), y + 3, 84, 0, 12, 12, graphics );
        }
    }
    
    /**
     * The first pass keeps the first copy of each value in input order, with b counting the kept
     * values; the insertion sort then orders them. Example: {5, 3, 5, 1} keeps {5, 3, 1} and
     * returns {1, 3, 5}. An empty array gives an empty array.
     */
    public static final short[] uniqueSortedShorts( final short[] array ) {
        final short[] array2 = new short[array.length];
        short b = 0;
        for ( int i = 0; i < array2.length; ++i ) {
            boolean b2 = true;
            for ( int b3 = 0; b3 < b; ++b3 ) {
                if ( array2[b3] == array[i] ) {
                    b2 = false;
                    break;
                }
            }
            if ( b2 ) {
                array2[b] = array[i];
                ++b;
            }
        }
        final short[] array3 = new short[b];
        System.arraycopy( array2, 0, array3, 0, b );
        // insertion sort
        for ( int n = 1; n < b; ++n ) {
            final short n2 = array3[n];
            int n3 = n;
            // n3 is at least 1 on entry, so array3[n3 - 1] is in range, and the break at 0 keeps
            // it from reading index -1.
            while ( array3[n3 - 1] > n2 ) {
                array3[n3] = array3[n3 - 1];
                if ( --n3 <= 0 ) {
                    break;
                }
            }
            array3[n3] = n2;
        }
        return array3;
    }
    
    /**
     * Picks the dominant axis of (n, n2): when the vertical part is larger it returns 2 for
     * positive n2 and 0 otherwise; when the horizontal part is larger or equal it returns 1 for
     * positive n and 3 otherwise. Example: (3, -5) gives 0, the tie (4, 4) gives 1, and (0, 0)
     * gives 3.
     */
    public static final byte directionOf( final int n, final int n2 ) {
        if ( Math.abs( n2 ) > Math.abs( n ) ) {
            if ( n2 > 0 ) {
                return 2;
            }
            return 0;
        }
        else {
            if ( n > 0 ) {
                return 1;
            }
            return 3;
        }
    }
    
    /**
     * Keeps the actor's own facing when the target is null or shares a tileX or tileY with it;
     * only diagonal offsets go through directionOf. Example: a target 2 tiles along x and 5 along
     * y gives 2.
     */
    public static final byte directionToward( final Actor actor, final Actor actor2 ) {
        if ( actor2 == null ) {
            return actor.facing;
        }
        if ( actor2.tileX == actor.tileX || actor2.tileY == actor.tileY ) {
            return actor.facing;
        }
        return directionOf( actor2.tileX - actor.tileX, actor2.tileY - actor.tileY );
    }
    
    /**
     * Draws 3-pixel L marks at the four corners in the current colour; the far corners sit at x +
     * width and y + height, so the marks frame width + 1 by height + 1 pixels.
     */
    public static final void drawCornerMarks( final int x, final int y, final int width, final int height, final int n, final Graphics graphics ) {
        graphics.drawLine( x, y, x + 3, y );
        graphics.drawLine( x, y, x, y + 3 );
        graphics.drawLine( x + width, y, x + width - 3, y );
        graphics.drawLine( x + width, y, x + width, y + 3 );
        graphics.drawLine( x, y + height, x, y + height - 3 );
        graphics.drawLine( x, y + height, x + 3, y + height );
        graphics.drawLine( x + width, y + height, x + width - 3, y + height );
        graphics.drawLine( x + width, y + height, x + width, y + height - 3 );
    }
    
    /**
     * The tag is n3 + 10 wide. b true starts it 10 pixels left of n and grows right; b false ends
     * it at n. The fill is drawn separately because drawStatusBox with -1 does no filling.
     */
    public static final void drawLabelTag( final String s, final int n, final int n2, final boolean b, final Graphics graphics, final int n3 ) {
        if ( b ) {
            graphics.setColor( 1184274 );
            graphics.fillRect( n - 10, n2, n3 + 10, GameConfig.lineHeight + 4 );
            drawStatusBox( n - 10, n2, n3 + 10, GameConfig.lineHeight + 4, -1, graphics );
            drawString( s, n - 5, n2 + 2, 20, 1770256, 15980462, graphics );
        }
        else {
            graphics.setColor( 1184274 );
            graphics.fillRect( n - n3 - 10, n2, n3 + 10, GameConfig.lineHeight + 4 );
            drawStatusBox( n - n3 - 10, n2, n3 + 10, GameConfig.lineHeight + 4, -1, graphics );
            drawString( s, n - n3 - 5, n2 + 2, 20, 1770256, 15980462, graphics );
        }
    }
    
    /**
     * The fill is 18 by 18 from (n + 1, n2 + 1), and drawRect covers one pixel more, so the border
     * spans n + 1 to n + 19.
     */
    public static final void drawIconSlot( final int n, final int n2, final Graphics graphics ) {
        graphics.setColor( 3487540 );
        graphics.fillRect( n + 1, n2 + 1, 18, 18 );
        graphics.setColor( 10329750 );
        graphics.drawRect( n + 1, n2 + 1, 18, 18 );
    }
    
    /**
     * Fills a small triangle per b: 0 points up, 1 down, 2 left, 3 right. n3 pushes the triangle
     * further in its own direction, so changing it between frames moves the arrow. Other b values
     * draw nothing.
     */
    public static final void drawArrow( final Graphics graphics, final int n, final int n2, final byte b, final int n3, final int color ) {
        graphics.setColor( color );
        switch ( b ) {
            case 0: {
                graphics.fillTriangle( n, n2 - n3, n - 5, n2 + 5 - n3, n + 5, n2 + 5 - n3 );
                break;
            }
            case 1: {
                graphics.fillTriangle( n + 3, n2 + 5 + n3, n - 2, n2 + n3, n + 8, n2 + n3 );
                break;
            }
            case 2: {
                graphics.fillTriangle( n - n3, n2 + 7, n - n3, n2, n - 5 - n3, n2 + 3 );
                break;
            }
            case 3: {
                graphics.fillTriangle( n + n3, n2 + 7, n + n3, n2, n + 5 + n3, n2 + 3 );
                break;
            }
        }
    }
    
    /**
     * Shows "page/total" for zero-based page n out of n2, centred at n4, with a back arrow unless
     * on the first page and a forward arrow unless on the last. b picks up and down arrows over
     * left and right ones, and n3 goes to drawArrow as its offset. Example: n 0 and n2 3 show
     * "1/3" with only the forward arrow.
     */
    public static final void drawPageIndicator( final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final boolean b ) {
        drawString( new StringBuffer().append( n + 1 ).append( "/" ).append( n2 ).toString(), n4, n5, GameConfig.anchorCenter, 0, 16762624, graphics );
        if ( n + 1 != 1 ) {
            if ( b ) {
                drawArrow( graphics, n4 - 23, n5 + 6, (byte)0, n3, 16762624 );
            }
            else {
                drawArrow( graphics, n4 - 20, n5 + 6, (byte)2, n3, 16762624 );
            }
        }
        if ( n + 1 != n2 ) {
            if ( b ) {
                drawArrow( graphics, n4 + 20, n5 + 6, (byte)1, n3, 16762624 );
            }
            else {
                drawArrow( graphics, n4 + 20, n5 + 6, (byte)3, n3, 16762624 );
            }
        }
    }
    
    /**
     * Body box under the header band, framed header strip with the title centred at y 5, and the
     * footer with two fixed labels.
     */
    public static final void drawTitleScreen( final String s, final Graphics graphics ) {
        drawBox( 0, UiPainter.headerHeight, 320, UiPainter.bodyHeight, 1184274, graphics );
        drawPanelFrame( 0, 0, 320, UiPainter.headerHeight, 2828325, graphics );
        drawString( s, 160, 5, GameConfig.anchorCenter, -1, 16762624, graphics );
        drawFooter( "X\u00e1c nh\u1eadn", "Tr\u1edf l\u1ea1i", graphics );
    }
    
    /**
     * Fills the footer band and draws an optional left and right button sized to their labels; a
     * null label omits its button. The right box starts at 306 minus the text width and, being
     * text width + 14 wide, ends at x 320, with its label right-anchored at 313. Both buttons end
     * at y 240.
     */
    public static final void drawFooter( final String s, final String s2, final Graphics graphics ) {
        graphics.setColor( 3223593 );
        graphics.fillRect( 0, UiPainter.footerY, 320, UiPainter.footerHeight );
        if ( s != null ) {
            drawButtonBox( 0, 240 - GameConfig.lineHeight - 4, textWidth( s ) + 14, GameConfig.lineHeight + 4, graphics );
            drawString( s, 7, 240 - GameConfig.lineHeight - 2, GameConfig.anchorLeft, 3147014, 16765184, graphics );
        }
        if ( s2 != null ) {
            drawButtonBox( 306 - textWidth( s2 ), 240 - GameConfig.lineHeight - 4, textWidth( s2 ) + 14, GameConfig.lineHeight + 4, graphics );
            drawString( s2, 313, 240 - GameConfig.lineHeight - 2, GameConfig.anchorRight, 3147014, 16765184, graphics );
        }
    }
    
    /**
     * Inner fill inset by 4, edge lines that stop short of the corners, three nested rectangles,
     * then four 7 by 7 pieces from GameConfig.cornerSquare laid out as a 2 by 2 grid. The corners
     * go last so they cover the line ends; at 14 by 14 the four pieces meet.
     */
    public static final void drawButtonBox( final int n, final int n2, final int n3, final int n4, final Graphics graphics ) {
        graphics.setColor( 7802126 );
        graphics.fillRect( n + 4, n2 + 4, n3 - 8, n4 - 8 );
        graphics.setColor( 1118996 );
        graphics.drawLine( n + 3, n2, n + n3 - 7, n2 );
        graphics.drawLine( n + 3, n2 + n4 - 1, n + n3 - 7, n2 + n4 - 1 );
        graphics.drawLine( n, n2 + 3, n, n2 + n4 - 4 );
        graphics.drawLine( n + n3 - 1, n2 + 3, n + n3 - 1, n2 + n4 - 4 );
        graphics.setColor( 3552824 );
        graphics.drawLine( n + 3, n2 + 1, n + n3 - 7, n2 + 1 );
        graphics.drawLine( n + 3, n2 + n4 - 2, n + n3 - 7, n2 + n4 - 2 );
        graphics.drawLine( n + 1, n2 + 3, n + 1, n2 + n4 - 4 );
        graphics.drawLine( n + n3 - 2, n2 + 3, n + n3 - 2, n2 + n4 - 4 );
        graphics.setColor( 1118996 );
        graphics.drawRect( n + 2, n2 + 2, n3 - 5, n4 - 5 );
        graphics.setColor( 4328462 );
        graphics.drawRect( n + 3, n2 + 3, n3 - 7, n4 - 7 );
        graphics.setColor( 5770510 );
        graphics.drawRect( n + 4, n2 + 4, n3 - 9, n4 - 9 );
        final int n5 = n4 - 7;
        DataReader.drawPart( graphics, GameConfig.cornerSquare, 0, 0, 7, 7, 0, n, n2, GameConfig.anchorLeft );
        DataReader.drawPart( graphics, GameConfig.cornerSquare, 7, 0, 7, 7, 0, n - 7 + n3, n2, GameConfig.anchorLeft );
        DataReader.drawPart( graphics, GameConfig.cornerSquare, 0, 7, 7, 7, 0, n, n2 + n5, GameConfig.anchorLeft );
        DataReader.drawPart( graphics, GameConfig.cornerSquare, 7, 7, 7, 7, 0, n - 7 + n3, n2 + n5, GameConfig.anchorLeft );
    }
    
    /**
     * Like drawFooter, but the left button starts 5 pixels in and both buttons are lineHeight + 8
     * tall from the same top.
     */
    public static final void drawFooterBar( final String s, final String s2, final Graphics graphics ) {
        drawOutline( 0, UiPainter.footerY, 320, UiPainter.footerHeight, 1184274, graphics );
        graphics.setColor( 3223593 );
        graphics.fillRect( 0, UiPainter.footerY, 320, UiPainter.footerHeight );
        if ( s != null ) {
            drawButtonBox( 5, 240 - GameConfig.lineHeight - 4, textWidth( s ) + 14, GameConfig.lineHeight + 8, graphics );
            drawString( s, 12, 240 - GameConfig.lineHeight - 2, GameConfig.anchorLeft, 3147014, 16765184, graphics );
        }
        if ( s2 != null ) {
            drawButtonBox( 306 - textWidth( s2 ), 240 - GameConfig.lineHeight - 4, textWidth( s2 ) + 14, GameConfig.lineHeight + 8, graphics );
            drawString( s2, 313, 240 - GameConfig.lineHeight - 2, GameConfig.anchorRight, 3147014, 16765184, graphics );
        }
    }
    
    /**
     * Centres the text on a 220-pixel strip from x 50 in the footer band; with drawString's lift
     * the text top lands at y 214.
     */
    public static final void drawStatusLine( final String s, final Graphics graphics ) {
        graphics.setColor( 3223593 );
        graphics.fillRect( 50, UiPainter.footerY, 220, UiPainter.footerHeight );
        drawString( s, 160, 216, GameConfig.anchorCenter, -1, 16777215, graphics );
    }
    
    /**
     * Maps a mode to drawDialog labels: 0 passes only the first fixed label, 1 only the second, 3
     * both, 2 neither; other values draw nothing.
     */
    public static final void drawDialogButtons( final Graphics graphics, final String s, final byte b ) {
        if ( b == 1 ) {
            drawDialog( graphics, s, null, "Tr\u1edf l\u1ea1i" );
        }
        else if ( b == 0 ) {
            drawDialog( graphics, s, "X\u00e1c nh\u1eadn", null );
        }
        else if ( b == 3 ) {
            drawDialog( graphics, s, "X\u00e1c nh\u1eadn", "Tr\u1edf l\u1ea1i" );
        }
        else if ( b == 2 ) {
            drawDialog( graphics, s, null, null );
        }
    }
    
    /**
     * Two 120-pixel buttons at x 20 and 180 with labels centred at 80 and 240, both at y n; a null
     * label omits its button.
     */
    public static final void drawTwoButtons( final Graphics graphics, final int n, final String s, final String s2 ) {
        final int n2 = 0;
        if ( s != null ) {
            drawButtonBox( 20 + n2, n, 120, GameConfig.lineHeight + 8, graphics );
            drawString( s, 80 + n2, n + 4, GameConfig.anchorCenter, 3147014, 16765184, graphics );
        }
        if ( s2 != null ) {
            drawButtonBox( 180 - n2, n, 120, GameConfig.lineHeight + 8, graphics );
            drawString( s2, 240 - n2, n + 4, GameConfig.anchorCenter, 3147014, 16765184, graphics );
        }
    }
    
    /**
     * Wraps the message to 290 pixels and sizes the box as lines × lineHeight + 46 for margins and
     * buttons, centred vertically. Example: 3 lines at lineHeight 16 give a 94-pixel box at y 73.
     * Two labels get two 120-pixel buttons, one label a centred 210-pixel button, 30 pixels above
     * the box bottom.
     */
    public static final void drawDialog( final Graphics graphics, final String s, final String s2, final String s3 ) {
        final int n = 0;
        final String[] wrapText = wrapText( s, 290, GameConfig.font );
        final int n2 = wrapText.length * GameConfig.lineHeight + 46;
        // Subtraction binds tighter than the shift, so this is (240 - n2) / 2.
        final int n3 = 240 - n2 >> 1;
        drawShadowBox( 10, n3, 300, n2, 0, graphics );
        for ( int i = 0; i < wrapText.length; ++i ) {
            drawString( wrapText[i], 160, n3 + 10 + i * GameConfig.lineHeight, GameConfig.anchorCenter, -1, 16777215, graphics );
        }
        if ( s2 != null && s3 != null ) {
            drawButtonBox( 20 + n, n3 + n2 - 30, 120, GameConfig.lineHeight + 8, graphics );
            drawString( s2, 80 + n, n3 + n2 - 30 + 4, GameConfig.anchorCenter, 3147014, 16765184, graphics );
            drawButtonBox( 180 - n, n3 + n2 - 30, 120, GameConfig.lineHeight + 8, graphics );
            drawString( s3, 240 - n, n3 + n2 - 30 + 4, GameConfig.anchorCenter, 3147014, 16765184, graphics );
        }
        else if ( s2 != null || s3 != null ) {
            drawButtonBox( 55 + n, n3 + n2 - 30, 210, GameConfig.lineHeight + 8, graphics );
            // With a single label, s3 is used when set, otherwise s2.
            drawString( ( s3 == null ) ? s2 : s3, 160 + n, n3 + n2 - 30 + 4, GameConfig.anchorCenter, 3147014, 16765184, graphics );
        }
    }
    
    /**
     * Picks the largest unit reached and truncates: 86400 and up in days, 3600 in hours, 60 in
     * minutes, else seconds. Example: 7199 gives 1 with the hour suffix. Negative input ends in
     * the seconds branch.
     */
    public static final String formatDuration( final int seconds ) {
        String s = null;
        if ( seconds >= 86400 ) {
            s = new StringBuffer().append( seconds / 86400 ).append( "Nga\u0300y" ).toString();
        }
        else if ( seconds >= 3600 ) {
            s = new StringBuffer().append( seconds / 3600 ).append( "ti\u00ea\u0301ng" ).toString();
        }
        else if ( seconds >= 60 ) {
            s = new StringBuffer().append( seconds / 60 ).append( "phu\u0301t" ).toString();
        }
        else {
            s = new StringBuffer().append( seconds ).append( "gi\u00e2y" ).toString();
        }
        return s;
    }
    
    /**
     * Adds the leftover hours after the days when there are any: 90000 seconds gives 1 day and 1
     * hour; below a day it matches formatDuration.
     */
    public static final String formatDurationDetailed( final int seconds ) {
        String s = null;
        if ( seconds >= 86400 ) {
            final int n = seconds / 86400;
            final int n2;
            if ( ( n2 = seconds % 86400 / 3600 ) > 0 ) {
                s = new StringBuffer().append( n ).append( "Nga\u0300y" ).append( n2 ).append( "ti\u00ea\u0301ng" ).toString();
            }
            else {
                s = new StringBuffer().append( n ).append( "Nga\u0300y" ).toString();
            }
        }
        else if ( seconds >= 3600 ) {
            s = new StringBuffer().append( seconds / 3600 ).append( "ti\u00ea\u0301ng" ).toString();
        }
        else if ( seconds >= 60 ) {
            s = new StringBuffer().append( seconds / 60 ).append( "phu\u0301t" ).toString();
        }
        else {
            s = new StringBuffer().append( seconds ).append( "gi\u00e2y" ).toString();
        }
        return s;
    }
    
    public static final byte defaultCode( final byte b ) {
        return 1;
    }
    
    /**
     * Masking clears the sign bit so the remainder falls in 0 to b - 1. b must be positive, since
     * 0 throws ArithmeticException; when b does not divide 2^31 the low results are slightly more
     * likely.
     */
    public static final int randomInt( final int b ) {
        return ( UiPainter.random.nextInt() & Integer.MAX_VALUE ) % b;
    }
    
    /**
     * Draws a track at y 120: a cap from timerBg at x 98, fifteen 7-pixel tick cells from x 111,
     * and another cap at x 213, then a moving piece whose phase is n mod 40, in four quarters of
     * 10. Each quarter clips to one half of the track, x 160 to 209 or 111 to 160, and slides a
     * 28-pixel piece of timerDigits across it, with drawPartEx's first flag set in the first and
     * last quarters. Missing images are loaded first.
     */
    public static final void drawLoadingAnimation( final int n, final Graphics graphics ) {
        if ( GameConfig.timerBg == null || GameConfig.timerTick == null || GameConfig.timerDigits == null ) {
            GameConfig.loadTimerImages( true );
        }
        DataReader.drawPart( graphics, GameConfig.timerBg, 13, 0, 13, 11, 0, 98, 120, GameConfig.anchorLeft );
        for ( byte b = 0; b < 15; ++b ) {
            DataReader.drawPartEx( graphics, GameConfig.timerTick, 0, 0, 7, 11, 111 + b * 7, 120, false, false );
        }
        DataReader.drawPart( graphics, GameConfig.timerBg, 0, 0, 13, 11, 0, 213, 120, GameConfig.anchorLeft );
        // Example: n 57 gives phase 17, the second quarter, so the piece is drawn at 233 - 8 × 7 =
        // 177.
        final int n3 = n % 40;
        if ( n3 < 10 ) {
            DataReader.drawPartEx( graphics, GameConfig.timerDigits, 0, 0, 7, 7, 153, 122, false, false );
            graphics.setClip( 160, 120, 49, 11 );
            DataReader.drawPartEx( graphics, GameConfig.timerDigits, 0, 0, 28, 7, 163 + n3 * 7, 122, true, false );
        }
        else if ( n3 >= 10 && n3 < 20 ) {
            DataReader.drawPartEx( graphics, GameConfig.timerDigits, 0, 0, 7, 7, 153, 122, false, false );
            graphics.setClip( 160, 120, 49, 11 );
            DataReader.drawPartEx( graphics, GameConfig.timerDigits, 0, 0, 28, 7, 233 - ( n3 - 9 ) * 7, 122, false, false );
        }
        else if ( n3 >= 20 && n3 < 30 ) {
            DataReader.drawPartEx( graphics, GameConfig.timerDigits, 0, 0, 7, 7, 164, 122, false, false );
            graphics.setClip( 111, 120, 49, 11 );
            DataReader.drawPartEx( graphics, GameConfig.timerDigits, 0, 0, 28, 7, 160 - ( n3 - 19 ) * 7, 122, false, false );
        }
        else if ( n3 >= 30 && n3 < 40 ) {
            DataReader.drawPartEx( graphics, GameConfig.timerDigits, 0, 0, 7, 7, 164, 122, false, false );
            graphics.setClip( 111, 120, 49, 11 );
            DataReader.drawPartEx( graphics, GameConfig.timerDigits, 0, 0, 28, 7, 69 + ( n3 - 31 ) * 7, 122, true, false );
        }
        // Resets the clip to the whole 320 by 240 screen, which also drops any clip the caller had
        // set.
        graphics.setClip( 0, 0, 320, 240 );
    }
    
    /**
     * One frame of the loading screen: loads both images once, clears the screen, draws
     * loadingImage1 with anchor 33, HCENTER | BOTTOM, at the screen centre, draws the bar at y
     * 150, and advances loadingProgress by one pixel every fourth call until it reaches
     * loadingBarWidth; at 130 pixels that takes about 520 calls.
     */
    public static final void drawLoadingScreen( final Graphics graphics ) {
        try {
            if ( UiPainter.loadingImage1 == null ) {
                UiPainter.loadingImage1 = Image.createImage( "/loading1.png" );
            }
            if ( UiPainter.loadingImage2 == null ) {
                UiPainter.loadingImage2 = Image.createImage( "/loading2.png" );
            }
        }
        catch ( Exception ex ) {
            ex.printStackTrace();
        }
        graphics.setColor( 1184274 );
        graphics.fillRect( 0, 0, 320, 240 );
        graphics.drawImage( UiPainter.loadingImage1, 160, 120, 33 );
        drawLoadingBar( UiPainter.loadingProgress, 150, graphics );
        UiPainter.loadingFrame = UiPainter.loadingFrame + 1;
        if ( UiPainter.loadingFrame > 3 ) {
            UiPainter.loadingFrame = 0;
        }
        if ( UiPainter.loadingProgress < UiPainter.loadingBarWidth && UiPainter.loadingFrame == 3 ) {
            ++UiPainter.loadingProgress;
        }
        final String string = "\u0110ang ta\u0309i...";
        // progress × 100 / width stays within 0 to 100, which fits in a byte; integer division
        // makes 65 of 130 show 50.
        final byte b = (byte)(UiPainter.loadingProgress * 100 / UiPainter.loadingBarWidth);
        drawString( new StringBuffer().append( string ).append( b ).append( '%' ).toString(), 160, 170, 17, -1, 16762624, graphics );
    }
    
    /**
     * Centres the bar on x 160: track, fill of n pixels from the left edge, three outlines, then
     * end caps from loadingImage2 at 13 pixels outside each end, the right one placed with
     * GameConfig.anchorRight. With width 130 the track starts at x 95 and the caps sit at 82 and
     * 238.
     */
    public static final void drawLoadingBar( final int n, final int n2, final Graphics graphics ) {
        final int n3 = 160 - UiPainter.loadingBarWidth / 2;
        final int leftX = n3 - 16 + 3;
        final int rightX = 160 + UiPainter.loadingBarWidth / 2 + 16 - 3;
        graphics.setColor( 2500134 );
        graphics.fillRect( n3, n2, UiPainter.loadingBarWidth, 14 );
        graphics.setColor( 1528569 );
        graphics.fillRect( 160 - UiPainter.loadingBarWidth / 2, n2, n, 14 );
        graphics.setColor( 1770256 );
        graphics.drawRect( n3, n2, UiPainter.loadingBarWidth, 14 );
        graphics.setColor( 8021322 );
        graphics.drawRect( n3, n2 + 1, UiPainter.loadingBarWidth, 12 );
        graphics.setColor( 1770256 );
        graphics.drawRect( n3, n2 + 2, UiPainter.loadingBarWidth, 10 );
        DataReader.drawPart( graphics, UiPainter.loadingImage2, 16, 0, 16, 15, 0, leftX, n2, GameConfig.anchorLeft );
        DataReader.drawPart( graphics, UiPainter.loadingImage2, 0, 0, 16, 15, 0, rightX, n2, GameConfig.anchorRight );
    }
    
    /**
     * Moves an index within 0 to b2 - 1 with wraparound: n of -1 steps back, -2 steps forward, any
     * other n keeps it. Example: b 0, b2 5, n -1 gives 4.
     */
    public static final byte cycleIndex( final byte b, final byte b2, final int n ) {
        byte b3 = b;
        if ( n == -1 ) {
            if ( b3 > 0 ) {
                --b3;
            }
            else {
                b3 = (byte)( b2 - 1 );
            }
        }
        else if ( n == -2 ) {
            if ( b3 < b2 - 1 ) {
                ++b3;
            }
            else {
                b3 = 0;
            }
        }
        return b3;
    }
    
    /**
     * Draws an optional header wrapped to n3 - 10 at x 5, then a window of at most
     * GameConfig.visibleRows items that keeps selection n4 on the bottom row once it passes the
     * first window. Example: 10 items, 4 visible rows and n4 6 show items 3 to 6. Header lines
     * push the list down by their count plus one blank line, and b adds a bar behind the selected
     * item.
     */
    public static final void drawMenuList( final int n, final int n2, final int n3, final String s, final String[] array, final int n4, final Graphics graphics, final boolean b ) {
        final int length = array.length;
        final byte visibleRows = GameConfig.visibleRows;
        byte first;
        byte last;
        if ( length > visibleRows ) {
            if ( n4 + 1 > visibleRows ) {
                first = (byte)( n4 + 1 - visibleRows );
                last = (byte)( first + visibleRows );
            }
            else {
                first = 0;
                last = visibleRows;
            }
        }
        else {
            first = 0;
            last = (byte)length;
        }
        int n5 = 0;
        int n6 = n2;
        if ( s != null ) {
            final String[] wrapText = wrapText( s, n3 - 10, GameConfig.font );
            n5 = wrapText.length + 1;
            for ( int i = 0; i < wrapText.length; ++i ) {
                drawString( wrapText[i], 5, n6 + 5 + i * GameConfig.lineHeight, GameConfig.anchorLeft, 0, 16762624, graphics );
            }
        }
        for ( int j = first; j < last; ++j ) {
            if ( n4 == j ) {
                if ( b ) {
                    graphics.setColor( 7753216 );
                    graphics.fillRect( n, n6 + 5 + ( j - first + n5 ) * GameConfig.lineHeight, textWidth( array[j] ) + 10, GameConfig.lineHeight );
                }
                drawString( array[j], n + 5, n6 + 5 + ( j - first + n5 ) * GameConfig.lineHeight, GameConfig.anchorLeft, 0, 16375552, graphics );
            }
            else {
                drawString( array[j], n + 5, n6 + 5 + ( j - first + n5 ) * GameConfig.lineHeight, GameConfig.anchorLeft, 0, 16777215, graphics );
            }
        }
        drawFooter( "X\u00e1c nh\u1eadn", "Tr\u1edf l\u1ea1i", graphics );
    }
    
    /**
     * Centres a popup sized to the widest item plus 20 by the item count × lineHeight plus 20.
     * Example: 3 items at lineHeight 16 with the widest 100 give a 120 by 68 box at (100, 86); the
     * selected row gets a bar across the box less 3 pixels each side.
     */
    public static final void drawSelectMenu( final Graphics graphics, final String[] array, final int n ) {
        final int n2 = array.length * GameConfig.lineHeight + 20;
        int n3 = 0;
        for ( int i = 0; i < array.length; ++i ) {
            final int textWidth;
            if ( ( textWidth = textWidth( array[i] ) ) > n3 ) {
                n3 = textWidth;
            }
        }
        final int n4 = 20 + n3;
        final int n5 = 320 - n4 >> 1;
        final int n6 = 240 - array.length * GameConfig.lineHeight - 20 >> 1;
        drawPanelFrame( n5, n6, n4, n2, 16762624, graphics );
        for ( int j = 0; j < array.length; ++j ) {
            if ( n == j ) {
                graphics.setColor( 7687680 );
                graphics.fillRect( n5 + 3, n6 + 10 + j * GameConfig.lineHeight, n4 - 6, GameConfig.lineHeight );
                drawString( array[j], n5 + 10, n6 + 10 + j * GameConfig.lineHeight, 20, -1, 16772608, graphics );
            }
            else {
                drawString( array[j], n5 + 10, n6 + 10 + j * GameConfig.lineHeight, 20, -1, 16777215, graphics );
            }
        }
    }
    
    /**
     * -1 draws an empty square of 11 by 11 pixels; other values pass the low nibble and the next
     * nibble as the two indexes to GameConfig.mainSheet.drawFrame, so 0x23 passes 3 and 2.
     */
    public static final void drawSmallIcon( final int n, final int n2, final short n3, final Graphics graphics ) {
        if ( n3 == -1 ) {
            graphics.setColor( 8021322 );
            graphics.drawRect( n, n2, 10, 10 );
        }
        else {
            GameConfig.mainSheet.drawFrame( graphics, n3 & 0xF, ( n3 >> 4 ) & 0xF, n, n2, false, false );
        }
    }
    
    /**
     * Writes s at index, growing the array to index + 1 when needed. Growing makes a new array
     * with the old entries copied and any gap left null; otherwise the given array is changed and
     * returned. Example: a 2-element array with index 4 returns 5 entries with 2 and 3 null.
     */
    public static final String[] withElement( final String[] array, final int index, final String s ) {
        String[] array2 = null;
        if ( index + 1 > array.length ) {
            array2 = new String[index + 1];
            System.arraycopy( array, 0, array2, 0, array.length );
            array2[index] = s;
        }
        else {
            array2 = array;
            array[index] = s;
        }
        return array2;
    }
    
    /**
     * Decodes entry n of a string table: bytes from offset array[n] to one before array[n + 1],
     * both read as unsigned 16-bit values, so one byte before each following entry is left out.
     * Example: offsets 10 and 16 decode the 5 bytes 10 to 14.
     */
    public static final String decodeUtf8Segment( final byte[] bytes, final short[] array, final int n ) {
        String s = null;
        try {
            s = new String( bytes, array[n] & 0xFFFF, ( array[n + 1] & 0xFFFF ) - ( array[n] & 0xFFFF ) - 1, "UTF-8" );
        }
        catch ( UnsupportedEncodingException ex ) {
            ex.printStackTrace();
        }
        return s;
    }
    
    // Reads a little-endian count followed by that many little-endian 16-bit offsets (stored from index 1).
    public static final short[] readShortTable( final InputStream inputStream ) {
        short[] array = null;
        try {
            final byte[] bytes = new byte[inputStream.available()];
            inputStream.read( bytes );
            int n = 0;
            final int low = bytes[n++] & 0xFF;
            final int count = low | ( ( bytes[n++] & 0xFF ) << 8 );
            // Index 0 stays 0 and the offsets fill 1 to count, so entry n of decodeUtf8Segment
            // reads positions n and n + 1 directly. Example: bytes 02 00 0A 00 10 00 give count 2
            // and offsets 10 and 16.
            array = new short[count + 1];
            for ( int i = 1; i <= count; ++i ) {
                // Low byte plus high byte shifted 8; the short cast keeps 16 bits and readers mask
                // with 0xFFFF to get 0 to 65535 back.
                array[i] = (short)( ( ( bytes[n++] & 0xFF ) + ( ( bytes[n++] & 0xFF ) << 8 ) ) & 0xFFFF );
            }
            inputStream.close();
        }
        catch ( Exception ex ) {
            // On any exception the trace is printed and the table built so far is returned: null
            // if the count was not read, otherwise unread entries stay 0.
            ex.printStackTrace();
        }
        return array;
    }
    
    // Splits wrapped text into keyword pieces and plain pieces, each with a screen position.
    public static final Vector[] splitTextSegments( final int x, final int y, final int width, final int lineHeight, final String text, final String[] keywords, final int[] keywordColors ) {
        // Returns five parallel Vectors: keyword pieces, their {x, y} short positions, plain
        // pieces, their positions, and colour strings for the keyword pieces. Null text returns
        // null.
        if ( text == null ) {
            return null;
        }
        final Vector<Object> foundKeywords = new Vector<Object>();
        final Vector<String> pieceColors = new Vector<String>();
        if ( keywords != null ) {
            for ( byte keywordIndex = 0; keywordIndex < keywords.length; ++keywordIndex ) {
                // Empty keywords and keywords absent from the text are dropped; the rest keep
                // their order, and later colour lookups index keywordColors by position in this
                // reduced list.
                if ( !"".equals( keywords[keywordIndex] ) && text.indexOf( keywords[keywordIndex] ) != -1 ) {
                    foundKeywords.addElement( keywords[keywordIndex] );
                }
            }
        }
        String[] presentKeywords;
        if ( foundKeywords.size() == 0 ) {
            presentKeywords = null;
        }
        else {
            presentKeywords = new String[foundKeywords.size()];
            for ( byte foundIndex = 0; foundIndex < foundKeywords.size(); ++foundIndex ) {
                presentKeywords[foundIndex] = (String)foundKeywords.elementAt( foundIndex );
            }
        }
        final Vector keywordPieces = new Vector();
        final Vector keywordPositions = new Vector();
        final Vector plainPieces = new Vector();
        final Vector plainPositions = new Vector();
        final String[] wrappedLines = wrapText( text, width, GameConfig.font );
        final int lineCount = wrappedLines.length;
        // With no keyword present, each wrapped line becomes one plain piece at x, one lineHeight
        // below the last.
        if ( presentKeywords == null ) {
            for ( int i = 0; i < lineCount; ++i ) {
                final short[] position = new short[2];
                position[0] = (short)x;
                position[1] = (short)( y + i * lineHeight );
                plainPieces.addElement( wrappedLines[i] );
                plainPositions.addElement( position );
            }
            return new Vector[] { keywordPieces, keywordPositions, plainPieces, plainPositions, pieceColors };
        }
        // A first pass counts non-overlapping matches per keyword to size matchRanges, and a
        // second fills them. Each keyword is searched from the start of the text, so matches of
        // different keywords may overlap.
        int matchCount = 0;
        int searchFrom = 0;
        for ( int keywordIndex = 0; keywordIndex < presentKeywords.length; ++keywordIndex ) {
            while ( ( searchFrom = text.indexOf( presentKeywords[keywordIndex], searchFrom ) ) != -1 ) {
                searchFrom += presentKeywords[keywordIndex].length();
                ++matchCount;
            }
            searchFrom = 0;
        }
        final int[][] matchRanges = new int[matchCount][2];
        int searchStart = 0;
        int found = 0;
        for ( int keywordIndex = 0; keywordIndex < presentKeywords.length; ++keywordIndex ) {
            int matchStart;
            while ( ( matchStart = text.indexOf( presentKeywords[keywordIndex], searchStart ) ) != -1 ) {
                matchRanges[found][0] = matchStart;
                // Each range is [start, end) in offsets of text.
                matchRanges[found][1] = matchRanges[found][0] + presentKeywords[keywordIndex].length();
                ++found;
                searchStart = matchStart + presentKeywords[keywordIndex].length();
            }
            searchStart = 0;
        }
        // Exchange sort by start offset puts the matches in text order for the gap pass.
        for ( int current = 0; current < matchRanges.length - 1; ++current ) {
            for ( int other = current + 1; other < matchRanges.length; ++other ) {
                if ( matchRanges[current][0] > matchRanges[other][0] ) {
                    final int swapStart = matchRanges[current][0];
                    matchRanges[current][0] = matchRanges[other][0];
                    matchRanges[other][0] = swapStart;
                    final int swapEnd = matchRanges[current][1];
                    matchRanges[current][1] = matchRanges[other][1];
                    matchRanges[other][1] = swapEnd;
                }
            }
        }
        // Gaps are the plain stretches: one between each pair of matches, plus one before the
        // first unless it starts at 0, plus one after the last unless it ends the text. Example:
        // text length 20 with matches [0, 4) and [10, 14) gives 2 gaps, [4, 10) and [14, 20).
        int gapCount;
        if ( matchRanges[0][0] == 0 ) {
            if ( matchRanges[matchRanges.length - 1][1] == text.length() ) {
                gapCount = matchCount - 1;
            }
            else {
                gapCount = matchCount;
            }
        }
        else if ( matchRanges[matchRanges.length - 1][1] == text.length() ) {
            gapCount = matchCount;
        }
        else {
            gapCount = matchCount + 1;
        }
        final short[][] gapRanges = new short[gapCount][2];
        int matchCursor = 0;
        // matchCursor walks the matches while gapIndex walks the gaps; each gap runs from the end
        // of the current match to the start of the next.
        for ( int gapIndex = 0; gapIndex < gapCount && matchCursor < matchCount; ++gapIndex ) {
            if ( gapIndex == 0 && matchCursor == 0 ) {
                if ( matchRanges[0][0] == 0 ) {
                    gapRanges[gapIndex][0] = (short)matchRanges[matchCursor][1];
                    gapRanges[gapIndex][1] = (short)( ( matchCursor + 1 < matchCount ) ? matchRanges[++matchCursor][0] : text.length() );
                }
                else {
                    // Text before the first match becomes the first gap, and matchCursor stays at
                    // 0 so the next gap starts after that match.
                    gapRanges[gapIndex][0] = 0;
                    gapRanges[gapIndex][1] = (short)matchRanges[matchCursor][0];
                }
            }
            else if ( matchCursor == matchCount - 1 ) {
                if ( matchRanges[matchCursor][1] == text.length() ) {
                    continue;
                }
                gapRanges[gapIndex][0] = (short)matchRanges[matchCursor][1];
                gapRanges[gapIndex][1] = (short)text.length();
            }
            else {
                gapRanges[gapIndex][0] = (short)matchRanges[matchCursor][1];
                gapRanges[gapIndex][1] = (short)matchRanges[++matchCursor][0];
                // Overlapping matches would give an end before the start; the gap is clamped to
                // empty.
                if ( gapRanges[gapIndex][1] < gapRanges[gapIndex][0] ) {
                    gapRanges[gapIndex][1] = gapRanges[gapIndex][0];
                }
            }
        }
        // Each wrapped line is mapped to its [start, end] offsets in text; wrapText drops no
        // characters, so the ranges chain exactly. Example: lines "Hello " and "world" give [0, 6]
        // and [6, 11].
        final short[][] lineRanges = new short[lineCount][2];
        for ( int lineIndex = 0; lineIndex < lineCount; ++lineIndex ) {
            if ( lineIndex == 0 ) {
                lineRanges[lineIndex][0] = 0;
                lineRanges[lineIndex][1] = (short)wrappedLines[lineIndex].length();
            }
            else {
                lineRanges[lineIndex][0] = lineRanges[lineIndex - 1][1];
                lineRanges[lineIndex][1] = (short)( lineRanges[lineIndex][0] + wrappedLines[lineIndex].length() );
            }
        }
        for ( int gapIndex = 0; gapIndex < gapCount; ++gapIndex ) {
            if ( gapRanges[gapIndex][0] != -1 ) {
                // findRange maps the gap's start and end to lines; an offset equal to a line
                // boundary resolves to the earlier line. A gap within one line becomes one piece
                // placed after the width of that line's text before it.
                short firstLine = findRange( lineRanges, gapRanges[gapIndex][0] );
                final short offsetInLine = (short)( gapRanges[gapIndex][0] - lineRanges[firstLine][0] );
                final short lastLine = findRange( lineRanges, gapRanges[gapIndex][1] );
                if ( firstLine == lastLine ) {
                    plainPieces.addElement( text.substring( gapRanges[gapIndex][0], gapRanges[gapIndex][1] ) );
                    final short[] position = new short[2];
                    if ( offsetInLine == 0 ) {
                        position[0] = (short)x;
                        position[1] = (short)( y + firstLine * lineHeight );
                    }
                    else {
                        final String prefix = text.substring( lineRanges[firstLine][0], gapRanges[gapIndex][0] );
                        position[0] = (short)( x + GameConfig.font.stringWidth( prefix ) );
                        position[1] = (short)( y + firstLine * lineHeight );
                    }
                    plainPositions.addElement( position );
                }
                else {
                    // A gap spanning lines is cut at line boundaries: the first piece runs from
                    // its start to the line end, middle lines are taken whole at x, and the last
                    // piece runs from its line's start, at x, to the gap end.
                    for ( int spannedLines = lastLine - firstLine, lineOffset = 0; lineOffset <= spannedLines; ++lineOffset ) {
                        final short[] position = new short[2];
                        if ( lineOffset == 0 ) {
                            plainPieces.addElement( text.substring( gapRanges[gapIndex][0], lineRanges[firstLine][1] ) );
                            if ( offsetInLine == 0 ) {
                                position[0] = (short)x;
                                position[1] = (short)( y + firstLine * lineHeight );
                            }
                            else {
                                final String prefix = text.substring( lineRanges[firstLine][0], gapRanges[gapIndex][0] );
                                position[0] = (short)( x + GameConfig.font.stringWidth( prefix ) );
                                position[1] = (short)( y + firstLine * lineHeight );
                            }
                            plainPositions.addElement( position );
                        }
                        else if ( lineOffset == spannedLines ) {
                            plainPieces.addElement( text.substring( lineRanges[lastLine][0], gapRanges[gapIndex][1] ) );
                            position[0] = (short)x;
                            position[1] = (short)( y + lastLine * lineHeight );
                            plainPositions.addElement( position );
                        }
                        else {
                            plainPieces.addElement( text.substring( lineRanges[firstLine + lineOffset][0], lineRanges[firstLine + lineOffset][1] ) );
                            position[0] = (short)x;
                            position[1] = (short)( y + ( firstLine + lineOffset ) * lineHeight );
                            plainPositions.addElement( position );
                        }
                    }
                }
            }
        }
        // Keyword matches are placed with the same steps as gaps, so a keyword split by wrapping
        // yields one piece per line.
        for ( int matchIndex = 0; matchIndex < matchCount; ++matchIndex ) {
            if ( matchRanges[matchIndex][0] != -1 ) {
                short firstLine = findRange( lineRanges, (short)matchRanges[matchIndex][0] );
                final short offsetInLine = (short)( matchRanges[matchIndex][0] - lineRanges[firstLine][0] );
                final short lastLine = findRange( lineRanges, (short)matchRanges[matchIndex][1] );
                if ( firstLine == lastLine ) {
                    keywordPieces.addElement( text.substring( matchRanges[matchIndex][0], matchRanges[matchIndex][1] ) );
                    final short[] position = new short[2];
                    if ( offsetInLine == 0 ) {
                        position[0] = (short)x;
                        position[1] = (short)( y + firstLine * lineHeight );
                    }
                    else {
                        final String prefix = text.substring( lineRanges[firstLine][0], matchRanges[matchIndex][0] );
                        position[0] = (short)( x + GameConfig.font.stringWidth( prefix ) );
                        position[1] = (short)( y + firstLine * lineHeight );
                    }
                    keywordPositions.addElement( position );
                }
                else {
                    for ( int spannedLines = lastLine - firstLine, lineOffset = 0; lineOffset <= spannedLines; ++lineOffset ) {
                        final short[] position = new short[2];
                        if ( lineOffset == 0 ) {
                            keywordPieces.addElement( text.substring( matchRanges[matchIndex][0], lineRanges[firstLine][1] ) );
                            if ( offsetInLine == 0 ) {
                                position[0] = (short)x;
                                position[1] = (short)( y + firstLine * lineHeight );
                            }
                            else {
                                final String prefix = text.substring( lineRanges[firstLine][0], matchRanges[matchIndex][0] );
                                position[0] = (short)( x + GameConfig.font.stringWidth( prefix ) );
                                position[1] = (short)( y + firstLine * lineHeight );
                            }
                            keywordPositions.addElement( position );
                        }
                        else if ( lineOffset == spannedLines ) {
                            keywordPieces.addElement( text.substring( lineRanges[lastLine][0], matchRanges[matchIndex][1] ) );
                            position[0] = (short)x;
                            position[1] = (short)( y + lastLine * lineHeight );
                            keywordPositions.addElement( position );
                        }
                        else {
                            keywordPieces.addElement( text.substring( lineRanges[firstLine + lineOffset][0], lineRanges[firstLine + lineOffset][1] ) );
                            position[0] = (short)x;
                            position[1] = (short)( y + ( firstLine + lineOffset ) * lineHeight );
                            keywordPositions.addElement( position );
                        }
                    }
                }
            }
        }
        // A match starting exactly at a line boundary maps to the earlier line and yields an empty
        // first piece; empty pieces are removed together with their positions.
        for ( int pieceIndex = 0; pieceIndex < keywordPieces.size(); ++pieceIndex ) {
            if ( ( (String)keywordPieces.elementAt( pieceIndex ) ).equals( "" ) ) {
                keywordPieces.removeElementAt( pieceIndex );
                keywordPositions.removeElementAt( pieceIndex );
            }
        }
        // Colours are matched by piece text and stored as decimal strings: a piece equal to a
        // keyword takes its colour; a piece that is part of a keyword takes it too, and if joining
        // it with the next piece spells the keyword, the next piece gets the colour as well and is
        // skipped.
        for ( int pieceIndex = 0; pieceIndex < keywordPieces.size(); ++pieceIndex ) {
            for ( int keywordIndex = 0; keywordIndex < presentKeywords.length; ++keywordIndex ) {
                if ( ( (String)keywordPieces.elementAt( pieceIndex ) ).equals( presentKeywords[keywordIndex] ) ) {
                    pieceColors.addElement( keywordColors[keywordIndex] + "" );
                }
                else if ( presentKeywords[keywordIndex].indexOf( (String)keywordPieces.elementAt( pieceIndex ) ) != -1 ) {
                    pieceColors.addElement( keywordColors[keywordIndex] + "" );
                    if ( pieceIndex >= keywordPieces.size() - 1 ) {
                        break;
                    }
                    final String joinedPiece = (String)keywordPieces.elementAt( pieceIndex ) + (String)keywordPieces.elementAt( pieceIndex + 1 );
                    if ( presentKeywords[keywordIndex].equals( joinedPiece ) ) {
                        pieceColors.addElement( keywordColors[keywordIndex] + "" );
                        ++pieceIndex;
                    }
                }
            }
        }
        return new Vector[] { keywordPieces, keywordPositions, plainPieces, plainPositions, pieceColors };
    }
    
    /**
     * Same wraparound as cycleIndex on int indexes: n3 of -1 steps back, -2 forward, anything else
     * keeps n.
     */
    public static final int cycleIndexWrap( int n, final int n2, final int n3 ) {
        if (n3 == -1) {
            if (n == 0) {
                n = n2 - 1;
            }
            else {
                --n;
            }
        }
        else if (n3 == -2) {
            if (n == n2 - 1) {
                n = 0;
            }
            else {
                ++n;
            }
        }
        return n;
    }
    
    /**
     * Same wraparound keyed on -3 for back and -4 for forward.
     */
    public static final int cycleIndexWrapBack( int n, final int n2, final int n3 ) {
        if (n3 == -3) {
            if (n == 0) {
                n = n2 - 1;
            }
            else {
                --n;
            }
        }
        else if (n3 == -4) {
            if (n == n2 - 1) {
                n = 0;
            }
            else {
                ++n;
            }
        }
        return n;
    }
    
    /**
     * Division rounded up for positive values: 7 by 3 gives 3, 6 by 3 gives 2, 2 by 3 gives 1. b
     * of 0 throws ArithmeticException.
     */
    public static final int ceilDiv( final int n, final int b ) {
        if ( n % b == 0 ) {
            return n / b;
        }
        if ( n / b == 0 ) {
            return 1;
        }
        return n / b + 1;
    }
    
    /**
     * Cuts cell index from a horizontal strip of width by height cells, keeping alpha: cell 2 of
     * 16-pixel cells starts at x 32. A null image gives null.
     */
    public static final Image cropImageRow( final Image image, final int width, final int height, final int index ) {
        Image rgbImage = null;
        if ( image != null ) {
            final int[] rgbData = new int[width * height];
            image.getRGB( rgbData, 0, width, index * width, 0, width, height );
            rgbImage = Image.createRGBImage( rgbData, width, height, true );
        }
        return rgbImage;
    }
    
    /**
     * Nearest-neighbour resize: output (k, j) takes source (k × w / width, j × h / height), with w
     * and h the source size. Example: 10 to 5 pixels wide reads source columns 0, 2, 4, 6 and 8.
     * Opaque white (-1) is first rewritten to 0x00FFFFFF, white with zero alpha, so it turns
     * transparent.
     */
    public static final Image scaleImageNearest(final Image image, final int width, final int height) {
        final int n = image.getWidth();
        final int height2 = image.getHeight();
        final int[] array = new int[n * height2];
        image.getRGB( array, 0, n, 0, 0, n, height2 );
        final int n2 = n * height2;
        for ( int i = 0; i < n2; ++i ) {
            if ( array[i] == -1 ) {
                array[i] = 16777215;
            }
        }
        final int[] array2 = new int[width * height];
        for ( int j = 0; j < height; ++j ) {
            for ( int k = 0; k < width; ++k ) {
                // Integer division floors both coordinates, so each block samples its top-left
                // source pixel.
                array2[k + j * width] = array[k * n / width + j * height2 / height * n];
            }
        }
        final Image rgbImage = Image.createRGBImage( array2, width, height, true );
        return rgbImage;
    }
    
    /**
     * Wraps to n3 - 20, draws with 10-pixel margins in colour n4 with anchor 0, which MIDP treats
     * as top-left, and returns the block height: lines × lineHeight + 10, so 2 lines at 16 give
     * 42.
     */
    public static final int drawWrappedBlock( final int n, final int n2, final int n3, final int n4, final String s, final Graphics graphics ) {
        final String[] wrapText = wrapText( s, n3 - 20, GameConfig.font );
        for ( int i = 0; i < wrapText.length; ++i ) {
            drawString( wrapText[i], n + 10, n2 + 10 + GameConfig.lineHeight * i, 0, -1, n4, graphics );
        }
        return wrapText.length * GameConfig.lineHeight + 10;
    }
    
    /**
     * Same nibble split as drawSmallIcon, but -1 draws nothing.
     */
    public static final void drawItemIcon( final int n, final int n2, final int n3, final Graphics graphics ) {
        if ( n3 != -1 ) {
            GameConfig.mainSheet.drawFrame( graphics, n3 & 0xF, n3 >> 4 & 0xF, n, n2, false, false );
        }
    }
    
    /**
     * Passes url to MIDlet.platformRequest. A null MIDlet or ConnectionNotFoundException ends the
     * call quietly, and the returned flag saying the MIDlet must exit first is dropped.
     */
    public static final void openPlatformUrl( final MIDlet midlet, final String url ) {
        if ( midlet == null ) {
            return;
        }
        try {
            midlet.platformRequest( url );
        }
        catch ( ConnectionNotFoundException ex ) {}
    }
    
    /**
     * Moves scrollOffset left by n5 each call and restarts it at the window's right edge, n3, once
     * the text width plus gap n6 has gone past on the left. Example: text 100 wide, gap 20, speed
     * 2: starting from 0 the offset drops below -120 after 61 calls and resets. The text is drawn
     * over a black strip clipped to one line, then the full-screen clip returns.
     */
    public static final void drawScrollingText( final Graphics graphics, final String s, final int n, final int n2, final int n3, final int n4, final int n5, final int n6 ) {
        if ( s == null ) {
            return;
        }
        final int stringWidth;
        final int n7 = stringWidth = textWidth( s );
        final int n8 = stringWidth + n6;
        // The offset is shared, so a new string continues from the previous position.
        UiPainter.scrollOffset -= n5;
        if ( UiPainter.scrollOffset < -n8 ) {
            UiPainter.scrollOffset = n3;
        }
        graphics.setClip( n, n2, n3, GameConfig.lineHeight );
        graphics.setColor( 0 );
        graphics.fillRect( n + UiPainter.scrollOffset, n2, n7, GameConfig.lineHeight );
        graphics.setColor( n4 );
        graphics.drawString( s, n + UiPainter.scrollOffset, n2, GameConfig.anchorTopLeft );
        graphics.setClip( 0, 0, 320, 240 );
    }
    
    /**
     * Same marquee as drawScrollingText with strip colour color1, or no strip when it is -1.
     */
    public static final void drawScrollingTextBg( final Graphics graphics, final String s, final int n, final int n2, final int n3, final int color1, final int n4, final int n5, final int n6 ) {
        if ( s == null ) {
            return;
        }
        final int stringWidth;
        final int n7 = stringWidth = textWidth( s );
        final int n8 = stringWidth + n6;
        UiPainter.scrollOffset -= n5;
        if ( UiPainter.scrollOffset < -n8 ) {
            UiPainter.scrollOffset = n3;
        }
        graphics.setClip( n, n2, n3, GameConfig.lineHeight );
        if ( color1 != -1 ) {
            graphics.setColor( color1 );
            graphics.fillRect( n + UiPainter.scrollOffset, n2, n7, GameConfig.lineHeight );
        }
        graphics.setColor( n4 );
        graphics.drawString( s, n + UiPainter.scrollOffset, n2, GameConfig.anchorTopLeft );
        graphics.setClip( 0, 0, 320, 240 );
    }
    
    /**
     * Draws a millisecond count as hh:mm:ss with digit sprites after Icons.timerIcon: seconds and
     * minutes wrap at 60, hours do not, and each field is padded to at least two digits. Example:
     * 3725000 ms gives 01:02:05. Each colon is two 2 by 2 squares in black, and x advances 12
     * pixels per two-digit field. Negative input draws nothing.
     */
    public static final void drawTimer( long n, final Graphics graphics, int n2, final int y ) {
        if ( n < 0L ) {
            return;
        }
        final int n3 = (int)( n / 1000L );
        final int n4 = n3 % 60;
        final int n5 = n3 / 60 % 60;
        final int n6 = n3 / 60 / 60;
        graphics.setColor( 0 );
        graphics.drawImage( Icons.timerIcon, n2, y - 1, 0 );
        n2 += 10;
        drawDigitString( n2, y, ( n6 < 10 ) ? new StringBuffer().append( "0" ).append( n6 ).toString() : new StringBuffer().append( "" ).append( n6 ).toString(), graphics, GameConfig.digitImage );
        n2 += 12;
        graphics.fillRect( n2, y + 1, 2, 2 );
        graphics.fillRect( n2, y + 4, 2, 2 );
        n2 += 5;
        drawDigitString( n2, y, ( n5 < 10 ) ? new StringBuffer().append( "0" ).append( n5 ).toString() : new StringBuffer().append( "" ).append( n5 ).toString(), graphics, GameConfig.digitImage );
        n2 += 12;
        graphics.fillRect( n2, y + 1, 2, 2 );
        graphics.fillRect( n2, y + 4, 2, 2 );
        n2 += 5;
        drawDigitString( n2, y, ( n4 < 10 ) ? new StringBuffer().append( "0" ).append( n4 ).toString() : new StringBuffer().append( "" ).append( n4 ).toString(), graphics, GameConfig.digitImage );
    }
    
    /**
     * Places image2 to the right of image in a new image as wide as both and as tall as the
     * taller; a null input returns the other. The new mutable canvas starts opaque white, so
     * afterwards every opaque white pixel (-1), including uncovered area, becomes fully
     * transparent, which also clears real white in the sources.
     */
    public static final Image joinImages( final Image image, final Image image2 ) {
        if ( image2 == null ) {
            if ( image == null ) {
                return null;
            }
            return image;
        }
        else {
            if ( image == null ) {
                return image2;
            }
            final int width = image.getWidth();
            final int height = image.getHeight();
            final int width2 = image2.getWidth();
            final int height2 = image2.getHeight();
            final int width3 = width + width2;
            final int n = ( height > height2 ) ? height : height2;
            final Image image3 = Image.createImage( width3, n );
            final Graphics graphics = image3.getGraphics();
            DataReader.drawPart( graphics, image, 0, 0, width, height, 0, 0, 0, 20 );
            DataReader.drawPart( graphics, image2, 0, 0, width2, height2, 0, width, 0, 20 );
            final int[] array = new int[width3 * n];
            image3.getRGB( array, 0, width3, 0, 0, width3, n );
            for ( int i = 0; i < array.length; ++i ) {
                if ( array[i] == -1 ) {
                    array[i] = 0;
                }
            }
            return Image.createRGBImage( array, width3, n, true );
        }
    }
    
    /**
     * Recursive: finds whichever comes first, a keyword from array or an '=' with two characters
     * after it, draws the text before it in n3, then the keyword in its colour from array2 or the
     * code as a glyph, and recurses on the rest with x advanced. n4 stays -2 when nothing is
     * found, and the whole line is then drawn. Null keyword or colour arrays hand the string to
     * drawRichText.
     */
    public static final void drawRichLine( final Graphics graphics, final int n, final int n2, final String s, final int n3, final String[] array, final int[] array2 ) {
        if ( s == null || s.equals( "" ) ) {
            return;
        }
        int length = s.length();
        int n4 = -2;
        if ( array == null || array2 == null ) {
            graphics.setColor( n3 );
            drawRichText( graphics, s, n, n2 );
            return;
        }
        for ( int i = 0; i < array.length; ++i ) {
            final int index = s.indexOf( array[i] );
            if ( length > index && index != -1 ) {
                length = index;
                n4 = i;
            }
        }
        int index;
        // A code wins only when it starts before the earliest keyword found.
        if ( ( index = s.indexOf( "=" ) ) != -1 && index < s.length() - 2 && length > index ) {
            length = index;
            n4 = -1;
        }
        final String substring = s.substring( 0, length );
        drawString( substring, n, n2, 0, -1, n3, graphics );
        if ( n4 == -2 ) {
            return;
        }
        if ( n4 >= 0 ) {
            drawString( array[n4], n + GameConfig.font.stringWidth( substring ), n2, 0, -1, array2[n4], graphics );
            drawRichLine( graphics, n + GameConfig.font.stringWidth( substring ) + GameConfig.font.stringWidth( array[n4] ), n2, s.substring( length + array[n4].length() ), n3, array, array2 );
        }
        else {
            // The two characters after '=' must be digits, as there is no catch here. The glyph
            // advances x by glyphWidth, unlike drawRichTextWithIcon, which advances by the width
            // of "=00".
            final int code = Integer.parseInt( s.substring( length + 1, length + 3 ) );
            final int n7 = code / 16;
            final int n6 = code % 16;
            if ( null != GameConfig.glyphImages[0] ) {
                drawImageClipped( GameConfig.glyphImages[0], n + GameConfig.font.stringWidth( substring ), n2, n6 * GameConfig.glyphWidth, n7 * GameConfig.glyphHeight, GameConfig.glyphWidth, GameConfig.glyphHeight, graphics );
            }
            drawRichLine( graphics, n + GameConfig.font.stringWidth( substring ) + GameConfig.glyphWidth, n2, s.substring( length + 3 ), n3, array, array2 );
        }
    }
    
    /**
     * Casts each byte to one char, so bytes 0 to 127 give ASCII, while a negative byte
     * sign-extends: -1 becomes char 0xFFFF, not 0xFF. Multi-byte UTF-8 is not decoded.
     */
    public static final String bytesToString( final byte[] array ) {
        if ( array == null ) {
            return null;
        }
        final StringBuffer sb = new StringBuffer();
        for ( int i = 0; i < array.length; ++i ) {
            sb.append( (char)array[i] );
        }
        return sb.toString();
    }
    
    /**
     * Draws a box from a 10 by 10 image: 4-pixel corners, and 2-pixel edge and centre tiles
     * repeated every 2 pixels. Each axis loop runs (size - 8) / 2 + 1 times, so a 20-pixel box
     * places tiles at offsets 4 to 16 and the corners drawn last cover the ends. When
     * GameConfig.boxImage is null the image is loaded from "ui/box.png" on each call.
     */
    public static final void drawBoxTiled( final int x, final int y, final int n, final int n2, final Graphics graphics )
    {
        final Image boxImage = ( ( GameConfig.boxImage != null ) ? GameConfig.boxImage : loadImage( "ui/box.png" ) );
        for ( int i = 0; i < ( n - 8 >> 1 ) + 1; ++i )
        {
            for ( int j = 0; j < ( n2 - 8 >> 1 ) + 1; ++j )
            {
                DataReader.drawPart( graphics, boxImage, 4, 4, 2, 2, 0, x + 4 + ( i << 1 ), y + 4 + ( j << 1 ), GameConfig.anchorLeft );
                DataReader.drawPart( graphics, boxImage, 0, 4, 4, 2, 0, x, y + 4 + ( j << 1 ), GameConfig.anchorLeft );
                DataReader.drawPart( graphics, boxImage, 6, 4, 4, 2, 0, x + n - 4, y + 4 + ( j << 1 ), GameConfig.anchorLeft );
            }
            DataReader.drawPart( graphics, boxImage, 4, 0, 2, 4, 0, x + 4 + ( i << 1 ), y, GameConfig.anchorLeft );
            DataReader.drawPart( graphics, boxImage, 4, 6, 2, 4, 0, x + 4 + ( i << 1 ), y + n2 - 4, GameConfig.anchorLeft );
        }
        DataReader.drawPart( graphics, boxImage, 0, 0, 4, 4, 0, x, y, GameConfig.anchorLeft );
        DataReader.drawPart( graphics, boxImage, 6, 0, 4, 4, 0, x - 4 + n, y, GameConfig.anchorLeft );
        DataReader.drawPart( graphics, boxImage, 0, 6, 4, 4, 0, x, y + n2 - 4, GameConfig.anchorLeft );
        DataReader.drawPart( graphics, boxImage, 6, 6, 4, 4, 0, x - 4 + n, y + n2 - 4, GameConfig.anchorLeft );
    }
    
    /**
     * Fills the box with color first, so it shows where the tiles leave gaps or the box image is
     * missing.
     */
    public static final void drawBoxTiled( final int x, final int y, final int n, final int n2, final int color, final Graphics graphics ) {
        // The colour fill goes first, so the tiles are drawn over it.
        graphics.setColor( color );
        graphics.fillRect( x, y, n, n2 );
        drawBoxTiled( x, y, n, n2, graphics );
    }
    
    /**
     * Uses GameConfig.missionFont, or loads "ui/MissionFont.png", cut into quarters of its width:
     * b 0 draws the first quarter followed by the right half, b 2 draws the last three quarters
     * from x n, and other values draw nothing.
     */
    public static final void drawMissionIcon(final int n, final int n2, final byte b, final Graphics graphics) {
        final Image missionFont = ( ( GameConfig.missionFont != null ) ? GameConfig.missionFont : loadImage( "ui/MissionFont.png" ) );
        if ( b == 0 )
        {
            DataReader.drawPart( graphics, missionFont, 0, 0, missionFont.getWidth() >> 2, missionFont.getHeight(), 0, n, n2, GameConfig.anchorLeft );
            DataReader.drawPart( graphics, missionFont, missionFont.getWidth() >> 1, 0, missionFont.getWidth() >> 1, missionFont.getHeight(), 0, n + ( missionFont.getWidth() >> 2 ), n2, GameConfig.anchorLeft );
        }
        else if ( b == 2 )
        {
            DataReader.drawPart( graphics, missionFont, missionFont.getWidth() >> 2, 0, ( missionFont.getWidth() >> 2 ) * 3, missionFont.getHeight(), 0, n, n2, GameConfig.anchorLeft );
        }
    }
    
    /**
     * Divides by 4 with an arithmetic shift and keeps the low 8 bits: 1000 gives 250, which as a
     * byte reads -6.
     */
    public static final byte shiftToByte( final int n ) {
        return (byte)( n >> 2 & 0xFF );
    }
    
    /**
     * Both routes give milliseconds since the epoch; GameConfig.useCalendarTime selects the
     * Calendar one.
     */
    public static final long currentTime() {
        if ( GameConfig.useCalendarTime ) {
            return Calendar.getInstance().getTime().getTime();
        }
        return System.currentTimeMillis();
    }
    
    /**
     * Lays out a prompt wrapped to 260 pixels, a one-line field and two tabs in a 280-wide box at
     * x 20, centred vertically, and records the field and tab rectangles as left, top, right,
     * bottom. Height is text lines, plus the field at lineHeight + 2, plus tabs at lineHeight + 5,
     * plus 20. Example: 2 lines at 16 give 32 + 18 + 21 + 20 = 91, so box y 74, field y 112 and
     * tab y 141.
     */
    public static final void drawConfirmDialog( final Graphics graphics, final String s, final String s2 ) {
        final String[] wrapText = wrapText( s, 260, GameConfig.font );
        final int n4 = GameConfig.lineHeight * wrapText.length;
        final int n6 = GameConfig.lineHeight + 5;
        final int n7 = GameConfig.lineHeight + 2;
        final int n8 = n4 + n7 + n6 + 12 + 8;
        final int n9 = 240 - n8 >> 1;
        final int n10 = n9 + n4 + 6;
        final int n11 = n10 + n7 + 3 + 8;
        drawShadowBox( 20, n9, 280, n8, -2, graphics );
        drawOutline( 30, n10, 260, n7, 8021322, graphics );
        UiPainter.inputBounds[0] = 30;
        UiPainter.inputBounds[1] = n10;
        UiPainter.inputBounds[2] = 290;
        UiPainter.inputBounds[3] = n10 + n7;
        for ( int i = 0; i < wrapText.length; ++i ) {
            drawString( wrapText[i], 30, n9 + 3 + i * GameConfig.lineHeight, GameConfig.anchorLeft, -1, 16494429, graphics );
        }
        drawString( s2, 32, n10 + 1, GameConfig.anchorLeft, -1, 1184274, graphics );
        drawTitleTab( "X\u00e1c nh\u1eadn", 30, n11, ( GameConfig.lineHeight << 1 ) + 14, n6, graphics, false );
        drawTitleTab( "Tr\u1edf l\u1ea1i", 300 - GameConfig.lineHeight * 3, n11, ( GameConfig.lineHeight << 1 ) + 14, n6, graphics, false );
        UiPainter.buttonBounds[0][0] = 30;
        UiPainter.buttonBounds[0][1] = n11;
        UiPainter.buttonBounds[0][2] = 30 + ( GameConfig.lineHeight << 1 ) + 14;
        UiPainter.buttonBounds[0][3] = n11 + n6;
        UiPainter.buttonBounds[1][0] = 300 - GameConfig.lineHeight * 3;
        UiPainter.buttonBounds[1][1] = n11;
        UiPainter.buttonBounds[1][2] = 300 - GameConfig.lineHeight * 3 + ( GameConfig.lineHeight << 1 ) + 14;
        UiPainter.buttonBounds[1][3] = n11 + n6;
        // ScreenManager.dataStore is drawn last, over the dialog.
        ScreenManager.dataStore.draw( graphics );
    }
    
    /**
     * Returns the visible [first, end) rows by the rule drawMenuList uses: n items, n2 rows shown,
     * selection n3 kept on the bottom row once it leaves the first window. Example: 10, 4, 6 gives
     * [3, 7]; 3 items with 4 rows give [0, 3].
     */
    public static final int[] computePageRange( final int n, final int n2, final int n3 ) {
        final int[] array = new int[2];
        if ( n > n2 ) {
            if ( n3 + 1 > n2 ) {
                array[0] = n3 + 1 - n2;
                array[1] = array[0] + n2;
            }
            else {
                array[0] = 0;
                array[1] = n2;
            }
        }
        else {
            array[0] = 0;
            array[1] = n;
        }
        return array;
    }
    
    /**
     * While GameConfig.fadeActive is set, draws a centred one-line banner lineHeight + 6 tall and
     * counts fadeTicks down once per call. When it reaches 0 it resets to 20 and clears the flag,
     * after this call still draws, so a count starting at 20 shows the banner for 20 calls.
     */
    public static final void drawTimedMessage( final Graphics graphics, final String s ) {
        if ( GameConfig.fadeActive ) {
            GameConfig.fadeTicks--;
            if ( GameConfig.fadeTicks == 0 ) {
                GameConfig.fadeTicks = 20;
                GameConfig.fadeActive = false;
            }
            final int n = 240 - GameConfig.lineHeight - 3 * 2 >> 1;
            drawStatusBox( 0, n, 320, GameConfig.lineHeight + 3 * 2, 0, graphics );
            drawString( s, 160, n + 3, GameConfig.anchorCenter, -1, 16777215, graphics );
        }
    }
    
    /**
     * Same box and buttons as drawDialog, but lines come from splitting on "\n" instead of
     * wrapping, so long lines are not broken; s must be non-empty, since splitString returns null
     * for "".
     */
    public static final void drawMessageDialog( final Graphics graphics, final String s, final String s2, final String s3 ) {
        final int n = 0;
        final String[] splitString = splitString( s, "\n" );
        final int n2 = splitString.length * GameConfig.lineHeight + 23 * 2;
        final int n3 = 240 - n2 >> 1;
        drawShadowBox( 10, n3, 300, n2, 0, graphics );
        for ( int i = 0; i < splitString.length; ++i ) {
            drawString( splitString[i], 160, n3 + 10 + i * GameConfig.lineHeight, GameConfig.anchorCenter, -1, 16777215, graphics );
        }
        if ( s2 != null && s3 != null ) {
            drawButtonBox( 20 + n, n3 + n2 - 30, 120, GameConfig.lineHeight + 8, graphics );
            drawString( s2, 80 + n, n3 + n2 - 30 + 4, GameConfig.anchorCenter, 3147014, 16765184, graphics );
            drawButtonBox( 180 - n, n3 + n2 - 30, 120, GameConfig.lineHeight + 8, graphics );
            drawString( s3, 240 - n, n3 + n2 - 30 + 4, GameConfig.anchorCenter, 3147014, 16765184, graphics );
        }
        else if ( s2 != null || s3 != null ) {
            drawButtonBox( 55 + n, n3 + n2 - 30, 210, GameConfig.lineHeight + 8, graphics );
            drawString( ( s3 == null ) ? s2 : s3, 160 + n, n3 + n2 - 30 + 4, GameConfig.anchorCenter, 3147014, 16765184, graphics );
        }
    }
    
    /**
     * Codes -2 and -3 split n into hundreds and remainder with their own suffix pairs; -4 uses the
     * three-part split of formatCurrency; any other code gives an empty string. Zero parts are
     * left out, so 0 also gives an empty string.
     */
    public static final String formatCoins( final long n, final byte b ) {
        final StringBuffer sb = new StringBuffer();
        if ( b == -2 ) {
            final long n2 = n / 100L;
            final long n3 = n % 100L;
            if ( n2 > 0L ) {
                sb.append( new StringBuffer().append( n2 ).append( "Xu va\u0300ng" ).toString() );
            }
            if ( n3 > 0L ) {
                sb.append( new StringBuffer().append( n3 ).append( "Xu ba\u0323c" ).toString() );
            }
        }
        else if ( b == -3 ) {
            final long n4 = n / 100L;
            final long n5 = n % 100L;
            if ( n4 > 0L ) {
                sb.append( new StringBuffer().append( n4 ).append( "La\u0301 va\u0300ng" ).toString() );
            }
            if ( n5 > 0L ) {
                sb.append( new StringBuffer().append( n5 ).append( "La\u0301 ba\u0323c" ).toString() );
            }
        }
        else if ( b == -4 ) {
            final long n6 = n / 10000L;
            final long n7 = ( n - n6 * 10000L ) / 100L;
            final long n8 = n - n6 * 10000L - n7 * 100L;
            if ( n6 > 0L ) {
                sb.append( new StringBuffer().append( n6 ).append( "Va\u0300ng" ).toString() );
            }
            if ( n7 > 0L ) {
                sb.append( new StringBuffer().append( n7 ).append( "Ba\u0323c" ).toString() );
            }
            if ( n8 > 0L ) {
                sb.append( new StringBuffer().append( n8 ).append( "\u0110\u00f4\u0300ng" ).toString() );
            }
        }
        return sb.toString();
    }
    
    /**
     * Draws non-null images left to right, each after the widths of earlier drawn images plus i ×
     * n, where i counts null slots too. Returns the total width of the images without the gaps, or
     * 0 for null or empty input.
     */
    public static final int drawImageRow( final Image[] array, final Graphics g, final int x, final int y, final int n ) {
        if ( array == null || array.length < 1 ) {
            return 0;
        }
        int imgWidth = 0;
        for ( int i = 0; i < array.length; ++i ) {
            if ( array[i] != null ) {
                g.drawImage( array[i], x + imgWidth + i * n, y, GameConfig.anchorLeft );
                imgWidth += array[i].getWidth();
            }
        }
        return imgWidth;
    }
    
    /**
     * With spacing -1, spreads the strings across the screen less an x margin on each side: the
     * free width 320 - 2x minus the total text width is split into length - 1 equal gaps, so at
     * least two strings are needed. Example: x 10 with strings 50 and 60 wide gives a gap of 190,
     * so the second starts at 250 and ends at 310. Otherwise each string starts at x + spacing ×
     * index + the widths before it.
     */
    public static final void drawJustifiedText( final String[] array, final int[] colors, final Graphics graphics, final int x, final int y, final int spacing ) {
        if ( colors == null || colors.length != array.length ) {
            return;
        }
        int n = 0;
        if ( spacing == -1 ) {
            final int n2 = 320 - 2 * x;
            final int[] array2 = new int[array.length];
            for ( int i = 0; i < array.length; ++i ) {
                if ( array[i] != null ) {
                    int stringWidth = 0;
                    for ( int j = 0; j < array[i].length(); ++j ) {
                        n += GameConfig.font.charWidth( array[i].charAt( j ) );
                        stringWidth += GameConfig.font.charWidth( array[i].charAt( j ) );
                    }
                    array2[i] = stringWidth;
                }
            }
            final int n3 = ( n2 - n ) / ( array.length - 1 );
            int n4 = 0;
            for ( int k = 0; k < array.length; ++k ) {
                if ( array[k] != null ) {
                    graphics.setColor( colors[k] );
                    graphics.drawString( array[k], x + n3 * k + ( ( k > 0 ) ? array2[k - 1] : 0 ) + n4, y, GameConfig.anchorLeft );
                    n4 += ( ( k > 0 ) ? array2[k - 1] : 0 );
                }
            }
        }
        else {
            for ( int l = 0; l < array.length; ++l ) {
                if ( array[l] != null ) {
                    graphics.setColor( colors[l] );
                    graphics.drawString( array[l], x + spacing * l + n, y, GameConfig.anchorLeft );
                    for ( int n5 = 0; n5 < array[l].length(); ++n5 ) {
                        n += GameConfig.font.charWidth( array[l].charAt( n5 ) );
                    }
                }
            }
        }
    }
    
    /**
     * Like drawMessageDialog, but line i uses colour array[i], so array needs at least one entry
     * per line, and the buttons come from drawTwoButtons 30 pixels above the box bottom.
     */
    public static final void drawOptionDialog( final Graphics graphics, final String s, final int[] array, final String s2, final String s3 ) {
        final String[] splitString = splitString( s, "\n" );
        final int n2 = splitString.length * GameConfig.lineHeight + 23 * 2;
        final int n3 = 240 - n2 >> 1;
        drawShadowBox( 10, n3, 300, n2, 0, graphics );
        for ( int i = 0; i < splitString.length; ++i ) {
            if ( splitString.length == array.length ) {
                drawString( splitString[i], 160, n3 + 10 + i * GameConfig.lineHeight, GameConfig.anchorCenter, -1, array[i], graphics );
            }
            else {
                drawString( splitString[i], 160, n3 + 10 + i * GameConfig.lineHeight, GameConfig.anchorCenter, -1, array[i], graphics );
            }
        }
        drawTwoButtons( graphics, n3 + n2 - 30, s2, s3 );
    }
    
    /**
     * Draws text vertically centred in an h-tall cell. When clip is set and the text is wider than
     * the cell less padding on both sides, it clips to that area and shifts the text left by
     * GameContext.frameCounter mod overflow, restarting at 0. Example: text 120 wide in a 100 cell
     * with pad 5 gives overflow 40, so the shift runs 0 to 39. The full-screen clip is restored
     * only when clip was set.
     */
    public static final void drawTextClipped(Graphics g, String text, int x, int y, int w, int h, int pad, int outlineColor, int color, boolean clip) {
        if (text == null || text.length() == 0) {
            return;
        }
        int textW = g.getFont().stringWidth(text);
        if (pad < 0) {
            pad = 0;
        }
        int dy = (h - GameConfig.lineHeight) >> 1;
        int shift = 0;
        if (clip && textW > w - (pad << 1)) {
            int overflow = textW - w + (pad << 2);
            if (overflow > 0) {
                shift = GameContext.frameCounter % overflow;
            }
            g.setClip(x + pad, y + dy, w - (pad << 1), h);
        }
        drawString(text, x + pad - shift, y + dy, GameConfig.anchorLeft, outlineColor, color, g);
        if (clip) {
            g.setClip(0, 0, 320, 240);
        }
    }
    
    // Shows a window of text that is too wide, stepping through it after a pause.
    public static final void drawScrollingLabel( final String s, final int x, final int y, int width, final int height, final int color, final Graphics graphics ) {
        if ( s == null || s.equals( "" ) ) {
            return;
        }
        // The available width loses 5 pixels before the comparison.
        final int stringWidth = GameConfig.font.stringWidth( s );
        width -= 5;
        if ( stringWidth > width ) {
            final String[] wrapped = wrapText( s, width, GameConfig.font );
            // The state below runs once per character beyond the fourth on each call, not once per
            // call, so longer strings move sooner: a 24-character string advances the tick counter
            // 20 times per call.
            for ( int i = 0; i < s.length() - 4; ++i ) {
                // While moving, the window steps one character each time the ticks pass 290; at
                // the last position it waits another 290, then goes back to 0 and stops moving.
                // While not moving it waits 240 ticks before starting.
                if ( UiPainter.scrollingBack ) {
                    if ( UiPainter.scrollPosition < s.length() - 4 ) {
                        if ( UiPainter.scrollTicks++ > 290 ) {
                            UiPainter.scrollPosition++;
                            UiPainter.scrollTicks = 0;
                        }
                    }
                    else if ( UiPainter.scrollPosition == s.length() - 4 ) {
                        if ( UiPainter.scrollTicks++ > 290 ) {
                            UiPainter.scrollingBack = false;
                            UiPainter.scrollPosition = 0;
                            UiPainter.scrollTicks = 0;
                        }
                    }
                    else {
                        UiPainter.scrollingBack = false;
                        UiPainter.scrollPosition = 0;
                        UiPainter.scrollTicks = 0;
                    }
                }
                else if ( UiPainter.scrollTicks++ > 240 ) {
                    UiPainter.scrollingBack = true;
                    UiPainter.scrollTicks = 0;
                }
            }
            // The window holds as many characters as fit on the first wrapped line; if it would
            // run past the end, it restarts at 0.
            if ( UiPainter.scrollPosition + wrapped[0].length() > s.length() ) {
                UiPainter.scrollPosition = 0;
            }
            final String visible = s.substring( UiPainter.scrollPosition, UiPainter.scrollPosition + wrapped[0].length() );
            // The window is drawn with anchor 0 and the short string with 20; MIDP treats both as
            // top-left.
            drawString( visible, x, y, 0, -1, color, graphics );
            return;
        }
        drawString( s, x, y, 20, -1, color, graphics );
    }
    
    /**
     * drawPanelFrame with a chosen fill colour; n5 of -1 still skips the fill.
     */
    public static final void drawPanelFrameFilled( final int n, final int n2, final int n3, final int n4, final int n5, final int color, final Graphics graphics ) {
        final int n7 = n4 - 13;
        if ( n5 != -1 ) {
            graphics.setColor( color );
            graphics.fillRect( n, n2, n3, n4 );
        }
        graphics.setColor( 0 );
        graphics.drawRect( n, n2, n3 - 1, n4 - 1 );
        graphics.drawRect( n + 2, n2 + 2, n3 - 5, n4 - 5 );
        graphics.setColor( 8021322 );
        graphics.drawRect( n + 1, n2 + 1, n3 - 3, n4 - 3 );
        graphics.setColor( 8021322 );
        graphics.drawLine( n, n2, n, n2 + n4 - 2 );
        graphics.drawLine( n + n3, n2, n + n3, n2 + n4 - 2 );
        graphics.setColor( 0 );
        graphics.drawLine( n + 1, n2, n + 1, n2 + n4 - 2 );
        graphics.drawLine( n + n3 - 1, n2, n + n3 - 1, n2 + n4 - 2 );
        DataReader.drawPart( graphics, GameConfig.frameCorners, 0, 0, 17, 13, 0, n, n2, GameConfig.anchorLeft );
        DataReader.drawPart( graphics, GameConfig.frameCorners, 17, 0, 17, 13, 0, n - 17 + n3, n2, GameConfig.anchorLeft );
        DataReader.drawPart( graphics, GameConfig.frameCorners, 0, 13, 17, 13, 0, n, n2 + n7, GameConfig.anchorLeft );
        DataReader.drawPart( graphics, GameConfig.frameCorners, 17, 13, 17, 13, 0, n - 17 + n3, n2 + n7, GameConfig.anchorLeft );
    }
    
    /**
     * drawFooter with the band filled in colour n.
     */
    public static final void drawFooterColored( final String s, final String s2, final int n, final Graphics graphics ) {
        graphics.setColor( n );
        graphics.fillRect( 0, UiPainter.footerY, 320, UiPainter.footerHeight );
        if ( s != null ) {
            drawButtonBox( 0, 240 - GameConfig.lineHeight - 4, textWidth( s ) + 14, GameConfig.lineHeight + 4, graphics );
            drawString( s, 7, 240 - GameConfig.lineHeight - 2, GameConfig.anchorLeft, 3147014, 16765184, graphics );
        }
        if ( s2 != null ) {
            drawButtonBox( 306 - textWidth( s2 ), 240 - GameConfig.lineHeight - 4, textWidth( s2 ) + 14, GameConfig.lineHeight + 4, graphics );
            drawString( s2, 313, 240 - GameConfig.lineHeight - 2, GameConfig.anchorRight, 3147014, 16765184, graphics );
        }
    }
    
    /**
     * Clears the whole screen to a fixed colour, then draws an n by n2 block of colour n3 at (x,
     * y) that grows more transparent downward. step rises on every even row and is taken off the
     * alpha byte, so rows 0 and 1 lose 1, rows 2 and 3 lose 2. The alpha of n3 must be at least n2
     * / 2 rounded up or the subtraction wraps.
     */
    public static final void drawStripedBackground( final int x, final int y, final int n, final int n2, final int n3, final Graphics g ) {
        g.setColor( 5209231 );
        g.fillRect( 0, 0, 320, 240 );
        byte step = 0;
        int i = 0;
        final int[] array = new int[n * n2];
        // every two rows the alpha drops by one more step
        while (i < n2) {
            if (i % 2 == 0) {
                ++step;
            }
            int alphaStep = step << 24;
            int column = 0;
            while (column < n) {
                array[i * n + column] = n3 - alphaStep;
                ++column;
            }
            ++i;
        }
        g.drawRGB(array, 0, n, x, y, n, n2, true);
    }
    
    /**
     * Registers the area and row counts with ListRegions under id, takes the visible window
     * [first, end) from it, and draws rows lineH apart from y. rows is the number of whole lines
     * that fit, so 100 high at 16 gives 6. With highlight set, a bar marks the row at
     * ListRegions.selectedRow plus first while isSelecting reports true.
     */
    public static final void drawListItems(Graphics graphics, String[] text, int id, int x, int y, int width, int height, int lineH, int outlineColor, int color, boolean highlight) {
        if (text == null) {
            return;
        }
        int rows = height / lineH;
        ListRegions.setArea(id, x, y, width, height, width, lineH);
        ListRegions.setRows(id, rows, text.length);
        int first = ListRegions.firstRow(id);
        int end = ListRegions.endRow(id);
        for (int i = first; i < end; ++i) {
            if (highlight && i == ListRegions.selectedRow(id) + first && ListRegions.isSelecting(id)) {
                graphics.setColor(UiConstants.colors[4]);
                graphics.fillRect(x, y + (i - first) * lineH, width, lineH);
            }
            drawString(text[i], x, y + (i - first) * lineH, GameConfig.anchorLeft, outlineColor, color, graphics);
        }
    }
    
    /**
     * drawTableCells with clipping on, so long cells slide within their widths.
     */
    public static final void drawTable(Graphics graphics, String[][] text, int[][] colors, int[][] widths, int id, int x, int y, int width, int height, int lineH) {
        drawTableCells(graphics, text, colors, widths, id, x, y, width, height, lineH, true);
    }
    
    /**
     * Rows come from ListRegions as in drawListItems; cells run left to right, each as wide as its
     * widths entry, or its text when that entry is negative, and cut at the table width. text[0]
     * must not be null. The selection bar is drawn only when the window holds fewer rows than
     * ListRegions.visibleRows, once per cell from the cell's x.
     */
    public static final void drawTableCells(Graphics graphics, String[][] text, int[][] colors, int[][] widths, int id, int x, int y, int width, int height, int lineH, boolean clip) {
        if (text != null && colors != null && widths != null && text[0] != null) {
            int rows = height / lineH;
            int length = text.length;
            int startX = x;
            ListRegions.setArea(id, x, y, width, height, width, lineH);
            ListRegions.setRows(id, rows, length);
            int first = ListRegions.firstRow(id);
            int end = ListRegions.endRow(id);
            int highlightRows = end - first == ListRegions.visibleRows(id) ? 0 : 1;
            for (int i = first; i < end; ++i) {
                int used = 0;
                if (text[i] != null) {
                    int columns = text[i].length;
                    for (int j = 0; j < columns; ++j) {
                        int cellX = startX + used;
                        if (i == ListRegions.selectedRow(id) + first && ListRegions.isSelecting(id) && highlightRows != 0) {
                            graphics.setColor(UiConstants.colors[4]);
                            graphics.fillRect(cellX, y + (i - first) * lineH, width, lineH);
                        }
                        // Once a row's cells fill the width, the remaining cells are skipped.
                        if (used < width) {
                            // a negative width means the cell is as wide as its text
                            if (widths[i][j] < 0) {
                                int textW = textWidth(text[i][j]);
                                if (used + textW > width) {
                                    used += width - used;
                                } else {
                                    used += textW;
                                }
                            } else if (used + widths[i][j] > width) {
                                used += width - used;
                            } else {
                                used += widths[i][j];
                            }
                            if (used <= width) {
                                graphics.setColor(colors[i][j]);
                                // used - cellX + startX is the width this cell was given. Example:
                                // widths 40 and 80 in a 100-wide table give cells 40 and 60 wide
                                // at offsets 0 and 40.
                                drawTextClipped(graphics, text[i][j], cellX, y + (i - first) * lineH, used - cellX + startX, lineH, 0, -1, colors[i][j], clip);
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Draws the image centred on x n with its bottom at n2, alternating by
     * GameContext.frameCounter mod 7: three frames plain, four with drawRegion transform 2, the
     * horizontal mirror.
     */
    public static final void drawLoadingBackdrop( final Graphics graphics, final Image image, final int n, final int n2 ) {
        if ( image == null ) {
            return;
        }
        final int n3 = image.getWidth();
        final int n4 = image.getHeight();
        final int n5 = n2 - n4;
        final int n6 = n - n3 / 2;
        if ( GameContext.frameCounter % 7 < 3 ) {
            graphics.drawImage( image, n6, n5, 0 );
        }
        else {
            graphics.drawRegion( image, 0, 0, n3, n4, 2, n6, n5, 0 );
        }
    }
    
    /**
     * drawTitleScreen with caller-supplied footer labels.
     */
    public static final void drawConfirmScreen( final String s, final String s2, final String s3, final Graphics graphics ) {
        drawBox( 0, UiPainter.headerHeight, 320, UiPainter.bodyHeight, 1184274, graphics );
        drawPanelFrame( 0, 0, 320, UiPainter.headerHeight, 2828325, graphics );
        drawString( s, 160, 5, GameConfig.anchorCenter, -1, 16762624, graphics );
        drawFooter( s2, s3, graphics );
    }
    
    /**
     * Draws page page, 1-based and at least 1, of items with perPage per page, then a "page/pages"
     * label at the bottom of the area with filled triangles on either side when there is a
     * previous or next page, registering each triangle's rectangle with ListRegions under prevId
     * or nextId. Returns the page count, or -1 for null items or perPage of 0 or less.
     */
    public static final int drawPagedList( final Graphics graphics, final String[] items, final int x, int y, final int width, final int height, final int outlineColor, final int color, int page, final int perPage, final int lineH, final byte prevId, final byte nextId, final boolean marquee ) {
        if ( items == null || perPage <= 0 ) {
            return -1;
        }
        if ( page <= 0 ) {
            page = 1;
        }
        final int startY = y;
        int first = ( page - 1 ) * perPage;
        // A page past the end falls back to the last perPage items: 10 items at 4 per page, page 5
        // shows items 6 to 9.
        if ( first >= items.length ) {
            first = Math.max( 0, items.length - perPage );
        }
        final int pageStart = first;
        int end;
        if ( first + perPage > items.length ) {
            end = items.length;
        }
        else {
            end = pageStart + perPage;
        }
        for ( int i = first; i < end; ++i ) {
            if ( marquee ) {
                drawScrollingLabel( items[i], x, y, width, height, color, graphics );
            }
            else {
                drawString( items[i], x, y, GameConfig.anchorLeft, outlineColor, color, graphics );
            }
            y += lineH;
        }
        // Page count rounded up: 10 items at 4 per page give 3.
        int pages = items.length / perPage;
        if ( items.length % perPage > 0 ) {
            ++pages;
        }
        final int indicatorY = startY + height - lineH;
        final String pageLabel = new StringBuffer().append( page ).append( "/" ).append( pages ).toString();
        final int textW = textWidth( pageLabel );
        final int labelX = x + ( width - textW >> 1 );
        drawString( pageLabel, labelX, indicatorY, GameConfig.anchorLeft, -1, 16762624, graphics );
        if ( page > 1 ) {
            graphics.setColor( 16762624 );
            // The back triangle's tip sits two arrowSize left of the label with its base one
            // arrowSize left; the forward one mirrors it on the right of the label.
            final int prevTipX = labelX - ( GameConfig.arrowSize << 1 );
            final int prevBaseX = prevTipX + GameConfig.arrowSize;
            graphics.fillTriangle( prevTipX, indicatorY + ( lineH >> 1 ), prevBaseX, indicatorY, prevBaseX, indicatorY + lineH );
            ListRegions.setArea( prevId, prevTipX, indicatorY, GameConfig.arrowSize, lineH, GameConfig.arrowSize, lineH );
        }
        if ( page < pages ) {
            graphics.setColor( 16762624 );
            final int nextBaseX = labelX + textW + GameConfig.arrowSize;
            graphics.fillTriangle( nextBaseX, indicatorY, nextBaseX, indicatorY + lineH, nextBaseX + GameConfig.arrowSize, indicatorY + ( lineH >> 1 ) );
            ListRegions.setArea( nextId, nextBaseX, indicatorY, GameConfig.arrowSize, lineH, GameConfig.arrowSize, lineH );
        }
        return pages;
    }
    
    /**
     * Derives perPage from the area: height n4 over line height n8, less one line kept for the
     * page label. Example: 120 high at 20 gives 5 per page. n8 of 0 throws ArithmeticException.
     */
    public static final int drawPagedListAuto( final Graphics graphics, final String[] array, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8, final byte b, final byte b2, final boolean b3 ) {
        if ( array == null ) {
            return -1;
        }
        return drawPagedList( graphics, array, n, n2, n3, n4, n5, n6, n7, n4 / n8 - 1, n8, b, b2, b3 );
    }
    
    /**
     * Fills width × n / n2 pixels, skipping the fill when n2 is 0 or less, and prints "n/n2" x2
     * pixels in or, when x2 is 0 or less, centred. Example: 30 of 120 in a 100-wide bar fills 25
     * pixels. n above n2 fills past the bar.
     */
    public static final void drawProgressFill( final Graphics graphics, final int n, final int n2, final int x, final int y, final int width, final int height, final int x2 ) {
        graphics.setColor( 5328976 );
        graphics.fillRect( x, y, width, height );
        graphics.setColor( 751326 );
        if ( n2 > 0 ) {
            graphics.fillRect( x, y, width * n / n2, height );
        }
        graphics.setColor( 16375552 );
        if ( x2 > 0 ) {
            graphics.drawString( new StringBuffer().append( n ).append( "/" ).append( n2 ).toString(), x + x2, y, GameConfig.anchorLeft );
        }
        else {
            graphics.drawString( new StringBuffer().append( n ).append( "/" ).append( n2 ).toString(), x + ( width >> 1 ), y, GameConfig.anchorCenter );
        }
    }
    
    /**
     * Wraps each string to width n and joins all the lines in order; a null entry adds one line
     * holding a single space, as wrapText returns, and an empty entry adds none.
     */
    public static final String[] flattenWrapped( final String[] array, final int n ) {
        if ( array == null ) {
            return null;
        }
        final String[][] array2 = new String[array.length][];
        int i = 0;
        for ( int j = 0; j < array2.length; ++j ) {
            array2[j] = wrapText( array[j], n, GameConfig.font );
            i += array2[j].length;
        }
        final String[] array3 = new String[i];
        for ( int n2 = 0, k = 0; k < array2.length; ++k ) {
            for ( int l = 0; l < array2[k].length; ++l ) {
                array3[n2] = array2[k][l];
                ++n2;
            }
        }
        return array3;
    }
    
    /**
     * Formats seconds as hh:mm:ss, each field padded to two digits; hours are not capped, so 90061
     * gives 25:01:01.
     */
    public static final String formatClock( final int n ) {
        final int n2 = n / 3600;
        final int n3 = n % 3600 / 60;
        final int n4 = n % 60;
        return new StringBuffer().append( "" ).append( ( n2 < 10 ) ? new StringBuffer().append( "0" ).append( n2 ).toString() : new StringBuffer().append( "" ).append( n2 ).toString() ).append( ":" ).append( ( n3 < 10 ) ? new StringBuffer().append( "0" ).append( n3 ).toString() : new StringBuffer().append( "" ).append( n3 ).toString() ).append( ":" ).append( ( n4 < 10 ) ? new StringBuffer().append( "0" ).append( n4 ).toString() : new StringBuffer().append( "" ).append( n4 ).toString() ).toString();
    }
    
    /**
     * Draws the whole image with a transform built as in mirrorFlags; n is 0 or 2 when ORed, so |
     * 0x1 adds exactly 1.
     */
    public static final void drawImageRegion( final Graphics graphics, final Image image, final int x, final int y, final boolean b, final boolean b2 ) {
        int n = 0;
        if ( b ) {
            n = 2;
        }
        int n2 = n;
        if ( b2 ) {
            n2 = ( n | 0x1 );
        }
        graphics.drawRegion( image, 0, 0, image.getWidth(), image.getHeight(), n2, x, y, GameConfig.anchorTopLeft );
    }
    
    /**
     * The drawRegion transform of two mirror flags, as drawImageRegion makes it: 2 for a
     * horizontal mirror, 1 for a vertical one, 3 for both.
     */
    public static final byte mirrorFlags( final boolean mirrorH, final boolean mirrorV ) {
        return (byte)( ( mirrorH ? 2 : 0 ) | ( mirrorV ? 1 : 0 ) );
    }
    
    /**
     * Scales both sides by numerator / denominator with integer division: a 50 by 30 image at 2/3
     * gives 33 by 20.
     */
    public static final Image scaleImage( final Image image, final int numerator, final int denominator ) {
        return resizeImage( image, image.getWidth() * numerator / denominator, image.getHeight() * numerator / denominator );
    }
    
    // Two-pass resize in 16.16 fixed point: columns first, then rows.
    public static final Image resizeImage(final Image image, final int newWidth, final int newHeight) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        // A new mutable image starts white; stripping the result makes pixels no drawing reaches
        // transparent.
        final Image columns = Image.createImage( newWidth, height );
        final Graphics graphics = columns.getGraphics();
        // step is source pixels per output pixel in 16.16 fixed point; starting at half a step
        // samples each output pixel's centre. Example: 100 to 50 gives step 2.0, so output column
        // i reads source column 2i + 1. newWidth and newHeight must be positive.
        int step = ( width << 16 ) / newWidth;
        int source = step / 2;
        for ( int i = 0; i < newWidth; ++i ) {
            // A one-column clip with the image shifted left means only source column source >> 16
            // lands in output column i.
            graphics.setClip( i, 0, 1, height );
            graphics.drawImage( image, i - ( source >> 16 ), 0, GameConfig.anchorTopLeft );
            source += step;
        }
        final Image scaled = Image.createImage( newWidth, newHeight );
        final Graphics graphics2 = scaled.getGraphics();
        step = ( height << 16 ) / newHeight;
        source = step / 2;
        for ( int j = 0; j < newHeight; ++j ) {
            graphics2.setClip( 0, j, newWidth, 1 );
            // The second pass repeats this for rows, copying whole rows of the column-scaled
            // image.
            graphics2.drawImage( columns, 0, j - ( source >> 16 ), GameConfig.anchorTopLeft );
            source += step;
        }
        return stripWhite( scaled, newWidth, newHeight );
    }
    
    /**
     * Clears the alpha byte of each pixel whose colour is pure white, whatever its alpha, and
     * leaves the others; createRGBImage with alpha processing then treats those pixels as
     * transparent.
     */
    public static final Image stripWhite( final Image image, final int width, final int height ) {
        final int[] array = new int[width * height];
        image.getRGB( array, 0, width, 0, 0, width, height );
        for ( int i = 0; i < array.length; ++i ) {
            if ( ( array[i] & 0xFFFFFF ) == 0xFFFFFF ) {
                final int[] array2 = array;
                final int n = i;
                array2[n] &= 0xFFFFFF;
            }
        }
        return Image.createRGBImage( array, width, height, true );
    }
}
