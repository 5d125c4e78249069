/*
 * Builds a non-modal dialog that lists the .tmx files of the project's export-omegat folder and
 * sends the chosen ones on. The project folder is the configured projects path plus the trimmed
 * project name, read once when the dialog is built. On Send, each memory is copied into the drop
 * folder and then moved into euramis/sent, so a sent memory no longer appears in export-omegat
 * next time.
 */
package dgt.jwizard.ui;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

/**
 * Sends the project's memories from export-omegat to the Tradesk drop folder (Paths.Tradesk), then
 * keeps them in euramis/sent.
 */
public class EuramisWindow extends JDialog {

    public EuramisWindow(JWizard mainWindow) {
        super(mainWindow, "Send to Tradesk - Euramis", false);
        getContentPane().setLayout(null);
        getContentPane().setBackground(JWizard.DEFAULT_BACKGROUND);

        File projDir = new File(mainWindow.GLOBAL_CONFIG.getProperty("Paths.OmegaTprojetsPath") + File.separator + mainWindow.fdProject.getText().trim());
        File exportDir = new File(projDir, "export-omegat");

        DefaultListModel<File> memories = new DefaultListModel<>();
        // listFiles returns null when export-omegat is missing or cannot be listed; the list then
        // stays empty and the label says nothing was found. The suffix test ignores case, so
        // "A.TMX" is listed too.
        File[] found = exportDir.listFiles((d, name) -> name.toLowerCase().endsWith(".tmx"));
        if (found != null)
            for (File f : found)
                memories.addElement(f);

        JLabel lblFound = new JLabel(memories.isEmpty() ? "No files found in export-omegat" : memories.size() + " file(s) found in " + exportDir);
        getContentPane().add(lblFound);
        lblFound.setBounds(20, 10, 600, 25);

        JList<File> tmxList = new JList<>(memories);
        JScrollPane scroll = new JScrollPane(tmxList);
        getContentPane().add(scroll);
        scroll.setBounds(20, 40, 600, 150);

        JButton btnSend = new JButton("Send");
        getContentPane().add(btnSend);
        btnSend.setBounds(20, 200, 100, 25);
        btnSend.addActionListener(ev -> {
            // Nothing selected sends every listed memory.
            List<File> selection = tmxList.getSelectedValuesList();
            if (selection.isEmpty())
                selection = Collections.list(memories.elements());
            File tradesk = new File(mainWindow.GLOBAL_CONFIG.getProperty("Paths.Tradesk"));
            File sentDir = new File(projDir, "euramis" + File.separator + "sent");
            try {
                tradesk.mkdirs();
                sentDir.mkdirs();
                // The copy comes before the move, so a memory leaves export-omegat only once the
                // drop folder has it, and same-named files in either target are replaced. The
                // first failure ends the loop: memories handled before it stay sent and moved, and
                // later ones stay where they are.
                for (File tmx : selection) {
                    Files.copy(tmx.toPath(), new File(tradesk, tmx.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    Files.move(tmx.toPath(), new File(sentDir, tmx.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    mainWindow.msgArea.append("\nSent " + tmx.getName() + " to Tradesk");
                }
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, ex.getClass().getName() + " : " + ex.getMessage(), "alert", JOptionPane.ERROR_MESSAGE);
            }
            // The dialog closes after Send whether or not an error was shown.
            dispose();
        });

        JButton btnCancel = new JButton("Cancel");
        getContentPane().add(btnCancel);
        btnCancel.setBounds(520, 200, 100, 25);
        btnCancel.addActionListener(ev -> dispose());

        setBounds(mainWindow.getX() + 100, mainWindow.getY() + 100, 650, 270);
    }
}
