/*
 * Notepad MIDlet that keeps notes in the RecordStore "ashaword". Each record holds a title and a
 * body written with writeUTF, and a record titled "#settings" holds the auto-Polish flag as "1" or
 * "0". The list screen shows the note titles, and the parallel array ids maps each list index to
 * its record id. commandAction dispatches on the screen that raised a command. From the list it
 * opens, creates or deletes notes. From the AshaEdit editor it saves, converts, counts, exports,
 * switches the Polish mode or opens a title box or the phone's TextBox, and those two hand their
 * text back. curId is -1 for a note not yet stored and the record id once written, and Back sets
 * it to -2 so alerts return to the list.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * AshaWord - a small notepad MIDlet. Notes live in this app's own
 * RecordStore as title/text UTF records.
 *
 * The editor is drawn by the app (AshaEdit) instead of using the phone's
 * own text engine; the phone's TextBox is kept as a backup editor. A note
 * can also be saved to the memory card as a UTF-8 .txt file.
 */
public class AshaWord extends MIDlet implements CommandListener {

    /**
     * Same cap as the editor; also the requested size of the phone TextBox.
     */
    private static final int MAXTEXT = 6000;

    private Display display;
    private List list;
    private AshaEdit editor;
    private TextBox phoneBox, titleBox;
    /**
     * Record ids in list order, filled by refresh; empty when only the "+ New note" entry is
     * shown.
     */
    private int[] ids = new int[0];
    private Vector titles = new Vector();
    /**
     * -1 means a new note with no record yet; -2 is set by Back.
     */
    private int curId = -1;
    private String curTitle = "";
    /**
     * Auto-Polish mode, read from the settings record at start and written back when toggled.
     */
    private boolean polish = true;

    private Command cNew = new Command("New note", Command.SCREEN, 1);
    private Command cOpen = new Command("Open", Command.ITEM, 1);
    private Command cDelete = new Command("Delete", Command.ITEM, 3);
    private Command cHelp = new Command("Help", Command.HELP, 5);
    private Command cExit = new Command("Exit", Command.EXIT, 9);
    private Command cSave = new Command("Save", Command.OK, 1);
    private Command cBack = new Command("Back", Command.BACK, 2);
    private Command cTitle = new Command("Title", Command.SCREEN, 3);
    private Command cPl = new Command("Polish letters now", Command.SCREEN, 4);
    private Command cStats = new Command("Word count", Command.SCREEN, 5);
    private Command cExport = new Command("Save as .txt", Command.SCREEN, 6);
    private Command cPlOnOff = new Command("Auto Polish on/off",
        Command.SCREEN, 7);
    private Command cPhone = new Command("Phone editor (backup)",
        Command.SCREEN, 8);
    private Command cPhoneOk = new Command("Done", Command.OK, 1);
    private Command cTitleOk = new Command("OK", Command.OK, 1);

    protected void startApp() {
        // startApp can run again after a pause, so the screens are built only once while refresh
        // runs every time.
        if (display == null) {
            display = Display.getDisplay(this);
            list = new List("AshaWord", List.IMPLICIT);
            list.addCommand(cNew);
            list.addCommand(cOpen);
            list.addCommand(cDelete);
            list.addCommand(cHelp);
            list.addCommand(cExit);
            list.setSelectCommand(cOpen);
            list.setCommandListener(this);
            // Polish-letter mode is on by default - remember off switching.
            if (loadSetting().equals("0")) polish = false;
        }
        refresh();
        display.setCurrent(list);
    }

    protected void pauseApp() { }

    protected void destroyApp(boolean unconditional) { }

    // ---------------------------------------------------------------
    // Storage: one RecordStore, each record = title UTF, text UTF.
    // The record named "#settings" is never shown in the list.
    // ---------------------------------------------------------------

    private RecordStore open() throws Exception {
        // Opened with create set, so the store is made on first use; every caller closes it.
        return RecordStore.openRecordStore("ashaword", true);
    }

    /**
     * Rebuilds the list from the store. At most 64 notes are listed; the settings record is
     * skipped and does not count toward the 64. After a storage error the list still shows what
     * was read before it.
     */
    private void refresh() {
        list.deleteAll();
        titles.removeAllElements();
        int[] found = new int[64];
        int count = 0;
        try {
            RecordStore rs = open();
            RecordEnumeration en = rs.enumerateRecords(null, null, false);
            while (en.hasNextElement() && count < found.length) {
                int id = en.nextRecordId();
                DataInputStream in = new DataInputStream(new
                    ByteArrayInputStream(rs.getRecord(id)));
                String title = in.readUTF();
                if (title.equals("#settings")) continue;
                found[count] = id;
                count++;
                titles.addElement(title);
            }
            en.destroy();
            rs.closeRecordStore();
        } catch (Exception e) {
            show("Storage error", e.toString());
        }
        // Copies the found ids into an array of exact length so ids.length equals the number of
        // notes shown.
        ids = new int[count];
        for (int i = 0; i < count; i++) {
            ids[i] = found[i];
            String t = (String) titles.elementAt(i);
            if (t.length() == 0) t = "(untitled)";
            list.append(t, null);
        }
        // A placeholder entry; with ids empty, opening it starts a new note.
        if (count == 0) list.append("+ New note", null);
    }

    /**
     * Returns {title, body} of the record.
     */
    private String[] read(int id) {
        // If the read fails, null is returned.
        String[] out = { "", "" };
        try {
            RecordStore rs = open();
            DataInputStream in = new DataInputStream(new
                ByteArrayInputStream(rs.getRecord(id)));
            out[0] = in.readUTF();
            out[1] = in.readUTF();
            rs.closeRecordStore();
        } catch (Exception e) {
            show("Storage error", e.toString());
            out = null;
        }
        return out;
    }

    /**
     * A negative id adds a new record and returns its id; otherwise the record is overwritten. On
     * failure an alert is shown and the old id comes back, so an unsaved note keeps curId -1.
     */
    private int write(int id, String title, String body) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bo);
            out.writeUTF(title);
            out.writeUTF(body);
            byte[] data = bo.toByteArray();
            RecordStore rs = open();
            int newId = id;
            if (id < 0) newId = rs.addRecord(data, 0, data.length);
            else rs.setRecord(id, data, 0, data.length);
            rs.closeRecordStore();
            return newId;
        } catch (Exception e) {
            show("Could not save", e.toString());
            return id;
        }
    }

    private void remove(int id) {
        try {
            RecordStore rs = open();
            rs.deleteRecord(id);
            rs.closeRecordStore();
        } catch (Exception e) {
            show("Could not delete", e.toString());
        }
    }

    /**
     * Scans every record and returns the id of the last one titled "#settings", or -1 if none is
     * found or the scan fails.
     */
    private int settingsId() {
        int found = -1;
        try {
            RecordStore rs = open();
            RecordEnumeration en = rs.enumerateRecords(null, null, false);
            while (en.hasNextElement()) {
                int id = en.nextRecordId();
                DataInputStream in = new DataInputStream(new
                    ByteArrayInputStream(rs.getRecord(id)));
                if (in.readUTF().equals("#settings")) found = id;
            }
            en.destroy();
            rs.closeRecordStore();
        } catch (Exception e) {
            found = -1;
        }
        return found;
    }

    private String loadSetting() {
        int id = settingsId();
        // No settings record yet, or one that can't be read, means the default "on".
        if (id < 0) return "1";
        // The flag is stored as the record's body.
        String[] r = read(id);
        return r == null ? "1" : r[1];
    }

    private void saveSetting() {
        // With no settings record the id is -1, so write adds one; later calls overwrite it.
        write(settingsId(), "#settings", polish ? "1" : "0");
    }

    // ---------------------------------------------------------------
    // Text logic
    // ---------------------------------------------------------------

    /** Convert a/ c/ e/ l/ n/ o/ s/ z/ x/ (either case) to Polish letters. */
    static String toPolish(String s) {
        // Walks the text and replaces a letter plus '/' with the Polish letter, consuming both
        // characters. Example: "za/" gives "zą", and "a//" gives "ą/". A pair inside a link is
        // kept.
        String from = "acelnoszxACELNOSZX",
            to = "\u0105\u0107\u0119\u0142\u0144\u00f3\u015b\u017c\u017a"
               + "\u0104\u0106\u0118\u0141\u0143\u00d3\u015a\u017b\u0179";
        StringBuffer sb = new StringBuffer();
        int i = 0, n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            int p = from.indexOf(c);
            if (p >= 0 && i + 1 < n && s.charAt(i + 1) == '/' &&
                !inLink(s, i)) {
                sb.append(to.charAt(p));
                i += 2;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    /** True when the word around idx contains "://" or starts with "www.",
        so letter/ pairs inside addresses stay unchanged. */
    static boolean inLink(String s, int idx) {
        int a = idx, b = idx;
        for (; a > 0; a--) {
            char c = s.charAt(a - 1);
            if (c == ' ' || c == '\n') break;
        }
        for (; b < s.length(); b++) {
            char c = s.charAt(b);
            if (c == ' ' || c == '\n') break;
        }
        String w = s.substring(a, b).toLowerCase();
        return w.indexOf("://") >= 0 || w.startsWith("www.");
    }

    /**
     * Counts each change from whitespace to non-whitespace. space starts true, so a leading word
     * counts: " ab  c\n" gives 2, and empty text gives 0.
     */
    static int countWords(String s) {
        int count = 0, i = 0, n = s.length();
        boolean space = true;
        while (i < n) {
            char c = s.charAt(i);
            boolean sp = c == ' ' || c == '\n' || c == '\r' || c == '\t';
            if (!sp && space) count++;
            space = sp;
            i++;
        }
        return count;
    }

    // ---------------------------------------------------------------
    // Screens
    // ---------------------------------------------------------------

    private void show(String title, String text) {
        Alert a = new Alert(title, text, null, AlertType.INFO);
        // The alert stays until the user dismisses it.
        a.setTimeout(Alert.FOREVER);
        Displayable back = list;
        // While a note is open, the alert returns to its editor; after Back (curId -2) to the
        // list.
        if (editor != null && curId != -2) back = editor;
        display.setCurrent(a, back);
    }

    /**
     * Builds a fresh editor each time. A negative id starts an empty untitled note.
     */
    private void openEditor(int id) {
        String body = "";
        curTitle = "";
        if (id >= 0) {
            String[] r = read(id);
            // A note that can't be read stays closed, so no save can blank its record.
            if (r == null) return;
            curTitle = r[0];
            body = r[1];
        }
        // curId changes only after a successful read, so a failed open leaves the previous state
        // alone.
        curId = id;
        String heading = "New note";
        if (curTitle.length() > 0) heading = curTitle;
        editor = new AshaEdit();
        editor.setTitle(heading);
        // autoPl is set before the text is loaded so the first paint shows the right mode.
        editor.autoPl = polish;
        editor.setString(body);
        editor.addCommand(cSave);
        editor.addCommand(cBack);
        editor.addCommand(cTitle);
        editor.addCommand(cPl);
        editor.addCommand(cStats);
        editor.addCommand(cExport);
        editor.addCommand(cPlOnOff);
        editor.addCommand(cPhone);
        editor.setCommandListener(this);
        display.setCurrent(editor);
    }

    /**
     * First line of the trimmed body, cut to 24 characters, or "Note" if nothing is left. Example:
     * "  Shopping list\nmilk" gives "Shopping list".
     */
    private String autoTitle(String body) {
        String t = body.trim();
        int nl = t.indexOf('\n');
        if (nl >= 0) t = t.substring(0, nl);
        if (t.length() > 24) t = t.substring(0, 24);
        if (t.length() == 0) t = "Note";
        return t;
    }

    private void save() {
        String body = editor.getString();
        // Converted text is put back into the editor so screen and store match; this moves the
        // cursor to the end.
        if (polish) {
            body = toPolish(body);
            editor.setString(body);
        }
        if (curTitle.length() == 0) curTitle = autoTitle(body);
        // The first save of a new note returns its record id, so later saves overwrite that
        // record.
        curId = write(curId, curTitle, body);
        editor.setTitle(curTitle);
    }

    /** Save a copy on the memory card as a UTF-8 .txt file. */
    private void export() {
        // Saves first so the card copy matches the stored note and curTitle is not empty.
        save();
        // Uses the memory card folder, else the photos folder; without either there is no file
        // access.
        String root = System.getProperty("fileconn.dir.memorycard");
        if (root == null) root = System.getProperty("fileconn.dir.photos");
        if (root == null) {
            show("Save as .txt", "This phone has no file access.");
            return;
        }
        // Keeps ASCII letters and digits and writes '_' for anything else, up to 24 characters.
        // Example: "Zakupy ą!" gives "Zakupy___".
        StringBuffer safe = new StringBuffer();
        for (int i = 0; i < curTitle.length() && safe.length() < 24; i++) {
            char c = curTitle.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') ||
                (c >= '0' && c <= '9')) safe.append(c);
            else safe.append('_');
        }
        String url = root + "AshaWord_" + safe.toString() + ".txt";
        FileConnection fc = null;
        OutputStream out = null;
        try {
            fc = (FileConnection) Connector.open(url,
                Connector.READ_WRITE);
            // An existing file is emptied first so longer old content does not remain.
            if (!fc.exists()) fc.create();
            else fc.truncate(0);
            out = fc.openOutputStream();
            // File layout: the title, a blank line with CRLF breaks, then the body, encoded as
            // UTF-8.
            out.write((curTitle + "\r\n\r\n" + editor.getString())
                .getBytes("UTF-8"));
            out.close();
            fc.close();
            show("Saved", url);
        } catch (Exception e) {
            // What was opened is closed on failure too.
            try {
                if (out != null) out.close();
            } catch (Exception x) { }
            try {
                if (fc != null) fc.close();
            } catch (Exception x) { }
            show("Could not save the file", e.toString());
        }
    }

    public void commandAction(Command c, Displayable d) {
        // Commands are routed by the screen that raised them.
        if (d == list) {
            int i = list.getSelectedIndex();
            if (c == cExit) {
                notifyDestroyed();
            } else if (c == cNew || ((c == cOpen || c == List.SELECT_COMMAND)
                && ids.length == 0)) {
                // New note, or Open while only the "+ New note" placeholder is listed.
                openEditor(-1);
            } else if (c == cHelp) {
                show("AshaWord", "Polish letters: type the letter, then / "
                    + "and it turns into \u0105 \u0107 \u0119 \u0142 "
                    + "\u0144 \u00f3 \u015b \u017c \u017a (a/=\u0105 "
                    + "c/=\u0107 e/=\u0119 l/=\u0142 n/=\u0144 o/=\u00f3 "
                    + "s/=\u015b z/=\u017c x/=\u017a). The editor is drawn "
                    + "by the app, so the phone never changes your words. "
                    + "If typing does not work, use Options - Phone editor. "
                    + "Notes stay in the phone.");
            } else if (i >= 0 && i < ids.length) {
                // The index check above keeps Open and Delete from acting on the placeholder.
                if (c == cOpen || c == List.SELECT_COMMAND) {
                    openEditor(ids[i]);
                } else if (c == cDelete) {
                    // The record is deleted and the list rebuilt, so ids matches the list again.
                    remove(ids[i]);
                    refresh();
                }
            }
        } else if (d == editor) {
            // Saves, then reports the title and the word count of the saved text.
            if (c == cSave) {
                save();
                show("Saved", curTitle + " (" +
                    countWords(editor.getString()) + " words)");
            } else if (c == cBack) {
                // Saves, then marks no note as open so later alerts return to the list, and
                // refreshes to show any new title.
                save();
                curId = -2;
                refresh();
                display.setCurrent(list);
            } else if (c == cPl) {
                // Converts the whole note now, whether or not auto Polish is on.
                editor.setString(toPolish(editor.getString()));
            } else if (c == cStats) {
                String s = editor.getString();
                show("Word count", countWords(s) + " words, "
                    + s.length() + " characters");
            } else if (c == cExport) {
                export();
            } else if (c == cPlOnOff) {
                // setString repaints the status bar with the new mode, and saveSetting keeps the
                // choice for the next start.
                polish = !polish;
                editor.autoPl = polish;
                editor.setString(editor.getString());
                saveSetting();
                show("Auto Polish letters", polish
                    ? "ON - a/ becomes \u0105 when you save"
                    : "OFF");
            } else if (c == cPhone) {
                // The device may grant a smaller maximum than MAXTEXT, so the text is cut to
                // getMaxSize before it is set.
                phoneBox = new TextBox("Phone editor", "", MAXTEXT,
                    TextField.NON_PREDICTIVE);
                String s = editor.getString();
                if (s.length() > phoneBox.getMaxSize())
                    s = s.substring(0, phoneBox.getMaxSize());
                phoneBox.setString(s);
                phoneBox.addCommand(cPhoneOk);
                phoneBox.setCommandListener(this);
                display.setCurrent(phoneBox);
            } else if (c == cTitle) {
                // Title box limited to 40 characters; Back on it leaves the title unchanged.
                titleBox = new TextBox("Title", curTitle, 40,
                    TextField.NON_PREDICTIVE);
                titleBox.addCommand(cTitleOk);
                titleBox.addCommand(cBack);
                titleBox.setCommandListener(this);
                display.setCurrent(titleBox);
            }
        } else if (d == phoneBox) {
            // Done copies the phone editor's text back into the canvas editor.
            editor.setString(phoneBox.getString());
            display.setCurrent(editor);
        } else if (d == titleBox) {
            // The trimmed title is converted if auto Polish is on and saved at once. An empty
            // title gets one from autoTitle in save.
            if (c == cTitleOk) {
                String t = titleBox.getString().trim();
                if (polish) t = toPolish(t);
                curTitle = t;
                save();
            }
            display.setCurrent(editor);
        }
    }
}
