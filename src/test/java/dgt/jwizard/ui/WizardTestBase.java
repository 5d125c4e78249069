/*
 * Provides a base for UI tests that run the real wizard window and drive it from the test thread.
 * Before each test it links shared resources from two folders up into the run folder and deletes
 * the work tree and per-run files. After each test it disposes every window. Components are built
 * and searched on the event dispatch thread through edt, while clicks and file choices are queued
 * with invokeLater, so a modal dialog they open cannot block the test. Tests then poll with
 * waitFor or window until the expected window, message or file appears. start must run first,
 * because most helpers read the field w that it sets.
 */
package dgt.jwizard.ui;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.junit.After;
import org.junit.Before;

/**
 * Runs the wizard in the test's folder (target/run, set in pom.xml) with the project's
 * global-config.properties and stubs, and drives its real windows.
 */
public abstract class WizardTestBase {

    /**
     * Set by start and null before it, so msg, add, create and finish need start to have run.
     */
    protected JWizard w;

    @Before
    public void clean() throws Exception {
        // NOFOLLOW_LINKS counts an existing link, even a dangling one, as present, so a second run
        // does not fail by creating the same link again.
        for (String f : new String[]{"stubs", "segmentation.srx", "README.md"})
            if (!Files.exists(Paths.get(f), LinkOption.NOFOLLOW_LINKS))
                Files.createSymbolicLink(Paths.get(f), Paths.get("../..", f));
        // Removing the whole work tree means no test sees files left by an earlier one.
        SwingUtils.delTree(new File("work"));
        new File("user-config.properties").delete();
        new File("OmegaT.run").delete();
    }

    @After
    public void closeAll() throws Exception {
        // Disposes dialogs a failed test left open as well, so they cannot be found by the next
        // test's window search.
        edt(() -> {
            for (Window win : Window.getWindows())
                win.dispose();
            return null;
        });
    }

    /** Starts the wizard; extra lines are added to (and override) the project's global config. */
    protected JWizard start(String... extraConfig) throws Exception {
        // Example: start("a=1") writes the project config, a newline, then "a=1". With no
        // arguments, String.join gives "" and only a newline is added.
        write("global-config.properties", read("../../global-config.properties") + "\n" + String.join("\n", extraConfig));
        return w = edt(() -> {
            JWizard j = new JWizard();
            j.setVisible(true);
            return j;
        });
    }

    static <T> T edt(Callable<T> c) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        // invokeAndWait throws an Error when called on the event dispatch thread, so edt may only
        // be used from the test thread. A checked exception from c is wrapped, and it reaches the
        // caller as InvocationTargetException.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(c.call());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return result.get();
    }

    @SuppressWarnings("unchecked")
    static <T extends Component> T find(Component root, Class<T> type, Predicate<T> p) {
        if (type.isInstance(root) && p.test((T) root))
            return (T) root;
        if (root instanceof Container)
            for (Component c : ((Container) root).getComponents()) {
                T found = find(c, type, p);
                if (found != null)
                    return found;
            }
        return null;
    }

    static JPanel panel(Container root, String title) {
        return find(root, JPanel.class, p -> p.getBorder() instanceof TitledBorder && title.equals(((TitledBorder) p.getBorder()).getTitle()));
    }

    /** Clicks the showing button of that text, without waiting for what it starts. */
    static void click(Container root, String text) throws Exception {
        // The search runs on the event thread, and isShowing skips hidden buttons that share the
        // text.
        AbstractButton b = edt(() -> find(root, AbstractButton.class, x -> text.equals(x.getText()) && x.isShowing()));
        assertNotNull("button " + text, b);
        // invokeLater rather than edt lets the call return even if the button opens a modal
        // dialog, which would otherwise block invokeAndWait.
        SwingUtilities.invokeLater(b::doClick);
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 300 × 50 ms = 15 s, then re-checks once so a timeout fails with the
        // given text.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(what, condition.getAsBoolean());
    }

    static Window window(Predicate<Window> p) throws InterruptedException {
        AtomicReference<Window> found = new AtomicReference<>();
        waitFor("window", () -> {
            // Every poll rescans all windows. If several showing windows match, the last one
            // listed is kept.
            for (Window win : Window.getWindows())
                if (win.isShowing() && p.test(win))
                    found.set(win);
            return found.get() != null;
        });
        return found.get();
    }

    static <T extends Component> T inWindow(Class<T> type) throws InterruptedException {
        // Waits for a showing window other than the wizard that contains the type, then returns
        // the first such component in it.
        return find(window(win -> !(win instanceof JWizard) && find(win, type, x -> true) != null), type, x -> true);
    }

    /** Answers the showing JOptionPane with that button and returns its message. */
    static String answer(String button) throws Exception {
        JOptionPane pane = inWindow(JOptionPane.class);
        click(pane, button);
        // The message is read from the pane object after the click is only queued, so it does not
        // depend on the dialog still being open.
        return String.valueOf(pane.getMessage());
    }

    /** Picks the files in the showing JFileChooser, or cancels it when there are none. */
    static void choose(File... files) throws Exception {
        JFileChooser chooser = inWindow(JFileChooser.class);
        // The selection happens later on the event thread, so callers wait for its effect
        // afterwards.
        SwingUtilities.invokeLater(() -> {
            if (files.length == 0)
                chooser.cancelSelection();
            else {
                chooser.setSelectedFiles(files);
                chooser.approveSelection();
            }
        });
    }

    static JDialog dialog(String title) throws InterruptedException {
        return (JDialog) window(win -> win instanceof JDialog && title.equals(((JDialog) win).getTitle()));
    }

    void add(File... files) throws Exception {
        // Clearing first keeps an earlier "Added" message from satisfying the wait below.
        w.msgArea.setText("");
        click(panel(w, "Documents"), "Add");
        choose(files);
        waitFor("added", () -> msg().startsWith("Added"));
    }

    /** Clicks Create or Update and confirms the options dialog with the named options switched. */
    void create(String command, String... toggles) throws Exception {
        click(panel(w, "Projects"), command);
        JDialog options = dialog("Project options");
        for (String option : toggles)
            click(options, option);
        click(options, "OK");
    }

    /** Answers the memories dialog and waits for the end of Create or Update. */
    void finish(String importButton) throws Exception {
        click(dialog("Import EN-FR memories"), importButton);
        // Exact equality: a message with any extra text keeps waiting until the timeout.
        waitFor("project done", () -> msg().equals("You can now Open Project !"));
    }

    String msg() {
        return w.msgArea.getText();
    }

    static File file(String path, String content) throws Exception {
        return write(path, content).toFile();
    }

    static Path write(String path, String content) throws Exception {
        Path p = Paths.get(path);
        // toAbsolutePath makes a bare name such as "global-config.properties" have a parent, whose
        // relative form would be null.
        Files.createDirectories(p.toAbsolutePath().getParent());
        // Replaces any existing content of the file.
        return Files.write(p, content.getBytes("UTF-8"));
    }

    /** The file's text, "" when it can't be read. */
    static String read(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    static String log() {
        // Returns "" until the file exists under work, since read swallows the missing-file error.
        return read("work/stand-ins.log");
    }
}
