/*
 * Runs GarvaFen.main end to end on a fresh temporary home, while a background thread plays the
 * user by clicking dialog buttons on the Swing event thread. Each test sets the SystemFileList and
 * LangFileList properties, then calls run with a debug level and the buttons to press. It then
 * checks which files survive in the reference directories, whether the work area and cancel file
 * exist, and the dialog text and titles that were recorded. The answering thread writes warning
 * and titles; the test thread reads them only after main returns.
 */
package garvafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Runs GarvaFen.main as the installer does, on a DocuShare home of its own,
 * and answers its dialogs as a user would. Needs a display (xvfb-run -a).
 */
public class GarvaFenTest {

    /**
     * Entry i of REF_SYSTEM pairs with entry i of REF_EN_SYSTEM. Each directory starts with every
     * system or language file, so any deletion shows up.
     */
    static final String[] REF_SYSTEM = {"tmp/work/before/system", "tmp/work/after/system"};
    static final String[] REF_EN_SYSTEM = {"tmp/work/before/en/system", "tmp/work/after/en/system"};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * A dialog that never offers the expected button leaves main blocked, and the timeout turns
     * that into a failure instead of a hang.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    private File home;
    /**
     * It is synchronized because the answering thread appends while the test thread later compares
     * the list.
     */
    private final List<String> titles = Collections.synchronizedList(new ArrayList<String>());
    /**
     * It is volatile so the test thread sees text written on the event thread.
     */
    private volatile String warning = "";

    /*
     * a.vdf is in system and local, b.vdf in system only, c.vdf in local only;
     * d.vdf is in en/system and en/local, e.vdf in en/system only.
     */
    @Before
    public void layOutHome() throws Exception {
        // TemporaryFolder gives each test an empty root, so no files carry over between tests.
        home = folder.getRoot();
        touch("amber/templates/system", "a.vdf", "b.vdf");
        touch("amber/templates/local", "a.vdf", "c.vdf");
        touch("amber/templates/en/system", "d.vdf", "e.vdf");
        touch("amber/templates/en/local", "d.vdf");
        for (int i = 0; i < REF_SYSTEM.length; i++) {
            touch(REF_SYSTEM[i], "a.vdf", "b.vdf", "c.vdf");
            touch(REF_EN_SYSTEM[i], "d.vdf", "e.vdf");
        }
    }

    @After
    public void clearProperties() {
        System.clearProperty("SystemFileList");
        System.clearProperty("LangFileList");
    }

    @Test
    public void nothingFoundRemovesWorkArea() throws Exception {
        // With no buttons given, every dialog gets OK.
        run("INFO");
        assertFalse(new File(home, "tmp/work").exists());
        assertFalse(cancelFile().exists());
    }

    @Test
    public void okKeepsOnlyListedReferenceFiles() throws Exception {
        // Only a.vdf is listed and also present in both system and local, and only d.vdf is listed
        // and present in en/local. So the warning names just those two, and they alone remain in
        // the reference directories.
        System.setProperty("SystemFileList", "a.vdf,b.vdf,c.vdf");
        System.setProperty("LangFileList", "d.vdf,e.vdf");
        run("INFO", "OK");
        assertTrue(warning.contains(new File(home, "amber/templates/local").getPath()));
        assertTrue(warning.contains(new File(home, "amber/templates/system").getPath()));
        assertTrue(warning.contains("- a.vdf\n"));
        assertTrue(warning.contains("- d.vdf\n"));
        for (String other : new String[] {"b.vdf", "c.vdf", "e.vdf"}) {
            assertFalse(warning.contains(other));
        }
        assertReferences(Arrays.asList("a.vdf"), Arrays.asList("d.vdf"));
        assertFalse(cancelFile().exists());
    }

    /* Closing the warning with its window button counts as Cancel. */
    @Test
    public void cancelRemovesWorkAreaAndWritesCancelFile() throws Exception {
        System.setProperty("SystemFileList", "a.vdf");
        // Each pass lays out the home again because the first run removes tmp/work. It also
        // deletes the cancel file so the second check can't pass on the first run's file.
        for (String answer : new String[] {"Cancel", "Close"}) {
            layOutHome();
            cancelFile().delete();
            run("INFO", answer);
            assertFalse(answer, new File(home, "tmp/work").exists());
            BufferedReader reader = new BufferedReader(new FileReader(cancelFile()));
            assertTrue(reader.readLine().contains("used by Installer to cancel installation"));
            reader.close();
        }
    }

    @Test
    public void okWithOnlyLanguageFilesEmptiesSystemReferences() throws Exception {
        // b.vdf and c.vdf are listed, but neither is in both system and local. The warning should
        // therefore mention only language files, and the system reference directories should end
        // up empty.
        System.setProperty("SystemFileList", "b.vdf,c.vdf");
        System.setProperty("LangFileList", "d.vdf,e.vdf");
        run("INFO", "OK");
        assertTrue(warning.contains("detected language-specific VDF files in the "
                + new File(home, "amber/templates/en/local").getPath()));
        assertFalse(warning.contains("detected VDF files"));
        assertReferences(Collections.<String>emptyList(), Arrays.asList("d.vdf"));
    }

    /* The message file is found: no exception dialog comes before the warning. */
    @Test
    public void debugShowsDebugMessages() throws Exception {
        System.setProperty("SystemFileList", "a.vdf");
        run("DEBUG");
        // The titles appear in click order; each dialog is closed with OK because no buttons are
        // given.
        assertEquals(Arrays.asList("Debug en", "title", "DocuShare Add-on Installer", "Debug"),
                titles);
    }

    private void run(String debugLvl, String... buttons) throws Exception {
        // The thread starts before main, so it can answer the modal dialogs that main blocks on.
        Thread user = answer(buttons);
        GarvaFen.main(new String[] {debugLvl, home.getPath(), "en", "tmp.work",
                "amber.templates", "tmp", "cancel.txt"});
        // The interrupt wakes the thread from sleep or invokeAndWait and ends its loop; join keeps
        // stray clicks out of the next test.
        user.interrupt();
        user.join();
    }

    /*
     * Presses the buttons in turn, each on the next dialog that shows, then OK on any other;
     * "Close" closes the dialog as its window button does.
     */
    private Thread answer(final String... buttons) {
        Thread user = new Thread(() -> {
            try {
                // i advances only after a click lands, so each given button goes to a separate
                // dialog, in order.
                for (int i = 0; true; i++) {
                    String button = i < buttons.length ? buttons[i] : "OK";
                    boolean[] pressed = {false};
                    while (!pressed[0]) {
                        Thread.sleep(50);
                        // Swing components are read and clicked on the event thread. The
                        // one-element array carries press's result back out of the lambda.
                        SwingUtilities.invokeAndWait(() -> pressed[0] = press(button));
                    }
                }
            } catch (InterruptedException e) {
                // main has returned
            } catch (InvocationTargetException e) {
                // An exception thrown inside press ends the answering thread, and main may then
                // wait until the timeout.
                throw new RuntimeException(e);
            }
        });
        user.start();
        return user;
    }

    private boolean press(String button) {
        // A showing dialog without the wanted button is skipped, and the next window is tried.
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isShowing()) {
                if ("Close".equals(button)) {
                    window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
                    return true;
                }
                List<Component> all = new ArrayList<Component>();
                collect((JDialog) window, all);
                // The text is captured before the click, which may dispose the dialog. If there
                // are several text areas, the last one wins.
                for (Component c : all) {
                    if (c instanceof JTextArea) {
                        warning = ((JTextArea) c).getText();
                    }
                }
                for (Component c : all) {
                    if (c instanceof AbstractButton && button.equals(((AbstractButton) c).getText())) {
                        // A title is recorded only when a button on that dialog is clicked.
                        titles.add(((JDialog) window).getTitle());
                        ((AbstractButton) c).doClick();
                        return true;
                    }
                }
            }
        }
        // false makes the caller sleep and retry.
        return false;
    }

    /**
     * Walks the tree depth first, adding each parent before its children, so buttons nested deep
     * inside the dialog's panes are found.
     */
    private static void collect(Container parent, List<Component> all) {
        for (Component c : parent.getComponents()) {
            all.add(c);
            if (c instanceof Container) {
                collect((Container) c, all);
            }
        }
    }

    /**
     * Both the before and after copies must hold exactly the expected names.
     */
    private void assertReferences(List<String> sysFiles, List<String> langFiles) {
        for (int i = 0; i < REF_SYSTEM.length; i++) {
            assertEquals(sysFiles, names(REF_SYSTEM[i]));
            assertEquals(langFiles, names(REF_EN_SYSTEM[i]));
        }
    }

    private List<String> names(String dir) {
        List<String> names = Arrays.asList(new File(home, dir).list());
        // The names are sorted because File.list returns them in no set order.
        Collections.sort(names);
        return names;
    }

    private void touch(String dir, String... names) throws Exception {
        new File(home, dir).mkdirs();
        for (String name : names) {
            // createNewFile leaves an existing file alone, so layOutHome can run again within a
            // test.
            new File(home, dir + "/" + name).createNewFile();
        }
    }

    /**
     * The path comes from the "tmp" and "cancel.txt" arguments that run passes to main.
     */
    private File cancelFile() {
        return new File(home, "tmp/cancel.txt");
    }
}
