/*
 * Runs AshaWord inside a headless MicroEmulator and checks its screens, its stored records and its
 * exported file. restart() launches the emulator once, or re-initialises the MIDlet on later runs,
 * and waits for the new instance to show a screen. It then refreshes the shared static midlet and
 * display that every helper reads. The helpers post work to the emulator's event thread with
 * callSerially and block in settle() until it is done, so each assertion sees the finished result.
 * Tests then inspect the current Displayable, the strings the editor paints, or the raw "ashaword"
 * records.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * AshaWord run as the phone runs it: started by MicroEmulator (headless,
 * RecordStore in memory) and driven through the emulator's DisplayAccess
 * with commands and key presses. Each test starts the MIDlet again over an
 * empty store.
 */
public class AshaWordTest {

    /**
     * Set once the emulator thread is launched; later restarts reuse that emulator through
     * initMIDlet.
     */
    static boolean started;
    /**
     * Replaced on every restart; the helpers read it and the display below, so they point at the
     * latest instance.
     */
    static AshaWord midlet;
    static Display display;

    @Before
    public void startOnEmptyStore() throws Exception {
        // On the very first run no emulator exists yet, so there is no store to clear; later, a
        // test that never saved a note leaves no store, which is why the not-found exception is
        // ignored.
        if (started) {
            try { RecordStore.deleteRecordStore("ashaword"); }
            catch (RecordStoreNotFoundException e) { }
        }
        restart();
    }

    /** Starts the emulator the first time, later a new AshaWord in it. */
    static void restart() throws Exception {
        // Remembering the running instance lets the loop below wait for a different one rather
        // than accept the MIDlet being replaced.
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        if (!started) {
            started = true;
            // Started on its own thread so this method can keep polling; the arguments ask for
            // in-memory RMS, the emulator's file-system connector, the system class loader and the
            // AshaWord class.
            new Thread(() -> Headless.main(new String[] { "--rms", "memory",
                "--impl", "org.microemu.cldc.file.FileSystem",
                "--appclassloader", "system", "AshaWord" })).start();
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        // Ten-second deadline for the startup loop; the assertTrue inside fails the test once it
        // passes.
        long end = System.currentTimeMillis() + 10000;
        // Display.getDisplay is asked only once the MIDlet has made its own.
        MIDlet m = null;
        MIDletAccess a = null;
        // Keeps waiting until the current MIDlet is new, is an AshaWord, and its DisplayAccess
        // exists and already holds a current screen.
        while (m == old || a == null || a.getDisplayAccess() == null
            || a.getDisplayAccess().getCurrent() == null) {
            assertTrue("AshaWord did not start", System.currentTimeMillis() < end);
            Thread.sleep(10);
            m = MIDletBridge.getCurrentMIDlet();
            // Only an AshaWord instance is asked for its access; anything else yields null and
            // keeps the loop going.
            a = m instanceof AshaWord ? MIDletBridge.getMIDletAccess(m) : null;
        }
        midlet = (AshaWord) m;
        display = Display.getDisplay(midlet);
        // Lets events queued during startup finish before a test looks at the screen.
        settle();
    }

    // ---------------------------------------------------------------
    // The phone's hands: commands, keys, and what the screen holds.
    // ---------------------------------------------------------------

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Waits until the emulator's event thread has done all it was given. */
    static void settle() throws Exception {
        // Two round trips: work that the first queued callback itself posts, such as repaints or
        // further serial calls, is completed by the time the second one runs.
        for (int i = 0; i < 2; i++) {
            CountDownLatch done = new CountDownLatch(1);
            display.callSerially(done::countDown);
            // Each round trip may take ten seconds; a stuck event thread fails the test here
            // instead of hanging it.
            assertTrue(done.await(10, TimeUnit.SECONDS));
        }
    }

    /** Runs r on the emulator's event thread, between its paints. */
    static void onPhone(Runnable r) throws Exception {
        // Running r on the event thread keeps it from racing the MIDlet's own event handling and
        // painting.
        display.callSerially(r);
        settle();
    }

    /** Picks a command of the shown screen, as a soft key or menu does. */
    static void pick(String label) throws Exception {
        // The screen is captured before the command runs, so the command is delivered to the
        // screen that offered it even if the action changes the current screen.
        Displayable d = display.getCurrent();
        // These are the CommandUI wrappers the emulator shows as soft keys or menu items for the
        // current screen.
        Vector cmds = access().getCurrentUI().getCommandsUI();
        for (int i = 0; i < cmds.size(); i++) {
            Command c = ((CommandUI) cmds.elementAt(i)).getCommand();
            // Labels are matched exactly and the first match wins.
            if (!c.getLabel().equals(label)) continue;
            // Exit ends the MIDlet and its event thread with it.
            if (c.getCommandType() == Command.EXIT) access().commandAction(c, d);
            else onPhone(() -> access().commandAction(c, d));
            return;
        }
        // Reached only when no command on the current screen has the label.
        fail("no command " + label + " on " + d);
    }

    /**
     * Sends the alert's own dismiss command, as pressing its key would; alert() first asserts an
     * Alert is showing.
     */
    static void dismiss() throws Exception {
        Alert a = alert();
        onPhone(() -> access().commandAction(Alert.DISMISS_COMMAND, a));
    }

    /** Puts text in the editor as the phone editor's Done does. */
    static void setText(String s) throws Exception {
        // Sets the editor's string directly on the event thread, bypassing the key handling that
        // type() goes through.
        AshaEdit e = editor();
        onPhone(() -> e.setString(s));
    }

    /**
     * Codes go to keyPressed in order; the negative codes are the emulator's non-character keys,
     * and a single settle follows the last one.
     */
    static void keys(int... codes) throws Exception {
        for (int i = 0; i < codes.length; i++) access().keyPressed(codes[i]);
        settle();
    }

    /**
     * Each character is sent as its own key code, so '\n' arrives as 10, the same as keys(10).
     */
    static void type(String s) throws Exception {
        for (int i = 0; i < s.length(); i++) access().keyPressed(s.charAt(i));
        settle();
    }

    static Alert alert() {
        assertTrue("no alert", display.getCurrent() instanceof Alert);
        return (Alert) display.getCurrent();
    }

    static List list() {
        assertTrue("not the list", display.getCurrent() instanceof List);
        return (List) display.getCurrent();
    }

    static AshaEdit editor() {
        assertTrue("not the editor", display.getCurrent() instanceof AshaEdit);
        return (AshaEdit) display.getCurrent();
    }

    /** The strings the editor draws: its lines, then the status bar. */
    static Vector screen() throws Exception {
        // Only drawString is recorded, in call order; colour, font and fill calls do nothing, so
        // the vector holds each text line and finally the status bar.
        Vector drawn = new Vector();
        AshaEdit e = editor();
        onPhone(() -> e.paint(new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                drawn.addElement(s);
            }
            public void setColor(int rgb) { }
            public void setFont(Font f) { }
            public void fillRect(int x, int y, int w, int h) { }
        }));
        return drawn;
    }

    /** Every record in the store as "title|text". */
    static Vector stored() throws Exception {
        Vector out = new Vector();
        // Opened with create so a store that does not yet exist reads as empty; the enumeration
        // has no comparator, so record order is not fixed.
        RecordStore rs = RecordStore.openRecordStore("ashaword", true);
        RecordEnumeration en = rs.enumerateRecords(null, null, false);
        while (en.hasNextElement()) {
            DataInputStream in = new DataInputStream(
                new ByteArrayInputStream(en.nextRecord()));
            // Each record is read as two writeUTF strings, title first; a record lacking the
            // second string throws here.
            out.addElement(in.readUTF() + "|" + in.readUTF());
        }
        rs.closeRecordStore();
        return out;
    }

    /**
     * Goes through key presses, so text typed here passes through the editor's live key handling.
     */
    static void newNote(String text) throws Exception {
        pick("New note");
        type(text);
    }

    // ---------------------------------------------------------------
    // One test a job
    // ---------------------------------------------------------------

    @Test
    public void startListsOnlyNewNoteRowAndOpensEditor() throws Exception {
        // With an empty store the list holds only the row that creates a note.
        assertEquals(1, list().size());
        assertEquals("+ New note", list().getString(0));
        pick("New note");
        assertEquals("New note", editor().getTitle());
        // Restarting without saving must still leave Open on that row leading to a fresh note.
        restart();
        pick("Open");
        assertEquals("New note", editor().getTitle());
    }

    @Test
    public void typingEditsAtTheCursor() throws Exception {
        newNote("ab");
        keys(-3);
        type("x");
        assertEquals("axb", editor().getString());
        keys(8);
        assertEquals("ab", editor().getString());
        keys(127);
        assertEquals("b", editor().getString());
        keys(-4);
        type("a/ http://a/");
        assertEquals("b\u0105 http://a/", editor().getString());
        keys(10, -5);
        assertEquals("b\u0105 http://a/\n\n", editor().getString());

        setText("");
        type("abcd\nx\nab");
        // Two ups from the end of "ab" (column 2) cross the one-letter line and land at column 2
        // of "abcd", so the column is remembered; two downs return to the end.
        keys(-1, -1);
        type("Z");
        keys(-2, -2);
        type("Y");
        assertEquals("abZcd\nx\nabY", editor().getString());

        StringBuffer full = new StringBuffer();
        // One below the limit, so of "yz" only 'y' fits and the length stops at MAXTEXT.
        for (int i = 0; i < AshaEdit.MAXTEXT - 1; i++) full.append('w');
        setText(full.toString());
        type("yz");
        assertEquals(AshaEdit.MAXTEXT, editor().getString().length());
        assertTrue(editor().getString().endsWith("wy"));
    }

    @Test
    public void saveStoresNoteTitledByFirstLine() throws Exception {
        pick("New note");
        // The leading spaces survive in the text but not in the title, and the stored text shows
        // "mle/ko" converted to "mlęko" on save.
        setText("  Zakupy\nmle/ko");
        pick("Save");
        assertEquals("Zakupy (2 words)", alert().getString());
        assertEquals("[Zakupy|  Zakupy\nml\u0119ko]", stored().toString());
        dismiss();
        pick("Back");
        // A first line of only spaces gives the fallback title "Note".
        newNote("  ");
        pick("Save");
        assertTrue(stored().contains("Note|  "));
    }

    @Test
    public void backListsNoteAndOpenBringsItBack() throws Exception {
        newNote("Milk\nbread");
        pick("Back");
        assertEquals(1, list().size());
        assertEquals("Milk", list().getString(0));
        pick("Open");
        assertEquals("Milk", editor().getTitle());
        assertEquals("Milk\nbread", editor().getString());

        // A record that can't be read (a title and no text) is not opened.
        RecordStore rs = RecordStore.openRecordStore("ashaword", true);
        // The list still shows "X", so listing reads only the title; opening is what fails.
        int id = rs.addRecord(new byte[] { 0, 1, 'X' }, 0, 3);
        pick("Back");
        // Row order follows record order, which is not fixed, so the row is found by its label.
        int row = list().getString(0).equals("X") ? 0 : 1;
        List l = list();
        onPhone(() -> l.setSelectedIndex(row, true));
        pick("Open");
        assertEquals("Storage error", alert().getTitle());
        dismiss();
        assertEquals("X", list().getString(row));
        // The failed open left the record unchanged at its three bytes.
        assertEquals(3, rs.getRecord(id).length);
        rs.closeRecordStore();
    }

    @Test
    public void afterBackHelpReturnsToList() throws Exception {
        newNote("abc");
        pick("Back");
        pick("Help");
        dismiss();
        assertEquals("abc", list().getString(0));
    }

    @Test
    public void deleteRemovesSelectedNote() throws Exception {
        newNote("one");
        pick("Back");
        newNote("two");
        pick("Back");
        // Same label-based lookup, since either note may come first.
        int row = list().getString(0).equals("one") ? 0 : 1;
        List l = list();
        onPhone(() -> l.setSelectedIndex(row, true));
        pick("Delete");
        assertEquals(1, list().size());
        assertEquals("two", list().getString(0));
        assertEquals("[two|two]", stored().toString());
    }

    @Test
    public void titleBoxStoresTrimmedConvertedTitle() throws Exception {
        newNote("abc");
        pick("Save");
        dismiss();
        // The box starts with the current title; OK trims " Zaz/ " and converts it to "Zaż" before
        // storing, while Back below discards the edit.
        pick("Title");
        TextBox box = (TextBox) display.getCurrent();
        assertEquals("abc", box.getString());
        box.setString("  Zaz/  ");
        pick("OK");
        assertEquals("Za\u017c", editor().getTitle());
        assertEquals("[Za\u017c|abc]", stored().toString());
        pick("Title");
        ((TextBox) display.getCurrent()).setString("other");
        pick("Back");
        assertEquals("Za\u017c", editor().getTitle());
        assertEquals("[Za\u017c|abc]", stored().toString());
    }

    @Test
    public void polishLettersNowConvertsWholeText() throws Exception {
        pick("New note");
        setText("za/z/o/l/c/\nge/s/la/");
        pick("Polish letters now");
        assertEquals("z\u0105\u017c\u00f3\u0142\u0107\ng\u0119\u015bl\u0105",
            editor().getString());
    }

    @Test
    public void wordCountGivesWordsAndCharacters() throws Exception {
        newNote("one two\nthree");
        pick("Word count");
        assertEquals("3 words, 13 characters", alert().getString());
    }

    @Test
    public void saveAsTxtWritesTitleBlankLineAndNote() throws Exception {
        File file = new File(System.getProperty("user.home"),
            ".microemulator/filesystem/c/AshaWord_Zakupy___.txt");
        file.delete();
        // Giving a memory-card root lets the MIDlet find a place to write; clearing it further
        // down makes it report no file access.
        System.setProperty("fileconn.dir.memorycard", "file:///c/");
        pick("New note");
        setText("Zakupy a/e/\nmleko");
        pick("Save as .txt");
        assertEquals("file:///c/AshaWord_Zakupy___.txt", alert().getString());
        // The file holds the title, a CRLF blank line, then the note text with its original LF
        // break.
        assertEquals("Zakupy \u0105\u0119\r\n\r\nZakupy \u0105\u0119\nmleko",
            new String(Files.readAllBytes(file.toPath()), "UTF-8"));

        System.clearProperty("fileconn.dir.memorycard");
        dismiss();
        pick("Save as .txt");
        assertEquals("This phone has no file access.", alert().getString());
    }

    @Test
    public void autoPolishOffIsKeptAcrossStarts() throws Exception {
        newNote("");
        // The alert reports the new state, the last painted string (the status bar) shows it, and
        // typed "a/" stays raw.
        pick("Auto Polish on/off");
        assertEquals("OFF", alert().getString());
        dismiss();
        assertTrue(screen().lastElement().toString().endsWith("Polish off"));
        type("a/");
        assertEquals("a/", editor().getString());

        // After a restart the list has no extra row, yet the editor still shows Polish off, so the
        // setting outlives the MIDlet without becoming a note.
        restart();
        assertEquals(1, list().size());
        assertEquals("+ New note", list().getString(0));
        pick("New note");
        assertTrue(screen().lastElement().toString().endsWith("Polish off"));
    }

    @Test
    public void phoneEditorHandsTextBack() throws Exception {
        newNote("abc");
        // The box is prefilled with the editor's text, and Done copies the box text back into the
        // editor.
        pick("Phone editor (backup)");
        TextBox box = (TextBox) display.getCurrent();
        assertEquals("abc", box.getString());
        box.setString("xyz");
        pick("Done");
        assertEquals("xyz", editor().getString());
    }

    @Test
    public void helpShowsAndExitEnds() throws Exception {
        pick("Help");
        assertEquals("AshaWord", alert().getTitle());
        assertTrue(alert().getString().startsWith("Polish letters:"));
        dismiss();
        // Exit is delivered directly, and afterwards the emulator no longer runs an AshaWord.
        pick("Exit");
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof AshaWord);
    }

    // ---------------------------------------------------------------
    // The rules the jobs rest on
    // ---------------------------------------------------------------

    @Test
    public void polishConversionRules() {
        assertEquals("\u0105/", AshaWord.toPolish("a//"));
        assertEquals("www.a/b \u017a", AshaWord.toPolish("www.a/b x/"));
        assertEquals("a", AshaWord.toPolish("a"));
        assertTrue(AshaWord.inLink("go www.a/", 7));
        assertTrue(AshaWord.inLink("go ftp://a/ now", 8));
        assertFalse(AshaWord.inLink("go www.a/", 0));
    }

    @Test
    public void wordsAreCountedAtEachStartAfterWhitespace() {
        // One word per non-space start after whitespace or text start: "  a b\n" gives 2, and tab
        // and CRLF both separate words.
        assertEquals(2, AshaWord.countWords("  a b\n"));
        assertEquals(0, AshaWord.countWords(""));
        assertEquals(3, AshaWord.countWords("a\tb\r\nc"));
    }

    @Test
    public void editorWrapsAtSpacesAndHardBreaks() throws Exception {
        pick("New note");
        String words = "one two three four five six seven eight nine ten "
            + "eleven twelve";
        setText(words);
        Vector lines = screen();
        // All drawn strings but the last two (final line and status bar) end with a space, so
        // lines break after spaces and together rebuild the text exactly.
        assertTrue(lines.size() > 2);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.size() - 1; i++) {
            String line = lines.elementAt(i).toString();
            if (i < lines.size() - 2) assertTrue(line, line.endsWith(" "));
            joined.append(line);
        }
        assertEquals(words, joined.toString());

        StringBuffer longWord = new StringBuffer();
        for (int i = 0; i < 80; i++) longWord.append('m');
        // An 80-letter word with no spaces is cut mid-word across several lines, and the hard
        // break puts "ab" on its own line just before the status bar.
        setText(longWord + "\nab");
        lines = screen();
        assertTrue(lines.size() > 3);
        joined.setLength(0);
        for (int i = 0; i < lines.size() - 2; i++) joined.append(lines.elementAt(i));
        assertEquals(longWord.toString(), joined.toString());
        assertEquals("ab", lines.elementAt(lines.size() - 2));
    }
}
