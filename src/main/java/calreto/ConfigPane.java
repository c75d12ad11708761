/*
 * Configuration panel where the user picks the directory of game data files, by typing or choosing
 * it in an editable drop-down or through a directory chooser. Each choice goes to tryLoad, which
 * hands the path to Info.tryLoadFiles. On success it records the path in the drop-down and in
 * ToMESpoiler.config, both as the current path and in a comma-joined list of known paths.
 * tryLoadViaConfig runs at startup and guesses install locations when no path is saved. The
 * blockLoad flag, shared by these methods and actionPerformed, keeps code-driven changes to the
 * drop-down from starting another load, and the progress methods apply loader updates on the Swing
 * event thread.
 */
package calreto;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class ConfigPane extends JPanel 
implements ActionListener, Info.ProgressListener
{
	private static final long serialVersionUID = 42L;
	
	private JComboBox infoPathField;
	private JProgressBar progress;
	
	/**
	 * Set around programmatic changes to the drop-down, because addItem and setSelectedItem fire
	 * action events that would otherwise call tryLoad again.
	 */
	private boolean blockLoad = false;
	
	public ConfigPane() {
		setLayout(new GridBagLayout());
	
		JPanel row = new JPanel(new FlowLayout());
		JButton browseBtn = new JButton("Browse...");
		
		infoPathField = new JComboBox();
		infoPathField.setEditable(true);
		infoPathField.setPrototypeDisplayValue("Pad far enough for average paths");
		
		infoPathField.addActionListener(this);
		browseBtn.addActionListener(this); browseBtn.setActionCommand("Browse");
		
		row.add(infoPathField);
		row.add(browseBtn);
		
		progress = new JProgressBar();
		progress.setStringPainted(true);

		add( new JLabel("Path to ToME info files.  Should end in 'edit'."), GBC.xy(0,0).wgt(1.0,0.0));
		add( row, GBC.xy(0,1).wgt(1.0,0.0).fl(GridBagConstraints.HORIZONTAL));
		add( progress, GBC.xy(0,2).wgt(1.0,1.0).fl(GridBagConstraints.HORIZONTAL).anc(GridBagConstraints.NORTH));
	}

	/**
	 * Only a path that loads without an IOException is kept; a failed one is removed from the
	 * drop-down and reported in a dialog, and the config is left unchanged.
	 */
	private void tryLoad(String path) {
		try {
			Info.tryLoadFiles(path);
			
			// Record successful load in config and the drop-down menu.
			boolean alreadyAdded = false;
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < infoPathField.getItemCount(); i++) {
				if ( infoPathField.getItemAt(i).equals(path) ) {
					alreadyAdded = true;
					break;
				}
			}
			if (! alreadyAdded) {
				blockLoad = true;
				infoPathField.addItem(path);
				blockLoad = false;
			}
			// The list is rebuilt from every drop-down item in order, so after each successful
			// load info_file_paths matches the menu; items a and b give "a,b".
			for (int i = 0; i < infoPathField.getItemCount(); i++) {
				String item = (String) infoPathField.getItemAt(i);
				buf.append(i == 0 ? "" : ",").append(item);
			}
			
			// Selecting the just-loaded path while loading is blocked keeps the combo box's action
			// event from loading it a second time.
			blockLoad = true;
			infoPathField.setSelectedItem(path);
			blockLoad = false;
			
			ToMESpoiler.config.setProperty("info_file_path", path);
			ToMESpoiler.config.setProperty("info_file_paths", buf.toString());
			
		} catch (IOException x) {
			infoPathField.removeItem(path);
			JOptionPane.showMessageDialog(
				this, 
				new StringBuffer()
					.append("Could not load ToME data files at path ")
					.append( path )
					.append(":  ")
					.append( x.getMessage() )
					.toString(), 
				"Load Data Failed", 
				JOptionPane.ERROR_MESSAGE
			);
		}
	}
	
	/**
	 * Searches platform-specific parent folders for installation folders and accepts one only if
	 * its data subfolder holds ab_info.txt. It returns false when nothing qualifies and leaves the
	 * config untouched. Otherwise the last match found becomes the current path, and all matches
	 * are stored comma-joined.
	 */
	private boolean guessInfoLocations() {
		StringBuffer paths = new StringBuffer();

		String path = null;
		File homeDir = new File(System.getProperty("user.home"));
		File[] searchDirs;
		FileFilter isAppDir;
		String infoSubdir;
		if (ToMESpoiler.IS_MAC) {
			searchDirs = new File[] { 
				new File("/Applications"), 
				new File("/Applications/Games"), 
				new File(homeDir, "Applications")
			};
			isAppDir = new FileFilter() {
				public boolean accept(File pathname) {
					if (pathname.isDirectory() &&
						pathname.getName().startsWith("ToME") &&
						pathname.getName().endsWith(".app"))
					{
						return true;
					}
					return false;
				}
			};
			infoSubdir = "Contents/Resources/edit";
		} else if (ToMESpoiler.IS_WIN) {
			searchDirs = new File[] {
				homeDir
			};
			isAppDir = new FileFilter() {
				public boolean accept(File pathname) {
					if (pathname.isDirectory() &&
						pathname.getName().startsWith("tome"))
					{
						return true;
					}
					return false;
				}
			};
			infoSubdir = "lib/edit";
		} else {
			searchDirs = new File[] {
				new File("/usr/lib/games"),
				new File("/usr/local/lib"),
				new File(homeDir, "lib"),
			};
			isAppDir = new FileFilter() {
				public boolean accept(File pathname) {
					if (pathname.isDirectory() &&
						pathname.getName().startsWith("tome"))
					{
						return true;
					}
					return false;
				}
			};
			infoSubdir = "edit";
		}
		
		for (int i = 0; i < searchDirs.length; i++) {
			// listFiles returns null when the folder is missing or unreadable, so such folders are
			// skipped.
			File[] appDirs = searchDirs[i].listFiles(isAppDir);
			if (appDirs == null) continue;
			
			for (int j = 0; j < appDirs.length; j++) {
				File infoDir = new File(appDirs[j], infoSubdir);
				if (infoDir.exists()) {
					File abInfoTxt = new File(infoDir, "ab_info.txt");
					
					if (abInfoTxt.exists()) {
						try {
							path = infoDir.getCanonicalPath();
							paths.append(
								paths.length() == 0 ? 
									"" : ","
							).append(path);
						} catch (IOException x) { /* Skip this directory */ }
					}
				}
			}
		}
		
		if (path == null) return false;
		
		ToMESpoiler.config.setProperty("info_file_path", path);
		ToMESpoiler.config.setProperty("info_file_paths", paths.toString());
		return true;
	}
	
	public void tryLoadViaConfig() {
		boolean guessed = false;
		// Guessing runs only when no path has been saved, that is, on a first start.
		if (ToMESpoiler.config.getProperty("info_file_path") == null) {
			guessed = guessInfoLocations();
		}
		
		String infoPath = ToMESpoiler.config.getProperty("info_file_path");
		String infoPaths_ = ToMESpoiler.config.getProperty("info_file_paths");
		String[] infoPaths = new String[0];
		if (infoPaths_ != null) 
			infoPaths = infoPaths_.split(",");
		
		// The menu is filled while loading is blocked, because adding to an empty combo box
		// selects that item and would otherwise trigger a load for a restored entry.
		blockLoad = true;
		for (int i = 0; i < infoPaths.length; i++)
			infoPathField.addItem(infoPaths[i]);
		blockLoad = false;
		
		if (infoPath == null) {
			String msg = "You will need to specify the location\n"
					+ "of ToME's data files via the Configuration\n"
					+ "tab.  The path will be remembered the next\n"
					+ "time you run this program.  You can enter\n"
					+ "more than one location if you have multiple\n"
					+ "ToME installations, and choose between them\n"
					+ "on the Configuration tab\n";
			
			JOptionPane.showMessageDialog(this, msg, 
				"Game Data Location",
				JOptionPane.INFORMATION_MESSAGE);

		} else {
			// Loading is not blocked here, so the action event fired by this selection makes
			// actionPerformed call tryLoad for the saved or guessed path.
			infoPathField.setSelectedItem(infoPath);
			if (guessed) {
				String msg = null;
				// More than one path in the list means several installations were found, so the
				// message points to the drop-down for switching between them.
				if (infoPaths.length > 1) {
					msg =
						"I have found multiple installed versions\n"		+
						"of ToME and loaded the data files for one\n"	+
						"of them.  If you would prefer I use the\n"		+
						"data files for a different version, you can\n"	+
						"choose among them via the drop-down menu on\n"	+
						"the Configuration tab.  If you have other\n"	+
						"ToME versions installed that I did not\n"		+
						"find, you can enter them via the Browse\n"		+
						"button on the Configuration tab.  Your\n"		+
						"preferences will be remembered the next\n"		+
						"time you run this program.\n";
				} else {
					msg =
						"I have found an installed version of ToME\n"	+
						"and loaded its data files.  If you have\n"		+
						"other versions of ToME installed that I did\n"	+
						"not find, you can enter them via the Browse\n"	+
						"button on the Configuration tab and choose\n"	+
						"among them via the drop-down menu.  Your\n"	+
						"preferences will be remembered the next\n"		+
						"time you run this program.\n";
				}
				JOptionPane.showMessageDialog(
					this, 
					msg,
					"Game Data Location",
					JOptionPane.INFORMATION_MESSAGE
				);
			}
		}
	}

	public void actionPerformed(ActionEvent e) {
		// The source is checked first because the combo box's events do not carry the "Browse"
		// command.
		// Removing the only path after a failed load leaves no selection, which loads nothing.
		if (e.getSource() == infoPathField && ! blockLoad && infoPathField.getSelectedItem() != null) {
			tryLoad( infoPathField.getSelectedItem().toString() );	
		
		} else if ( e.getActionCommand().equals("Browse") ) {
			JFileChooser chooser = new JFileChooser();
			chooser.setDialogTitle("ToME Info File Path");
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			
			int ret = chooser.showOpenDialog(this);
			if (ret == JFileChooser.APPROVE_OPTION) { 
				tryLoad( chooser.getSelectedFile().getAbsolutePath() );
			}
		}
	}
	
	/**
	 * Both listener methods may be called off the event thread while files load; invokeLater
	 * queues each change for the Swing event thread.
	 */
	public void setMaxProgress(final int max) {
		Runnable run = new Runnable() {
			public void run() { progress.setMaximum(max); }
		};
		SwingUtilities.invokeLater(run);
	}
	
	public void loadProgress(final int pos, final String txt) {		
		Runnable run = new Runnable() {
			public void run() {
				progress.setValue(pos);
				progress.setString(txt);
			}
		};
		SwingUtilities.invokeLater(run);
	}
}
