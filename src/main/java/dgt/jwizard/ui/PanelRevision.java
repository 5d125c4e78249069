/*
 * Builds the revision tab: two bordered sub-panels of three buttons each, one for sending a
 * translation project out for revision and fetching it back, the other for fetching a project to
 * revise and returning it. Every action reads its folders from mainWindow.GLOBAL_CONFIG under keys
 * of the form "Paths.<name>", and appends SECEM_UUID to that path when mainWindow.secemOption is
 * selected. Fetched projects are copied into the "Paths.OmegaTprojetsPath" folder, and their
 * directory name is written to mainWindow.fdProject. The two send actions later read that name
 * back as the project to copy out. Progress and errors go to mainWindow.msgArea or to a message
 * dialog.
 */
package dgt.jwizard.ui;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.border.TitledBorder;

public class PanelRevision extends JPanel {

	private JWizard mainWindow;
	
	protected SubPanel panRevTranslator;
	protected SubPanel panRevRevisor;

	/**
	 * Initializes the tab module
	 * @param mainWindow The main JWizard
	 */
	public PanelRevision(JWizard mainWindow) {
		super();
		this.mainWindow = mainWindow;
		setBorder(new TitledBorder("REVISION"));
		// Null layout means every child is placed by setBounds, so the two sub-panels at y 18 and
		// 168, each 150 high, sit directly one above the other.
		setLayout(null);
		setBackground(JWizard.DEFAULT_BACKGROUND);

		panRevTranslator = new SubPanel("Translator");
		add(panRevTranslator);
		panRevTranslator.setBounds(8, 18, 125, 150);
		// Each SubPanel stacks its buttons in the order createButton is called, so the order of
		// these three calls fixes the top-to-bottom button order.
		panRevTranslator.createButton("Send", "Send project to reviser", ev -> SendToRevisor());
		panRevTranslator.createButton("Get", "Select a revised project", ev -> DoGet("Choose a Revised Project", "Revised"));
		panRevTranslator.createButton("Browse", "Browse projects to be revised", ev -> BrowsePath("ToRevise"));

		panRevRevisor = new SubPanel("Reviser");
		add(panRevRevisor);
		panRevRevisor.setBounds(8, 168, 125, 150);
		panRevRevisor.createButton("Get", "Select a project to revise", ev -> DoGet("Choose a Project to revise", "ToRevise"));
		panRevRevisor.createButton("Send", "Send a revised project", ev -> SendRevised());
		panRevRevisor.createButton("Browse", "Browse revised projects", ev -> BrowsePath("Revised"));
	}

	// background for buttons
	private final static Color BTN_COLOR = null;

	// added to the end of paths on SECEM
	private final static String SECEM_UUID = "::{20D04FE0-3AEA-1069-A2D8-08002B30309D}";

	/**
	 * Panel containing several "Revision" related actions
	 *
	 */
	protected class SubPanel extends JPanel {
		/**
		 * Starts at -12 so the first createButton call moves it to 18; buttons then land at y 18,
		 * 48 and 78, each 25 high, with the label at 112 below the third.
		 */
		private int y = -12;
		private JLabel flagSecem;

		private SubPanel(String title) {
			flagSecem = new JLabel("SECEM");
			setBorder(new TitledBorder(title));
			setLayout(null);
			setBackground(JWizard.DEFAULT_BACKGROUND);

			flagSecem.setBounds(40, 112, 95, 25);
			add(flagSecem);
			// Sets the label's visibility from the option's state at construction; it changes
			// later only if toggleSecem is called again.
			toggleSecem();
			flagSecem.setFont(new Font(flagSecem.getFont().getName(), Font.PLAIN, 15));
			flagSecem.setForeground(Color.red);
		}

		private JButton createButton(String label, String tooltip, ActionListener listener) {
			y += 30;
			return SwingUtils.createButton(this, label.trim(), tooltip, new Rectangle(10, y, 95, 25), BTN_COLOR, listener);
		}

		public final void toggleSecem() {
			flagSecem.setVisible(mainWindow.secemOption.isSelected());
		}
	}

	/**
	 * Opens the configured folder in the platform file browser; any exception from Desktop.open
	 * ends in an alert naming the path instead of propagating.
	 */
	private void BrowsePath(String pathName) {
		String path = mainWindow.GLOBAL_CONFIG.getProperty("Paths." + pathName);
		if (mainWindow.secemOption.isSelected())
			path += SECEM_UUID;
		try {
			Desktop.getDesktop().open(new File(path));
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Cannot access to " + path, "alert", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Lets the user pick a directory under the configured folder and accepts it only if it holds
	 * an omegat.project file. The whole tree is copied into the projects folder under the same
	 * directory name, and that name becomes the current project. A copy error is shown in msgArea
	 * and leaves fdProject unchanged, because fdProject is set only after copyDirectory returns.
	 */
	private void DoGet(String myTitle, String mySetupParm) {
		String SECEM = "";
		if (mainWindow.secemOption.isSelected()) {
			SECEM = SECEM_UUID;
		}

		JFileChooser dirChooser = new JFileChooser(new File(mainWindow.GLOBAL_CONFIG.getProperty("Paths." + mySetupParm) + SECEM));
		dirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		dirChooser.setDialogTitle(myTitle);
		if (dirChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			File selected = dirChooser.getSelectedFile();
			if (!new File(selected, "omegat.project").exists()) {
				JOptionPane.showMessageDialog(null, dirChooser.getSelectedFile() + " is not a valid OmegaT Project !", "alert", JOptionPane.ERROR_MESSAGE);
				return;
			}
			mainWindow.msgArea.setText("Getting " + selected + " ... ");
			try {
				File dest = new File(mainWindow.GLOBAL_CONFIG.getProperty("Paths.OmegaTprojetsPath") + File.separator + selected.getName());
				SwingUtils.copyDirectory(selected, dest, true);
				mainWindow.fdProject.setText(dest.getName());
				mainWindow.msgArea.setText("Now you can open the Project " + dest.getName());
			} catch (Exception e) {
				mainWindow.msgArea.setText(e.getMessage());
			}
		}
	}

	/**
	 * Copies the current project from the projects folder to a user-chosen directory under a name
	 * the user can edit; cancelling the name prompt or the folder chooser stops before any copy.
	 * Example: with user "userB", "Doc_For-Revision-userA" is proposed as "Doc_Revised-userB", and
	 * since \w+ also matches underscores, "Doc_For-Revision-userA_v2" gives the same result.
	 */
	private void SendRevised() {
		String fromDir = mainWindow.fdProject.getText();
		// A "_For-Revision-" suffix and the sender's user name after it are replaced by
		// "_Revised-" plus the current user name; other names pass through unchanged.
		String toDir = fromDir.replaceAll("_For-Revision-\\w+", "_Revised-" + System.getProperty("user.name"));
		toDir = JOptionPane.showInputDialog(this, "Project Name", toDir);
		if (toDir == null)
			return;
		String SECEM = "";
		if (mainWindow.secemOption.isSelected()) {
			SECEM = SECEM_UUID;
		}
		JFileChooser dirChooser = new JFileChooser(new File(mainWindow.GLOBAL_CONFIG.getProperty("Paths.Revised") + SECEM));
		dirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		dirChooser.setDialogTitle("Choose a dir where put the Project");
		if (dirChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			File selected = dirChooser.getSelectedFile();
			mainWindow.msgArea.setText("Sending Project " + fromDir + " to " + toDir + " for Revision ... ");
			try {
				File src = new File(mainWindow.GLOBAL_CONFIG.getProperty("Paths.OmegaTprojetsPath") + File.separator + fromDir);
				if (!src.exists())
					throw new Exception("Project " + fromDir + " not found");
				SwingUtils.copyDirectory(src, new File(selected, toDir), true);
				mainWindow.msgArea.append("\nProject " + fromDir + " for Revision sent ...");
			} catch (Exception e) {
				mainWindow.msgArea.append("\n" + e.getClass() + ":" + e.getMessage());
			}
		}
	}

	/**
	 * Validates the current project, lists the .tmx files in its export-omegat and omegat
	 * subfolders, then opens a non-modal dialog. In that dialog the user sets the revision name,
	 * the destination folder and which list to send; all copying happens in the Send button's
	 * handler.
	 */
	private void SendToRevisor() {
		File projDir = new File(mainWindow.GLOBAL_CONFIG.getProperty("Paths.OmegaTprojetsPath") + File.separator + mainWindow.fdProject.getText().trim());
		File destDir = new File(mainWindow.GLOBAL_CONFIG.getProperty("Paths.ToRevise"));

		File projFile = new File(projDir, "omegat.project");
		// With the option on, a missing omegat.project stops here with its own message; otherwise
		// a missing file has length 0 and is caught by the next check.
		if (mainWindow.secemOption.isSelected() && !projFile.exists()) {
			JOptionPane.showMessageDialog(null, "SECEM project do not exist!", "alert", JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (projFile.length() < 1L) {
			JOptionPane.showMessageDialog(null, "Cannot send for Revision the opened " + mainWindow.fdProject.getText() + " project!", "alert", JOptionPane.ERROR_MESSAGE);
			return;
		}
		File omegaTexport = new File(projDir, "export-omegat");
		// Created before listing so the directory stream below has a folder to open on a project
		// that has no export folder yet.
		omegaTexport.mkdirs();
		File projectSave = new File(projDir, "omegat");
		if (!projectSave.exists()) {
			JOptionPane.showMessageDialog(null, "Omegat_save not found!", "alert", JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Entries are stored relative to their folder, so they hold bare names like "a.tmx"; the
		// Send handler uses only that name part when building target paths.
		DefaultListModel<Path> aOmegaTexport = new DefaultListModel<>();
		DefaultListModel<Path> aProjectSave = new DefaultListModel<>();
		try {
			Path streamPath = omegaTexport.toPath();
			try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(streamPath, "*.tmx")) {
				for (Path p : dirStream)
					aOmegaTexport.addElement(streamPath.relativize(p));
			}
			streamPath = projectSave.toPath();
			try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(streamPath, "*.tmx")) {
				for (Path p : dirStream)
					aProjectSave.addElement(streamPath.relativize(p));
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, e.getClass().getName() + ":" + e.getMessage(), "alert", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// This count is always that of the export list, even when the SwitchButton starts on the
		// omegat list.
		mainWindow.msgArea.setText("" + aOmegaTexport.size() + " file(s) will be sent.");

		JDialog sendDlg = new JDialog(mainWindow, false);
		// The position comes from this panel's coordinates inside its parent, not from screen
		// coordinates.
		sendDlg.setBounds(getX() + getWidth() / 2, getY() + getHeight() / 2, 740, 390);
		sendDlg.getContentPane().setLayout(null);
		sendDlg.setBackground(JWizard.DEFAULT_BACKGROUND);

		JTextField iDir = new JTextField();
		sendDlg.getContentPane().add(iDir);
		iDir.setBounds(20, 20, 700, 25);
		iDir.setToolTipText("Revision Project Name");
		// The default name is the current project plus "_For-Revision-" and the user name, the
		// suffix that SendRevised later rewrites to "_Revised-" and a user name.
		iDir.setText(mainWindow.fdProject.getText() + "_For-Revision-" + System.getProperty("user.name"));

		final JButton bDir = new JButton(destDir.toString());
		sendDlg.getContentPane().add(bDir);
		bDir.setBounds(20, 50, 700, 25);
		bDir.setToolTipText("Click to change Destination Folder");
		// Changes only the button text; the Send handler reads the destination back from
		// bDir.getText().
		bDir.addActionListener(ev -> {
			JFileChooser dirChooser = new JFileChooser(destDir);
			dirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			dirChooser.setDialogTitle("Select Destination Folder");
			if (dirChooser.showOpenDialog(PanelRevision.this) == JFileChooser.APPROVE_OPTION) {
				bDir.setText(dirChooser.getSelectedFile().toString());
			}
		});

		// Starts with an empty model that the SwitchButton constructor replaces with one of the
		// two lists.
		final JList<Path> fileList = new JList<>(new DefaultListModel<>());
		sendDlg.getContentPane().add(fileList);
		fileList.setBounds(20, 110, 700, 175);

		final JLabel lblSize = new JLabel("" + aOmegaTexport.size() + " file(s) will be sent.");
		sendDlg.getContentPane().add(lblSize);
		lblSize.setBounds(80, 290, 300, 25);
		// The count follows the selection because Send copies only the selected export files, or
		// all listed files when none is selected.
		fileList.addListSelectionListener(ev -> {
			String msg = "" + fileList.getSelectedIndices().length + " file(s) will be sent.";
			lblSize.setText(msg);
			mainWindow.msgArea.setText(msg);
		});

		// Holds which list is shown: sTMX true means the omegat folder list, false the export
		// list. The Send handler reads sTMX directly to choose what to copy, so the flag, the
		// directory and the list model are always changed together.
		class SwitchButton extends JButton implements ActionListener {
			boolean sTMX;
			File tmxDir;
			DefaultListModel<Path> aArray;

			public SwitchButton() {
				// listFiles counts entries of every kind, while aOmegaTexport holds only .tmx
				// files, so this test and the list contents can differ.
				sTMX = !omegaTexport.exists() || omegaTexport.listFiles().length == 0;
				tmxDir = sTMX ? projectSave : omegaTexport;
				aArray = sTMX ? aProjectSave : aOmegaTexport;
				addActionListener(this);
				setLabel(tmxDir.toString());
				fileList.setModel(aArray);
				setToolTipText(sTMX ? "Click to switch Project Save" : "Click to switch OmegaT Export Folder");
				// When it starts on the omegat list the button is disabled, so switching to the
				// export list is only possible when the dialog opens on the export list.
				if (sTMX) {
					setEnabled(false);
					setToolTipText("OmegaT Export folder is empty, cannot change unless you run create-euramis-export script");
				}
			}

			@Override
			public void actionPerformed(ActionEvent ev) {
				if (sTMX) {
					// On an empty target list nothing switches, so the Send action follows the
					// list that stays displayed.
					if (aOmegaTexport.isEmpty()) {
						String msg = "No files found in Omegat_Export!";
						lblSize.setText(msg);
						mainWindow.msgArea.setText(msg);
						return;
					}
					sTMX = false;
					tmxDir = omegaTexport;
					aArray = aOmegaTexport;
				} else {
					if (aProjectSave.isEmpty()) {
						String msg = "Project_save.tmx not found in OmegaT!";
						lblSize.setText(msg);
						mainWindow.msgArea.setText(msg);
						return;
					}
					sTMX = true;
					tmxDir = projectSave;
					aArray = aProjectSave;
				}
				fileList.setModel(aArray);
				setLabel(tmxDir.toString());
				String msg = "" + aArray.getSize() + " file(s) to be sent";
				lblSize.setText(msg);
				mainWindow.msgArea.setText(msg);
				setToolTipText(sTMX ? "Click to switch Project Save" : "Click to switch OmegaT Export Folder");
			}
		}

		final SwitchButton bExport = new SwitchButton();
		sendDlg.getContentPane().add(bExport);
		bExport.setBounds(20, 80, 700, 25);

		final JButton btnSend = new JButton("Send");
		final JButton btnCancel = new JButton("Cancel");

		sendDlg.getContentPane().add(btnCancel);
		btnCancel.setBounds(620, 320, 100, 25);
		btnCancel.addActionListener(ev -> {
			mainWindow.msgArea.setText("");
			sendDlg.setVisible(false);
		});

		sendDlg.getContentPane().add(btnSend);
		btnSend.setBounds(20, 320, 100, 25);
		// Copies the whole project tree to the destination folder under the edited name. It then
		// seeds tm/auto/draft in the copy with translation memory files and deletes some working
		// files from the copy's omegat folder.
		btnSend.addActionListener(ev -> {
			// sanity checks done, start copying ...
			String msg = "Sending Project " + iDir.getText() + " for Revision ...\n";
			lblSize.setText(msg);
			mainWindow.msgArea.setText(msg);
			PrintStream log;
			try {
				// If the log file cannot be created, output falls back to standard error so the
				// later log calls still have a stream.
				log = new PrintStream(new File(projDir, "wizard-sendToRevisor.log"));
			} catch (Exception e) {
				log = System.err;
			}
			JFrame longProc = SwingUtils.showLongProcessDialog(sendDlg, msg);

			try {
				// When exe.roboCopy is configured, that program is run with the project folder,
				// the target folder and its switches; otherwise SwingUtils performs the copy.
				if (mainWindow.GLOBAL_CONFIG.getProperty("exe.roboCopy") != null) { // Use Windows RoboCopy ...
					String[] roboCall = {mainWindow.GLOBAL_CONFIG.getProperty("exe.roboCopy"),
							projDir.toString(), bDir.getText() + File.separator + iDir.getText(),
							"*.*", "/np", "/r:10", "/w:0", "/e", "/mir"};
					Process proc = Runtime.getRuntime().exec(roboCall);
					// Standard output is closed unread and only the error stream is copied to the
					// log; waitFor is not called, so the handler goes on once that stream ends.
					proc.getInputStream().close();
					log.println(System.currentTimeMillis() + " : JWizard " + JWizard.VERSION);
					log.println(String.join(" ", roboCall) + "\n");
					String line;
					try (BufferedReader is = new BufferedReader(new InputStreamReader(proc.getErrorStream()))) {
						while ((line = is.readLine()) != null) {
							log.println(line);
						}
					}
					log.println(System.currentTimeMillis() + " : Robocopy finished");
				} else {
					SwingUtils.copyDirectoryAndPurge(projDir, new File(bDir.getText(), iDir.getText()));
				}
			} catch (Exception e) {
				log.println("Error: \n");
				e.printStackTrace(log);
				log.close();
				longProc.setVisible(false);
				JOptionPane.showMessageDialog(sendDlg, e.getClass().getName() + " : " + e.getMessage(), "alert", JOptionPane.ERROR_MESSAGE);
				// On a copy failure the dialog stays open for another try.
				return;
			}
			mainWindow.msgArea.append("Distant directory created\n");
			log.println("Distant directory created\n");
			File destProjDir = new File(bDir.getText() + File.separator + iDir.getText());
			// The draft directories are created in case the copied tree lacks them.
			File draftPath = new File(destProjDir, "tm" + File.separator + "auto" + File.separator + "draft");
			draftPath.mkdirs();
			File otDir = new File(destProjDir, "omegat");
			// With sTMX set, only omegat/project_save.tmx of the copied project is used, whatever
			// is selected in the list.
			if (bExport.sTMX) {
				copyWithLog(new File(otDir, "project_save.tmx"), new File(draftPath, "project_save.tmx"), log);
			} else { // listed OmegaT Export files
				List<Path> selection = fileList.getSelectedValuesList();
				// An empty selection means every file in the shown list.
				if (selection.isEmpty()) {
					ListModel<Path> model = fileList.getModel();
					selection = new ArrayList<>(model.getSize());
					for (int i = 0; i < model.getSize(); i++) {
						selection.add(model.getElementAt(i));
					}
				}
				File exportDir = new File(destProjDir, "export-omegat");
				File processedDir = new File(exportDir, "processed");
				processedDir.mkdirs();
				for (Path p1 : selection) {
					// Sources come from the copied project's export-omegat, not the local one;
					// after each is copied to draft it is moved into export-omegat/processed
					// inside the copy.
					File export = new File(exportDir, p1.toFile().getName());
					copyWithLog(export, new File(draftPath, p1.toFile().getName()), log);
					export.renameTo(new File(processedDir, export.getName()));
				}
			}
			// Removes from the copy's omegat folder each file whose name starts with "last_entry."
			// or contains ".tmx."; for example "project_save.tmx.bak" is deleted while
			// "project_save.tmx" stays.
			for (File f : new File(destProjDir, "omegat").listFiles()) {
				if (f.getName().startsWith("last_entry.")) {
					f.delete();
				} else if (f.getName().contains(".tmx.")) {
					f.delete();
				}
			}
			log.println("Project " + iDir.getText() + " for Revision sent ...");
			log.close();
			mainWindow.msgArea.append("Project " + iDir.getText() + " for Revision sent ...");
			// The dialog closes only here, after success; the error path returns earlier and
			// leaves it open.
			sendDlg.setVisible(false);
			longProc.setVisible(false);
		});
		sendDlg.setVisible(true);
	}

	/**
	 * Copies one file, replacing any existing target, and reports to both msgArea and the log. A
	 * failure is logged with its stack trace and not rethrown, so the caller carries on with the
	 * next file.
	 */
	private void copyWithLog(File src, File dest, PrintStream log) {
		mainWindow.msgArea.append("Copy " + src + " to " + dest);
		log.print("Copy " + src + " to " + dest);
		try {
			Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			mainWindow.msgArea.append(" --> OK\n");
			log.println(" -> OK");
		} catch (Exception e) {
			mainWindow.msgArea.append(" --> Failed (see log)");
			log.println(" --> Failed");
			e.printStackTrace(log);
		}
	}
}
