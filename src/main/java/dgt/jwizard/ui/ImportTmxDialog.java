/*
 * Builds a modal dialog that gathers memories from the folders holding the listed documents and
 * copies the chosen ones into the project's tm folder. A memory qualifies when its name ends in
 * .tmx and contains the language pair, and both tests ignore case: for "EN-FR", "A_EN-FR.tmx" and
 * "B_en-fr.tmx" qualify but "C_EN-DE.tmx" does not. Every memory found starts selected, so
 * pressing Import without changing the selection takes them all.
 */
package dgt.jwizard.ui;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;

/**
 * Offers the memories found beside the documents, those whose names hold the language pair, for
 * the project's tm folder.
 */
public class ImportTmxDialog extends JDialog {

    public ImportTmxDialog(JWizard mainWindow, JDialog owner, DefaultListModel<File> documents, File tmDir, String langPair, PrintStream log) {
        super(owner, "Import " + langPair + " memories", true);
        getContentPane().setLayout(null);
        getContentPane().setBackground(JWizard.DEFAULT_BACKGROUND);

        DefaultListModel<File> memories = new DefaultListModel<>();
        Set<File> searched = new HashSet<>();
        Enumeration<File> e = documents.elements();
        while (e.hasMoreElements()) {
            // getAbsoluteFile comes first because a relative name such as "a.txt" has no parent
            // and would give null here.
            File dir = e.nextElement().getAbsoluteFile().getParentFile();
            // Without this check, two documents in one folder would list each of that folder's
            // memories twice.
            if (!searched.add(dir))
                continue; // Each folder once
            File[] found = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".tmx") && name.toLowerCase().contains(langPair.toLowerCase()));
            if (found != null)
                for (File f : found)
                    memories.addElement(f);
        }

        JLabel lblFound = new JLabel(memories.isEmpty() ? "No memories found" : memories.size() + " memories found");
        getContentPane().add(lblFound);
        lblFound.setBounds(20, 10, 500, 25);

        JList<File> tmxList = new JList<>(memories);
        JScrollPane scroll = new JScrollPane(tmxList);
        getContentPane().add(scroll);
        scroll.setBounds(20, 40, 500, 150);
        tmxList.setSelectionInterval(0, memories.size() - 1);

        JButton btnImport = new JButton("Import");
        getContentPane().add(btnImport);
        btnImport.setBounds(20, 200, 100, 25);
        btnImport.addActionListener(ev -> {
            tmDir.mkdirs();
            for (File tmx : tmxList.getSelectedValuesList()) {
                // Each copy fails on its own: its error goes to the log with a stack trace and the
                // remaining memories are still copied. A same-named file already in tm is
                // replaced.
                try {
                    Files.copy(tmx.toPath(), new File(tmDir, tmx.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    log.println("Imported " + tmx + " to " + tmDir);
                    mainWindow.msgArea.append("\nImported " + tmx + " to " + tmDir);
                } catch (Exception ex) {
                    log.println("Cannot import " + tmx);
                    ex.printStackTrace(log);
                }
            }
            dispose();
        });

        JButton btnCancel = new JButton("Cancel");
        getContentPane().add(btnCancel);
        btnCancel.setBounds(420, 200, 100, 25);
        btnCancel.addActionListener(ev -> dispose());

        setBounds(mainWindow.getX() + 100, mainWindow.getY() + 100, 550, 270);
    }
}
