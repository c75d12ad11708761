/*
 * Builds the main window, which hosts the configuration, skill, spoiler, vault, quest and help
 * panes as tabs, and keeps a shared Properties config stored in a per-platform file. main hands
 * realMain to the event thread. realMain loads the config, shows the frame, then starts a separate
 * thread that calls loadData. The panes are registered as Info listeners in the constructor,
 * before that thread starts, so they are told of its progress and completion. Closing the window
 * writes config back to configFile.
 */
package calreto;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

public class ToMESpoiler extends JFrame {

    private static final long serialVersionUID = 42L;

    /**
     * Picks the config location in the static block below; any other OS is treated as UNIX.
     */
    public static final boolean IS_MAC =
            System.getProperty("os.name").startsWith("Mac OS");
    public static final boolean IS_WIN =
            System.getProperty("os.name").startsWith("Windows");

    public static final Properties config = new Properties();
    /**
     * Home-directory location, read only when configFile is absent and then deleted.
     */
    private static final File oldConfigFile =
            new File(System.getProperty("user.home"),
                    "jtomespoiler.properties");
    private static final File configFile;
    static {
        File dir; // configuration file directory
        String file; // configuration file name
        File home = new File(System.getProperty("user.home"));
        if (IS_MAC) {
            // Mac OS
            dir = new File(home, "Library/Application Support/JToMESpoiler");
            file = "jtomespoiler.properties";
        } else if (IS_WIN) {
            // Windows
            dir = new File(home, "JToMESpoiler");
            file = "jtomespoiler.properties";
        } else {
            // something else, assume UNIX
            dir = home;
            file = ".jtomespoilerrc";
        } // endif UNIX
        // If creation fails here, the FileOutputStream in saveConfig throws and the user sees the
        // error dialog.
        if (!dir.exists())
            try {
                dir.mkdirs(); // try to create the directory
            } catch (SecurityException e) {
            }
        configFile = new File(dir, file);
    }

    private final ConfigPane cfg;
    private final HelpPane help;

    public ToMESpoiler() {
        super("JTomeSpoiler -- ToME 2.x.x Spoilers");

        JTabbedPane tabs = new JTabbedPane();
        SkillAllocationPane skills = new SkillAllocationPane();
        SpoilerPane spoilers = new SpoilerPane();
        QuestFinderPane quest = new QuestFinderPane();
        VaultPane vaults = new VaultPane();

        this.cfg = new ConfigPane();
        this.help = new HelpPane();

        // Registration must happen before loadData runs so every pane receives the load
        // notifications.
        Info.addProgressListener(this.cfg);
        Info.addLoadListener(skills);
        Info.addLoadListener(spoilers);
        Info.addLoadListener(quest);
        Info.addLoadListener(vaults);

        tabs.add("Configuration", this.cfg);
        tabs.add("Skill allocation", skills);
        tabs.add("Spoilers", spoilers);
        tabs.add("Vaults", vaults);
        tabs.add("Find quest", quest);
        tabs.add("Help", this.help);

        getContentPane().add(tabs);

        // Window listeners run before the frame's EXIT_ON_CLOSE handling, so the config is written
        // before the JVM exits.
        WindowAdapter closeHook = new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                ToMESpoiler.this.saveConfig();
                super.windowClosing(e);
            } // windowClosing()
        };
        addWindowListener(closeHook);
    }

    /**
     * Runs on the loader thread started in realMain, not on the event thread.
     */
    public void loadData() {
        this.cfg.tryLoadViaConfig();
        this.help.loadInitialPage();
    }

    /**
     * Writes every property, including any migrated from oldConfigFile; a write failure is shown
     * as a dialog rather than thrown.
     */
    final void saveConfig() {
        try {
            FileOutputStream out = new FileOutputStream(configFile);
            config.store(out, "JTomeSpoiler saved configuration data");
            out.close();
        } catch (IOException x) {
            JOptionPane.showMessageDialog(this,
                    new StringBuffer("Could not save configuration to file ")
                            .append(configFile.getAbsolutePath()).append(
                                    ":  ").append(x.getMessage()).toString(),
                    "Save Config Failed", JOptionPane.ERROR_MESSAGE);
        }
    } // saveConfig()

    /**
     * Merges the file's keys into the shared config, overwriting keys already present.
     */
    private static void loadConfig(File file) throws IOException {
        java.io.FileInputStream in = new java.io.FileInputStream(file);
        config.load(in);
        in.close();
    }

    public static void realMain() {
        try {
            // The new location wins; the old file is migrated only by loading it, and its content
            // reaches configFile at the next save.
            if (configFile.exists())
                loadConfig(configFile);
            else if (oldConfigFile.exists()) {
                loadConfig(oldConfigFile);
                oldConfigFile.delete();
            }
        } catch (java.io.IOException e) {
        } // shouldn't be anything dangerous here

        // Must be set before the frame is created to take effect on it.
        JFrame.setDefaultLookAndFeelDecorated(true);
        final ToMESpoiler mainwin = new ToMESpoiler();
        mainwin.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        mainwin.pack();
        mainwin.setVisible(true);
        // load data off the event dispatch thread
        new Thread(new Runnable() {
            public void run() {
                mainwin.loadData();
            }
        }).start();
    }

    /**
     * Builds all Swing components on the event dispatch thread.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                realMain();
            }
        });
    }
}
