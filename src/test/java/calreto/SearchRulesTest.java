/*
 * Runs searches on the Spoilers pane and checks which entry names each key line lists. One pane is
 * registered as a load listener and the stub data is loaded once for all tests. Each search clicks
 * a mode, submits keys in the select field and reads back the matches list, so the mode is chosen
 * before the keys are sent.
 */
package calreto;

import static org.junit.Assert.assertEquals;

import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The search keys of the Spoilers tab: how the key line is split and what each key form matches.
 */
public class SearchRulesTest
{
	private static SpoilerPane pane;

	@BeforeClass
	public static void load() throws Exception
	{
		pane = new SpoilerPane();
		Info.addLoadListener(pane);
		Gui.load(Gui.STUBS);
	}

	@AfterClass
	public static void unregister()
	{
		Info.removeLoadListener(pane);
	}

	/** The names listed for a mode and a key line, joined by '|'. */
	private static String search(String mode, final String keys) throws Exception
	{
		Gui.click(pane, mode);
		final JTextField field = (JTextField) Gui.get(pane, "select");
		// Text is set and the action posted in one step on the event thread, as Swing components
		// expect.
		Gui.edt(new Gui.Step() {
			public void run()
			{
				field.setText(keys);
				field.postActionEvent();
			}
		});
		JList list = (JList) Gui.get(pane, "matches");
		StringBuffer buf = new StringBuffer();
		// Names are joined in list order: two matches give "Grip, Master Thief|Lotho, the Fence",
		// and no matches give an empty string.
		for (int i = 0; i < list.getModel().getSize(); i++)
			buf.append(i == 0 ? "" : "|").append(((SpoilerEntry) list.getModel().getElementAt(i)).entryName());
		return buf.toString();
	}

	@Test
	public void eachKeyFormSelectsByItsOwnCriterion() throws Exception
	{
		assertEquals("Lotho, the Fence", search("Monsters", "flags:UNIQUE,!SPECIAL_GENE"));
		assertEquals("Grip, Master Thief|Lotho, the Fence", search("Monsters", "char:p"));
		assertEquals("A Dagger|A Long Sword", search("Objects", "tval:23"));
		assertEquals("A Potion of Cure Light Wounds", search("Objects", "tsval:71:1"));
		assertEquals("The Long Sword of Dawn|The Dagger of Dusk", search("Artifacts", "'of d[au]'"));
		assertEquals("Vampire", search("Player info", "flags:UNDEAD"));
	}

	@Test
	public void keysAreOredAndTheLineStopsAtTextNoFormTakes() throws Exception
	{
		assertEquals("A Dagger|A Rune [Fire]", search("Objects", "RUNE \"dag\""));
		// Text from ';' on is not used, so only the rune key selects.
		assertEquals("A Rune [Fire]", search("Objects", "rune ;dagger"));
		// The quoted key selects nothing here, while dag still selects A Dagger.
		assertEquals("A Dagger", search("Objects", "'sword (' dag"));
		assertEquals("", search("Objects", ""));
		assertEquals("[No matches found]", ((JTextArea) Gui.get(pane, "descr")).getText());
	}

	@Test
	public void classGroupsNeverMatch() throws Exception
	{
		assertEquals("Sorcerer", search("Player info", "mage sorc"));
		assertEquals("", search("Player info", "warrior"));
	}
}
