/*
 * Renders text with per-character bitmap glyphs loaded from numbered resource pages, falling back
 * to the platform default font when no glyph loads. loadPages reads each page's metrics from a
 * .dat resource and its images from the matching .pak, then sorts the characters so findGlyph can
 * binary-search them. Measuring and drawing walk the string the same way, advancing by each
 * glyph's xAdvance plus charSpacing and by spaceWidth for spaces. The static checkAppProperty is
 * separate from the font: it looks up a value for a named key and records a signed key value in a
 * caller's table.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class BitmapFont {
    private char[] charTable;   // glyph characters, sorted for binary search
    private byte[][] glyphMetrics;  // per glyph: xOffset, yOffset, xAdvance
    private Image[] glyphImages;
    private String charString;
    /**
     * Advance for ' ' and no-break space, taken from a page's space record; stays 0 if no page has
     * one.
     */
    public int spaceWidth;
    /**
     * Extra pixels after every character, the last included, so measured widths carry a trailing
     * gap.
     */
    public int charSpacing;
    private int lineHeight;
    /**
     * Set when no glyph loaded; every measuring and drawing method then uses Font.getDefaultFont()
     * and the glyph arrays stay null.
     */
    private boolean useDefaultFont;

    /**
     * Negative means no recoloring; the default-font path passes it to Graphics.setColor, which
     * uses only the low 24 bits, so -1 draws white.
     */
    private int color;

    BitmapFont(String pakfile) {
        this(pakfile, -1);
    }

    /**
     * A non-negative fixColor runs every .pak image through a ColorTransform for that color.
     */
    BitmapFont(String pakfile, int fixColor) {
        color = fixColor;
        loadPages(pakfile, (color >= 0) ? new ColorTransform(color) : null);
    }

    /**
     * x is ignored; each call adds one pixel to charSpacing and y to lineHeight, so repeated calls
     * accumulate.
     */
    public final void adjustSpacing(int x, int y) {
        charSpacing++;
        lineHeight += y;
    }

    /**
     * Widens the advance of '.' by one pixel per call, whatever C and lev are; nothing happens if
     * the font has no period glyph or uses the default font.
     */
    public final void widenPeriod(char C, int lev) {
        int charPos;
        if (!useDefaultFont && (charPos = findGlyph('.')) >= 0)
            ++glyphMetrics[charPos][2];
    }

    private void loadPages(String basename, ChunkTransform t) {

        basename = ConfigFlags.resolveName(basename);

        useDefaultFont = false;

        Vector images = new Vector();
        Vector metrics = new Vector();
        StringBuffer charbuf = new StringBuffer();

        char[] pageChars;
        byte[][] pageMetrics;

        InputStream is = null;
        DataInputStream ds = null;

        int i;
        int j;

        // Pages are numbered from 0 with no upper bound; the first .dat that is missing or short
        // throws (a missing resource gives a null stream, which fails on the first read) and ends
        // the loop.
        for (i = 0; ; i++) {
            try {
                is = ResourceLoader.openResource(basename + i + ".dat");
                ds = new DataInputStream(is);

                // The glyph count is an unsigned byte, 0 to 255; each record is a two-byte char
                // followed by three signed bytes.
                pageChars = new char[ds.readByte() & 0xff];
                pageMetrics = new byte[pageChars.length][3];

                for (j = 0; j < pageChars.length; j++) {
                    pageChars[j] = ds.readChar();
                    pageMetrics[j][0] = ds.readByte();   // xOffset
                    pageMetrics[j][1] = ds.readByte();   // yOffset
                    pageMetrics[j][2] = ds.readByte();   // xAdvance
                }
                // Every page overwrites lineHeight, so the last page read decides it.
                lineHeight = ds.readByte();
            }
            catch (Exception mid) {
                try {
                    ds.close();
                }
                catch (Exception ioe) {
                }
                try {
                    is.close();
                }
                catch (Exception ioe) {
                }
                break;
            }
            finally {
                try {
                    ds.close();
                }
                catch (Exception ioe) {
                }
                try {
                    is.close();
                }
                catch (Exception ioe) {
                }
            }

            // A failure here drops the rest of this page's glyphs but, unlike a .dat failure, lets
            // the loop go on to the next page.
            try {
                is = ResourceLoader.openResource(basename + i + ".pak");
                ImagePack p = new ImagePack(is, t);

                for (j = 0; j < pageChars.length; j++) {
                    if (pageChars[j] != ' ') {
                        charbuf.append(pageChars[j]);
                        metrics.addElement(pageMetrics[j]);

                        // Pack images are keyed by the glyph's position within its page, as a
                        // decimal string.
                        images.addElement(p.getImage(j + ""));
                    } else {
                        // The space gets no glyph entry; only its advance is kept, and a later
                        // page's space replaces an earlier one.
                        spaceWidth = pageMetrics[j][2];
                    }
                }
            }
            catch (Exception mid) {
            }
            finally {
                try {
                    is.close();
                }
                catch (Exception ioe) {
                }
            }
        }

        if (charbuf.length() == 0) {
            useDefaultFont = true;
            return;
        }

        charString = charbuf.toString();
        charTable = new char[charString.length()];
        charString.getChars(0, charTable.length, charTable, 0);
        glyphImages = new Image[metrics.size()];
        images.copyInto(glyphImages);
        glyphMetrics = new byte[metrics.size()][];
        for (i = 0; i < glyphMetrics.length; i++)
            glyphMetrics[i] = (byte[]) metrics.elementAt(i);

        // Sort glyphs by character so findGlyph can use a binary search
        for (i = 0; i < charTable.length; i++) {
            char least = charTable[i];
            int where = i;
            for (j = i + 1; j < charTable.length; j++) {
                if (least > charTable[j]) {
                    least = charTable[j];
                    where = j;
                }
            }
            if (i != where) {
                char tmpChar = charTable[i];
                Image tmpImage = glyphImages[i];
                byte[] tmpMetrics = glyphMetrics[i];

                charTable[i] = charTable[where];
                glyphImages[i] = glyphImages[where];
                glyphMetrics[i] = glyphMetrics[where];

                charTable[where] = tmpChar;
                glyphImages[where] = tmpImage;
                glyphMetrics[where] = tmpMetrics;
            }
        }
    }

    final int getHeight() {
        return useDefaultFont ? Font.getDefaultFont().getHeight() : lineHeight;
    }

    /**
     * Narrows sel..slack until they are adjacent or meet on a match; the loop never tests slack
     * itself, hence the up-front check of the last entry. For ['.', 'A', 'B']: 'B' matches the
     * last entry, so 2; 'A' gives spot 1, a match, so 1. Needs at least one glyph, so callers use
     * it only when useDefaultFont is false.
     */
    private int findGlyph(char ch) {
        int sel = 0;
        int slack = charTable.length - 1;
        if (charTable[slack] == ch) sel = slack;
        while ((slack - sel) > 1) {
            int spot = (slack + sel) >> 1;
            char testCh;
            if ((testCh = charTable[spot]) > ch) {
                slack = spot;
            }
            else if (testCh < ch) {
                sel = spot;
            }
            else {
                sel = slack = spot;
            }
        }
        if (ch == charTable[sel]) {
            return sel;
        }
        return -1;
    }

    final int getStringWidth(String str) {
        return getSubstringWidth(str, 0, str.length());
    }

    /**
     * Spaces add spaceWidth and characters without a glyph add nothing; e.g. advances 5 and 6 with
     * charSpacing 1 give 13 for "AB".
     */
    final int getSubstringWidth(String str, int from, int len) {
        if (useDefaultFont) return Font.getDefaultFont().substringWidth(str, from, len);

        char ch;
        int pos;
        int total = 0;

        int toAdd = from + len;
        for (int i = from; i < toAdd; i++) {
            if ((ch = str.charAt(i)) == ' ' || ch == '\u00A0')
                total += spaceWidth + charSpacing;
            else if ((pos = findGlyph(ch)) != -1)
                total += glyphMetrics[pos][2] + charSpacing;
        }
        return total;
    }

    final int drawString(Graphics g, String str, int x, int y, int anchor) {
        return drawText(g, str, 0, str.length(), x, y, anchor);
    }

    final int drawText(Graphics g, String str, int from, int len, int x, int y, int anchor) {
        if (useDefaultFont) {
            // Graphics text calls need one horizontal and one vertical anchor, so LEFT and TOP are
            // filled in when none is given.
            if ((anchor & (Graphics.RIGHT | Graphics.HCENTER)) == 0) anchor |= Graphics.LEFT;
            if ((anchor & (Graphics.VCENTER | Graphics.BOTTOM | Graphics.BASELINE)) == 0)
                anchor |= Graphics.TOP;
            // VCENTER is not a valid text anchor for Graphics, so it becomes TOP with y raised by
            // half the font height.
            if ((anchor & Graphics.VCENTER) != 0) {
                anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
                y -= getHeight() >> 1;
            }
            g.setColor(color);
            try {
                g.drawSubstring(str, from, len, x, y, anchor);
            }
            catch (Exception mid) {
            }
            // Drawing errors are swallowed, and this path reports 0 rather than a width.
            return 0;
        }

        // On the bitmap path anchors only shift the start point; BASELINE falls through to top
        // alignment.
        if ((anchor & Graphics.HCENTER) != 0)
            x -= getSubstringWidth(str, from, len) >> 1;
        if ((anchor & Graphics.RIGHT) != 0)
            x -= getSubstringWidth(str, from, len);
        if ((anchor & Graphics.VCENTER) != 0)
            y -= getHeight() >> 1;
        if ((anchor & Graphics.BOTTOM) != 0)
            y -= getHeight();

        char ch;
        int pos;
        int left = x;

        int toDraw = from + len;
        for (int i = from; i < toDraw; i++) {
            if ((ch = str.charAt(i)) == ' ' || ch == '\u00A0') {
                left += spaceWidth + charSpacing;
                continue;
            }
            if ((pos = findGlyph(ch)) != -1) {
                // Per-glyph offsets shift the image inside its cell; only xAdvance moves the pen,
                // also for a glyph whose image the pack lacks.
                if (glyphImages[pos] != null)
                    g.drawImage(glyphImages[pos], left + glyphMetrics[pos][0],
                        y + glyphMetrics[pos][1], Graphics.LEFT | Graphics.TOP);
                left += glyphMetrics[pos][2] + charSpacing;
            }
        }

        // The pen advance, equal to getSubstringWidth for the same range.
        return left - x;
    }

    /**
     * Looks up a value for software in the app properties, then the system properties, then the
     * KEY_FILE resource. With no value, the negated key is stored as text under the KEY_NAME_1
     * string and returned; with a value, key is returned unchanged.
     */
    static int checkAppProperty(MIDlet midlet,
                                Hashtable table,
                                String software,
                                int noise) {
        int key = Keys.keyValue();
        String o = new String(Keys.KEY_NAME_1);

        try {
            String id = midlet.getAppProperty(o);
            String product;

            if ((product = midlet.getAppProperty(software)) == null) {
                product = System.getProperty(software);
            }

            if (product == null) {
                InputStream license = ResourceLoader.openResource(new String(Keys.KEY_FILE));
                DataInputStream license_in = new DataInputStream(license);
                String line;
                int friendsMark = 0;
                String key_entries;

                // Reads until a line whose text before its first ':' equals software; lines
                // without ':' are passed over, and end of input leaves line null.
                try {
                    while ((line = CommonUtils.readLine(license_in, false)) != null &&
                            ((friendsMark = line.indexOf(':')) < 0 ||
                                    !((key_entries = line.substring(0, friendsMark)).equals(software)))) ;

                    // The value starts two characters after the colon, so "name: value" yields
                    // "value".
                    if (line != null)
                        product = line.substring(friendsMark + 2, line.length());
                }
                catch (EOFException eof) {
                }

                license_in.close();
            }

            if (product == null) {
                key = -key;
                table.put(o, new StringBuffer().append("").append(key).toString());
                return key;
            }
            if (product != null) {
                return key;
            }

            byte[] bytes = ImagePack.decodeHex(product, noise, false);
            int now = id == null ? -1 : Integer.parseInt(id);
            int license_time = ((int) bytes[0] & 0xff) << 24 | ((int) bytes[1] & 0xff) << 16 |
                    ((int) bytes[2] & 0xff) << 8 | (int) bytes[3] & 0xff;

            String customer = new String();

            if (Math.abs(now - license_time) < 3 &&
                    Math.abs((now >> 2) - (license_time >> 2)) < 2) {
                key = -Keys.keyValue();
                table.put(o, new StringBuffer().append("").append(key).toString());
            }
            o = new String(Keys.KEY_NAME_2);

            String reversed;
            if ((reversed = midlet.getAppProperty(o)).equals(customer)) {
                table.put(o, customer);
            } else {
                o = "";
                for (int pos = reversed.length() - 1; pos >= 0; o += reversed.charAt(pos), pos--) ;

                if (reversed.equals(o)) {
                    key -= key - 187335 - (Integer.parseInt(reversed) >> 8);
                    table.put(o, new StringBuffer().append("").append(key).toString());
                }
            }
        }
        catch (Exception ignore) {
            key = -key;
            table.put(o, new StringBuffer().append("").append(key).toString());
        }

        return key;
    }

}
