/*
 * Copies a project folder into its dossier folder and deletes there whatever the project no longer
 * holds, either once through Backup or repeatedly on this thread. The dossier path comes from the
 * project name: "REQ-2024-12345" gives Dossiers/REQ-2024/REQ-2024-12345/REQ-2024-12345. run waits
 * interval milliseconds between copies while active stays true, and clearing active from another
 * thread ends the loop within about half a second.
 */
package dgt.jwizard.act;

import dgt.jwizard.ui.JWizard;
import dgt.jwizard.ui.SwingUtils;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Periodic backup of an open project into its dossier folder, Paths.Dossiers/G1/G1-G2/NAME.
 */
public class BackupTask extends Thread {

    /**
     * "ABC-2023-12345": group 1 is the requester and year ("ABC-2023"), group 2 the number.
     */
    public static final Pattern DGT_PROJ = Pattern.compile("(\\w+-\\d{4})-(\\d{5})");

    private final JWizard mainWindow;
    private final String projectName;
    /**
     * Milliseconds between backups, ten minutes by default. run reads it when it starts and again
     * after each backup, so it must be set before start to govern the first wait.
     */
    public int interval = 10 * 60000;
    public volatile boolean active;

    public BackupTask(JWizard mainWindow, String projectName, boolean active) {
        super("Backup " + projectName);
        this.mainWindow = mainWindow;
        this.projectName = projectName;
        this.active = active;
        // As a daemon, this thread does not keep the JVM running once the wizard's other threads
        // end.
        setDaemon(true);
    }

    @Override
    public void run() {
        long next = System.currentTimeMillis() + interval;
        while (active) {
            try {
                // Short naps, so the task ends soon after active turns false.
                Thread.sleep(Math.max(1, Math.min(500, next - System.currentTimeMillis())));
            } catch (InterruptedException e) {
                // An interrupt ends the task at once, without a last backup.
                return;
            }
            if (active && System.currentTimeMillis() >= next) {
                Backup();
                next = System.currentTimeMillis() + interval;
            }
        }
    }

    /**
     * Runs on the caller's thread. find accepts the number anywhere in the name, and any copy
     * error is written to the message area rather than thrown.
     */
    public void Backup() {
        Matcher m = DGT_PROJ.matcher(projectName);
        if (!m.find()) {
            mainWindow.msgArea.append("\nNo backup: no dossier number in project name " + projectName);
            return;
        }
        File src = new File(mainWindow.GLOBAL_CONFIG.getProperty("Paths.OmegaTprojetsPath"), projectName);
        File dest = new File(mainWindow.GLOBAL_CONFIG.getProperty("Paths.Dossiers"), m.group(1));
        dest = new File(new File(dest, m.group(1) + "-" + m.group(2)), projectName);
        try {
            SwingUtils.copyDirectoryAndPurge(src, dest);
            mainWindow.msgArea.append("\nBackup of " + projectName + " done in " + dest);
        } catch (Exception e) {
            mainWindow.msgArea.append("\nBackup of " + projectName + " failed: " + e);
        }
    }
}
