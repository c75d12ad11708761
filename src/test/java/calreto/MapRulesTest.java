/*
 * Tests the map rules without opening the program's window. `fits` builds the private
 * distance-and-direction matcher by reflection, giving both towns the same distance and direction,
 * and asks about a single cell. The second test marks void gates on a three-character map.
 */
package calreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.Test;

/**
 * The map rules: which cells fit a quest's distance and direction, and void gate highlights.
 */
public class MapRulesTest
{
	/** Whether (x, y) fits the band and direction from Bree, given twice. */
	private static boolean fits(int dist, int dir, int x, int y) throws Exception
	{
		// The nested matcher is private, so it is built and called by reflection.
		Class c = Class.forName("calreto.QuestFinderPane$InRangeOfTowns");
		Constructor make = c.getDeclaredConstructor(new Class[] {
			int.class, int.class, int.class, int.class, int.class, int.class });
		make.setAccessible(true);
		// The same distance, direction and 0 are passed for both towns, so a cell fits only if it
		// meets that one rule.
		Object m = make.newInstance(new Object[] { new Integer(dist), new Integer(dir), new Integer(0),
			new Integer(dist), new Integer(dir), new Integer(0) });
		Method matches = c.getMethod("matches", new Class[] { int.class, int.class, char.class });
		matches.setAccessible(true);
		return ((Boolean) matches.invoke(m, new Object[] { new Integer(x), new Integer(y),
			new Character('.') })).booleanValue();
	}

	@Test
	public void straightDirectionsAllowTwoColumnsAndBandsMeetAtTheirEdges() throws Exception
	{
		// Bree is at (34, 21); directions 0 north, 1 south, 2 east, 4 northeast; bands 0-7 and 8-24.
		assertTrue(fits(0, 0, 36, 14));
		// Going north from column 34, x=36 still fits but x=37 does not.
		assertFalse(fits(0, 0, 37, 14));
		assertFalse(fits(0, 0, 34, 13));
		// y=13 lies 8 rows north of 21, just past band 0's limit of 7 and inside band 1, which
		// starts at 8.
		assertTrue(fits(1, 0, 34, 13));
		assertTrue(fits(0, 4, 37, 18));
		assertFalse(fits(0, 4, 36, 18));
		assertTrue(fits(0, 2, 40, 23));
		assertFalse(fits(0, 2, 40, 24));
		assertFalse(fits(0, 1, 34, 14));
	}

	@Test
	public void clickingAnotherSymbolClearsTheGateHighlight() throws Exception
	{
		VaultPane pane = new VaultPane();
		// In "1.1" the second '1' is at index 2.
		pane.map.setText("1.1");
		pane.highlightVoidGates('1');
		StyledDocument doc = pane.map.getStyledDocument();
		assertEquals(Color.MAGENTA, StyleConstants.getBackground(doc.getCharacterElement(2).getAttributes()));
		// Highlighting another symbol is expected to remove the earlier magenta.
		pane.highlightVoidGates('.');
		assertFalse(Color.MAGENTA.equals(StyleConstants.getBackground(doc.getCharacterElement(2).getAttributes())));
	}
}
