/*
 * Tests the main window: restoring and saving user settings, naming the project from added
 * documents, removing rows, the help, Stats and Videos buttons, and the SECEM flags. Each test
 * starts the wizard through the test base, clicks buttons by their text, and checks the result in
 * dialogs, logs and files.
 */
package dgt.jwizard.ui;

import static org.junit.Assert.*;

import java.io.File;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;

import org.junit.Test;

public class MainWindowTest extends WizardTestBase {

    @Test
    public void startRestoresUserConfigAndWritesLanguageChanges() throws Exception {
        write("user-config.properties", "project.name=P1\nlang.src=DE\nlang.tra=EL\n");
        // Placeholders between percent signs are filled from environment variables. The expected
        // "a$1b" holds "$1", which a regex replacement string would read as a group reference, so
        // this value has to come through exactly as it stands.
        start("test.home=%HOME%/x", "test.value=%JWIZARD_TEST_VALUE%");
        assertTrue(w.getTitle(), w.getTitle().startsWith("OmegaT Project Wizard 2.5.9 ("));
        // 24 is the number of language codes the source box offers.
        assertEquals(24, w.srcBox.getItemCount());
        assertEquals("DE", w.srcBox.getSelectedItem());
        assertEquals("EL", w.traBox.getSelectedItem());
        assertEquals("P1", w.fdProject.getText());
        assertEquals(System.getenv("HOME") + "/x", w.GLOBAL_CONFIG.getProperty("test.home"));
        assertEquals("a$1b", w.GLOBAL_CONFIG.getProperty("test.value"));
        // The selection is changed on the event thread, and that change alone rewrites
        // user-config.properties.
        edt(() -> { w.traBox.setSelectedItem("FR"); return null; });
        assertTrue(read("user-config.properties").contains("lang.tra=FR"));
    }

    @Test
    public void addNamesTheProjectAndTurnsSecemOn() throws Exception {
        start();
        File a = file("work/docs/a.txt", "a"), b = file("work/docs/REQ-2024-12345-x.txt", "b");
        add(a, b);
        // Adding a document that is already listed does not add a second row.
        add(a);
        assertEquals(2, w.documentsListBox.getModel().getSize());
        // The name comes from b, the only document whose name carries a requester, a year and a
        // number.
        assertEquals("REQ-2024-12345", w.fdProject.getText());
        assertTrue(read("user-config.properties").contains("project.name=REQ-2024-12345"));
        assertFalse(w.secemOption.isSelected());

        w.fdProject.setText(" ");
        // With a blank project name, a document in a Sensitive folder produces a generated name,
        // the user name followed by eight and six digits, and switches SECEM on.
        add(file("work/Sensitive/c.txt", "c"));
        assertTrue(w.fdProject.getText().matches(System.getProperty("user.name") + "-\\d{8}-\\d{6}"));
        assertTrue(w.secemOption.isSelected());
    }

    @Test
    public void removeTakesTheSelectedDocuments() throws Exception {
        start();
        add(file("work/a.txt", "a"), file("work/b.txt", "b"));
        click(panel(w, "Documents"), "Remove");
        // Remove with nothing selected shows an error and leaves both rows.
        assertEquals("No document selected", answer("OK"));
        w.documentsListBox.setSelectedIndex(0);
        click(panel(w, "Documents"), "Remove");
        waitFor("removed", () -> w.documentsListBox.getModel().getSize() == 1);
        assertEquals(new File("work/b.txt"), ((DefaultListModel<?>) w.documentsListBox.getModel()).get(0));
    }

    @Test
    public void helpButtonsOpenTheirFile() throws Exception {
        start();
        click(w, "News");
        // A help button with no helpButton property shows an error naming the missing key, and
        // Quick Guide opens README.md through the desktop.
        assertEquals("Property not configured: helpButton.News", answer("OK"));
        click(w, "Quick Guide");
        waitFor("README opened", () -> log().contains("desktop " + new File("README.md").getAbsolutePath()));
    }

    @Test
    public void secemShowsTheFlagInBothRevisionPanels() throws Exception {
        start();
        JLabel translator = find(panel(w, "Translator"), JLabel.class, l -> true), reviser = find(panel(w, "Reviser"), JLabel.class, l -> true);
        assertFalse(translator.isVisible() || reviser.isVisible());
        click(w, "SECEM");
        waitFor("shown", () -> translator.isVisible() && reviser.isVisible());
        click(w, "SECEM");
        waitFor("hidden", () -> !translator.isVisible() && !reviser.isVisible());
    }

    @Test
    public void statsOpensTheProjectWorkbookWithExcel() throws Exception {
        start();
        file("work/projects/P/OTStats_old.xlsx", "");
        w.fdProject.setText("P");
        click(w, "Stats");
        // An existing workbook under another name does not stop OTStats_P.xlsx from being made and
        // opened. For NONE, whose folder is absent, the command still runs with that path.
        waitFor("excel ran", () -> log().contains("excel /s work/projects/P/OTStats_P.xlsx"));
        assertTrue(new File("work/projects/P/OTStats_P.xlsx").exists());
        w.fdProject.setText("NONE");
        click(w, "Stats");
        waitFor("excel ran", () -> log().contains("excel /s work/projects/NONE/OTStats_NONE.xlsx"));
    }

    @Test
    public void videosPlaysTheChosenFile() throws Exception {
        start("Paths.Videos=");
        click(w, "Videos");
        assertEquals("Videos directory not set !!!", answer("OK"));
        start();
        click(w, "Videos");
        assertEquals("Videos directory not found (work/videos)", answer("OK"));

        file("work/videos/demo.mp4", "");
        click(w, "Videos");
        JList<?> videos = inWindow(JList.class);
        click(videos.getParent(), "View");
        // View with no video selected passes null on and reports that it could not open it.
        assertTrue(answer("OK").startsWith("Could not open null"));
        videos.setSelectedIndex(0);
        click(videos.getParent(), "View");
        waitFor("vlc ran", () -> log().contains("vlc work/videos/demo.mp4"));
    }
}
