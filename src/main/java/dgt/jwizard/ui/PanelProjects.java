/*
 * Lays out the Projects panel with three buttons at fixed positions. Create and Update share one
 * handler, which checks the project name and opens the project dialog on the matching folder under
 * the configured projects path; Browse hands off to the main window. Backup runs one dossier
 * backup on the caller's thread by building a BackupTask with active false, which is never
 * started.
 */
package dgt.jwizard.ui;

import dgt.jwizard.act.BackupTask;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class PanelProjects extends JPanel {

    private JWizard mainWindow;

    public PanelProjects(JWizard mainWindow) {
        super();
        this.mainWindow = mainWindow;
        setBorder(new TitledBorder("Projects"));
        setLayout(null);
        setBackground(JWizard.DEFAULT_BACKGROUND);

        // The main window's fields are made after this panel, so they are read only on click.
        SwingUtils.createButton(this, "&Create", "Create the project from the document list", new Rectangle(20, 30, 95, 25), null, this::CreateProject);
        SwingUtils.createButton(this, "&Update", "Add the listed documents to the project", new Rectangle(20, 60, 95, 25), null, this::CreateProject);
        SwingUtils.createButton(this, "&Browse", "Browse the project folder", new Rectangle(20, 90, 95, 25), null, e -> mainWindow.BrowseProject());
    }

    /**
     * Create and Update: the button's action command, its text, names the command.
     */
    private void CreateProject(ActionEvent ev) {
        // A name of only spaces counts as blank, and the message takes the command, e.g. "Cannot
        // Create a 'blank' project !!!".
        if (mainWindow.fdProject.getText() == null || mainWindow.fdProject.getText().trim().length() == 0) {
            JOptionPane.showMessageDialog(null, "Cannot " + ev.getActionCommand() + " a 'blank' project !!!", "alert", JOptionPane.ERROR_MESSAGE);
            return;
        }
        File projPath = new File(mainWindow.GLOBAL_CONFIG.getProperty("Paths.OmegaTprojetsPath") + File.separator + mainWindow.fdProject.getText().trim());
        new CreateProjectDialog(mainWindow, this, ev, projPath).setVisible(true);
    }

    public void Backup(ActionEvent ev) {
        // SECEM projects are never backed up.
        if (mainWindow.secemOption.isSelected())
            return;
        // The event is never read, so callers may pass null.
        new BackupTask(mainWindow, mainWindow.fdProject.getText().trim(), false).Backup();
    }
}
