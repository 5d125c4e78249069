/*
 * Builds the main wizard window: the constructor loads global-config.properties (expanding %NAME%
 * environment references) and user-config.properties, then places buttons, the document list, the
 * language boxes and a message area at fixed pixel positions. Button lambdas send clicks to the
 * private handlers below, which read paths and executables from GLOBAL_CONFIG, take the project
 * name from fdProject and report progress in msgArea. PERSO_CONFIG is rewritten to
 * user-config.properties whenever a language, or an automatically derived project name, changes.
 * Opening a project starts an external process on a separate thread that logs its error output,
 * runs a BackupTask unless SECEM is ticked, and re-enables the Open button when the process ends.
 */
package dgt.jwizard.ui;

import dgt.jwizard.act.AddFileAction;
import dgt.jwizard.act.BackupTask;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * A failure to read or expand the global config ends the JVM with status 1 before any component is
 * built.
 */
public class JWizard extends JFrame {

    public static void main(String[] args) {
        // The constructor does all loading and layout; main only shows the result.
        new JWizard().setVisible(true);
    }

    //-- Constants ----------------------------------------------------------------

    public static final String VERSION = "2.5.9";
    /**
     * Shared by the content pane and the panels placed on it, so they form one surface.
     */
    public static final Color DEFAULT_BACKGROUND = new Color(140, 180, 232);
    /**
     * Matches a %NAME% reference made of word characters; group 1 is NAME, e.g. %TEMP% gives TEMP.
     */
    protected static final Pattern PTN_ENV_VAR = Pattern.compile("\\%(\\w+)\\%", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    //-- Internal states ----------------------------------------------------------

    public Properties GLOBAL_CONFIG = new Properties();
    /**
     * Per-user settings (project.name, lang.src, lang.tra) loaded from and saved back to
     * user-config.properties; GLOBAL_CONFIG above is filled with expanded values in the
     * constructor.
     */
    public Properties PERSO_CONFIG = new Properties();

    //-- GUI objects --------------------------------------------------------------

    public final JList<File> documentsListBox;
    /**
     * Project name typed by the user or derived in AddFile; the handlers trim it and use it as a
     * folder name under Paths.OmegaTprojetsPath.
     */
    public final JTextField fdProject;
    /**
     * Status area; the handlers replace its whole text rather than appending to it.
     */
    public final JTextArea msgArea;
    /**
     * Source language choices, taken from the comma-separated languages.list entry.
     */
    public final JComboBox srcBox;
    public final JComboBox traBox;
    /**
     * When ticked, Upload refuses to send, ViewStats looks under the _SECEM folder, StartOmegaT
     * may fall back to the _Secem folder and no backup timer is started.
     */
    public final JCheckBox secemOption;
    /**
     * AddFile greys and disables it; the launch thread disables it while the process runs and
     * re-enables it when the process ends.
     */
    public final JButton runOtButton;


    //-----------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    public JWizard() {
        super("OmegaT Project Wizard " + VERSION + " " + SwingUtils.environment());

        setIconImage(new ImageIcon(getClass().getResource("/dgt/jwizard/ui/smiley-write.png")).getImage());

        //--- Loads config files

        try {
            // Loaded into a temporary object first so that GLOBAL_CONFIG only receives expanded
            // values.
            Properties GLOBAL_CONFIG_tmp = new Properties();
            try (FileInputStream in = new FileInputStream("global-config.properties")) {
                GLOBAL_CONFIG_tmp.load(in);
            }
            for (Object key : GLOBAL_CONFIG_tmp.keySet()) {
                // Properties files treat only # and ! as comment markers, so lines starting with
                // ';' arrive as keys and are skipped here, which keeps them out of GLOBAL_CONFIG.
                if (key.toString().startsWith(";"))
                    continue; // No action on comment line

                // For a value %HOME%/projects with HOME set to /h, find() matches %HOME%,
                // appendReplacement copies the text before it plus /h, and appendTail adds
                // /projects, giving /h/projects.
                Matcher envMatch = PTN_ENV_VAR.matcher(GLOBAL_CONFIG_tmp.getProperty(key.toString()));
                StringBuffer sb = new StringBuffer();
                while (envMatch.find()) {
                    String val = System.getenv(envMatch.group(1));
                    // An undefined variable is reported once per occurrence and replaced by
                    // nothing, so loading goes on.
                    if (val == null) {
                        JOptionPane.showMessageDialog(JWizard.this, "Error in config: " + envMatch.group(1) + " not found", "alert", JOptionPane.ERROR_MESSAGE);
                        val = "";
                    }
                    // Quoted so appendReplacement takes the value literally, e.g. a Windows path
                    // like C:\dir or a '$' in the value stays intact.
                    envMatch.appendReplacement(sb, Matcher.quoteReplacement(val));
                }
                // Copies the text after the last match, or the whole value when it held no
                // reference.
                envMatch.appendTail(sb);
                GLOBAL_CONFIG.setProperty(key.toString(), sb.toString());
            }
        } catch (Exception e) {
            // Any failure, such as a missing file, leaves no paths or executables known, so the
            // program stops with status 1.
            JOptionPane.showMessageDialog(JWizard.this, "Cannot load global config. Cannot work.", "alert", JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
            System.exit(1);
        }

        // The user file is optional: on first run or a read error PERSO_CONFIG stays empty and the
        // defaults below apply.
        try {
            try (FileInputStream in = new FileInputStream("user-config.properties")) {
                PERSO_CONFIG.load(in);
            }
        } catch (Exception e) {
        }

        //--- Main Window ---------------------------------------------------------

        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // With the null layout set below, every component is placed by absolute bounds inside this
        // 950 x 670 frame.
        setBounds(0, 0, 950, 670);

        java.awt.Dimension dim = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        java.awt.Point center = new java.awt.Point(dim.width / 2, dim.height / 2);
        // Centres the frame: on a 1920 x 1080 screen the centre is (960, 540), so the top-left
        // corner goes to (960 - 475, 540 - 335) = (485, 205).
        setLocation(center.x - getSize().width / 2, center.y - getSize().height / 2);

        //--- Content Pane --------------------------------------------------------

        Container pane = getContentPane();
        pane.setBackground(DEFAULT_BACKGROUND);
        // Null layout: the bounds given to each component are its final position, and resizing the
        // frame does not move them.
        pane.setLayout(null);

        //--- Top buttons ---------------------------------------------------------

        SwingUtils.createButton(pane, "&Quick Guide", "Project Wizard help", new Rectangle(795, 0, 125, 20), new Color(0, 255, 0), openFile("helpButton.Helpfile"));
        // Each help button gets a listener from openFile that looks its property up only when
        // clicked, so a missing entry is reported then, not at start-up.
        SwingUtils.createButton(pane, "Gui&de", "Guide", new Rectangle(720, 0, 75, 20), null, openFile("helpButton.Guide"));
        SwingUtils.createButton(pane, "Other Gui&des", "Other documents and guides", new Rectangle(645, 0, 75, 20), null, openFile("helpButton.OtherGuides"));
        SwingUtils.createButton(pane, "Ne&ws", "What's New in DGT OmegaT", new Rectangle(570, 0, 75, 20), new Color(255, 255, 102), openFile("helpButton.News"));
        SwingUtils.createButton(pane, "Stats", "Current Project Statistics", new Rectangle(495, 0, 75, 20), null, e -> ViewStats());
        SwingUtils.createButton(pane, "Videos", "Demo Videos", new Rectangle(420, 0, 75, 20), null, e -> Videos());

        //--- Documents List Box --------------------------------------------------

        documentsListBox = new JList<File>(new DefaultListModel<File>());
        pane.add(documentsListBox);
        documentsListBox.setBounds(165, 30, 610, 450);

        //--- Documents Panel -----------------------------------------------------

        JPanel panDocuments = new JPanel();
        pane.add(panDocuments);
        panDocuments.setBounds(10, 15, 95, 90);
        panDocuments.setBackground(DEFAULT_BACKGROUND);
        panDocuments.setBorder(new TitledBorder("Documents"));

        SwingUtils.createButton(panDocuments, "&Add", "Add documents to project document list", new Rectangle(20, 30, 75, 25), null, e -> AddFile());
        SwingUtils.createButton(panDocuments, "&Remove", "Remove documents from project document list", new Rectangle(20, 60, 75, 25), null, e -> SwingUtils.RemoveFromJList(JWizard.this, documentsListBox));

        //--- SECEM checkbox ------------------------------------------------------

        secemOption = new JCheckBox("SECEM");
        pane.add(secemOption);
        secemOption.setBounds(20, 150, 75, 20);
        secemOption.setBackground(DEFAULT_BACKGROUND);
        secemOption.setToolTipText("SECEM mode (no backup)");
        secemOption.setSelected(false);

        //--- Projects panel ------------------------------------------------------

        PanelProjects panProjects = new PanelProjects(this);
        // PanelProjects receives this frame; it is built after secemOption and the document list,
        // so those fields already hold their components when the panel is constructed.
        pane.add(panProjects);
        panProjects.setBounds(10, 205, 145, 280);
        panProjects.setBackground(DEFAULT_BACKGROUND);

        //--- Start Omegat button ------------------------------------------------

        runOtButton = SwingUtils.createButton(pane, "&Open", "Open selected project", new Rectangle(20, 500, 75, 25), new Color(0, 204, 0), e -> StartOmegaT());

        //--- Revision tool panel -------------------------------------------------

        PanelRevision panRevision = new PanelRevision(this);
        // Built before the SECEM listener below, which reaches into its two sub-panels.
        pane.add(panRevision);
        panRevision.setBounds(785, 25, 135, 320);

        // Every change event of the checkbox is forwarded to both sub-panels of the revision
        // panel.
        secemOption.addChangeListener(e -> {
            panRevision.panRevTranslator.toggleSecem();
            panRevision.panRevRevisor.toggleSecem();
        });

        //--- Euramis panel ------------------------------------------------------

        JPanel panEuramis = new JPanel();
        pane.add(panEuramis);
        panEuramis.setBounds(785, 355, 135, 100);
        panEuramis.setBackground(DEFAULT_BACKGROUND);
        panEuramis.setBorder(new TitledBorder("Euramis/Tradesk"));
        panEuramis.setLayout(null);

        SwingUtils.createButton(panEuramis, "Send", "Send to Tradesk - Euramis", new Rectangle(10, 18, 95, 25), null, e -> Upload());

        //--- Project field -------------------------------------------------------

        JLabel lbProject = new JLabel();
        // Mnemonics reads the & marker, giving the label the text Project with P as its mnemonic.
        org.openide.awt.Mnemonics.setLocalizedText(lbProject, "&Project");
        pane.add(lbProject);
        lbProject.setBounds(115, 495, 50, 25);
        lbProject.setBackground(DEFAULT_BACKGROUND);

        fdProject = new JTextField();
        pane.add(fdProject);
        fdProject.setBounds(175, 495, 400, 25);
        fdProject.setToolTipText("Project name");
        // Restores the last saved project name, if any.
        if (PERSO_CONFIG.getProperty("project.name") != null)
            fdProject.setText(PERSO_CONFIG.getProperty("project.name"));

        //--- Source and target language fields -----------------------------------

        JLabel srcLabel = new JLabel();
        org.openide.awt.Mnemonics.setLocalizedText(srcLabel, "&Source");
        pane.add(srcLabel);
        srcLabel.setBackground(DEFAULT_BACKGROUND);
        srcLabel.setBounds(620, 495, 50, 25);

        // Requires a languages.list entry; each comma-separated item becomes a choice as written,
        // e.g. EN,FR,DE gives three entries.
        srcBox = new JComboBox(GLOBAL_CONFIG.getProperty("languages.list").split(","));
        pane.add(srcBox);
        srcBox.setBounds(680, 495, 50, 25);
        srcBox.setToolTipText("Select Source language");
        // A saved or default code that is not among the entries leaves the selection unchanged, so
        // the first entry stays selected.
        if (PERSO_CONFIG.getProperty("lang.src") != null)
            srcBox.setSelectedItem(PERSO_CONFIG.getProperty("lang.src"));
        else
            srcBox.setSelectedItem("EN");

        JLabel traLabel = new JLabel();
        org.openide.awt.Mnemonics.setLocalizedText(traLabel, "&Target");
        pane.add(traLabel);
        traLabel.setBackground(DEFAULT_BACKGROUND);
        traLabel.setBounds(770, 495, 50, 25);

        traBox = new JComboBox(GLOBAL_CONFIG.getProperty("languages.list").split(","));
        pane.add(traBox);
        traBox.setBounds(820, 495, 50, 25);
        traBox.setToolTipText("Select Target language");
        if (PERSO_CONFIG.getProperty("lang.tra") != null)
            traBox.setSelectedItem(PERSO_CONFIG.getProperty("lang.tra"));
        else
            traBox.setSelectedItem("FR");

        // Listeners are attached only after the initial selections, so restoring saved values does
        // not rewrite user-config.properties; each later change is saved at once.
        srcBox.addItemListener(e -> setPropValue(srcBox, "lang.src"));
        traBox.addItemListener(e -> setPropValue(traBox, "lang.tra"));

        //--- Message area ----------------------------------------------------

        msgArea = new JTextArea();
        JScrollPane scrollArea = new JScrollPane(msgArea);
        pane.add(scrollArea);
        scrollArea.setBounds(10, 540, 900, 70);
        // Only the handlers write to it; the user cannot edit it.
        msgArea.setEditable(false);
        msgArea.setBackground(new Color(157, 197, 249));
    }

    // HELP

    private ActionListener openFile(final String propName) {
        // The property is read at click time, so changes to GLOBAL_CONFIG after start-up are seen;
        // a null and an empty value give the same message.
        return e -> {
            String fileName = GLOBAL_CONFIG.getProperty(propName);
            if (fileName == null)
                JOptionPane.showMessageDialog(null, "Property not configured: " + propName, "alert", JOptionPane.ERROR_MESSAGE);
            else if (fileName.length() == 0)
                JOptionPane.showMessageDialog(null, "Property not configured: " + propName, "alert", JOptionPane.ERROR_MESSAGE);
            else {
                try {
                    // Desktop opens the file with its associated application; any failure,
                    // including a file that does not exist or an unsupported desktop, ends in the
                    // Cannot load dialog.
                    Desktop.getDesktop().open(new File(fileName));
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(null, "Cannot load " + fileName, "alert", JOptionPane.ERROR_MESSAGE);
                }
            }
        };
    }

    // CONFIG

    private void setPropValue(JComboBox box, String propName) {
        // Stores the text of the displayed item and writes the whole PERSO_CONFIG file at once.
        PERSO_CONFIG.setProperty(propName, box.getSelectedItem().toString());
        storePersoConfig();
    }

    private void setPropValue(JCheckBox box, String propName) {
        PERSO_CONFIG.setProperty(propName, box.isSelected() ? "true" : "false");
        storePersoConfig();
    }

    /**
     * Writes PERSO_CONFIG to user-config.properties, ignoring write errors.
     */
    private void storePersoConfig() {
        // Overwrites the file each time with the full current set, so an earlier entry survives
        // only if it is still in PERSO_CONFIG.
        try (FileOutputStream out = new FileOutputStream("user-config.properties")) {
            PERSO_CONFIG.store(out, "");
        } catch (Exception e) {
        }
    }

    // BROWSE

    void BrowseProject() {
        // A null or whitespace-only name is rejected before any path is built.
        if (fdProject.getText() == null || fdProject.getText().trim().length() == 0) {
            JOptionPane.showMessageDialog(null, "Cannot browse a 'blank' project !!!", "alert", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Looks only directly under Paths.OmegaTprojetsPath, without the SECEM subfolders used by
        // ViewStats and StartOmegaT; the trimmed name is appended, e.g. base /p and name ' X '
        // give /p/X.
        File path = new File(GLOBAL_CONFIG.getProperty("Paths.OmegaTprojetsPath") + File.separator + fdProject.getText().trim());
        if (!path.exists()) {
            JOptionPane.showMessageDialog(null, "Project '" + fdProject.getText() + "' does not exist yet !!!", "alert", JOptionPane.ERROR_MESSAGE);
            return;
        }
        msgArea.setText("Browsing project \"" + fdProject.getText() + "\" ...");
        try {
            Desktop.getDesktop().open(path);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, "Cannot access to " + path, "alert", JOptionPane.ERROR_MESSAGE);
        }
    }

    // ADD FILE

    private void AddFile() {
        // The Open button is greyed and disabled before the file choice starts.
        runOtButton.setBackground(new Color(191, 191, 191)); // Grey background
        runOtButton.setEnabled(false);

        JDialog dlgAdd = new JDialog(this, "Select add method");
        dlgAdd.setModal(true);
        dlgAdd.getContentPane().setLayout(new BoxLayout(dlgAdd.getContentPane(), BoxLayout.Y_AXIS));

        AddFileAction action = AddFileAction.ALL_ACTIONS[0];  // Always uses the first action
        // A null result means nothing was chosen, and the method returns without touching the list
        // or the project name.
        File[] selected = action.doSelectFiles(this);
        if (selected == null)
            return;

        // Any selected path containing Sensitive, matched case-sensitively, ticks SECEM; this loop
        // never unticks it, so an earlier choice stays.
        for (File f : selected) {
            if (f.getPath().contains("Sensitive")) {
                secemOption.setSelected(true);
                break;
            }
        }


        DefaultListModel<File> model = (DefaultListModel<File>) documentsListBox.getModel();
        StringBuffer message = new StringBuffer("Added document(s): \n");
        // Files already in the list are skipped by File.equals and left out of the message, so
        // adding the same file twice lists it once.
        for (File f : selected)
            if (!model.contains(f)) {
                model.addElement(f);
                message.append(f.toString()).append("\n");
            }
        msgArea.setText(message.toString());

        // Update Project name
        if (fdProject.getText() == null || fdProject.getText().trim().length() == 0) {
            // A name is derived only when the field is blank: the first file whose name holds word
            // characters, a dash, four digits, a dash and five digits wins, e.g.
            // XY-1234-56789_v2.docx gives XY-1234-56789, and the return skips the fallback below.
            Pattern DGT_PROJ = Pattern.compile("(\\w+-\\d{4}-\\d{5})");
            for (File f : selected) {
                Matcher mProj = DGT_PROJ.matcher(f.getName());
                if (mProj.find()) {
                    fdProject.setText(mProj.group(1));
                    PERSO_CONFIG.setProperty("project.name", mProj.group(1));
                    storePersoConfig();
                    return;
                }
            }

            // Default project name from user and date
            fdProject.setText(System.getProperty("user.name") + "-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()));
            // The fallback joins the login name and a yyyyMMdd-HHmmss timestamp, and is saved like
            // a matched name so it is restored on the next start.
            PERSO_CONFIG.setProperty("project.name", fdProject.getText());
            storePersoConfig();
        }
    }

    // UPLOAD

    private void Upload() {
        // A ticked SECEM box blocks sending altogether.
        if (secemOption.isSelected()) {
            JOptionPane.showMessageDialog(null, "You are translating a SECEM project!!!", "alert", JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (fdProject.getText() == null || fdProject.getText().trim().length() == 0) {
            JOptionPane.showMessageDialog(null, "Cannot send a 'blank' project !!!", "alert", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Reports the count before the list is cleared, so the number shown is what the list held
        // at the click.
        msgArea.setText("" + ((DefaultListModel) documentsListBox.getModel()).size() + " file(s) will be sent to TRADESK");

        ((DefaultListModel) documentsListBox.getModel()).removeAllElements();
        // EuramisWindow receives this frame; the document list is already empty when it opens.
        new EuramisWindow(this).setVisible(true);
    }

    // ViewStats

    private void ViewStats() {
        // Builds base, then _SECEM when ticked, then the trimmed project name, e.g. base /p, SECEM
        // ticked and name X give /p/_SECEM/X.
        String dst = GLOBAL_CONFIG.getProperty("Paths.OmegaTprojetsPath");
        if (secemOption.isSelected()) {
            dst += File.separator + "_SECEM";
        }
        dst += File.separator + fdProject.getText().trim();

        File destDir = new File(dst);
        // The expected report is named after the project, e.g. OTStats_X.xlsx for project X.
        File statsFile = new File(destDir, "OTStats_" + fdProject.getText().trim() + ".xlsx");

        // If the expected stats file is missing, the first OTStats_*.xlsx found is renamed to it.
        // A missing project folder has nothing to rename.
        if (!statsFile.exists() && destDir.isDirectory()) {
            // listFiles gives no guaranteed order, so when several OTStats_*.xlsx files exist,
            // which one gets renamed is not fixed.
            for (File f0 : destDir.listFiles()) {
                if (f0.getName().startsWith("OTStats_") && f0.getName().endsWith(".xlsx")) {
                    f0.renameTo(statsFile);
                    break;
                }
            }
        }

        try {
            // The command is the exe.Excel value followed by /s and the report path; any failure,
            // including a missing exe.Excel entry, is only printed to standard error.
            Runtime.getRuntime().exec(new String[]{GLOBAL_CONFIG.getProperty("exe.Excel"), "/s", statsFile.toString()});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Video

    private void Videos() {
        // A missing or blank Paths.Videos entry is rejected before any file access.
        if (GLOBAL_CONFIG.getProperty("Paths.Videos") == null || GLOBAL_CONFIG.getProperty("Paths.Videos").trim().length() == 0) {
            JOptionPane.showMessageDialog(null, "Videos directory not set !!!", "alert", JOptionPane.ERROR_MESSAGE);
            return;
        }

        final File videosDir = new File(GLOBAL_CONFIG.getProperty("Paths.Videos"));
        // The path must exist and be a directory, otherwise nothing is listed.
        if (!videosDir.exists() || !videosDir.isDirectory()) {
            JOptionPane.showMessageDialog(null, "Videos directory not found (" + videosDir + ")", "alert", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Non-modal, so the main window stays usable; its top-left corner goes to the frame's
        // centre, e.g. a frame at (485, 205) sized 950 x 670 puts it at (960, 540).
        final JDialog videosDlg = new JDialog(this, false);
        videosDlg.setBounds(getX() + getWidth() / 2, getY() + getHeight() / 2, 350, 230);
        videosDlg.getContentPane().setLayout(new BorderLayout());

        final JList<Path> videosList = new JList<Path>(new DefaultListModel<Path>());
        videosDlg.add(videosList, BorderLayout.NORTH);

        // The glob *.* keeps only names containing a dot; entries are stored relative to the
        // directory, so the list shows bare names.
        try (DirectoryStream<Path> dirStream = java.nio.file.Files.newDirectoryStream(videosDir.toPath(), "*.*")) {
            for (Path p : dirStream)
                ((DefaultListModel<Path>) videosList.getModel()).addElement(videosDir.toPath().relativize(p));
        } catch (Exception e) {
            // A listing error is reported, but the dialog still opens with whatever entries were
            // read before it.
            JOptionPane.showMessageDialog(null, "Could not list " + videosDir + " : \n" + e.getMessage(), "alert", JOptionPane.ERROR_MESSAGE);
        }

        JButton btnView = new JButton("View");
        videosDlg.getContentPane().add(btnView, BorderLayout.SOUTH);
        btnView.addActionListener(e -> {
            try {
                // The selected relative name is resolved back against the videos directory and
                // passed as the only argument to the exe.vlc executable.
                Runtime.getRuntime().exec(new String[]{GLOBAL_CONFIG.getProperty("exe.vlc"), new File(videosDir, videosList.getSelectedValue().toString()).toString()});
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(null, "Could not open " + videosList.getSelectedValue() + " : \n" + ex.getMessage(), "alert", JOptionPane.ERROR_MESSAGE);
            }
        });
        videosDlg.setVisible(true);
    }


    // START OMEGAT

    private void StartOmegaT() {
        if (fdProject.getText() == null || fdProject.getText().trim().length() == 0) {
            JOptionPane.showMessageDialog(null, "Cannot OPEN a 'blank' project !!!", "alert", JOptionPane.ERROR_MESSAGE);
            return;
        }

        File projDir = new File(GLOBAL_CONFIG.getProperty("Paths.OmegaTprojetsPath") + File.separator + fdProject.getText().trim());
        // The _Secem subfolder is tried only when SECEM is ticked and the plain project folder is
        // missing, so an existing plain folder takes precedence.
        if (!projDir.exists() && secemOption.isSelected())
            projDir = new File(new File(projDir.getParentFile(), "_Secem"), fdProject.getText().trim());

        if (!projDir.exists()) {
            JOptionPane.showMessageDialog(null, "Project " + fdProject.getText() + " does not exist yet !!!", "alert", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // A folder without omegat.project has not been created or updated yet, so nothing is
        // launched.
        if (!new File(projDir, "omegat.project").exists()) {
            JOptionPane.showMessageDialog(null, "File 'omegat.project' does not exist: Create or Update before !!!", "alert", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Kept in memory here; it reaches user-config.properties at the next storePersoConfig
        // call.
        PERSO_CONFIG.setProperty("project.name", fdProject.getText());
        msgArea.setText("Opening OmegaT Project ...");

        LinkedList<String> omegatCmd = new LinkedList<>();

        // A non-blank exe.omegat entry is used as it is, followed only by the project folder;
        // otherwise the command is built from JAVA_HOME below.
        omegatCmd.add(GLOBAL_CONFIG.getProperty("exe.omegat"));
        if (omegatCmd.get(0) == null || omegatCmd.get(0).trim().length() == 0) {
            // Fall back to javaw from JAVA_HOME

            omegatCmd.set(0, System.getenv().get("JAVA_HOME"));
            if (omegatCmd.get(0) == null || omegatCmd.get(0).trim().length() == 0) {
                JOptionPane.showMessageDialog(null,
                        "Cannot run OmegaT:\nEither set JAVA_HOME environment variable\nor 'exe.omegat' in global-config.properties",
                        "alert",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }

            // Appends a Windows-style path, e.g. JAVA_HOME C:\jdk gives C:\jdk\bin\javaw.exe.
            omegatCmd.set(0, omegatCmd.get(0) + "\\bin\\javaw.exe");

            // The heap share defaults to 50 percent; a missing entry or a value outside the byte
            // range -128 to 127 makes parseByte throw and keeps the default.
            byte percent = 50;
            try {
                percent = Byte.parseByte(GLOBAL_CONFIG.getProperty("omegat.memuse"));
            } catch (Exception e) {
            }
            // Based on this JVM's own maximum heap, not on physical memory: with 4294967296 bytes
            // and 50 percent, mem is 2147483648 and useMiB is 2048, giving -Xmx2048M and
            // -Xms2048M.
            double mem = Runtime.getRuntime().maxMemory() * (percent / 100d);
            int useMiB = (int) (mem / 1024.0 / 1024.0);

            omegatCmd.add("-Xmx" + useMiB + "M");
            omegatCmd.add("-Xms" + useMiB + "M");
            // --config-dir is added only when Paths.OmegaTConfig is non-blank.
            String config = GLOBAL_CONFIG.getProperty("Paths.OmegaTConfig");
            if (config != null && config.trim().length() > 0)
                omegatCmd.add("--config-dir=" + config);
        }

        // The project folder is the last argument in both command forms.
        omegatCmd.add(projDir.toString());

        // Runs on its own thread so waiting for the process does not block the event thread.
        new Thread(() -> {
            PrintStream log;
            try {
                // OmegaT.run in the working directory is recreated for each launch; if it cannot
                // be opened the log goes to standard error.
                log = new PrintStream(new File("OmegaT.run"));
            } catch (Exception e1) {
                log = System.err;
            }
            // The first log line is the full command, joined with spaces.
            log.println(String.join(" ", omegatCmd.toArray(new String[0])));

            try {
                Process proc = Runtime.getRuntime().exec(omegatCmd.toArray(new String[0]));

                runOtButton.setEnabled(false);
                repaint();

                // The backup task gets this frame and the trimmed project name; its interval is
                // backup.interval minutes times 60000, e.g. 10 gives 600000 milliseconds, and a
                // missing or non-numeric entry leaves the task's own value.
                BackupTask timer = new BackupTask(JWizard.this, fdProject.getText().trim(), true);
                try {
                    timer.interval = Integer.parseInt(GLOBAL_CONFIG.getProperty("backup.interval")) * 60000;
                } catch (Exception ex) {
                }

                // Backups start only outside SECEM mode and with a positive interval.
                if (!secemOption.isSelected() && timer.interval > 0) {
                    timer.start();
                }

                // The process's standard output is closed unread; only its error output is copied
                // to the log, line by line until that stream ends.
                proc.getInputStream().close();
                try (BufferedReader is = new BufferedReader(new InputStreamReader(proc.getErrorStream()))) {
                    for (String line; (line = is.readLine()) != null; )
                        log.println(line);
                }

                // Once the error output has ended, the loop polls every five seconds until the
                // process exits.
                while (proc.isAlive())
                    proc.waitFor(5, TimeUnit.SECONDS);

                // Re-enables Open and clears the timer's active flag once the process is gone.
                runOtButton.setEnabled(true);
                repaint();
                timer.active = false;
            } catch (Exception e1) {
                // Any exception from starting or watching the process is shown in a dialog.
                JOptionPane.showMessageDialog(null, e1.getMessage(), "alert", JOptionPane.ERROR_MESSAGE);
            } finally {
                // Only a log file opened here is closed; standard error is left open.
                if (log != System.err)
                    log.close();
            }
        }).start();
    }

}
