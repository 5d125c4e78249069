/*
 * Tests the project dialog's options by driving the wizard through the test base and checking the
 * files and logs it leaves behind. The tests cover the tag-cleaning and glossary steps, missing
 * tool settings, xliff mode with its external projects, package reuse and the SECEM path. All
 * paths are relative to the working folder, under work/.
 */
package dgt.jwizard.ui;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class CreateOptionsTest extends WizardTestBase {

    /**
     * TRA is the name the wizard gives the EN original "REQ-2024-12345-EN-ORI.txt" once it is set
     * for FR. T is its external project folder, and ORIGINAL is the start of the file element that
     * points at the en-GB copy inside T.
     */
    static final String P = ProjectsTest.P, TRA = "REQ-2024-12345-00-FR-TRA.txt", XLIFF = P + "source/" + TRA + ".sdlxliff",
            T = "work/trados/Projects/REQ-2024-12345-00-EN-FR/", ORIGINAL = "<file original=\"" + T + "en-GB/" + TRA + "\"";

    File ori() throws Exception {
        return file("work/docs/REQ-2024-12345-EN-ORI.txt", "Hello world?\nSecond line.\n");
    }

    /**
     * A minimal xliff whose one unit is already split into a marked segment (mtype="seg"); it
     * serves as a packaged or sensitive-project file.
     */
    static String sdlxliff() {
        return "<xliff><file original=\"x\" source-language=\"en-GB\"><header><reference><internal-file form=\"base64\">aGk/</internal-file>"
                + "</reference></header><body><group><trans-unit id=\"1\"><source>Hi</source><seg-source><mrk mtype=\"seg\" mid=\"1\">Hi</mrk>"
                + "</seg-source></trans-unit></group></body></file></xliff>";
    }

    void createXliff() throws Exception {
        start();
        add(ori());
        create("Create");
        finish("Cancel");
    }

    @Test
    public void tagWipeAndIateRunTheirTools() throws Exception {
        start();
        add(file("work/docs/REQ-2024-12345-d.docx", "d"));
        create("Create", "SDLxliff mode", "Extract IATE glossary");
        finish("Cancel");
        String log = read(P + "wizard-Create.log");
        assertTrue(log.contains("TagWipe stand-in: work/projects/REQ-2024-12345/source/REQ-2024-12345-d.docx left as it is"));
        assertTrue(log.contains("Word list stand-in: files in work/projects/REQ-2024-12345/source\n\tREQ-2024-12345-d.docx"));
        assertTrue(read(P + "glossary/EN-FR.txt").startsWith("# IATE stand-in"));
    }

    @Test
    public void missingToolsAreLogged() throws Exception {
        // The extra arguments override configuration keys, pointing both tools and the
        // segmentation rules at names that do not exist.
        start("exe.TagWipeCMD=missing", "exe.WordsListCMD=missing", "file.seg_rules=none");
        add(file("work/docs/REQ-2024-12345-d.docx", "d"));
        create("Create", "SDLxliff mode", "Extract IATE glossary");
        finish("Cancel");
        assertFalse(new File(P + "TagWipe/TagWipe.cmd").exists());
        String log = read(P + "wizard-Create.log");
        assertTrue(log.contains("Could not find Tagwipe cmd (missing)") && log.contains("Cannot find missing"));
        assertTrue(log.contains("Did not find segmentation rules: none"));
    }

    @Test
    public void sdlxliffModeMakesAndReusesTradosProjects() throws Exception {
        createXliff();
        assertTrue(new File(T + "REQ-2024-12345-00-EN-FR.sdlproj").exists() && new File(T + "en-GB/" + TRA).exists());
        // In this mode the original moves to source-native, only the xliff stays in source, and
        // sentence segmentation in the project is switched off.
        assertTrue(new File(P + "source-native/" + TRA).exists() && !new File(P + "source/" + TRA).exists());
        assertTrue(read(P + "omegat.project").contains("<sentence_seg>false</sentence_seg>"));
        String xliff = read(XLIFF);
        assertTrue(xliff.contains(ORIGINAL));
        assertTrue(xliff.contains("SGVsbG8gd29ybGQ/ClNlY29uZCBsaW5lLgo=</internal-file>"));
        assertTrue(xliff.contains("<trans-unit id=\"1\"><source>Hello world?</source></trans-unit>\n</group>\n<group><trans-unit id=\"2\">"));

        add(ori());
        create("Update");
        // Answering No to reuse still leaves a segmented file that keeps ORIGINAL. Answering Yes
        // further down is logged as an overwrite and gives back the unsegmented file.
        assertTrue(answer("No").endsWith("re-use existing (NO)?"));
        finish("Cancel");
        assertTrue(read(XLIFF).contains("mtype=\"seg\"") && read(XLIFF).contains(ORIGINAL));

        add(ori());
        create("Update");
        answer("Yes");
        finish("Cancel");
        assertTrue(read(P + "wizard-Update.log").contains("User selected to overwrite") && !read(XLIFF).contains("mtype=\"seg\""));
    }

    @Test
    public void toolOutputOnStderrIsReadWhileItRuns() throws Exception {
        // The script writes 200000 bytes to stderr, then its last line END, and only then runs the
        // usual tool. A child writing that much into a pipe nobody reads would block, so the log
        // only gets END if stderr is drained while the process runs; timeout caps the wait at ten
        // seconds. The test needs a POSIX shell.
        file("work/noisy", "#!/bin/sh\ntimeout 10 sh -c 'yes e | head -c 200000; echo END' >&2\nexec stubs/trados \"$@\"\n").setExecutable(true);
        start("exe.TradosCommandLine=work/noisy");
        add(ori());
        create("Create");
        finish("Cancel");
        assertTrue(read(P + "wizard-Create.log").contains("\tEND\n"));
    }

    @Test
    public void listedSdlxliffIsSegmentedAndPassedOver() throws Exception {
        createXliff();
        // The fr-FR xliff of the existing external project is listed beside a plain text file. The
        // xliff is segmented and passed over, while the text file gets its own project named from
        // its upper-cased stem, NOTES.
        add(new File(T + "fr-FR/" + TRA + ".sdlxliff"), file("work/docs/notes.txt", "n"));
        create("Update");
        answer("Yes");
        finish("Cancel");
        String log = read(P + "wizard-Update.log");
        assertTrue(log.contains("Call Trados segmentation for project") && log.contains(TRA + ".sdlxliff already in Xliff format. Pass."));
        assertTrue(read(XLIFF).contains("mtype=\"seg\"") && new File("work/trados/Projects/NOTES/NOTES.sdlproj").exists());
    }

    void pack(String name, String entry) throws Exception {
        // The archive sits in the dossier folder for the requester and year, named from name. It
        // holds a folder entry, the given xliff entry and a package project file.
        File sdlppx = new File("work/dossiers/REQ-2024/REQ-2024-" + name + "-ARCHIVE-AUTOCREATED.sdlppx");
        sdlppx.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(sdlppx))) {
            zip.putNextEntry(new ZipEntry("fr-FR/"));
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(sdlxliff().getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("P-20240101-9h5m3s.sdlproj"));
            zip.write("<PackageProject>\n</PackageProject>".getBytes("UTF-8"));
        }
    }

    @Test
    public void reusePackageIsExtractedInsteadOfCallingTrados() throws Exception {
        pack("12345/archive/REQ-2024-12345-00-EN-FR", "fr-FR/" + TRA + ".sdlxliff");
        createXliff();
        assertEquals("<Project>\n</Project>\n", read(T + "P.sdlproj"));
        assertTrue(read(XLIFF).contains(ORIGINAL) && read(P + "wizard-Create.log").contains("Found, extracting"));

        // An entry name starting with "../" would land outside the projects folder; the update
        // must refuse it with a message and write nothing there.
        pack("54321/archive/REQ-2024-54321-00-EN-FR", "../evil.sdlxliff");
        add(file("work/docs/REQ-2024-54321-EN-ORI.txt", "x"));
        create("Update");
        assertTrue(answer("OK").contains("Archive entry ../evil.sdlxliff is outside of"));
        assertFalse(new File("work/trados/Projects/evil.sdlxliff").exists());
    }

    @Test
    public void secemUsesTheSensitiveProject() throws Exception {
        start();
        w.secemOption.setSelected(true);
        add(ori());
        create("Create");
        // With SECEM on, Create stops with a message that the project must come from the client.
        // The later update takes its xliff from the Sensitive Projects folder instead.
        assertEquals("REQ-2024-12345-00-EN-FR: \nSECEM SDLXLIFF project must be created from CAT client", answer("OK"));
        finish("Cancel");
        String sensitive = "work/trados/Sensitive Projects/REQ-2024-12345-00-EN-FR/";
        file(sensitive + "fr-FR/" + TRA + ".sdlxliff", sdlxliff());
        add(ori());
        create("Update");
        answer("Yes");
        finish("Cancel");
        assertTrue(read(XLIFF).contains("<file original=\"" + sensitive + "en-GB/" + TRA + "\""));
    }
}
