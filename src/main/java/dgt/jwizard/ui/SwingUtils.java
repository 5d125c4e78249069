/*
 * Static helpers shared by the windows: the environment text for the title, button building on
 * null-layout panels, removal of selected list rows, recursive copying, mirroring and deleting of
 * folders, and a small wait window. copyDirectoryAndPurge chains copyDirectory, with overwrite on,
 * and then purge, which walks the destination against the source and uses delTree to delete.
 */
package dgt.jwizard.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

import org.openide.awt.Mnemonics;

public class SwingUtils {

    /**
     * Where the wizard runs, for the window title, e.g. "(jdoe on Linux, Java 17)".
     */
    public static String environment() {
        return "(" + System.getProperty("user.name") + " on " + System.getProperty("os.name") + ", Java " + System.getProperty("java.version") + ")";
    }

    /**
     * '&' in the label marks the mnemonic; the background is set only when not null.
     */
    public static JButton createButton(Container parent, String label, String tooltip, Rectangle bounds, Color background, ActionListener listener) {
        JButton button = new JButton();
        Mnemonics.setLocalizedText(button, label);
        button.setToolTipText(tooltip);
        button.setBounds(bounds);
        if (background != null)
            button.setBackground(background);
        button.addActionListener(listener);
        parent.add(button);
        return button;
    }

    public static void RemoveFromJList(JFrame owner, JList list) {
        int[] selected = list.getSelectedIndices();
        if (selected.length == 0) {
            JOptionPane.showMessageDialog(owner, "No document selected", "alert", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The list's model must be a DefaultListModel, or this cast throws.
        DefaultListModel model = (DefaultListModel) list.getModel();
        // From the last index down, so the indices still to remove keep their place.
        for (int i = selected.length - 1; i >= 0; i--)
            model.remove(selected[i]);
    }

    public static void copyDirectory(File src, File dest, boolean overwrite) throws IOException {
        dest.mkdirs();
        // mkdirs returns false when the folder already exists, so success is judged by isDirectory
        // instead.
        if (!dest.isDirectory())
            throw new IOException("Cannot create " + dest);
        File[] files = src.listFiles();
        // A null listing means src is not a folder that can be read.
        if (files == null)
            throw new IOException("Cannot read " + src);
        // Subfolders are copied by recursion with the same flag. Without overwrite, a target file
        // that already exists is left as it is.
        for (File f : files) {
            File target = new File(dest, f.getName());
            if (f.isDirectory())
                copyDirectory(f, target, overwrite);
            else if (overwrite)
                Files.copy(f.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            else if (!target.exists())
                Files.copy(f.toPath(), target.toPath());
        }
    }

    /**
     * Makes dest a mirror of src: copies over, then deletes what src lacks.
     */
    public static void copyDirectoryAndPurge(File src, File dest) throws IOException {
        copyDirectory(src, dest, true);
        purge(src, dest);
    }

    private static void purge(File src, File dest) throws IOException {
        for (File f : dest.listFiles()) {
            File original = new File(src, f.getName());
            // An entry goes when src lacks it or holds a file where dest holds a folder, or the
            // reverse. For example, src {a.txt} and dest {a.txt, stale.txt} leave dest {a.txt}.
            // Folders present in both places are checked by recursion.
            if (!original.exists() || original.isDirectory() != f.isDirectory())
                delTree(f);
            else if (f.isDirectory())
                purge(original, f);
        }
    }

    public static JFrame showLongProcessDialog(Component parent, String message) {
        JFrame frame = new JFrame("Please wait");
        frame.getContentPane().add(new JLabel(message, SwingConstants.CENTER));
        frame.setSize(450, 80);
        frame.setLocationRelativeTo(parent);
        frame.setVisible(true);
        // Paints the label at once instead of waiting for a queued repaint, so the text shows even
        // while the caller keeps the event thread busy. Closing the returned frame is left to the
        // caller.
        frame.getContentPane().paintAll(frame.getContentPane().getGraphics());
        return frame;
    }

    public static void delTree(File dir) throws IOException {
        // Works depth first, so a folder's contents go before the folder itself, since a non-empty
        // folder cannot be deleted. For a plain file, listFiles gives null and only the file is
        // deleted.
        File[] files = dir.listFiles();
        if (files != null)
            for (File f : files)
                delTree(f);
        Files.deleteIfExists(dir.toPath());
    }
}
