package dgt.jwizard.act;

import dgt.jwizard.ui.JWizard;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * A way to pick the documents that Add puts into the list.
 */
public abstract class AddFileAction {

    /**
     * Returns the chosen files, or null when the choice is cancelled.
     */
    public abstract File[] doSelectFiles(JWizard mainWindow);

    /**
     * Each entry is one way of picking documents; the only one here is a file chooser.
     */
    public static final AddFileAction[] ALL_ACTIONS = {
            new AddFileAction() {
                @Override
                public File[] doSelectFiles(JWizard mainWindow) {
                    JFileChooser chooser = new JFileChooser();
                    chooser.setDialogTitle("Select documents");
                    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    chooser.setMultiSelectionEnabled(true);
                    // Any result but Open, such as Cancel or closing the dialog, gives null rather
                    // than an empty array.
                    if (chooser.showOpenDialog(mainWindow) != JFileChooser.APPROVE_OPTION)
                        return null;
                    return chooser.getSelectedFiles();
                }
            }
    };
}
