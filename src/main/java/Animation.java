import javax.microedition.lcdui.Graphics;

/**
 * Plays one sequence of an animation group that Game.loadGroup has read: each step of the
 * sequence shows a frame (a list of parts, each a sprite or a plain box at an x, y offset) for
 * its duration in ms.
 */
public final class Animation {
    /**
     * The (dx, dy) offsets of the parts of the frame last shown by any animation, two ints a part.
     */
    public static int[] frameData = new int[24];

    public int sequence = -1;
    private int group = -1;
    private boolean loop;
    private int step;
    private int elapsed;
    private boolean finished = true;
    private int percent = 100;
    private int posX;
    private int posY;

    public Animation() {
    }

    public Animation(int group, int variant) {
        load(group, variant);
    }

    /**
     * Attaches one animation group (0..27), which the caller has loaded with Game.loadGroup;
     * variant is always 0 and is not used. No sequence is selected yet.
     */
    public void load(int group, int variant) {
        // With sequence -1 nothing draws, and tick finishes at once until setSequence is called.
        this.group = group;
        sequence = -1;
        finished = true;
    }

    // Plays seq once.
    public void setSequence(int seq) {
        setSequence(seq, false);
    }

    /**
     * Starts sequence seq from its first step; a looping sequence never finishes.
     */
    public void setSequence(int seq, boolean loop) {
        sequence = seq;
        this.loop = loop;
        rewind();
    }

    public void rewind() {
        step = 0;
        elapsed = 0;
        // A missing or empty sequence counts as finished at once.
        finished = steps() == null;
        publish();
    }

    public void tick(int ms) {
        short[] steps = steps();
        if (steps == null) {
            finished = true;
        }
        if (finished) {
            return;
        }
        int total = duration();
        // If every duration is 0, the step loop below would never end, so it stops here. A looping
        // sequence stays unfinished.
        if (total <= 0) {
            finished = !loop;
            return;
        }
        int[] durations = Game.animDurations[group][sequence];
        int oldStep = step;
        elapsed += ms;
        if (loop) {
            // Looping drops whole cycles first, so a long tick does not walk them step by step.
            // Total 300 with elapsed 650 becomes 50.
            elapsed %= total;
        }
        // Several steps may pass in one tick, and durations needs one entry per step.
        while (elapsed >= durations[step]) {
            elapsed -= durations[step];
            if (++step == steps.length) {
                if (loop) {
                    step = 0;
                } else {
                    // A one-shot sequence rests on its last step.
                    step = steps.length - 1;
                    elapsed = 0;
                    finished = true;
                    break;
                }
            }
        }
        // frameData is shared, so it holds the offsets of whichever animation changed step last.
        if (step != oldStep) {
            publish();
        }
    }

    public boolean isFinished() {
        return finished;
    }

    // Total length in ms of the current sequence.
    public int duration() {
        if (steps() == null) {
            return 0;
        }
        int[] durations = Game.animDurations[group][sequence];
        int total = 0;
        for (int i = 0; i < durations.length; ++i) {
            total += durations[i];
        }
        return total;
    }

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public void paint(Graphics g) {
        draw(g, posX, posY);
    }

    public void draw(Graphics g, int x, int y) {
        drawFrame(g, x, y, 100);
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    /**
     * Draws at the percentage set by setPercent, moved to the nearest size that Game.loadGroup has
     * made copies of for this group.
     */
    public void drawScaled(Graphics g, int x, int y) {
        int size = percent;
        if (steps() != null) {
            int threshold = Game.findThreshold(group, 0, percent);
            // A threshold of 0 or less means no copy exists, and the requested percent is drawn
            // instead.
            if (threshold > 0) {
                size = threshold;
            }
        }
        drawFrame(g, x, y, size);
    }

    // The steps of the current sequence, or null when there are none to play.
    private short[] steps() {
        if (group < 0 || sequence < 0 || Game.animSteps == null || Game.animSteps[group] == null
                || sequence >= Game.animSteps[group].length || Game.animSteps[group][sequence].length == 0) {
            return null;
        }
        return Game.animSteps[group][sequence];
    }

    private void publish() {
        short[] steps = steps();
        if (steps == null) {
            return;
        }
        int[] offsets = Game.partOffsets[group][steps[step]];
        // Only the first 12 parts are published.
        for (int part = 0; part * 2 < frameData.length; ++part) {
            // Parts the frame does not have read as (0, 0).
            int offset = part < offsets.length ? offsets[part] : 0;
            // The high 16 bits are dx and the low 16 are dy, both signed, so 0xFFF90004 gives (-7,
            // 4).
            frameData[part * 2] = offset >> 16;
            frameData[part * 2 + 1] = (short) offset;
        }
    }

    /**
     * Each part goes at (x + dx, y + dy), scaled by size percent, by its top-left corner. A sprite
     * part is drawn with its Sprite transform; a part of 331 and up is a box of its width, height
     * and colour.
     */
    private void drawFrame(Graphics g, int x, int y, int size) {
        short[] steps = steps();
        if (steps == null) {
            return;
        }
        int frame = steps[step];
        short[] parts = Game.partIds[group][frame];
        int[] offsets = Game.partOffsets[group][frame];
        for (int part = 0; part < parts.length; ++part) {
            int index = parts[part];
            int partX = x + (offsets[part] >> 16) * size / 100;
            // Offsets scale with size, rounding toward zero.
            int partY = y + (short) offsets[part] * size / 100;
            if (Game.isRegularIndex(index)) {
                Game sprite = Game.getInstance(index, false);
                if (sprite != null) {
                    if (size == 100) {
                        sprite.draw(g, partX, partY, Game.getAttributes(index));
                    } else {
                        sprite.drawScaled(g, partX, partY, Game.getAttributes(index), size);
                    }
                }
            } else {
                int box = Game.getPackedSize(index);
                int oldColor = g.getColor();
                // The caller's colour is restored after the box.
                g.setColor(Game.frameColors[index - 331]);
                g.fillRect(partX, partY, (box >> 16) * size / 100, (box & 0xFFFF) * size / 100);
                g.setColor(oldColor);
            }
        }
    }
}
