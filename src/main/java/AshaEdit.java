/*
 * A Canvas text editor that keeps the whole note as one String with an insertion cursor. Key
 * events go through handle, which inserts a character, erases one or moves the cursor, then
 * repaints. When autoPl is set, a '/' typed after a letter turns that letter into its Polish form.
 * Each edit sets dirty. On the next paint, layout rebuilds the word-wrapped lineStarts, but only
 * when the text or the width has changed. Paint then scrolls top so the cursor's line is visible,
 * and draws the lines, the cursor bar and a status bar. Vertical moves keep a remembered pixel
 * column, wantX, which every edit and every horizontal move resets.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The note editor of AshaWord, drawn by the app on a Canvas. The whole
 * note is one character string.
 *
 * Typed characters are inserted at the cursor; a letter followed by '/'
 * becomes the matching Polish letter while auto Polish is on.
 *
 * Editing is deliberately small:
 *   type to insert at the cursor, Backspace/Delete to erase, arrows to
 *   move, Enter or fire for a new line, menu - commands.
 */
public class AshaEdit extends Canvas {

    /**
     * Cap on note length: setString truncates to it and insert drops characters past it.
     */
    static final int MAXTEXT = 6000;
    /**
     * Parallel tables: the character at index i of PL_FROM is replaced by the character at index i
     * of PL_TO. Both hold 18 characters.
     */
    private static final String PL_FROM = "acelnoszxACELNOSZX";
    private static final String PL_TO   =
        "\u0105\u0107\u0119\u0142\u0144\u00f3\u015b\u017c\u017a" +
        "\u0104\u0106\u0118\u0141\u0143\u00d3\u015a\u017b\u0179";

    private String text = "";
    private int cur = 0;            // cursor: 0..text.length()
    private int top = 0;            // first visible line
    /**
     * -1 means no column is remembered, so the next vertical move measures the cursor's own x.
     */
    private int wantX = -1;         // sticky column for up/down
    /**
     * Index of the first character of each display line. Only entries 0..lineCount-1 are valid,
     * and addLine grows the array as needed.
     */
    private int[] lineStarts = new int[64];
    private int lineCount = 1;
    /**
     * Width used by the last layout; together with dirty it decides whether layout can be skipped.
     */
    private int laidOutWidth = -1;
    private boolean dirty = true;
    private Font font, small;

    boolean autoPl = true;          // set by AshaWord

    public AshaEdit() {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
            Font.SIZE_MEDIUM);
        small = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
            Font.SIZE_SMALL);
    }

    public String getString() { return text; }

    /**
     * A null string becomes empty and longer text is cut to MAXTEXT. The cursor goes to the end,
     * so callers that reload text also move the cursor.
     */
    public void setString(String s) {
        if (s == null) s = "";
        if (s.length() > MAXTEXT) s = s.substring(0, MAXTEXT);
        text = s;
        cur = text.length();
        dirty = true;
        wantX = -1;
        repaint();
    }

    // ---------------------------------------------------------------
    // Word wrap: break after the last space that fits, else by letter.
    // ---------------------------------------------------------------

    private void addLine(int pos) {
        // When the array is full it is copied into one twice as long, for example 64 to 128, so
        // lineCount can keep growing.
        if (lineCount >= lineStarts.length) {
            int[] na = new int[lineStarts.length * 2];
            for (int i = 0; i < lineStarts.length; i++) na[i] = lineStarts[i];
            lineStarts = na;
        }
        lineStarts[lineCount] = pos;
        lineCount++;
    }

    /**
     * Breaks lines to fit the canvas width less 8 pixels, which leaves the 4-pixel margin that
     * paint draws from. Example: if only "ab c" fits, overflow is detected at 'd'. The last space
     * is at 2, so the new line starts at 3 and i rewinds there to measure "cd" again.
     */
    private void layout() {
        int width = getWidth() - 8;
        // Nothing changed since the last layout, so lineStarts is still correct.
        if (!dirty && width == laidOutWidth) return;
        laidOutWidth = width;
        dirty = false;
        lineCount = 0;
        int n = text.length();
        int lstart = 0, i = 0, lineW = 0, lastSpace = -1;
        addLine(0);
        while (i < n) {
            char c = text.charAt(i);
            // A newline ends the line and the next starts after it; a trailing newline gives an
            // empty last line starting at text.length().
            if (c == '\n') {                // hard break
                i++;
                lstart = i;
                addLine(lstart);
                lineW = 0; lastSpace = -1;
                continue;
            }
            int cw = font.charWidth(c);
            // The i > lstart test keeps at least one character on every line, so a character wider
            // than the line cannot loop forever.
            if (lineW + cw > width && i > lstart) {   // soft break
                // A space at lstart itself is not used as a break point. With no usable space, the
                // word is split just before the overflowing character.
                int brk = (lastSpace > lstart) ? lastSpace + 1 : i;
                lstart = brk;
                addLine(lstart);
                i = brk;
                lineW = 0; lastSpace = -1;
                continue;
            }
            if (c == ' ') lastSpace = i;
            lineW += cw;
            i++;
        }
    }

    /**
     * The next line's start, less its newline if it has one. Soft-wrapped lines keep their
     * trailing space, and the last line ends at the text length.
     */
    private int lineEnd(int line) {         // exclusive, without the '\n'
        int e = text.length();
        if (line + 1 < lineCount) {
            e = lineStarts[line + 1];
            if (e > 0 && text.charAt(e - 1) == '\n') e--;
        }
        return e;
    }

    /**
     * Linear scan for the last line whose start is at or before the position. A position equal to
     * a wrap point belongs to the later line.
     */
    private int lineOf(int position) {
        int line = 0;
        for (int i = 0; i < lineCount; i++)
            if (lineStarts[i] <= position) line = i;
        return line;
    }

    /**
     * Pixel width of the text between the line start and the position, i.e. the cursor's x before
     * the margin.
     */
    private int xOf(int position) {
        int line = lineOf(position);
        return font.substringWidth(text, lineStarts[line],
            position - lineStarts[line]);
    }

    /**
     * Advances while x lies past the midpoint of the next character. Example with 6-pixel
     * characters and x = 8: at p = 1 the test is 6 + 3 >= 8, so it returns 1. A column beyond the
     * line gives its end.
     */
    private int posAt(int line, int x) {    // nearest character boundary
        int ls = lineStarts[line];
        int le = lineEnd(line);
        int p = ls;
        while (p < le) {
            int cw = font.charWidth(text.charAt(p));
            int before = font.substringWidth(text, ls, p - ls);
            if (before + cw / 2 >= x) break;
            p++;
        }
        return p;
    }

    private int visibleLines() {
        // The status bar takes the small font's height plus 4, and each text line takes font
        // height plus 1. The result is never below 1.
        int avail = getHeight() - (small.getHeight() + 4);
        int n = avail / (font.getHeight() + 1);
        return (n < 1) ? 1 : n;
    }

    // ---------------------------------------------------------------
    // Painting: text, cursor and status bar.
    // ---------------------------------------------------------------

    protected void paint(Graphics g) {
        int W = getWidth(), H = getHeight();
        g.setColor(0xffffff);
        g.fillRect(0, 0, W, H);
        // The layout must be current before lineOf and lineEnd read lineStarts.
        layout();
        int lh = font.getHeight() + 1;
        int vis = visibleLines();

        // Scrolls the least needed so that the cursor's line falls within the visible lines.
        int curLine = lineOf(cur);
        if (curLine < top) top = curLine;
        if (curLine >= top + vis) top = curLine - vis + 1;
        if (top < 0) top = 0;

        g.setFont(font);
        // The hint is drawn in grey, and only while the note is empty.
        if (text.length() == 0) {           // empty note: show the help
            g.setColor(0x999999);
            g.drawString("Type with the keyboard", 4, 2, Graphics.TOP |
                Graphics.LEFT);
            g.drawString("a/ = \u0105  c/ = \u0107  e/ = \u0119",
                4, 2 + lh, Graphics.TOP | Graphics.LEFT);
            g.drawString("l/ = \u0142  n/ = \u0144  o/ = \u00f3",
                4, 2 + lh * 2, Graphics.TOP | Graphics.LEFT);
            g.drawString("s/ = \u015b  z/ = \u017c  x/ = \u017a",
                4, 2 + lh * 3, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0x000000);
        for (int i = 0; i < vis; i++) {
            int line = top + i;
            if (line >= lineCount) break;
            int le = lineEnd(line);
            // Empty lines are skipped; their height still counts in the loop.
            if (le > lineStarts[line])
                g.drawString(text.substring(lineStarts[line], le), 4,
                    2 + i * lh, Graphics.TOP | Graphics.LEFT);
        }

        // 4-pixel margin plus the cursor's offset within its line; y comes from its row relative
        // to top.
        int cx = 4 + xOf(cur);              // the cursor: a thin bar
        int cy = 2 + (curLine - top) * lh;
        g.setColor(0x0066cc);
        g.fillRect(cx, cy, 2, font.getHeight());

        // status bar
        int sy = H - small.getHeight() - 3;
        // The grey band runs from just above sy to the bottom of the screen.
        g.setColor(0xdddddd);
        g.fillRect(0, sy - 1, W, H - sy + 1);
        g.setColor(0x333333);
        g.setFont(small);
        // Line number shown 1-based, then the total wrapped line count, character count and the
        // autoPl state.
        g.drawString("Ln " + (curLine + 1) + "/" + lineCount
            + "   " + text.length() + " ch"
            + "   Polish " + (autoPl ? "on" : "off"),
            4, sy + 1, Graphics.TOP | Graphics.LEFT);
    }

    // ---------------------------------------------------------------
    // Editing
    // ---------------------------------------------------------------

    private void insert(char c) {
        // At MAXTEXT the character is silently ignored.
        if (text.length() >= MAXTEXT) return;
        text = text.substring(0, cur) + c + text.substring(cur);
        cur++;
        dirty = true;
        wantX = -1;
    }

    private void typeChar(char c) {
        // A '/' after a PL_FROM letter that is not inside a link replaces that letter without
        // growing the text. Example: "za" with the cursor at 2 becomes "zą" and the cursor stays
        // at 2. Otherwise the '/' is inserted as typed.
        if (c == '/' && autoPl && cur > 0) {
            int i = PL_FROM.indexOf(text.charAt(cur - 1));
            if (i >= 0 && !AshaWord.inLink(text, cur - 1)) {
                text = text.substring(0, cur - 1)
                    + PL_TO.charAt(i) + text.substring(cur);
                dirty = true;
                wantX = -1;
                return;
            }
        }
        insert(c);
    }

    private void backspace() {
        // Nothing to erase at the start of the text.
        if (cur == 0) return;
        text = text.substring(0, cur - 1) + text.substring(cur);
        cur--;
        dirty = true;
        wantX = -1;
    }

    private void moveV(int dir) {
        // Key handling can run before the next paint, so lineStarts is rebuilt first.
        layout();
        int line = lineOf(cur) + dir;
        // On the first or last line the cursor stays put.
        if (line < 0 || line >= lineCount) return;
        // The column is taken only on the first vertical move, so passing through a short line
        // returns to the original column.
        if (wantX < 0) wantX = xOf(cur);
        cur = posAt(line, wantX);
    }

    protected void keyPressed(int keyCode) { handle(keyCode); }
    protected void keyRepeated(int keyCode) { handle(keyCode); }

    private void handle(int keyCode) {
        // Codes from 0x20 up, but 127 (Delete), are taken as the Unicode character typed.
        // Negative codes are device keys.
        if (keyCode >= 0x20 && keyCode < 0xFFFF && keyCode != 127) { // typed characters
            typeChar((char) keyCode);
        } else if (keyCode == -8 || keyCode == 8 || keyCode == 127) {
            backspace();
        } else if (keyCode == 10 || keyCode == 13 || keyCode == -5) {
            insert('\n');                               // Enter / fire
        } else if (keyCode == -1) {                     // key up
            moveV(-1);
        } else if (keyCode == -2) {                     // key down
            moveV(1);
        } else if (keyCode == -3) {                     // key left
            if (cur > 0) cur--;
            wantX = -1;
        } else if (keyCode == -4) {                     // key right
            if (cur < text.length()) cur++;
            wantX = -1;
        } else {
            int action = 0;
            // getGameAction may throw for an unknown code. The action then stays 0, which matches
            // none of the tests below, so the key is ignored.
            try { action = getGameAction(keyCode); } catch (Exception e) { }
            if (action == Canvas.UP)          moveV(-1);
            else if (action == Canvas.DOWN)   moveV(1);
            else if (action == Canvas.LEFT) { if (cur > 0) cur--; wantX = -1; }
            else if (action == Canvas.RIGHT){ if (cur < text.length()) cur++;
                                              wantX = -1; }
            else if (action == Canvas.FIRE)   insert('\n');
            else return;                                // unknown key: no repaint
        }
        // Every handled key repaints, which also runs layout and scrolling.
        repaint();
    }

    protected void sizeChanged(int w, int h) {
        // Forces the next layout; layout also compares widths itself.
        dirty = true;
    }
}
