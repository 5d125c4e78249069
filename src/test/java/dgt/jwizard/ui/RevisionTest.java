/*
 * Drives the wizard's revision and memory-transfer buttons through its real Swing windows and
 * checks the messages shown and the files copied or moved under work. Each test starts a fresh
 * wizard through the base class. It first triggers a refusal case, then creates the project files
 * the success path needs and waits for the asynchronous send or get to finish. Copied folder names
 * embed the running user's name, so expected paths are built from USER rather than fixed text.
 */
package dgt.jwizard.ui;

import static org.junit.Assert.*;

import java.awt.Container;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.Test;

public class RevisionTest extends WizardTestBase {

    /**
     * COPY is the folder a translator Send is expected to fill: for user "ana" it is
     * work/to-revise/P_For-Revision-ana/. The trailing slash lets file names be appended directly.
     */
    static final String USER = System.getProperty("user.name"), COPY = "work/to-revise/P_For-Revision-" + USER + "/";

    static boolean exists(String path) {
        return new File(path).exists();
    }

    /** Opens the translator's Send dialog and returns its content pane. */
    Container sendDialog() throws Exception {
        click(panel(w, "Translator"), "Send");
        JTextField name = inWindow(JTextField.class);
        // The proposed name is derived from the project field ("P" in the caller) plus the user
        // name, so this only holds after fdProject is set.
        assertEquals("P_For-Revision-" + USER, name.getText());
        return name.getParent();
    }

    @Test
    public void translatorSendCopiesTheProjectForRevision() throws Exception {
        start();
        w.fdProject.setText("P");
        click(panel(w, "Translator"), "Send");
        // Before any project files exist, the first Send is answered with a refusal instead of
        // opening the send dialog.
        assertEquals("Cannot send for Revision the opened P project!", answer("OK"));
        file("work/projects/P/omegat.project", "<omegat/>");
        file("work/projects/P/omegat/project_save.tmx", "tmx");
        // The last two files are created only so that the assertions after the first send can
        // check they are left out of the copy.
        file("work/projects/P/omegat/last_entry.properties", "");
        file("work/projects/P/omegat/project_save.tmx.bak", "");
        Container dlg = sendDialog();
        assertNotNull(find(dlg, AbstractButton.class, b -> "work/to-revise".equals(b.getText())));
        click(dlg, "Send");
        waitFor("sent", () -> msg().endsWith("for Revision sent ..."));
        // The saved memory is expected both in the copy's omegat folder and in its tm/auto/draft
        // folder.
        assertTrue(exists(COPY + "tm/auto/draft/project_save.tmx") && exists(COPY + "omegat/project_save.tmx"));
        assertFalse(exists(COPY + "omegat/last_entry.properties") || exists(COPY + "omegat/project_save.tmx.bak"));

        file("work/projects/P/export-omegat/e1.tmx", "1");
        file("work/projects/P/export-omegat/e2.tmx", "2");
        dlg = sendDialog();
        // Clicking the two folder buttons changes what feeds tm/auto/draft. The assertions below
        // expect e1 and e2 there and project_save.tmx gone, so this second send replaces the
        // earlier draft contents.
        click(dlg, "work/projects/P/export-omegat");
        click(dlg, "work/projects/P/omegat");
        click(dlg, "Send");
        waitFor("sent", () -> msg().endsWith("for Revision sent ..."));
        assertTrue(exists(COPY + "tm/auto/draft/e1.tmx") && exists(COPY + "tm/auto/draft/e2.tmx"));
        // Exported memories are moved into processed inside the copy rather than left at the
        // export root.
        assertTrue(exists(COPY + "export-omegat/processed/e1.tmx") && !exists(COPY + "export-omegat/e1.tmx"));
        assertFalse(exists(COPY + "tm/auto/draft/project_save.tmx"));
    }

    @Test
    public void getCopiesAChosenProject() throws Exception {
        start();
        file("work/revised/R/omegat.project", "");
        // Bad has no project file, so choosing it must give the invalid-project message and copy
        // nothing.
        new File("work/revised/Bad").mkdirs();
        click(panel(w, "Translator"), "Get");
        choose(new File("work/revised/Bad"));
        assertEquals("work/revised/Bad is not a valid OmegaT Project !", answer("OK"));
        click(panel(w, "Translator"), "Get");
        choose(new File("work/revised/R"));
        waitFor("got", () -> exists("work/projects/R/omegat.project"));
        // After a successful get, the project field shows the copied folder's name.
        assertEquals("R", w.fdProject.getText());
    }

    @Test
    public void reviserSendCopiesTheRevisedProject() throws Exception {
        start();
        w.fdProject.setText("P_For-Revision-abcdefg");
        click(panel(w, "Reviser"), "Send");
        JOptionPane input = inWindow(JOptionPane.class);
        // Even though the open project carries another suffix, the proposed revised name uses the
        // current user.
        assertEquals("P_Revised-" + USER, input.getInitialSelectionValue());
        // Cancelling the name prompt ends this send without opening a folder chooser.
        click(input, "Cancel");
        new File("work/revised").mkdirs();
        click(panel(w, "Reviser"), "Send");
        answer("OK");
        choose(new File("work/revised"));
        // With no matching folder under work/projects, the send fails and the message area reports
        // the missing project.
        waitFor("failed", () -> msg().endsWith("Project P_For-Revision-abcdefg not found"));

        file("work/projects/P_For-Revision-abcdefg/omegat.project", "");
        click(panel(w, "Reviser"), "Send");
        answer("OK");
        choose(new File("work/revised"));
        waitFor("sent", () -> exists("work/revised/P_Revised-" + USER + "/omegat.project"));
    }

    @Test
    public void browseOpensTheRevisionFolders() throws Exception {
        start();
        click(panel(w, "Reviser"), "Browse");
        // work/revised does not exist yet, so the reviser Browse is refused.
        assertEquals("Cannot access to work/revised", answer("OK"));
        new File("work/to-revise").mkdirs();
        click(panel(w, "Translator"), "Browse");
        // The opened folder is checked in the log by its absolute path.
        waitFor("opened", () -> log().contains("desktop " + new File("work/to-revise").getAbsolutePath()));
    }

    @Test
    public void euramisSendMovesTheExportedMemories() throws Exception {
        start();
        click(panel(w, "Euramis/Tradesk"), "Send");
        // An empty project field is refused before the option check below is reached.
        assertEquals("Cannot send a 'blank' project !!!", answer("OK"));
        w.fdProject.setText("P");
        w.secemOption.setSelected(true);
        click(panel(w, "Euramis/Tradesk"), "Send");
        // With that option selected, the send stops with a warning instead of moving files.
        assertEquals("You are translating a SECEM project!!!", answer("OK"));
        w.secemOption.setSelected(false);
        file("work/projects/P/export-omegat/a.tmx", "a");
        file("work/projects/P/export-omegat/b.tmx", "b");
        click(panel(w, "Euramis/Tradesk"), "Send");
        click(dialog("Send to Tradesk - Euramis"), "Send");
        waitFor("sent", () -> exists("work/tradesk/a.tmx") && exists("work/tradesk/b.tmx"));
        assertTrue(exists("work/projects/P/euramis/sent/a.tmx") && exists("work/projects/P/euramis/sent/b.tmx"));
        assertEquals(0, new File("work/projects/P/export-omegat").list().length);
        click(panel(w, "Euramis/Tradesk"), "Send");
        // With the export folder now empty, the send dialog shows a label saying no files were
        // found.
        assertNotNull(find(dialog("Send to Tradesk - Euramis"), JLabel.class, l -> "No files found in export-omegat".equals(l.getText())));
    }
}
