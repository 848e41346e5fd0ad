import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text font: either a device font, or a bitmap font drawn from a one-row glyph sheet with a
 * metrics table (u8 lineHeight, u16 count, then count x {u16 char, u16 x, u8 width}).
 */
public final class Font2 {
    private Font deviceFont;
    private Game sheet;
    private int lineHeight;
    // Sorted by char code; glyphX and glyphWidths run in parallel.
    private char[] codes;
    private short[] glyphX;
    private byte[] glyphWidths;
    private int spaceWidth;

    /**
     * A negative id is a device font whose low 16 bits are the Font size (8 = SIZE_SMALL,
     * 0 = SIZE_MEDIUM). Any other id is (glyph sheet resource << 32) | metrics resource. A bitmap
     * font whose resources cannot be read falls back to the default device font.
     */
    public Font2(long id) {
        if (id < 0) {
            deviceFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, (int) (id & 0xFFFF));
        } else {
            try {
                sheet = new Game(Game.loadData((int) (id >>> 32)));
                byte[] data = Game.loadData((int) id);
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                lineHeight = stream.readUnsignedByte();
                int count = stream.readUnsignedShort();
                codes = new char[count];
                glyphX = new short[count];
                glyphWidths = new byte[count];
                for (int i = 0; i < count; ++i) {
                    char code = (char) stream.readUnsignedShort();
                    short x = (short) stream.readUnsignedShort();
                    byte width = (byte) stream.readUnsignedByte();
                    // Insertion sort, so that glyphs can be found by binary search.
                    int j = i;
                    while (j > 0 && codes[j - 1] > code) {
                        codes[j] = codes[j - 1];
                        glyphX[j] = glyphX[j - 1];
                        glyphWidths[j] = glyphWidths[j - 1];
                        --j;
                    }
                    codes[j] = code;
                    glyphX[j] = x;
                    glyphWidths[j] = width;
                }
                stream.close();
                int space = indexOf(' ');
                spaceWidth = space < 0 ? 0 : glyphWidths[space] & 0xFF;
            } catch (Exception e) {
                sheet = null;
                deviceFont = Font.getDefaultFont();
            }
        }
    }

    public int getHeight() {
        return deviceFont != null ? deviceFont.getHeight() : lineHeight;
    }

    public int stringWidth(String s) {
        char[] text = s.toCharArray();
        return width(text, 0, text.length);
    }

    public int charsWidth(char[] text) {
        return width(text, 0, text.length);
    }

    public void drawString(Graphics g, String s, int x, int y) {
        drawString(g, s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        char[] text = s.toCharArray();
        draw(g, text, 0, text.length, x, y, anchor);
    }

    public void drawChars(Graphics g, char[] text, int x, int y) {
        draw(g, text, 0, text.length, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws text[start..end) anchored at (x, y), clipped to the given rectangle within the current
     * clip; the previous clip is restored afterwards.
     */
    public void drawChars(Graphics g, char[] text, int start, int end, int x, int y, int clipX, int clipY,
                          int clipW, int clipH, int anchor) {
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldW = g.getClipWidth();
        int oldH = g.getClipHeight();
        g.clipRect(clipX, clipY, clipW, clipH);
        draw(g, text, start, end, x, y, anchor);
        g.setClip(oldX, oldY, oldW, oldH);
    }

    /**
     * Splits text into lines no wider than width px, breaking after spaces where it can, inside
     * words where it must, and at every '\n'. Returns {chars, line starts, line ends}; the line
     * count is result[1].length.
     */
    public char[][] wrapText(String s, int width) {
        char[] text = s.toCharArray();
        int length = text.length;
        char[] starts = new char[8];
        char[] ends = new char[8];
        int count = 0;
        int lineStart = 0;
        int lineWidth = 0;
        int lastSpace = -1;
        for (int i = 0; i <= length; ++i) {
            int lineEnd = -1;
            int nextStart = 0;
            if (i == length) {
                if (lineStart < length || count == 0) {
                    lineEnd = length;
                }
            } else {
                char c = text[i];
                int w = charWidth(c);
                if (c == '\n') {
                    lineEnd = i;
                    nextStart = i + 1;
                } else if (lineWidth + w > width && i > lineStart) {
                    if (c == ' ') {
                        lineEnd = i;
                        nextStart = i + 1;
                    } else if (lastSpace > lineStart) {
                        lineEnd = lastSpace;
                        nextStart = lastSpace + 1;
                    } else {
                        lineEnd = i;
                        nextStart = i;
                    }
                }
                if (lineEnd < 0) {
                    if (c == ' ') {
                        lastSpace = i;
                    }
                    lineWidth += w;
                }
            }
            if (lineEnd >= 0) {
                // Spaces at the end of a line are left out of it.
                while (lineEnd > lineStart && text[lineEnd - 1] == ' ') {
                    --lineEnd;
                }
                if (count == starts.length) {
                    char[] grown = new char[count << 1];
                    System.arraycopy(starts, 0, grown, 0, count);
                    starts = grown;
                    grown = new char[count << 1];
                    System.arraycopy(ends, 0, grown, 0, count);
                    ends = grown;
                }
                starts[count] = (char) lineStart;
                ends[count] = (char) lineEnd;
                ++count;
                lineStart = nextStart;
                lineWidth = 0;
                lastSpace = -1;
                // A break before text[i] that is not a newline or a space re-reads text[i] on the
                // new line, together with the rest of the word that moved down.
                if (i < length && nextStart <= i) {
                    i = nextStart - 1;
                }
            }
        }
        char[] lineStarts = new char[count];
        char[] lineEnds = new char[count];
        System.arraycopy(starts, 0, lineStarts, 0, count);
        System.arraycopy(ends, 0, lineEnds, 0, count);
        return new char[][]{text, lineStarts, lineEnds};
    }

    private int indexOf(char c) {
        int low = 0;
        int high = codes.length - 1;
        while (low <= high) {
            int mid = (low + high) >> 1;
            if (codes[mid] < c) {
                low = mid + 1;
            } else if (codes[mid] > c) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return -1;
    }

    // Control chars (such as the '\u0003' blink marker) take no room; unknown chars take a space.
    private int charWidth(char c) {
        if (c < ' ') {
            return 0;
        }
        if (deviceFont != null) {
            return deviceFont.charWidth(c);
        }
        int index = indexOf(c);
        return index < 0 ? spaceWidth : glyphWidths[index] & 0xFF;
    }

    private int width(char[] text, int start, int end) {
        int total = 0;
        for (int i = start; i < end; ++i) {
            total += charWidth(text[i]);
        }
        return total;
    }

    // BASELINE is placed like BOTTOM.
    private void draw(Graphics g, char[] text, int start, int end, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width(text, start, end) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width(text, start, end);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= getHeight() >> 1;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= getHeight();
        }
        Font oldFont = g.getFont();
        if (deviceFont != null) {
            g.setFont(deviceFont);
        }
        for (int i = start; i < end; ++i) {
            char c = text[i];
            if (c < ' ') {
                continue;
            }
            if (deviceFont != null) {
                g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
                x += deviceFont.charWidth(c);
            } else {
                int index = indexOf(c);
                if (index < 0) {
                    x += spaceWidth;
                } else {
                    int w = glyphWidths[index] & 0xFF;
                    if (w > 0) {
                        sheet.drawRegion(g, glyphX[index] & 0xFFFF, w, lineHeight, x, y, Graphics.TOP | Graphics.LEFT);
                    }
                    x += w;
                }
            }
        }
        g.setFont(oldFont);
    }
}
