/*
 * Builds or updates an OmegaT project folder from the documents listed in the main window, after a
 * modal dialog asks which optional steps to run. The constructor decides which checkboxes to show,
 * and OK passes their states to CreateOk, which creates the folder tree, writes omegat.project on
 * create, copies the stats workbook, segmentation rules and the listed documents, then runs the
 * chosen external tools. Every step reads the language combos, document list, message area and
 * GLOBAL_CONFIG of the shared main window, and writes progress to one log stream passed down the
 * calls. In SDLXLIFF mode, CreateTradosProjects chooses per file between SECEM, re-use and fresh
 * creation. CreateTradosFile, TestResegment and MoveTradosFile all rely on Trados storing each
 * translated file as <project>/<lang-country>/<name>.sdlxliff.
 */
package dgt.jwizard.ui;

import dgt.jwizard.act.BackupTask;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.openide.awt.Mnemonics;

/**
 * Modal options dialog; the constructor only builds the widgets, and all project work runs inside
 * the OK listener through CreateOk.
 */
public class CreateProjectDialog extends JDialog {

    /**
     * Read at each step rather than cached, so language codes, list contents and config values are
     * the ones current when OK is pressed.
     */
    private JWizard mainWindow;
    private PanelProjects panel; // TODO: only used for backup - extract it elsewhere?

    /**
     * The action command of ev, not of the OK click, becomes the command that names the log file
     * and picks the create branch; projPath is the project root that every path below is built on.
     */
    public CreateProjectDialog(JWizard mainWindow, PanelProjects panel, ActionEvent ev, File projPath) {
        super(mainWindow, "Project options");
        setModal(true);
        this.mainWindow = mainWindow;
        this.panel = panel;

        boolean docx = false;
        boolean xliff = false;

        // Scans the names of the queued documents to decide which checkboxes apply; one .docx
        // anywhere in the list is enough to offer Tag&Wipe.
        DefaultListModel<File> model = (DefaultListModel<File>) mainWindow.documentsListBox.getModel();
        Enumeration<File> e = model.elements();
        while (e.hasMoreElements()) {
            String x = e.nextElement().getName().toLowerCase();
            if (x.endsWith(".docx"))
                docx = true;
            if (!x.endsWith(".sdlxliff"))
                xliff = true;
        }

        // Boxes that do not apply are never added, but their selection is still read on OK, so the
        // preset below decides what a hidden box reports.
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
        final JCheckBox twBox = new JCheckBox();
        Mnemonics.setLocalizedText(twBox, "Apply Tag&Wipe");
        if (docx)
            getContentPane().add(twBox);

        final JCheckBox iateBox = new JCheckBox();
        Mnemonics.setLocalizedText(iateBox, "Extract &IATE glossary");
        getContentPane().add(iateBox);

        final JCheckBox xliffBox = new JCheckBox();
        Mnemonics.setLocalizedText(xliffBox, "SDL&xliff mode");
        if (xliff)
            getContentPane().add(xliffBox);
        // Each preset matches its visibility, so a box left off the dialog reports false, and a
        // shown Tag&Wipe or SDLxliff box starts checked.
        twBox.setSelected(docx);
        iateBox.setSelected(false);
        xliffBox.setSelected(xliff);

        JPanel pBtn = new JPanel();
        getContentPane().add(pBtn);
        pBtn.setLayout(new BorderLayout());

        JButton bOk = new JButton("OK");
        pBtn.add(bOk, BorderLayout.WEST);
        // Hides the dialog before the long work starts; the OK event itself is passed on and later
        // reaches panel.Backup.
        bOk.addActionListener((okev) -> {
            setVisible(false);
            CreateOk(okev, projPath, ev.getActionCommand(), twBox.isSelected(), iateBox.isSelected(), xliffBox.isSelected());
        });

        JButton bCancel = new JButton("Cancel");
        pBtn.add(bCancel, BorderLayout.EAST);
        bCancel.addActionListener((cev) -> {
            setVisible(false);
        });

        pack();
        // Opens 50 pixels right of and below the main window's top-left corner, keeping the packed
        // size.
        setBounds(mainWindow.getX() + 50, mainWindow.getY() + 50, getWidth(), getHeight());
    }

    /**
     * Runs each step in a fixed order, because later steps read what earlier ones left in the
     * project folder. The message verb drops the command's last character and adds "ing", so
     * "create" shows as "creating"; the command needs at least one character or substring throws
     * before the try.
     */
    private void CreateOk(ActionEvent ev, File projPath, final String command, boolean tagWipe, boolean iate, boolean xliff) {
        // Messages written before the project log file is opened go to stderr.
        PrintStream log = System.err;

        mainWindow.msgArea.setText(command.substring(0, command.length() - 1) + "ing OmegaT Project \"" + mainWindow.fdProject.getText() + "\" ...");
        LogMessage(log,
                command.substring(0, command.length() - 1) + "ing OmegaT Project \"" + mainWindow.fdProject.getText() + "\" ...");
        // mkdirs creates missing parents such as tm for tm/auto and leaves existing folders
        // untouched, so running the command again on the same project is harmless here.
        for (String subdirs : new String[]{"dictionary", "euramis/sent", "glossary", "mt", "omegat", "source", "TagWipe", "target", "tm/auto",
                "tm/tmx2source", "tm/penalty-50"})
            new File(projPath, subdirs).mkdirs();
        // One log file per command, for example wizard-create.log, replaced on every run; if it
        // cannot be opened, logging stays on stderr.
        try {
            log = new PrintStream(new File(projPath, "wizard-" + command + ".log"));
        } catch (Exception e) {
            log = System.err;
            e.printStackTrace(log);
        }
        log.println("Running wizard " + JWizard.VERSION + " command " + command);
        // Any exception below skips all later steps, including the backup and enabling the open
        // button, and is reported in a message box and the log.
        try {
            // Only the create command writes omegat.project, matched case-insensitively; any other
            // command keeps the existing file.
            if (command.equalsIgnoreCase("create")) {
                File pf = new File(projPath, "omegat.project");
                try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(pf)))) {
                    out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
                    out.println("<omegat>");
                    out.println("  <project version=\"1.0\">");
                    out.println("    <source_dir>__DEFAULT__</source_dir>");
                    out.println("    <target_dir>__DEFAULT__</target_dir>");
                    out.println("    <glossary_dir>__DEFAULT__</glossary_dir>");
                    out.println("    <glossary_file>__DEFAULT__</glossary_file>");
                    out.println("    <dictionary_dir>__DEFAULT__</dictionary_dir>");
                    // Plain codes get a country added, so "fr" becomes "fr-FR" when country.fr=FR
                    // is configured (see languageWithCountry).
                    out.println("    <source_lang>" + languageWithCountry(mainWindow.GLOBAL_CONFIG, mainWindow.srcBox.getSelectedItem().toString())
                            + "</source_lang>");
                    out.println("    <target_lang>" + languageWithCountry(mainWindow.GLOBAL_CONFIG, mainWindow.traBox.getSelectedItem().toString())
                            + "</target_lang>");
                    out.println("    <sentence_seg>" + !xliff + "</sentence_seg>"); // Use OmegaT built-in segmentation only when not in sdlxliff mode
                    out.println("    <support_default_translations>true</support_default_translations>");
                    out.println("  </project>");
                    out.println("</omegat>");
                }
            }

            // The statistics workbook is named after the project folder, so folder ABC gets
            // OTStats_ABC.xlsx; it is copied only when the project has none and the configured
            // template exists.
            File file = new File(projPath, "OTStats_" + projPath.getName() + ".xlsx");
            if (!file.exists() && new File(mainWindow.GLOBAL_CONFIG.getProperty("file.xls_stats")).exists())
                Files.copy(Paths.get(mainWindow.GLOBAL_CONFIG.getProperty("file.xls_stats")), file.toPath());

            // Rules are copied only when OmegaT does its own segmentation, which matches
            // sentence_seg being true. An existing copy is kept and only logged, and other copy
            // errors are logged without stopping the run.
            if (!xliff) {
                // Copy segmentation rules:
                file = new File(mainWindow.GLOBAL_CONFIG.getProperty("file.seg_rules"));
                if (file.exists()) {
                    try {
                        Files.copy(file.toPath(), new File(projPath, "omegat" + File.separator + file.getName()).toPath());
                        LogMessage(log, "Copied " + file + " to " + projPath + File.separator + "omegat");
                    } catch (FileAlreadyExistsException fae) {
                        LogMessage(log, "Segmentation rules already exist: " + projPath + File.separator + "omegat" + File.separator + file.getName());
                    } catch (Exception ee) {
                        ee.printStackTrace(log);
                    }

                } else
                    LogMessage(log, "Did not find segmentation rules: " + file);
            }

            LogMessage(log, "Copying file(s) into OmegaT Projects ...");
            file = new File(projPath, "source");
            DefaultListModel<File> list = (DefaultListModel<File>) mainWindow.documentsListBox.getModel();
            // Matches the upper-cased source code followed by -ORI or -ORC. With combos "en" and
            // "fr", "DOC-EN-ORI.docx" becomes "DOC-00-FR-TRA.docx"; matching is case-sensitive, so
            // a lower-case marker in a name is left as it is.
            Pattern ORI_LANG = Pattern.compile(mainWindow.srcBox.getSelectedItem().toString().toUpperCase() + "-OR[IC]");
            Enumeration<File> e = list.elements();
            while (e.hasMoreElements()) {
                File x = e.nextElement();
                // An .sdlxliff input is checked for segmentation where it lies: with destDir null,
                // TestResegment looks beside the file itself.
                if (x.getName().endsWith(".sdlxliff"))
                    TestResegment(x.toPath(), null, log);
                String newName = ORI_LANG.matcher(x.getName()).replaceAll("00-" + mainWindow.traBox.getSelectedItem().toString().toUpperCase() + "-TRA");
                LogMessage(log, "Copying " + x + " to source/" + newName);
                File destFile = new File(file, newName);
                // An existing file in source is replaced only if the user answers YES; NO keeps
                // the old copy and moves on to the next document.
                if (destFile.exists()) {
                    if (JOptionPane.showConfirmDialog(mainWindow, destFile + " already exists. Overwrite?", "Alert",
                            JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
                        Files.copy(x.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } else
                    Files.copy(x.toPath(), destFile.toPath());
            }

            // Raw combo values joined by a hyphen, for example "en-fr"; this names the IATE
            // glossary file and is passed to the TMX import.
            final String langPair = mainWindow.srcBox.getSelectedItem().toString() + "-" + mainWindow.traBox.getSelectedItem().toString();
            file = new File(projPath, "source");
            // The tools run on the source folder in the order wipe, IATE, Trados, so Trados
            // projects are built from documents that have already been wiped.
            if (tagWipe)
                Wipe(file, log);
            if (iate)
                IATE(file, langPair, log);
            if (xliff) {
                // This is for Trados auto projects
                String canReuseStr = mainWindow.GLOBAL_CONFIG.getProperty("SdlTradosProjects.Automated.Reuse").trim();
                boolean canReuseBool = "true".equals(canReuseStr) || (tagWipe && "isWipe".equals(canReuseStr)) || (!tagWipe && "noWipe".equals(canReuseStr));

                CreateTradosProjects(file, canReuseBool, log);
            }

            LogMessage(log, "Searching memories to import ...");
            if (list.size() == 0)
                LogMessage(log, "No files found");
            // The import dialog gets the document list while it is still full; the list is cleared
            // only after its setVisible call returns, and the backup runs after that.
            JDialog dlgImport = new ImportTmxDialog(mainWindow, this, list, new File(projPath, "tm"), langPair, log);
            dlgImport.setVisible(true);

            list.clear();
            panel.Backup(ev);

            file = new File(new File(projPath, "TagWipe"), "TagWipe.cmd");
            String tagWipeCmd = mainWindow.GLOBAL_CONFIG.getProperty("exe.TagWipeCMD");
            // TagWipe.cmd is copied into the project only when not already present, and only
            // when the configured one exists, as Wipe requires.
            if (!file.exists() && tagWipeCmd != null && new File(tagWipeCmd).exists())
                Files.copy(new File(tagWipeCmd).toPath(), file.toPath());

            // Reached only when every step above finished without an exception.
            mainWindow.runOtButton.setBackground(new Color(0, 204, 0));
            mainWindow.runOtButton.setEnabled(true);
            mainWindow.msgArea.setText("You can now Open Project !");
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(null, "" + ex.getClass() + " :\n" + ex.getMessage(), "alert", JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace(log);
        } finally {
            // Closes whichever stream log ended up as, on success and on failure; errors from
            // close are ignored.
            try {
                log.close();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Returns the code unchanged when it already has a hyphen. Otherwise it looks up
     * country.<lower-case code>, and a missing or empty value reuses the code itself: "fr" gives
     * "fr-FR" with country.fr=FR and "fr-fr" without it. Only the lookup key is lower-cased, so
     * the code keeps the case it was given.
     */
    public static String languageWithCountry(Properties config, String lang) {
        if (lang.contains("-"))
            return lang; // It's a lang-country already
        String country = config.getProperty("country." + lang.toLowerCase());
        if (country == null)
            country = lang;
        else if (country.length() == 0)
            country = lang;
        return lang + "-" + country;
    }

    /**
     * Sends one message to both the log and the window's message area; the plain log.println calls
     * elsewhere reach only the log.
     */
    private void LogMessage(PrintStream out, String msg) {
        out.println(msg);
        mainWindow.msgArea.append(msg + "\n");
    }

    /**
     * Stderr is merged into stdout, which is read to the end before waitFor, so the child process
     * does not stall on a full output pipe.
     */
    private void ExecAndLog(String[] params, PrintStream log) throws IOException, InterruptedException {
        LogMessage(log, "Run " + String.join(" ", params));
        Process proc = new ProcessBuilder(params).redirectErrorStream(true).start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
            String line = null;
            // Child output goes only to the log, each line indented with a tab; the process's exit
            // code is not read.
            while ((line = reader.readLine()) != null) {
                log.println("\t" + line);
            }
        }
        proc.waitFor();
    }

    // Apply Tagwipe
    private void Wipe(File sourceDir, PrintStream log) {
        // When no TagWipe command is configured, or it does not exist, a line goes to the log only
        // and no file is wiped.
        String cmd = mainWindow.GLOBAL_CONFIG.getProperty("exe.TagWipeCMD");
        if (cmd == null || !new File(cmd).exists()) {
            log.println("Could not find Tagwipe cmd (" + cmd + ")");
            return;
        }

        // Only .docx files directly in the source folder are wiped, one child process each, and
        // the wait window is hidden in finally even when the process fails. An exception ends the
        // loop and is logged without being rethrown.
        try (DirectoryStream<Path> filesStream = Files.newDirectoryStream(sourceDir.toPath(), "*.docx")) {
            for (Path filePath : filesStream) {
                LogMessage(log, "Wipe " + filePath + " ... ");
                JFrame waitDlg = SwingUtils.showLongProcessDialog(this, "Wipe " + filePath + " ... ");
                try {
                    ExecAndLog(new String[]{cmd, filePath.toString()}, log);
                } finally {
                    waitDlg.setVisible(false);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace(log);
        }
    }

    /**
     * Two external steps, each needing its configured program to exist: a word list is built from
     * the source folder, then the IATE tool writes the glossary. If the first step fails or a
     * program is missing, the method returns without running what follows.
     */
    private void IATE(File sourceDir, String langPair, PrintStream log) {
        if (!sourceDir.exists())
            return;
        LogMessage(log, "Creating IATE list of words ... ");
        String cmd = mainWindow.GLOBAL_CONFIG.getProperty("exe.WordsListCMD");
        if (!new File(cmd).exists()) {
            LogMessage(log, "Cannot find " + cmd);
            return;
        }

        try {
            ExecAndLog(new String[]{cmd, sourceDir.toString()}, log);
        } catch (Exception ex) {
            ex.printStackTrace(log);
            return;
        }

        LogMessage(log, "Creating IATE " + langPair + " glossary ... ");
        cmd = mainWindow.GLOBAL_CONFIG.getProperty("exe.IateCMD");
        if (!new File(cmd).exists()) {
            LogMessage(log, "Cannot find " + cmd);
            return;
        }

        try {
            // The glossary lands beside source in the project, for example
            // <project>/glossary/en-fr.txt.
            File glossaryFile = new File(sourceDir.getParentFile(), "glossary");
            glossaryFile = new File(glossaryFile, langPair + ".txt");
            JFrame waitDlg = SwingUtils.showLongProcessDialog(this, "Creating IATE " + langPair + " glossary ... ");
            try {
                ExecAndLog(new String[]{cmd, glossaryFile.toString()}, log);
            } finally {
                waitDlg.setVisible(false);
            }

        } catch (Exception ex) {
            ex.printStackTrace(log);
        }
    }

    /**
     * Handles each name in the source folder matching "*.*". Files that are already .sdlxliff are
     * skipped, and all others are attached to an existing SECEM project, an existing or rebuilt
     * normal project, or a new one. Exceptions propagate to CreateOk and stop the remaining files.
     */
    private void CreateTradosProjects(File sourceDir, boolean canReuse, PrintStream log) throws IOException, InterruptedException {
        String cmd = mainWindow.GLOBAL_CONFIG.getProperty("exe.TradosCommandLine");
        if (cmd == null || !new File(cmd).exists()) {
            log.println("Could not find Trados cmd (" + cmd + ")");
            return;
        }

        try (DirectoryStream<Path> filesStream = Files.newDirectoryStream(sourceDir.toPath(), "*.*")) {
            for (Path filePath : filesStream) {
                if (filePath.getFileName().toString().toLowerCase().endsWith(".sdlxliff")) {
                    LogMessage(log, "File " + filePath + " already in Xliff format. Pass.");
                    continue;
                }

                if (mainWindow.secemOption.isSelected()) { // Note: if an xliff file existed in run, and then wipe or iate checked and run once more, this code
                    // won't call
                    File destDir = SecemProjectPath(filePath.getFileName().toString());
                    LogMessage(log,
                            "File " + filePath + ": check for Trados SECEM project " + destDir + " --> " + destDir.exists());
                    // A SECEM project is never created here; when its folder is missing, the user
                    // is told, and the native file stays in source.
                    if (destDir.exists()) {
                        TestResegment(filePath, destDir, log);
                        MoveTradosFile(sourceDir, filePath, destDir, log);
                    } else {
                        JOptionPane.showMessageDialog(mainWindow,
                                destDir.getName() + ": \nSECEM SDLXLIFF project must be created from CAT client");
                    }
                } else {
                    File destDir = new File(mainWindow.GLOBAL_CONFIG.getProperty("Paths.SdlTradosProjects"));
                    destDir = new File(destDir, TradosProjectName(filePath.getFileName().toString()));
                    LogMessage(log,
                            "File " + filePath + ": check for Trados project " + destDir + " --> " + destDir.exists());
                    if (destDir.exists()) {
                        // YES deletes the project folder and rebuilds it; NO re-uses it by
                        // checking segmentation and moving the file. Closing the question box
                        // matches neither case, so the file is left in source untouched.
                        String message = destDir + " already exists.\nDo you want to rewrite (YES) or re-use existing (NO)?";
                        if (new File(destDir, "Products").exists())
                            message += "\nWarning: This project is finalized, modification via OmegaT may not work!";

                        switch (JOptionPane.showConfirmDialog(mainWindow, message, "Alert", JOptionPane.YES_NO_OPTION)) {
                            case JOptionPane.YES_OPTION:
                                LogMessage(log, "User selected to overwrite");
                                SwingUtils.delTree(destDir);
                                CreateTradosFile(sourceDir, filePath, destDir, canReuse, log);
                                break;
                            case JOptionPane.NO_OPTION:
                                LogMessage(log, "User selected to re-use");
                                TestResegment(filePath, destDir, log);
                                MoveTradosFile(sourceDir, filePath, destDir, log);
                                break;
                        }
                    } else
                        CreateTradosFile(sourceDir, filePath, destDir, canReuse, log);
                }
            }
        }
    }

    /**
     * Looks in a "Sensitive Projects" folder beside the configured Trados projects folder: with
     * Paths.SdlTradosProjects = X/Projects, file DOC-00-FR-TRA.docx maps to X/Sensitive
     * Projects/DOC-00-EN-FR.
     */
    public File SecemProjectPath(String fileName) {
        File destDir = new File(mainWindow.GLOBAL_CONFIG.getProperty("Paths.SdlTradosProjects"));
        destDir = new File(destDir.getParentFile(), "Sensitive Projects");
        return new File(destDir, TradosProjectName(fileName));
    }

    /**
     * Keeps the name up to its first dot, upper-cased, then rewrites the language markers. With
     * combos "EN" and "FR", "DOC-00-FR-TRA.docx" becomes DOC-00-EN-FR and "DOC-EN-ORI.docx"
     * becomes DOC-00-EN-FR. A name with no dot makes substring throw.
     */
    public String TradosProjectName(String fileName) {
        fileName = fileName.substring(0, fileName.indexOf('.')).toUpperCase();
        fileName = fileName.replace("-" + mainWindow.traBox.getSelectedItem().toString() + "-TRA",
                "-" + mainWindow.srcBox.getSelectedItem().toString() + "-" + mainWindow.traBox.getSelectedItem().toString());
        fileName = fileName.replace("-" + mainWindow.srcBox.getSelectedItem().toString() + "-ORI",
                "-00-" + mainWindow.srcBox.getSelectedItem().toString() + "-" + mainWindow.traBox.getSelectedItem().toString());
        return fileName;
    }

    /**
     * With re-use allowed and a match of BackupTask.DGT_PROJ, the method first looks for an
     * archived package at Paths.Dossiers/<group 1>/<group 1>-<group 2>/archive/<project
     * name>-ARCHIVE-AUTOCREATED.sdlppx. It unpacks that package into destDir and returns; if there
     * is no package, it calls the Trados command line.
     */
    private void CreateTradosFile(File sourceDir, Path nativeFile, File destDir, boolean canReuse, PrintStream log)
            throws IOException, InterruptedException {
        mainWindow.msgArea.setText("Creating trados project for " + nativeFile + " ... \n");
        repaint();
        Matcher m = BackupTask.DGT_PROJ.matcher(nativeFile.getFileName().toString());
        if (canReuse && m.find()) {
            File ongoingPath = new File(mainWindow.GLOBAL_CONFIG.getProperty("Paths.Dossiers"));
            ongoingPath = new File(ongoingPath, m.group(1));
            ongoingPath = new File(ongoingPath, m.group(1) + "-" + m.group(2));
            ongoingPath = new File(ongoingPath, "archive");
            String nativeName = TradosProjectName(nativeFile.getFileName().toString());
            nativeName += "-ARCHIVE-AUTOCREATED.sdlppx";
            ongoingPath = new File(ongoingPath, nativeName);
            LogMessage(log, "Search Trados project " + ongoingPath.getName() + " in ongoing file system (" + ongoingPath.getParent() + ")");
            if (ongoingPath.exists()) {
                LogMessage(log, "Found, extracting to " + destDir);
                try (ZipInputStream zis = new ZipInputStream(new FileInputStream(ongoingPath))) {
                    ZipEntry entry;
                    byte[] buffer = new byte[1024];
                    // Each entry path is normalised and compared with destDir's, so an entry that
                    // resolves outside destDir aborts the extraction with an IOException.
                    Path destRoot = destDir.toPath().toAbsolutePath().normalize();
                    while ((entry = zis.getNextEntry()) != null) {
                        File newFile = new File(destDir, entry.getName());
                        if (!newFile.toPath().toAbsolutePath().normalize().startsWith(destRoot))
                            throw new IOException("Archive entry " + entry.getName() + " is outside of " + destDir);
                        // Parents are created first, so a file entry extracts even when its folder
                        // has no directory entry of its own.
                        newFile.getParentFile().mkdirs();
                        if (entry.isDirectory()) {
                            newFile.mkdirs();
                            continue;
                        }
                        try (FileOutputStream fos = new FileOutputStream(newFile)) {
                            int len;
                            while ((len = zis.read(buffer)) > 0) {
                                fos.write(buffer, 0, len);
                            }
                        }
                    }
                }
                // Turn the extracted package project file into a regular project file
                for (File f : destDir.listFiles()) {
                    // Each line is copied to a .tmp file with the Package prefix removed from the
                    // Project tags; readLine strips line ends, so a newline is always written
                    // back. The original is then deleted and the .tmp renamed without its time
                    // suffix, so "P-12345-1h2m3s.sdlproj" becomes "P.sdlproj".
                    if (f.getName().toLowerCase().endsWith(".sdlproj")) {
                        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f)))) {
                            try (PrintStream outp = new PrintStream(f.toString() + ".tmp")) {
                                String ln;
                                while ((ln = br.readLine()) != null) {
                                    outp.print(ln.replace("<PackageProject", "<Project").replace("</PackageProject", "</Project"));
                                    if (!ln.endsWith("\n"))
                                        outp.println("");
                                }
                            }
                        }
                        f.delete();
                        new File(f.toString() + ".tmp").renameTo(new File(f.toString().replaceAll("-\\d{4,8}-\\d{1,2}h\\d{1,2}m\\d{1,2}s\\.", ".")));
                    }
                }

                // An unpacked project is treated like a newly created one: the native file is
                // moved and the translated .sdlxliff is copied into source.
                MoveTradosFile(sourceDir, nativeFile, destDir, log);
                return;
            }
        }
        LogMessage(log, (canReuse ? "Project not in ongoing file system" : "Not using auto projects") + ", calling Trados to " + destDir.getName());
        String srcLang = mainWindow.srcBox.getSelectedItem().toString();
        String traLang = mainWindow.traBox.getSelectedItem().toString();
        // Codes are lower-cased before the country is added, giving for example "fr-FR", and the
        // same form is used later to find Trados's language folders.
        srcLang = languageWithCountry(mainWindow.GLOBAL_CONFIG, srcLang.toLowerCase());
        traLang = languageWithCountry(mainWindow.GLOBAL_CONFIG, traLang.toLowerCase());
        String[] params = new String[]{mainWindow.GLOBAL_CONFIG.getProperty("exe.TradosCommandLine"), "--create-full", destDir.toString(), srcLang, traLang,
                nativeFile.toString()};
        JFrame waitDlg = SwingUtils.showLongProcessDialog(this, "Creating Trados Project " + destDir + " ... ");
        log.println("Execute " + String.join(" ", params));

        try {
            ExecAndLog(params, log);
            // The move runs only after the Trados process ends. If that process produced no
            // .sdlxliff, the Scanner in MoveTradosFile throws and the error reaches CreateOk.
            MoveTradosFile(sourceDir, nativeFile, destDir, log);
            LogMessage(log, "Project created OK");
        } finally {
            waitDlg.setVisible(false);
        }
    }

    /**
     * Finds the .sdlxliff either in destDir's target-language folder or, when destDir is null,
     * beside the native file, and scans it in "/"-separated chunks for mtype="seg". If that marker
     * is missing, it runs Trados --Translate on the first .sdlproj found two folders above the
     * file. A missing .sdlxliff makes the Scanner throw FileNotFoundException.
     */
    private void TestResegment(Path nativeFile, File destDir, PrintStream log) throws IOException, InterruptedException {
        // Trados names its language folders as CreateTradosFile hands it the languages, e.g.
        // "fr-FR", so the combo value is lower-cased the same way.
        File destFile = (destDir == null) ? nativeFile.toFile().getParentFile() : new File(destDir, languageWithCountry(mainWindow.GLOBAL_CONFIG, mainWindow.traBox.getSelectedItem().toString().toLowerCase()));
        if (nativeFile.toString().endsWith(".sdlxliff"))
            destFile = new File(destFile, nativeFile.getFileName().toString());
        else
            destFile = new File(destFile, nativeFile.getFileName().toString() + ".sdlxliff");
        LogMessage(log, "" + destFile + " exists, check for segmentation...");
        try (Scanner scan = new Scanner(destFile)) {
            scan.useDelimiter("/");
            while (scan.hasNext()) {
                String next = scan.next();
                if (next.contains("mtype=\"seg\"")) {
                    LogMessage(log, "\t" + destFile + " already segmented.");
                    return;
                }
            }
        }
        // Two levels up from <project>/fr-FR/x.sdlxliff is the project folder, where the .sdlproj
        // is expected.
        destFile = destFile.getParentFile().getParentFile();
        for (File f : destFile.listFiles()) {
            if (f.getName().endsWith(".sdlproj")) {
                LogMessage(log, "Call Trados segmentation for project " + f);
                String[] params = new String[]{mainWindow.GLOBAL_CONFIG.getProperty("exe.TradosCommandLine"), "--Translate", f.toString()};
                ExecAndLog(params, log);
                return;
            }
        }
    }

    /**
     * Moves the native file into source-native, a sibling of source, replacing any earlier copy.
     * It then writes source/<name>.sdlxliff from Trados's copy, changing the original attribute to
     * point at the project's source-language file.
     */
    private void MoveTradosFile(File sourceDir, Path nativeFile, File destDir, PrintStream log) throws IOException, InterruptedException {
        File nativeSrcDir = new File(sourceDir.getParentFile(), "source-native");
        nativeSrcDir.mkdirs();
        log.println("Move " + nativeFile + " to " + nativeSrcDir);
        Files.move(nativeFile, Paths.get(nativeSrcDir + File.separator + nativeFile.getFileName()), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);

        // Lower-cased as CreateTradosFile hands them to Trados, which names its folders so ("fr-FR").
        String traLang = languageWithCountry(mainWindow.GLOBAL_CONFIG, mainWindow.traBox.getSelectedItem().toString().toLowerCase());
        // The source language is used only for the rewritten original path,
        // destDir/<srcLang>/<name>.
        String srcLang = languageWithCountry(mainWindow.GLOBAL_CONFIG, mainWindow.srcBox.getSelectedItem().toString().toLowerCase());
        log.println("Copy " + destDir.toString() + File.separator + traLang + File.separator
                + nativeFile.getFileName() + ".sdlxliff" + " to " + sourceDir.toString() + File.separator + nativeFile.getFileName() + ".sdlxliff");

        // Output always goes to source under the native name plus .sdlxliff, written as UTF-8, and
        // replaces any earlier file of that name.
        try (PrintWriter out = new PrintWriter(new File(sourceDir, nativeFile.getFileName() + ".sdlxliff"), "UTF-8")) {
            try (Scanner scan = new Scanner(new File(destDir, traLang + File.separator + nativeFile.getFileName() + ".sdlxliff"), "UTF-8")) {
                scan.useDelimiter("<internal-file");
                String ln = scan.next();
                // SDL XLIFF writes "<file original=", with no space after "<".
                out.println(ln.substring(0, ln.indexOf("<file original=")));
                out.print("<file original=\"");
                out.print(destDir + File.separator + srcLang + File.separator + nativeFile.getFileName());
                out.print("\"");
                // Skips the 14 characters of "file original=", then past the opening and closing
                // quotes, dropping the old value: '"C:\x.docx" source-language=...' becomes '
                // source-language=...'.
                ln = ln.substring(ln.indexOf("file original=") + 14);
                ln = ln.substring(ln.indexOf("\"") + 1);
                ln = ln.substring(ln.indexOf("\"") + 1);
                log.println("\tOriginal file changed");
                out.println(ln);
                // The scanner now stands at "<internal-file", so this chunk is that tag up to, but
                // not including, its ">".
                scan.useDelimiter(">");
                ln = scan.next();
                out.print(ln);
                // Copies the embedded content in "/"-separated chunks, putting back each "/" the
                // scanner consumed, and stops after the first chunk that contains "<".
                scan.useDelimiter("/");
                for (; ; ) {
                    if (!scan.hasNext())
                        break;
                    ln = scan.next();
                    out.print(ln);
                    if (!ln.contains("<")) {
                        if (!ln.contains("/"))
                            out.print("/"); // Restore the delimiter consumed by the scanner
                        continue;
                    }
                    break;
                }
                log.println("\tGo to trans units");
                scan.useDelimiter(">");
                // Each chunk gets back the ">" the scanner consumed; a newline follows every
                // </trans-unit> and </group>, and copying stops at </xliff>, so anything after it
                // is dropped.
                while (scan.hasNext()) { // Resplit the file in Trans tags
                    ln = scan.next();
                    if (!ln.endsWith(">"))
                        ln += ">";
                    out.print(ln);
                    if (ln.endsWith("</trans-unit>"))
                        out.println("");
                    if (ln.endsWith("</group>"))
                        out.println("");
                    if (ln.contains("</xliff>"))
                        break;
                }
            }
        }
    }
}
