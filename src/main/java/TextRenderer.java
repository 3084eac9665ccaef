import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Static text renderer over the system fonts. Each font index carries its own colour. Markup inside
 * the strings: '~' switches between a font and its alternate, '|' is a line break for wrap(), and
 * '\u00b0' followed by a char c is a horizontal gap of (int) c pixels.
 */
public final class TextRenderer {
    /** Set by GameCanvas.paint each frame; all drawing goes through it. */
    public static Graphics graphics;

    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;
    private static final char SWITCH = '~';
    private static final char BREAK = '|';
    private static final char GAP = '\u00b0';
    /** 0 menu, 1 selected/title, 2 disabled, 3 body, 4 emphasised body, 5 spare, 6 web link. */
    private static final int[] COLORS = {
        0xFFFFFF, 0xFFD800, 0x8C8C8C, 0xFFFFFF, 0xFFD800, 0x8C8C8C, 0x9CD2FF
    };
    /** Default '~' partner of each index when no setFont pair applies. */
    private static final int[] ALT = {1, 0, 2, 4, 3, 5, 1};
    private static Font[] fonts;
    // pair set by setFont; its '~' state persists between calls until the next setFont
    private static int pairFont = 3;
    private static int pairAlt = 4;
    private static boolean pairSwapped;
    // active and other font while a string is walked
    private static int cur;
    private static int other;

    private TextRenderer() {
    }

    public static void load() {
        Font big = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        Font small = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fonts = new Font[] {big, big, big, small, small, small, big};
    }

    private static Font font(int f) {
        if (fonts == null) {
            load();
        }
        return fonts[clamp(f)];
    }

    private static int clamp(int f) {
        return f < 0 || f >= COLORS.length ? 0 : f;
    }

    public static int fontHeight(int font) {
        return font(font).getHeight();
    }

    public static int lineHeight(int font) {
        return font(font).getHeight();
    }

    public static void setFont(int font, int altFont) {
        pairFont = clamp(font);
        pairAlt = clamp(altFont);
        pairSwapped = false;
    }

    /** Width of s in pixels, markup excluded and gaps included. */
    public static int textWidth(int font, String s) {
        if (s == null) {
            return 0;
        }
        font = clamp(font);
        cur = font;
        other = font == pairFont ? pairAlt : ALT[font];
        return walk(null, s, 0, s.length(), 0, 0);
    }

    public static void drawString(String s, int x, int y, int anchor) {
        drawText(pairFont, s, x, y, anchor);
    }

    public static void drawText(int font, String s, int x, int y, int anchor) {
        Graphics g = graphics;
        if (g == null || s == null) {
            return;
        }
        font = clamp(font);
        boolean paired = font == pairFont;
        int first = paired && pairSwapped ? pairAlt : font;
        int second = paired ? (pairSwapped ? pairFont : pairAlt) : ALT[font];
        int h = font(font).getHeight();
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= font(font).getBaselinePosition();
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        }
        if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {
            cur = first;
            other = second;
            int w = walk(null, s, 0, s.length(), 0, 0);
            x -= (anchor & Graphics.RIGHT) != 0 ? w : w >> 1;
        }
        cur = first;
        other = second;
        walk(g, s, 0, s.length(), x, y);
        if (paired) {
            pairSwapped = cur != pairFont;
        }
    }

    /**
     * Walks s[from, to) from x, drawing each run with its font when g is not null, and returns
     * the end x. '~' swaps cur and other, so cur is the active font afterwards.
     */
    private static int walk(Graphics g, String s, int from, int to, int x, int y) {
        int start = from;
        for (int i = from; i <= to; i++) {
            char c = i < to ? s.charAt(i) : BREAK;
            if (c != SWITCH && c != BREAK && c != GAP) {
                continue;
            }
            if (i > start) {
                Font f = font(cur);
                if (g != null) {
                    g.setFont(f);
                    g.setColor(COLORS[cur]);
                    g.drawSubstring(s, start, i - start, x, y, TOP_LEFT);
                }
                x += f.substringWidth(s, start, i - start);
            }
            if (c == SWITCH) {
                int t = cur;
                cur = other;
                other = t;
            } else if (c == GAP && i + 1 < to) {
                x += s.charAt(++i);
            }
            start = i + 1;
        }
        return x;
    }

    private static int width(int font, String s, int from, int to) {
        cur = font;
        other = ALT[font];
        return walk(null, s, from, to, 0, 0);
    }

    /** Index of the next ch in s[from, to) outside a gap code, or to. */
    private static int find(String s, char ch, int from, int to) {
        for (int i = from; i < to; i++) {
            char c = s.charAt(i);
            if (c == ch) {
                return i;
            }
            if (c == GAP) {
                i++;
            }
        }
        return to;
    }

    /**
     * Splits text at '|' and then at spaces so that each line fits widthPx. A line keeps the
     * space it was broken at when that still fits. Never returns null; null text gives one empty line.
     */
    public static String[] wrap(String text, int widthPx, int font) {
        Vector out = new Vector();
        if (text == null) {
            text = "";
        }
        font = clamp(font);
        int n = text.length();
        for (int p = 0; p <= n; ) {
            int end = find(text, BREAK, p, n);
            int ls = p;
            do {
                int cut = ls;
                int next = ls;
                for (int i = ls; i < end; ) {
                    int sp = find(text, ' ', i, end);
                    if (sp > ls && width(font, text, ls, sp) > widthPx) {
                        break;
                    }
                    cut = next = sp;
                    if (sp < end) {
                        next = sp + 1;
                        if (width(font, text, ls, next) <= widthPx) {
                            cut = next;
                        }
                    }
                    i = sp + 1;
                }
                if (next == ls && ls < end) {
                    // a single word wider than the line: break it between chars
                    cut = ls + (text.charAt(ls) == GAP && ls + 1 < end ? 2 : 1);
                    while (cut < end && width(font, text, ls, cut + 1) <= widthPx
                            && text.charAt(cut) != GAP) {
                        cut++;
                    }
                    next = cut;
                }
                out.addElement(text.substring(ls, cut));
                ls = next;
            } while (ls < end);
            p = end + 1;
        }
        String[] lines = new String[out.size()];
        out.copyInto(lines);
        return lines;
    }

    /**
     * Makes every line stand alone for paged menus: a '~' left open at the end of a line is
     * closed there and reopened at the start of the next one.
     */
    public static String[] formatLines(String[] lines) {
        if (lines == null) {
            return new String[0];
        }
        String[] out = new String[lines.length];
        boolean open = false;
        for (int i = 0; i < lines.length; i++) {
            String s = lines[i] == null ? "" : lines[i];
            boolean was = open;
            for (int j = find(s, SWITCH, 0, s.length()); j < s.length();
                    j = find(s, SWITCH, j + 1, s.length())) {
                open = !open;
            }
            if (was || open) {
                StringBuffer b = new StringBuffer();
                if (was) {
                    b.append(SWITCH);
                }
                b.append(s);
                if (open) {
                    b.append(SWITCH);
                }
                s = b.toString();
            }
            out[i] = s;
        }
        return out;
    }
}
