/*
 * Runs each task through the program's panes, mostly by setting their components on the event
 * thread with Gui helpers. `loaded` registers a pane as a load listener and loads Gui.STUBS, so
 * the pane fills the way it does under the main window. `cleanUp` removes that listener and closes
 * every window after each test, so later loads do not reach an old pane. A step that opens a modal
 * dialog is started with Gui.later, and the test thread then answers the dialog with close or
 * clickAndChoose. Private fields such as tables and labels are read by name through reflection.
 */
package calreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.After;
import org.junit.Test;

/**
 * One test for each task the program offers, run the way a user runs it: the program's own panes,
 * registered for loads as the main window registers them, driven through their components.
 */
public class JobsTest
{
	/**
	 * The pane that `loaded` registered in the current test, or null if it was never called.
	 */
	private Info.LoadListener registered;

	@After
	public void cleanUp() throws Exception
	{
		// Removing the listener keeps later tests' loads from updating a pane that has been
		// discarded.
		if (registered != null)
			Info.removeLoadListener(registered);
		// Closes main windows, frames and any dialogs still open.
		Gui.disposeAll();
	}

	/** Registers a pane for loads, as the main window does, and loads the stand-in folder. */
	private Object loaded(Info.LoadListener pane) throws Exception
	{
		// Stored before registering, so `cleanUp` still removes it if the load throws.
		registered = pane;
		Info.addLoadListener(pane);
		// The load runs after registration so this pane receives it.
		Gui.load(Gui.STUBS);
		return pane;
	}

	private static SkillAllocationPane character(final SkillAllocationPane pane,
		final String race, final String subrace, final String class_, final boolean ff)
		throws Exception
	{
		// All four selections run in one event-thread step before Edit is clicked in a separate
		// step.
		Gui.edt(new Gui.Step() {
			public void run() throws Exception
			{
				((JComboBox) Gui.get(pane, "races")).setSelectedItem(race);
				((JComboBox) Gui.get(pane, "subraces")).setSelectedItem(subrace);
				((JComboBox) Gui.get(pane, "classes")).setSelectedItem(class_);
				((JCheckBox) Gui.get(pane, "useFF")).setSelected(ff);
			}
		});
		Gui.click(pane, "Edit");
		return pane;
	}

	/**
	 * Reads the text of a private JLabel field found by its name.
	 */
	private static String text(Object pane, String label) throws Exception
	{
		return ((JLabel) Gui.get(pane, label)).getText();
	}

	private static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/** The text of the page, read under the document's lock while it may still be loading. */
	private static String shown(JEditorPane page)
	{
		// The page may still be loading on another thread, so the text is read through the
		// document rather than through the editor.
		final Document doc = page.getDocument();
		final String[] text = { "" };
		// `render` runs the reader while the document cannot change, so `getText` sees one
		// consistent snapshot.
		doc.render(new Runnable() {
			public void run()
			{
				try
				{
					text[0] = doc.getText(0, doc.getLength());
				}
				catch (BadLocationException e)
				{
				}
			}
		});
		// Stays "" if `getText` threw.
		return text[0];
	}

	@Test
	public void startShowsSixTabsAndAsksForTheDataLocation() throws Exception
	{
		// With no saved config, start has no folder to load and asks the user for the data
		// location.
		Gui.configFile().delete();
		ToMESpoiler win = Gui.start();

		// `close` reads the message dialog's text and dismisses it, which lets start carry on.
		assertTrue(Gui.close("Game Data Location").startsWith("You will need to specify"));
		JTabbedPane tabs = (JTabbedPane) Gui.find(win.getContentPane(), JTabbedPane.class, null);
		StringBuffer titles = new StringBuffer();
		for (int i = 0; i < tabs.getTabCount(); i++)
			titles.append(tabs.getTitleAt(i)).append('|');
		// Each title is followed by "|", which explains the trailing separator.
		assertEquals("Configuration|Skill allocation|Spoilers|Vaults|Find quest|Help|",
			titles.toString());
	}

	@Test
	public void loadingAFolderFillsEveryTabAndABadFolderLeavesTheList() throws Exception
	{
		final ToMESpoiler[] win = new ToMESpoiler[1];
		// The window is built on the event thread but not shown, so no start-up dialog has to be
		// answered.
		Gui.edt(new Gui.Step() {
			public void run()
			{
				win[0] = new ToMESpoiler();
			}
		});
		// Path combo box inside the configuration pane; choosing an entry starts a load.
		final JComboBox paths = (JComboBox) Gui.get(Gui.get(win[0], "cfg"), "infoPathField");
		// A symbolic link named edit points at Gui.STUBS. Later it is swapped for an empty folder
		// at the same path, so the path stays the same while its contents change.
		final File link = new File(Files.createTempDirectory("tome").toFile(), "edit");
		Files.createSymbolicLink(link.toPath(), new File(Gui.STUBS).toPath());
		Gui.edt(new Gui.Step() {
			public void run()
			{
				paths.setSelectedItem(link.getPath());
			}
		});
		// Lets the event thread finish the load that the selection posted.
		Gui.settle();

		assertEquals("Done", Gui.progress(win[0]).getString());
		// The expected value of the progress bar after a full load.
		assertEquals(12, Gui.progress(win[0]).getValue());
		JTabbedPane tabs = (JTabbedPane) Gui.find(win[0].getContentPane(), JTabbedPane.class, null);
		// Tab indexes follow the title order: 1 is skill allocation, 3 is vaults and 4 is find
		// quest.
		assertEquals(2, ((JComboBox) Gui.get(tabs.getComponentAt(1), "races")).getItemCount());
		assertEquals(2, ((JList) Gui.get(tabs.getComponentAt(3), "names")).getModel().getSize());
		assertTrue(((JTextPane) Gui.get(tabs.getComponentAt(4), "map")).getText().indexOf("ggg") > 0);

		// Started with `later` because a failed load opens a modal dialog, which would block a
		// step run with `edt`.
		Gui.later(new Gui.Step() {
			public void run()
			{
				paths.setSelectedItem("/no/such/folder");
			}
		});
		assertTrue(Gui.close("Load Data Failed").indexOf("/no/such/folder") > 0);
		Gui.settle();
		// The failed path is not kept, so the list holds only the working folder.
		assertEquals(1, paths.getItemCount());
		assertEquals(link.getPath(), paths.getItemAt(0));

		// The only listed folder, picked again, no longer loads when it is browsed to.
		Gui.edt(new Gui.Step() {
			public void run()
			{
				paths.setSelectedIndex(0);
			}
		});
		// Deleting the link removes only the link, and `mkdir` then puts an empty folder at the
		// same path.
		link.delete();
		link.mkdir();
		Gui.clickAndChoose(win[0], "Browse...", link);
		assertTrue(Gui.close("Load Data Failed").indexOf(link.getPath()) > 0);
		// The folder that now fails to load is dropped from the list, which leaves it empty.
		assertEquals(0, paths.getItemCount());
	}

	@Test
	public void foldersAreSavedOnCloseAndTheSavedOneLoadsAtStart() throws Exception
	{
		Properties saved = new Properties();
		saved.setProperty("info_file_path", Gui.STUBS);
		saved.setProperty("info_file_paths", Gui.STUBS);
		// Saved before start, so start reads this folder and loads it.
		saved.store(new FileOutputStream(Gui.configFile()), null);
		ToMESpoiler win = Gui.start();
		// Waits until the load shows Done and the folder list has been saved.
		Gui.waitForDone(win);
		// Deleting the file shows it existed, and ensures the file read below can only come from
		// the close handler.
		assertTrue(Gui.configFile().delete());

		WindowListener[] ls = win.getWindowListeners();
		// Only the program's own listeners are called, directly, which skips Swing's and leaves
		// the window open.
		for (int i = 0; i < ls.length; i++)
			if (ls[i].getClass().getName().startsWith("calreto."))
				ls[i].windowClosing(new WindowEvent(win, WindowEvent.WINDOW_CLOSING));

		Properties written = new Properties();
		written.load(new FileInputStream(Gui.configFile()));
		assertEquals(Gui.STUBS, written.getProperty("info_file_path"));
		assertEquals(Gui.STUBS, written.getProperty("info_file_paths"));
	}

	@Test
	public void editCardShowsTheCharacterItsPointsSkillsAndAbilities() throws Exception
	{
		SkillAllocationPane pane = character(
			(SkillAllocationPane) loaded(new SkillAllocationPane()), "Dwarf", "Vampire", "Axeman", false);

		assertEquals("Vampire Dwarf Axeman", text(pane, "playerType"));
		// 245 is the point pool for this character, and no points are spent yet.
		assertEquals("Used 0 of 245 points (req lev 1)", text(pane, "pointUsage"));
		JTable skills = (JTable) Gui.get(pane, "skillTable");
		assertEquals(7, skills.getRowCount());
		// Column 1 holds the name, 2 the allocated points, 3 the level and 4 the multiplier, each
		// shown to three decimals.
		assertEquals("Axe-mastery", Gui.cell(skills, 3, 1));
		assertEquals("0", Gui.cell(skills, 3, 2));
		assertEquals("5.000", Gui.cell(skills, 3, 3));
		assertEquals("3.120", Gui.cell(skills, 3, 4));
		JTable abils = (JTable) Gui.get(pane, "abilTable");
		assertEquals("Tree walking", Gui.cell(abils, 2, 0));
		assertEquals("false", Gui.cell(abils, 2, 2));
	}

	@Test
	public void allocationEditsChangeTheTablesAndTheCounter() throws Exception
	{
		final SkillAllocationPane pane = character(
			(SkillAllocationPane) loaded(new SkillAllocationPane()), "Human", "(Classical)", "Fighter", true);
		final JTable skills = (JTable) Gui.get(pane, "skillTable");
		final JTable abils = (JTable) Gui.get(pane, "abilTable");

		Gui.edt(new Gui.Step() {
			public void run()
			{
				// Row 0 gets 3 points through its spinner editor.
				skills.editCellAt(0, 2);
				((JSpinner) skills.getEditorComponent()).setValue(new Integer(3));
				skills.getCellEditor().stopCellEditing();
				// Column 3 takes a target level; the text "ten" is not a number, so the next
				// assertions expect no change from it.
				skills.editCellAt(1, 3);
				((JTextField) skills.getEditorComponent()).setText("ten");
				skills.getCellEditor().stopCellEditing();
				// A target of 10 is expected to set row 1's allocation to 10 points.
				skills.editCellAt(1, 3);
				((JTextField) skills.getEditorComponent()).setText("10");
				skills.getCellEditor().stopCellEditing();
				// Toggles the check box in the first column of row 6, which is expected to change
				// that row's level and multiplier.
				skills.editCellAt(6, 0);
				((JCheckBox) skills.getEditorComponent()).doClick();
				// Buys the ability in row 2, whose cost is 20.
				abils.editCellAt(2, 2);
				((JCheckBox) abils.getEditorComponent()).doClick();
			}
		});
		assertEquals("11.600", Gui.cell(skills, 0, 3));
		assertEquals("10", Gui.cell(skills, 1, 2));
		assertEquals("1.700", Gui.cell(skills, 6, 3));
		assertEquals("0.500", Gui.cell(skills, 6, 4));
		assertEquals("20", Gui.cell(abils, 2, 1));
		// 3 + 10 skill points plus the 20-point ability give 33 used.
		assertEquals("Used 33 of 245 points (req lev 8)", text(pane, "pointUsage"));

		// The reset clears both skill points and bought abilities.
		Gui.click(pane, "Reset allocation");
		assertEquals("Used 0 of 245 points (req lev 1)", text(pane, "pointUsage"));
		assertEquals("0", Gui.cell(skills, 0, 2));
		assertEquals("false", Gui.cell(abils, 2, 2));

		Gui.click(pane, "Change settings");
		// After "Change settings" the first child, the settings card, is expected to be visible
		// again.
		assertTrue(pane.getComponent(0).isVisible());
	}

	@Test
	public void characterSheetSetsTheCharacterAndABadSheetIsReported() throws Exception
	{
		final SkillAllocationPane pane = (SkillAllocationPane) loaded(new SkillAllocationPane());
		// The sheet is chosen through the file chooser, and `settle` waits for the pane to update.
		Gui.clickAndChoose(pane, "Load character sheet", new File("stubs/character.txt"));
		Gui.settle();

		assertEquals("Borin, the level-20 Vampire Dwarf Axeman", text(pane, "playerType"));
		// At level 20 the pool is 153 points, fewer than the 245 of a new character.
		assertEquals("Used 0 of 153 points (req lev 20)", text(pane, "pointUsage"));
		JTable skills = (JTable) Gui.get(pane, "skillTable");
		assertEquals("Axe-mastery", Gui.cell(skills, 2, 1));
		assertEquals("15.500", Gui.cell(skills, 2, 3));
		assertEquals("3.120", Gui.cell(skills, 2, 4));
		assertEquals("true", Gui.cell((JTable) Gui.get(pane, "abilTable"), 0, 2));

		// A sheet with only a name line lacks the race, so the parser reports that first.
		File bad = File.createTempFile("sheet", ".txt");
		FileWriter w = new FileWriter(bad);
		w.write("  Name  : Nobody   Age 20\n");
		w.close();
		Gui.clickAndChoose(pane, "Load character sheet", bad);
		assertTrue(Gui.close("Could not parse character sheet")
			.endsWith("Cannot find character race/subrace"));
	}

	@Test
	public void exportsWriteTheTextAndCsvLayouts() throws Exception
	{
		final SkillAllocationPane pane = character(
			(SkillAllocationPane) loaded(new SkillAllocationPane()), "Human", "(Classical)", "Fighter", false);
		Player p = Player.getInstance();
		// Set directly on the shared Player, which the export reads; index 0 is Combat and ability
		// 2 is Tree walking.
		p.setSkillPointAllocation(p.getSkillAvail(0), 3);
		p.setBoughtAbil(Player.Ability.get(2), true);
		// Both files exist beforehand, and each export writes over its own.
		File txt = File.createTempFile("alloc", ".txt");
		File csv = File.createTempFile("alloc", ".csv");

		Gui.clickAndChoose(pane, "Export as formatted text", txt);
		Gui.clickAndChoose(pane, "Export as CSV", csv);
		Gui.settle();

		// 3 Combat points plus the 20-point Tree walking give 23 used; the text marks bought
		// abilities with (*).
		assertEquals("Based on Human Fighter\n"
			+ "  Used 23 of 245 points [req. level 7]\n"
			+ "    Combat                                          (3)  11.600 [2.700]\n"
			+ "      Weaponmastery                                 (0)   0.000 [1.000]\n"
			+ "        Sword-mastery                               (0)   0.000 [1.300]\n"
			+ "        Axe-mastery                                 (0)   0.000 [1.300]\n"
			+ "    Magic                                           (0)   0.000 [0.500]\n"
			+ "    Stealth                                         (0)   0.000 [0.500]\n"
			+ "\n"
			+ "    Spread blows                                    (0)    ( )  [10]\n"
			+ "    Power strike                                    (0)    ( )  [15]\n"
			+ "    Tree walking                                   (20)    (*)  [20]\n"
			+ "    Far reaching attack                             (0)    ( )  [5]\n",
			read(txt));
		// Skills come first in the CSV, then a "" row, then the ability header, then Tree walking
		// as the only ability row.
		assertEquals("\"Skill\",\"Target Alloc\",\"Target Level\",\"Cur Alloc\",\"Quest Bonuses\"\n"
			+ "\"Combat\",3,11.600,0,0\n"
			+ "\"Weaponmastery\",0,0.000,0,0\n"
			+ "\"Sword-mastery\",0,0.000,0,0\n"
			+ "\"Axe-mastery\",0,0.000,0,0\n"
			+ "\"Magic\",0,0.000,0,0\n"
			+ "\"Stealth\",0,0.000,0,0\n"
			+ "\"\"\n\"Ability\",\"Point Cost\",\"Bought\"\n"
			+ "\"Tree walking\",20,0\n",
			read(csv));
	}

	@Test
	public void searchListsMatchesAndTheBoxesRerenderTheText() throws Exception
	{
		final SpoilerPane pane = (SpoilerPane) loaded(new SpoilerPane());
		final JTextField keys = (JTextField) Gui.get(pane, "select");
		Gui.click(pane, "Artifacts");
		Gui.edt(new Gui.Step() {
			public void run()
			{
				// `postActionEvent` fires the field's action as Enter would; the query uses the
				// tsval:N:a-b form shown in the help page.
				keys.setText("tsval:23:1-5");
				keys.postActionEvent();
			}
		});
		JList list = (JList) Gui.get(pane, "matches");
		final javax.swing.JTextArea descr = (javax.swing.JTextArea) Gui.get(pane, "descr");

		assertEquals(2, list.getModel().getSize());
		assertEquals("The Dagger of Dusk", ((SpoilerEntry) list.getModel().getElementAt(1)).entryName());
		assertTrue(descr.getText().startsWith("The Long Sword of Dawn [0,+0] (2d5) (+9,+9) (+2)"));
		// The description is off by default, so the rendered text has no "Description:" part.
		assertTrue(descr.getText().indexOf("Description:") < 0);

		// Ticking the box renders the selected entry again, with its description at the end.
		Gui.click(pane, "Show in-game description");
		assertTrue(descr.getText().endsWith("Description:  A blade that shines like sunrise."));
	}

	@Test
	public void vaultListShowsEachVaultOnceAndClickingAGateHighlightsItsTwins() throws Exception
	{
		final VaultPane pane = (VaultPane) loaded(new VaultPane());
		// A second load of the same folder must still list each vault once, as the size check
		// below shows.
		Gui.load(Gui.STUBS);
		final JList names = (JList) Gui.get(pane, "names");
		final JFrame frame = new JFrame();
		Gui.edt(new Gui.Step() {
			public void run()
			{
				// A packed frame gives the map a layout, so `modelToView` returns a real
				// rectangle.
				frame.getContentPane().add(pane);
				frame.pack();
				names.setSelectedIndex(1);
			}
		});
		assertEquals(2, names.getModel().getSize());
		assertEquals("Greater vault:  Void Hall (15x7, rating 30)", text(pane, "descr"));

		final String map = pane.map.getText();
		Gui.edt(new Gui.Step() {
			public void run() throws Exception
			{
				// Clicks one pixel inside the first '1' and halfway down its line, with a click
				// count of 1.
				Rectangle r = pane.map.modelToView(map.indexOf('1'));
				pane.map.dispatchEvent(new MouseEvent(pane.map, MouseEvent.MOUSE_CLICKED,
					0, 0, r.x + 1, r.y + r.height / 2, 1, false));
			}
		});
		assertEquals("1 - Void gate", pane.legend.getText());
		StyledDocument doc = pane.map.getStyledDocument();
		// The last '1', a twin of the one clicked, turns magenta while a '2' does not.
		assertEquals(Color.MAGENTA, StyleConstants.getBackground(
			doc.getCharacterElement(map.lastIndexOf('1')).getAttributes()));
		assertFalse(Color.MAGENTA.equals(StyleConstants.getBackground(
			doc.getCharacterElement(map.indexOf('2')).getAttributes())));
	}

	@Test
	public void questChoicesHighlightTheAreaThatFitsAndTheTowns() throws Exception
	{
		final QuestFinderPane pane = (QuestFinderPane) loaded(new QuestFinderPane());
		// The four selectors are distance and direction from the first town, then distance and
		// direction from the second.
		final JComboBox[] sel = (JComboBox[]) Gui.get(pane, "selectors");
		Gui.edt(new Gui.Step() {
			public void run()
			{
				sel[0].setSelectedItem("quite some way");
				sel[1].setSelectedItem("south");
				sel[2].setSelectedItem("a long way");
				sel[3].setSelectedItem("northwest");
			}
		});
		StyledDocument doc = ((JTextPane) Gui.get(pane, "map")).getStyledDocument();
		// Each map row takes MAP_XMAX + 2 characters in the text, so cell (x, y) sits at y *
		// stride + x.
		int stride = QuestFinderPane.MAP_XMAX + 2;

		// Cell (34, 31) fits both choices and is green, while (40, 31) does not.
		assertEquals(Color.GREEN, StyleConstants.getBackground(
			doc.getCharacterElement(31 * stride + 34).getAttributes()));
		assertFalse(Color.GREEN.equals(StyleConstants.getBackground(
			doc.getCharacterElement(31 * stride + 40).getAttributes())));
		assertEquals(Color.CYAN, StyleConstants.getBackground(
			doc.getCharacterElement(26 * stride + 10).getAttributes()));
		assertEquals(Color.YELLOW, StyleConstants.getBackground(
			doc.getCharacterElement(56 * stride + 60).getAttributes()));

		// Switching to Melkor-based renames the second town and moves the yellow cell from (60,
		// 56) to (65, 58).
		Gui.click(pane, "Melkor-based");
		assertEquals(" of Mordor", ((JLabel[]) Gui.get(pane, "town_lbls"))[1].getText());
		assertEquals(Color.YELLOW, StyleConstants.getBackground(
			doc.getCharacterElement(58 * stride + 65).getAttributes()));
		assertFalse(Color.YELLOW.equals(StyleConstants.getBackground(
			doc.getCharacterElement(56 * stride + 60).getAttributes())));
	}

	@Test
	public void helpOpensAndLinksBackAndForwardNavigate() throws Exception
	{
		final HelpPane help = new HelpPane();
		final JEditorPane page = (JEditorPane) Gui.get(help, "text");
		Gui.edt(new Gui.Step() {
			public void run()
			{
				// The initial page loads on another thread, so the loop below polls for up to 200
				// × 50 ms.
				help.loadInitialPage();
			}
		});
		for (int i = 0; i < 200 && shown(page).indexOf("tsval:N:a-b") < 0; i++)
			Thread.sleep(50);
		assertTrue(shown(page).indexOf("tsval:N:a-b") > 0);

		// A link to the #vaults anchor on the current page.
		final URL link = new URL(page.getPage(), "#vaults");
		Gui.edt(new Gui.Step() {
			public void run()
			{
				// Fires an activated event, as a click on a link would.
				page.fireHyperlinkUpdate(new HyperlinkEvent(page, HyperlinkEvent.EventType.ACTIVATED, link));
			}
		});
		assertEquals("vaults", page.getPage().getRef());
		Gui.click(help, "<<");
		// Going back returns to the page without an anchor.
		assertEquals(null, ((URL) Gui.get(help, "currentURL")).getRef());
		Gui.click(help, ">>");
		assertEquals("vaults", ((URL) Gui.get(help, "currentURL")).getRef());
		// After going forward to the newest page, nothing is left ahead, so the forward button is
		// disabled.
		assertFalse(((javax.swing.JButton) Gui.get(help, "btnFwd")).isEnabled());
	}
}
