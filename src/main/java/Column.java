/**
 * An animated sprite on one page of Animation: the world-map markers, the map decorations, the
 * hero portraits and, through Hero, the units in battle. state is the animation index, frame
 * the entry in it. Creating a Column (or load) references the page and its images; they arrive
 * with the next Animation.load(). A Column holds one reference at most, so a second unload (or
 * load) in a row changes nothing.
 */
public class Column {
    public int frame;
    public int frameCount;
    public int loopCount;
    public boolean animating;
    public int state;
    public boolean visible = true;
    public int offset;
    public int offsetY;
    public byte facing = -1;
    public int direction;
    public Hero hero;
    private int palette;
    private Animation anim;
    private boolean held;

    public Column(int page) {
        this(page, 0);
    }

    public Column(int page, int palette) {
        this.palette = palette;
        anim = Animation.get(page, palette);
        held = true;
    }

    public void setState(int s) {
        state = s;
        frame = 0;
        frameCount = 0;
        loopCount = 0;
        animating = true;
    }

    public void setFrame(int s, int f) {
        state = s;
        frame = f;
        frameCount = 0;
    }

    public void tick() {
        if (animating) {
            anim.advance(this, state, frame);
        }
    }

    public void draw(int x, int y) {
        if (visible) {
            anim.draw(GameCanvas.graphics, x + offset, y + offsetY, state, frame, direction, palette, facing);
        }
    }

    /**
     * Entries in animation a; the last frame index is one less.
     */
    public int lengthOf(int a) {
        return anim.getLength(a);
    }

    /**
     * Ticks one pass of animation a lasts.
     */
    public int durationOf(int a) {
        return anim.getDuration(a);
    }

    public void load() {
        if (!held) {
            anim = Animation.get(anim.getIndex(), palette);
            held = true;
        }
    }

    public void unload() {
        if (held) {
            anim.releaseFrame(palette);
            held = false;
        }
    }

    public void release() {
        unload();
    }
}
