/*
 * Tests the Projects panel and the Open button end to end: creating and updating a project,
 * browsing its folder, dossier backups through both the panel and the timed task, and starting the
 * editor. P and DOSSIER are the project and dossier folders for "REQ-2024-12345";
 * CreateOptionsTest shares P.
 */
package dgt.jwizard.ui;

import static org.junit.Assert.*;

import dgt.jwizard.act.BackupTask;

import java.io.File;

import javax.swing.JList;

import org.junit.Test;

public class ProjectsTest extends WizardTestBase {

    /**
     * DOSSIER follows BackupTask.Backup: the requester and year, then the full number, then the
     * project name.
     */
    static final String P = "work/projects/REQ-2024-12345/", DOSSIER = "work/dossiers/REQ-2024/REQ-2024-12345/REQ-2024-12345/";

    void createProject() throws Exception {
        start();
        file("work/docs/A_EN-FR.tmx", "a");
        file("work/docs/B_en-fr.tmx", "b");
        file("work/docs/C_EN-DE.tmx", "c");
        add(file("work/docs/REQ-2024-12345-EN-ORI.txt", "old"), file("work/docs/notes.txt", "n"));
        create("Create", "SDLxliff mode");
        JList<?> memories = find(dialog("Import EN-FR memories"), JList.class, x -> true);
        // Two of the three memories carry EN-FR in one case or the other, hence two rows.
        assertEquals(2, memories.getModel().getSize());
        // Setting one value replaces the initial select-all, so only A is imported. The dialog
        // lists absolute files, so A must be given as one to match.
        memories.setSelectedValue(new File("work/docs/A_EN-FR.tmx").getAbsoluteFile(), false);
        finish("Import");
    }

    @Test
    public void createMakesTheProject() throws Exception {
        createProject();
        String project = read(P + "omegat.project");
        assertTrue(project.contains("<source_lang>EN-GB</source_lang>") && project.contains("<target_lang>FR-FR</target_lang>"));
        assertTrue(project.contains("<sentence_seg>true</sentence_seg>"));
        // The EN original is copied into source under its translation name, keeping its text.
        assertEquals("old", read(P + "source/REQ-2024-12345-00-FR-TRA.txt"));
        assertTrue(new File(P + "source/notes.txt").exists() && new File(P + "tm/auto").isDirectory());
        assertTrue(new File(P + "tm/A_EN-FR.tmx").exists() && !new File(P + "tm/B_en-fr.tmx").exists());
        assertTrue(new File(P + "OTStats_REQ-2024-12345.xlsx").exists() && new File(P + "omegat/segmentation.srx").exists());
        assertTrue(read(P + "wizard-Create.log").contains("Copying file(s) into OmegaT Projects"));
        assertTrue(new File(P + "TagWipe/TagWipe.cmd").exists() && new File(DOSSIER + "omegat.project").exists());
        // A successful create empties the document list and enables the run button.
        assertEquals(0, w.documentsListBox.getModel().getSize());
        assertTrue(w.runOtButton.isEnabled());
    }

    @Test
    public void updateAddsDocumentsAndAsksBeforeOverwriting() throws Exception {
        createProject();
        write(P + "omegat.project", "kept");
        add(file("work/docs/REQ-2024-12345-EN-ORI.txt", "new"), file("work/docs/new.txt", "x"));
        create("Update", "SDLxliff mode");
        // Answering No keeps the existing translation file and project file, while the new
        // document is still copied.
        assertTrue(answer("No").endsWith("already exists. Overwrite?"));
        finish("Cancel");
        assertEquals("old", read(P + "source/REQ-2024-12345-00-FR-TRA.txt"));
        assertEquals("x", read(P + "source/new.txt"));
        assertEquals("kept", read(P + "omegat.project"));
        // This time the memory dialog is cancelled, so B stays out of tm.
        assertFalse(new File(P + "tm/B_en-fr.tmx").exists());
    }

    @Test
    public void browseOpensTheProjectFolder() throws Exception {
        start();
        click(panel(w, "Projects"), "Browse");
        assertEquals("Cannot browse a 'blank' project !!!", answer("OK"));
        w.fdProject.setText("P");
        click(panel(w, "Projects"), "Browse");
        assertEquals("Project 'P' does not exist yet !!!", answer("OK"));
        new File("work/projects/P").mkdirs();
        click(panel(w, "Projects"), "Browse");
        waitFor("opened", () -> log().contains("desktop " + new File("work/projects/P").getAbsolutePath()));
    }

    @Test
    public void backupMirrorsTheProjectIntoItsDossier() throws Exception {
        start();
        PanelProjects panel = find(w, PanelProjects.class, p -> true);
        file(P + "a.txt", "a");
        file(DOSSIER + "stale.txt", "s");
        w.fdProject.setText("REQ-2024-12345");
        w.secemOption.setSelected(true);
        // The event is unused, so null is passed. With SECEM on, nothing reaches the dossier.
        panel.Backup(null);
        assertFalse(new File(DOSSIER + "a.txt").exists());
        w.secemOption.setSelected(false);
        panel.Backup(null);
        // The mirror copies a.txt and removes stale.txt, which the project lacks.
        assertTrue(new File(DOSSIER + "a.txt").exists() && !new File(DOSSIER + "stale.txt").exists());
        w.fdProject.setText("P");
        panel.Backup(null);
        // "P" holds no dossier number, so only a message is written.
        assertTrue(msg().endsWith("No backup: no dossier number in project name P"));
    }

    @Test
    public void openRunsOmegaT() throws Exception {
        start();
        click(w, "Open");
        assertEquals("Cannot OPEN a 'blank' project !!!", answer("OK"));
        w.fdProject.setText("P");
        click(w, "Open");
        assertEquals("Project P does not exist yet !!!", answer("OK"));
        new File("work/projects/P").mkdirs();
        click(w, "Open");
        assertTrue(answer("OK").startsWith("File 'omegat.project' does not exist"));
        file("work/projects/P/omegat.project", "");
        click(w, "Open");
        // The run button is off while the editor process runs and on again once it exits;
        // OmegaT.run then starts with the command line used.
        waitFor("OmegaT running", () -> !w.runOtButton.isEnabled());
        waitFor("OmegaT closed", () -> w.runOtButton.isEnabled());
        assertTrue(read("OmegaT.run").startsWith("stubs/omegat work/projects/P\nOmegaT stand-in: opening project work/projects/P"));
    }

    @Test
    public void backupTaskRunsWhileActive() throws Exception {
        start();
        file(P + "a.txt", "a");
        BackupTask task = new BackupTask(w, "REQ-2024-12345", true);
        // Set before start, because run reads the interval as it begins.
        task.interval = 100;
        task.start();
        waitFor("backed up", () -> new File(DOSSIER + "a.txt").exists());
        task.active = false;
        // The loop naps at most 500 ms between checks of active, which leaves the two-second join
        // room for the thread to end.
        task.join(2000);
        assertFalse(task.isAlive());
    }
}
