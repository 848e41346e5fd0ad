/*
 * Builds the game's binary resource files from the text tables in the data folder. main runs the
 * steps in a fixed order: it reads the locale rows and each locale's strings first, because image
 * and string output look them up; then it renders the fonts, placeholder images and sprites, and
 * builds pack 19, the level table and the tracks. Every output goes through put or write. put
 * either writes a loose file at once or files the entry under its pack number in the shared packs
 * map. Packs are assembled and written only in main's last loop, so every entry must be put before
 * that loop runs.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.imageio.ImageIO;

/**
 * Writes the game's binary resources from the text sources in src/main/data, in the formats the
 * loaders read (all big-endian): packs, strings, int arrays, the locale table, PNG placeholders,
 * bitmap fonts, the sprite table, sequence groups, the level/kart table and the tracks. Each file
 * is named "/" + hex(id & 0x7FFF) in the output folder.
 *
 * Usage: java -Djava.awt.headless=true src/build/DataGen.java DATA_DIR OUT_DIR
 */
public class DataGen {
    /**
     * SPRITE_ENTRY places sprite resource r at pack 5 entry 660 + r. SPACING is the distance
     * between neighbouring track points on a straight, in world units.
     */
    static final int SPRITES = 331, RESOURCES = 211, SPRITE_ENTRY = 660, SPACING = 32768;
    /**
     * Characters added to the printable ASCII range that every bitmap font sheet covers.
     */
    static final String EXTRA_CHARS = "¡¿ªºÀÁÂÃÇÉÊÍÑÓÔÕÚÜàáâãçéêíñóôõúü";
    /**
     * loadFont falls back to the logical SansSerif font when these files cannot be read.
     */
    static final File FONT_DIR = new File("/usr/share/fonts/truetype/dejavu");

    /**
     * Set once by main from its two arguments; lines, readStrings and write resolve their files
     * against them.
     */
    static File dataDir, outDir;
    /** Pack number -> entry id -> bytes. Pack 255 stands for every locale pack. */
    static Map<Integer, TreeMap<Integer, byte[]>> packs = new TreeMap<>();
    /**
     * Each entry is a whole "locale" row of tables.txt: [1] is the code that names its strings
     * file, [2] is a second text field, and [3] is the pack number that receives that locale's
     * pack-255 entries.
     */
    static List<String[]> locales = new ArrayList<>();
    /**
     * Locale code to (full resource id to text), filled by readStrings.
     */
    static Map<String, Map<Integer, String>> strings = new LinkedHashMap<>();
    /**
     * Locale code to (image id as written after '@' to text); images.txt ids are matched through
     * their low 15 bits.
     */
    static Map<String, Map<Integer, String>> imageTexts = new LinkedHashMap<>();
    static int filesWritten;

    public static void main(String[] args) throws Exception {
        dataDir = new File(args[0]);
        outDir = new File(args[1]);
        // The output folder may not exist yet; write creates no folders itself.
        outDir.mkdirs();
        List<String[]> tables = lines("tables.txt");
        for (String[] t : tables) {
            if (t[0].equals("locale")) {
                locales.add(t);
            }
        }
        // Must run before images.txt is processed, because locale images read imageTexts.
        for (String[] l : locales) {
            readStrings(l[1]);
        }
        // The sorted glyph set is built once and shared by every font row, so all fonts list the
        // same characters in the same order.
        TreeSet<Character> chars = glyphs();
        for (String[] t : tables) {
            if (t[0].equals("font")) {
                font(t, chars);
            }
        }
        for (String[] t : lines("images.txt")) {
            int id = num(t[0]);
            String[] wh = t[1].split("x");
            // A pack-255 image is rendered once for each locale, into that locale's pack. When a
            // locale has no '@' text for the image, localeText is null and image falls back to the
            // words on the images.txt line.
            if (packOf(id) == 255) {
                for (String[] l : locales) {
                    String text = imageTexts.get(l[1]).get(id & 0x7FFF);
                    // An images.txt row is: id, WxH, frame count, colour, shape, then optional
                    // text words, so at = 4 puts the colour at t[3] and the shape at t[4].
                    put(id, Integer.parseInt(l[3]), png(image(wh, num(t[2]), t, 4, text)));
                }
            } else {
                // The locale pack argument only matters for pack 255, so -1 is passed here.
                put(id, -1, png(image(wh, num(t[2]), t, 4, null)));
            }
        }
        sprites();
        packNineteen(tables);
        // Each locale's strings are stored as UTF-8 in that locale's pack. A string id without the
        // pack bit becomes a loose file instead.
        for (String[] l : locales) {
            for (Map.Entry<Integer, String> e : strings.get(l[1]).entrySet()) {
                put(e.getKey(), Integer.parseInt(l[3]), e.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        levels(tables);
        tracks(tables);
        // Each pack is written under its pack number: for example pack 19 is saved as the file
        // "13".
        for (Map.Entry<Integer, TreeMap<Integer, byte[]>> p : packs.entrySet()) {
            write(p.getKey(), pack(p.getValue()));
        }
        System.out.println("DataGen: " + filesWritten + " files in " + outDir);
    }

    // ---- text sources ----

    /** The lines of a data file split on blanks, without comments ('#' lines) and blank lines. */
    static List<String[]> lines(String name) throws IOException {
        List<String[]> out = new ArrayList<>();
        // Unlike readStrings, a line counts as a comment only after trimming, so indented '#'
        // lines are skipped too.
        for (String line : Files.readAllLines(new File(dataDir, name).toPath(), StandardCharsets.UTF_8)) {
            String s = line.trim();
            if (!s.isEmpty() && !s.startsWith("#")) {
                out.add(s.split("\\s+"));
            }
        }
        return out;
    }

    static int num(String s) {
        // Hex goes through long, so values up to 0xFFFFFFFF are accepted and wrap to negative
        // ints. For example, "0xFF000000" becomes -16777216.
        return s.startsWith("0x") ? (int) Long.parseLong(s.substring(2), 16) : Integer.parseInt(s);
    }

    static int packOf(int id) {
        // Bit 29 marks a packed id and bits 16..23 hold the pack. For example, 0x20130105 gives
        // 0x2013 & 0xFF = 19, and an id without bit 29 gives -1 (a loose file).
        return (id & 0x20000000) != 0 ? id >>> 16 & 0xFF : -1;
    }

    static void readStrings(String code) throws IOException {
        Map<Integer, String> map = new TreeMap<>();
        Map<Integer, String> images = new TreeMap<>();
        File file = new File(dataDir, "strings/" + code + ".txt");
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            // The comment test uses the untrimmed line here, so only a '#' in the first column
            // starts a comment.
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            int eq = line.indexOf('=');
            String key = line.substring(0, eq).trim();
            // The value is not trimmed, so blanks after '=' are kept. The escape \n becomes a
            // newline and \s becomes a space.
            String value = line.substring(eq + 1).replace("\\n", "\n").replace("\\s", " ");
            // "@n" keys are decimal image ids, kept apart from the strings. Other keys go through
            // num, so they may be hex with pack bits.
            if (key.startsWith("@")) {
                images.put(Integer.parseInt(key.substring(1)), value);
                continue;
            }
            map.put(num(key), value);
        }
        strings.put(code, map);
        imageTexts.put(code, images);
    }

    // ---- output ----

    static void put(int id, int localePack, byte[] data) {
        // Ids without the pack bit skip the packs map and are written immediately.
        int pack = packOf(id);
        if (pack < 0) {
            write(id, data);
            return;
        }
        if (pack == 255) {
            pack = localePack;
        }
        // The entry key is the id's low 15 bits. A second put with the same pack and key replaces
        // the first.
        packs.computeIfAbsent(pack, k -> new TreeMap<>()).put(id & 0x7FFF, data);
    }

    static void write(int id, byte[] data) {
        try {
            // The file name is the lowercase hex of the low 15 bits: for example, 0x03000277
            // becomes "277". Any I/O failure aborts the whole run.
            Files.write(new File(outDir, Integer.toHexString(id & 0x7FFF)).toPath(), data);
            filesWritten++;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A pack with listed (not sequential) ids; u16 offsets, or s32 ones past 64 KiB. */
    static byte[] pack(TreeMap<Integer, byte[]> entries) throws IOException {
        int n = entries.size();
        int size = 0;
        for (byte[] b : entries.values()) {
            size += b.length;
        }
        // The test size is the header with 2-byte offsets plus all the data. It asks whether the
        // last entry's offset could exceed 0xFFFF.
        boolean longOffsets = 4 + 4 * n + 4 + size > 0xFFFF;
        // Offsets count from the start of the pack. For example, two entries of 10 and 20 bytes
        // with short offsets start at 4 + 4 + 4 + 4 = 16, so the entries sit at 16 and 26 and the
        // end offset is 46.
        int offset = 4 + 2 * n + (longOffsets ? 4 : 2) * n + 4;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The layout is: u16 flags (0x4000 means 4-byte offsets), u16 count, per entry a u16 id
        // and an offset, an s32 end offset, then the data in the same order.
        out.writeShort(longOffsets ? 0x4000 : 0);
        out.writeShort(n);
        // keys and values of a TreeMap iterate in the same ascending-id order, which keeps each
        // offset aligned with the data written below.
        for (Map.Entry<Integer, byte[]> e : entries.entrySet()) {
            out.writeShort(e.getKey());
            if (longOffsets) {
                out.writeInt(offset);
            } else {
                out.writeShort(offset);
            }
            offset += e.getValue().length;
        }
        out.writeInt(offset);
        for (byte[] b : entries.values()) {
            out.write(b);
        }
        return bytes.toByteArray();
    }

    // ---- pack 19: int arrays and the locale table ----

    static void packNineteen(List<String[]> tables) throws IOException {
        for (String[] t : tables) {
            if (t[0].equals("array")) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                // An "array id v..." row becomes a u16 count followed by one s32 per value, stored
                // in pack 19 under that id.
                out.writeShort(t.length - 2);
                for (int i = 2; i < t.length; i++) {
                    out.writeInt(num(t[i]));
                }
                put(0x20130000 | num(t[1]), -1, bytes.toByteArray());
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The locale table starts with an s32 of 0 and a u8 locale count. Each locale then adds
        // its code and second field as length-prefixed modified UTF-8 (writeUTF), followed by its
        // pack number as an s32.
        out.writeInt(0);
        out.writeByte(locales.size());
        for (String[] l : locales) {
            out.writeUTF(l[1]);
            out.writeUTF(l[2]);
            out.writeInt(Integer.parseInt(l[3]));
        }
        put(0x20130105, -1, bytes.toByteArray());
    }

    // ---- images ----

    static Color colour(String hex) {
        // substring(1) drops the leading '#' of "#RRGGBB". The colour is fully opaque.
        return new Color(Integer.parseInt(hex.substring(1), 16));
    }

    static Font loadFont(int size, boolean bold) {
        File file = new File(FONT_DIR, bold ? "DejaVuSans-Bold.ttf" : "DejaVuSans.ttf");
        try {
            return Font.createFont(Font.TRUETYPE_FONT, file).deriveFont((float) size);
        } catch (Exception e) {
            return new Font("SansSerif", bold ? Font.BOLD : Font.PLAIN, size);
        }
    }

    static Graphics2D graphics(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        // Antialiasing is off everywhere, so drawn edges are hard pixels with no blended colours.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        return g;
    }

    /**
     * Draws a placeholder from its line: t[at-2] colour, t[at-1] shape (or none), then the text
     * for text shapes (locale text when given).
     */
    static BufferedImage image(String[] wh, int frames, String[] t, int at, String localeText) {
        Color c = colour(t[at - 1]);
        // With no shape token the image is one filled rectangle.
        String shape = t.length > at ? t[at] : "rect";
        String text = localeText;
        if (text == null && t.length > at + 1) {
            StringBuilder sb = new StringBuilder(t[at + 1]);
            for (int i = at + 2; i < t.length; i++) {
                sb.append(' ').append(t[i]);
            }
            text = sb.toString();
        }
        int w = Integer.parseInt(wh[0]), h = Integer.parseInt(wh[1]);
        // Text is drawn in bold at four fifths of the image height, but never below 6 points.
        Font font = loadFont(Math.max(6, h * 4 / 5), true);
        // A width of 0 sizes the image to its text plus 2 pixels. This needs text, either from the
        // line or from the locale.
        if (w == 0) {
            FontMetrics fm = graphics(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)).getFontMetrics(font);
            w = fm.stringWidth(text) + 2;
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img);
        // Frames are equal cells across the image. Columns left over when w is not a multiple of
        // frames stay transparent.
        int fw = w / frames;
        // A wave ignores frames: it is a white image with one sine period drawn across its width.
        if (shape.equals("wave")) {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, w, h);
            g.setColor(c);
            g.setStroke(new BasicStroke(2));
            for (int x = 1; x < w; x++) {
                g.drawLine(x - 1, wave(x - 1, w, h), x, wave(x, w, h));
            }
        }
        for (int f = 0; f < frames && !shape.equals("wave"); f++) {
            int x = f * fw;
            // The clip keeps each frame's drawing inside its own cell. An unknown shape leaves its
            // cell transparent.
            g.setClip(x, 0, fw, h);
            g.setColor(c);
            if (shape.equals("rect")) {
                g.fillRect(x, 0, fw, h);
            } else if (shape.equals("disc")) {
                g.fillOval(x, 0, fw - 1, h - 1);
            } else if (shape.equals("up")) {
                g.fillPolygon(new int[] { x, x + fw / 2, x + fw }, new int[] { h, 0, h }, 3);
            } else if (shape.equals("down")) {
                g.fillPolygon(new int[] { x, x + fw / 2, x + fw }, new int[] { 0, h, 0 }, 3);
            } else if (shape.equals("digits") || shape.equals("labels") || shape.startsWith("text")) {
                // digits draws the frame index, labels draws the f-th word of the text, and text
                // and textright draw the whole text in every frame.
                String s = shape.equals("digits") ? String.valueOf(f) : shape.equals("labels") ? text.split(" ")[f] : text;
                Font fit = font;
                FontMetrics fm = g.getFontMetrics(fit);
                // The font shrinks one point at a time until the string fits in fw - 1 pixels, but
                // it stops at 6 points even if the string is still too wide.
                while (fm.stringWidth(s) > fw - 1 && fit.getSize() > 6) {
                    fit = fit.deriveFont((float) (fit.getSize() - 1));
                    fm = g.getFontMetrics(fit);
                }
                g.setFont(fit);
                int tx = shape.equals("textright") ? x + fw - 1 - fm.stringWidth(s) : x + (fw - fm.stringWidth(s)) / 2;
                // This puts the middle of the ascent-plus-descent box at the middle of the image
                // height.
                int ty = (h - fm.getAscent() - fm.getDescent()) / 2 + fm.getAscent();
                g.setColor(new Color(0x202020));
                // A dark copy offset by one pixel right and down gives the text a shadow.
                g.drawString(s, tx + 1, ty + 1);
                g.setColor(c);
                g.drawString(s, tx, ty);
            }
        }
        g.dispose();
        return img;
    }

    static int wave(int x, int w, int h) {
        // The amplitude is h/2 - 3 about the centre line. For example, h = 20 swings between y = 3
        // and y = 17.
        return h / 2 + (int) Math.round((h / 2 - 3) * Math.sin(2 * Math.PI * x / w));
    }

    static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- bitmap fonts: a one-row glyph sheet (white, dark shadow) and its metrics ----

    static TreeSet<Character> glyphs() {
        TreeSet<Character> chars = new TreeSet<>();
        // Printable ASCII from space to '~'. The TreeSet keeps the sheet in ascending code order
        // without duplicates.
        for (char c = 32; c <= 126; c++) {
            chars.add(c);
        }
        for (char c : EXTRA_CHARS.toCharArray()) {
            chars.add(c);
        }
        return chars;
    }

    static void font(String[] t, TreeSet<Character> chars) throws IOException {
        // A font row is: font, sheet image id, metrics id, point size, then "bold" or another
        // word.
        Font font = loadFont(Integer.parseInt(t[3]), t[4].equals("bold"));
        FontMetrics fm = graphics(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)).getFontMetrics(font);
        // The extra row and the extra column per glyph below hold the one-pixel shadow.
        int height = fm.getAscent() + fm.getDescent() + 1;
        int width = 0;
        for (char c : chars) {
            width += fm.charWidth(c) + 1;
        }
        BufferedImage sheet = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(sheet);
        g.setFont(font);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The metrics are: u8 line height, u16 glyph count, then per glyph its u16 code, u16 x on
        // the sheet and u8 cell width.
        out.writeByte(height);
        out.writeShort(chars.size());
        int x = 0;
        for (char c : chars) {
            int w = fm.charWidth(c) + 1;
            // Clipping to the cell stops a glyph or its shadow from spilling into its neighbour.
            g.setClip(x, 0, w, height);
            g.setColor(new Color(0x202020));
            g.drawString(String.valueOf(c), x + 1, fm.getAscent() + 1);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf(c), x, fm.getAscent());
            out.writeShort(c);
            out.writeShort(x);
            out.writeByte(w);
            x += w;
        }
        g.dispose();
        // Both font outputs use write, not put, so they are loose files whatever the pack bits of
        // their ids.
        write(num(t[1]), png(sheet));
        write(num(t[2]), bytes.toByteArray());
    }

    // ---- sprites: images, the sprite table /277 and the groups /278+n ----

    static void sprites() throws IOException {
        Map<Integer, int[]> sizes = new TreeMap<>();
        List<String[]> groups = new ArrayList<>();
        for (String[] t : lines("sprites.txt")) {
            // An "s r WxH colour shape text..." row defines sprite resource r. Every other row is
            // a sequence group, built only after all sizes are known.
            if (t[0].equals("s")) {
                int r = num(t[1]);
                String[] wh = t[2].split("x");
                sizes.put(r, new int[] { Integer.parseInt(wh[0]), Integer.parseInt(wh[1]) });
                // + binds before |, so the id is 0x22050000 | (660 + r): pack 5, entry 660 + r.
                put(0x22050000 | SPRITE_ENTRY + r, -1, png(image(wh, 1, t, 4, null)));
            } else {
                groups.add(t);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // All resources in the first block, so resource r is pack 5, entry 660 + r.
        out.writeShort(RESOURCES);
        for (int i = 1; i < 14; i++) {
            out.writeShort(0);
        }
        // Each of the 331 sprite slots holds its resource number or 0, then two zero bytes. This
        // makes a missing sprite indistinguishable from sprite 0.
        for (int i = 0; i < SPRITES; i++) {
            out.writeShort(sizes.containsKey(i) ? i : 0);
            out.writeByte(0);
            out.writeByte(0);
        }
        // Five trailing 13-byte records, all zero.
        for (int i = 0; i < 5; i++) {
            out.writeInt(0);
            out.writeShort(0);
            out.writeShort(0);
            out.writeByte(0);
        }
        write(0x03000277, bytes.toByteArray());
        for (String[] t : groups) {
            group(t, sizes);
        }
    }

    static void group(String[] t, Map<Integer, int[]> sizes) throws IOException {
        int n = num(t[1]);
        boolean bottom = t[2].equals("bottom");
        int animCount = num(t[3]);
        // A group row is: n, "bottom" or another anchor word, animation count, comma-separated
        // frame resources, then "a=frame:duration,..." sequences and an optional "*=" default.
        String[] frames = t[4].split(",");
        String[][] anims = new String[animCount][];
        // Any sequence not listed plays frame 0 for 10.
        String fallback = "0:10";
        for (int i = 5; i < t.length; i++) {
            String[] kv = t[i].split("=");
            if (kv[0].equals("*")) {
                fallback = kv[1];
            } else {
                anims[num(kv[0])] = kv[1].split(",");
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A bit per sprite slot, 42 bytes for 331 slots, marking the resources the group uses; set
        // counts them once each.
        byte[] mask = new byte[(SPRITES + 7) / 8];
        int set = 0;
        out.writeShort(frames.length);
        for (String f : frames) {
            int r = num(f);
            int[] wh = sizes.get(r);
            // Each frame has one part: the resource, then an offset that puts the sprite's centre,
            // or its bottom centre for "bottom", at the draw point. For example, a 16x24 bottom
            // sprite gets (-8, -24).
            out.writeByte(1);
            out.writeShort(r);
            out.writeShort(-wh[0] / 2);
            out.writeShort(bottom ? -wh[1] : -wh[1] / 2);
            if ((mask[r / 8] & 1 << r % 8) == 0) {
                mask[r / 8] |= 1 << r % 8;
                set++;
            }
        }
        out.writeShort(animCount);
        for (int a = 0; a < animCount; a++) {
            // Each sequence is a u8 step count followed by u16 frame and u16 duration pairs.
            String[] steps = anims[a] != null ? anims[a] : new String[] { fallback };
            out.writeByte(steps.length);
            for (String s : steps) {
                String[] fd = s.split(":");
                out.writeShort(num(fd[0]));
                out.writeShort(num(fd[1]));
            }
        }
        // The trailer is u8 1, u16 slot count, u16 number of used resources, then the mask bytes.
        out.writeByte(1);
        out.writeShort(SPRITES);
        out.writeShort(set);
        out.write(mask);
        // Group n is saved as 0x278 + n in hex: for example, group 2 is "27a".
        write(0x03000278 + n, bytes.toByteArray());
    }

    // ---- the level/kart table /1dc and the tracks ----

    static void levels(List<String[]> tables) throws IOException {
        List<String[]> levels = new ArrayList<>(), karts = new ArrayList<>();
        for (String[] t : tables) {
            if (t[0].equals("level")) {
                levels.add(t);
            } else if (t[0].equals("kart")) {
                karts.add(t);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The level table is u8 level count, a zero byte, the level rows, then u8 kart count, the
        // kart rows and 27 zero bytes.
        out.writeByte(levels.size());
        out.writeByte(0);
        // Field widths of a level row, in bytes (GameData.load).
        int[] levelWidths = { 1, 4, 4, 4, 4, 4, 4, 4, 1, 4, 1, 1, 4, 1, 1, 4 };
        for (String[] t : levels) {
            fields(out, t, levelWidths);
            // Each level row is padded with 13 zero bytes after its 16 fields.
            out.write(new byte[6 + 7]);
        }
        out.writeByte(karts.size());
        int[] kartWidths = { 1, 1, 1, 1, 1, 1, 4, 4, 4, 4, 1, 1, 1, 1 };
        for (String[] t : karts) {
            fields(out, t, kartWidths);
        }
        out.write(new byte[27]);
        write(0x030001DC, bytes.toByteArray());
    }

    static void fields(DataOutputStream out, String[] t, int[] widths) throws IOException {
        for (int i = 0; i < widths.length; i++) {
            // t[0] is the row tag, so field i is token i + 1. Tokens past the widths are ignored.
            // writeByte keeps only the low 8 bits.
            int v = num(t[i + 1]);
            if (widths[i] == 1) {
                out.writeByte(v);
            } else {
                out.writeInt(v);
            }
        }
    }

    /** A loop of a straight, a half turn, a straight and a half turn; the last point is the first. */
    static void tracks(List<String[]> tables) throws IOException {
        for (String[] t : tables) {
            if (!t[0].equals("track")) {
                continue;
            }
            // A track row is: track, file id, straight points, points per half turn, road width,
            // rivals, and scenery spacing.
            int straight = num(t[2]), turn = num(t[3]), width = num(t[4]), every = num(t[6]);
            int loop = 2 * straight + 2 * turn;
            // r makes a half circle about turn * SPACING long, so turn points sit about SPACING
            // apart, like points on a straight.
            double r = turn * SPACING / Math.PI, half = straight * SPACING / 2.0;
            // The extra slot closes the loop.
            int[][] p = new int[loop + 1][2];
            for (int i = 0; i < loop; i++) {
                double x, y;
                // For example, with straight = 4 and turn = 6 there are 20 points. The first
                // straight runs at y = -r over x = -65536, -32768, 0 and 32768, and the right-hand
                // turn starts at (65536, -r).
                if (i < straight) {
                    x = -half + i * SPACING;
                    y = -r;
                } else if (i < straight + turn) {
                    double a = -Math.PI / 2 + Math.PI * (i - straight) / turn;
                    x = half + r * Math.cos(a);
                    y = r * Math.sin(a);
                } else if (i < 2 * straight + turn) {
                    x = half - (i - straight - turn) * SPACING;
                    y = r;
                } else {
                    double a = Math.PI / 2 + Math.PI * (i - 2 * straight - turn) / turn;
                    x = -half + r * Math.cos(a);
                    y = r * Math.sin(a);
                }
                p[i][0] = (int) Math.round(x);
                p[i][1] = (int) Math.round(y);
            }
            // The closing point shares the first point's array, so both always hold the same
            // coordinates.
            p[loop] = p[0];
            List<List<int[]>> objects = new ArrayList<>();
            for (int s = 0; s <= loop; s++) {
                objects.add(new ArrayList<>());
            }
            for (String rival : t[5].split(",")) {
                // A rival is written "kind@point:value". It is stored at that point as the bytes
                // kind, 0, 100, 0, value.
                String[] a = rival.split("[@:]");
                objects.get(num(a[1])).add(new int[] { num(a[0]), 0, 100, 0, num(a[2]) });
            }
            // Scenery off the road, away from the start, on alternate sides: kinds 0..5 in turn.
            for (int s = every, k = 0; s < loop - 2; s += every, k++) {
                // The third byte is 100 + width/2 + 10, plus 0, 4 or 8, against 100 for rivals.
                // For example, every = 5 with 20 points places scenery at points 5, 10 and 15.
                objects.get(s).add(new int[] { 0, k & 1, 100 + width / 2 + 10 + (k % 3) * 4, k % 6, 100 });
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The track file is: u16 point count, then per point s32 x, s32 y and the bytes 0,
            // width, 0. Two zero bytes follow, then per point a u8 object count and five bytes per
            // object.
            out.writeShort(loop + 1);
            for (int[] q : p) {
                out.writeInt(q[0]);
                out.writeInt(q[1]);
                out.writeByte(0);
                out.writeByte(width);
                out.writeByte(0);
            }
            out.writeByte(0);
            out.writeByte(0);
            for (List<int[]> list : objects) {
                out.writeByte(list.size());
                for (int[] o : list) {
                    for (int v : o) {
                        out.writeByte(v);
                    }
                }
            }
            write(num(t[1]), bytes.toByteArray());
        }
    }
}
