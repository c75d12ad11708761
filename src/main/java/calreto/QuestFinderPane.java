/*
 * Shows the wilderness map from MAP as monospaced styled text and highlights where a target can
 * lie, given a distance and direction from each of two towns. Four combo boxes hold distance,
 * direction, distance, direction, and a check box switches to the second town pair. Every change
 * reaches updateMap, which resets the styles, colours terrain by character, paints the matching
 * area and marks both towns. infoLoaded must run after Info.loadMap has filled MAP and its bounds.
 * It writes the rows into the document, and mapCharAt reads cells back through mapOffset, which
 * relies on that row layout.
 */
package calreto;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

public class QuestFinderPane
	extends JPanel
	implements ActionListener, ItemListener, Info.LoadListener
{
	private static final long serialVersionUID = 42L;

	/**
	 * Pairs a style name registered on the text pane with a matcher deciding, cell by cell, which
	 * map positions take that style.
	 */
	private static class HighlightedMapRegion
	{
		//Entry of a styled text region of the map

		private final String style;
		private final MapRegionMatcher matcher;

		public HighlightedMapRegion(final String style,
			final MapRegionMatcher matcher)
		{
			this.style = style;
			this.matcher = matcher;
		}

		public String getStyle()
		{
			return style;
		}

		public boolean matches(int x, int y, char ch)
		{
			return matcher.matches(x, y, ch);
		}
	}

	private interface MapRegionMatcher
	{
		//Matching function for a map feature

		boolean matches(int x, int y, char ch);
	}

	private static class MapFeatureType
		extends HighlightedMapRegion
	{
		/**
		 * Matches only by the character at a cell, ignoring its coordinates; the String form
		 * accepts any character contained in symbols.
		 */
		public MapFeatureType(final String style, final char symbol)
		{
			super(style, new MapRegionMatcher() {
				public boolean matches(int x, int y, char ch)
				{
					return ch == symbol;
				}
			});
		}

		public MapFeatureType(final String style, final String symbols)
		{
			super(style, new MapRegionMatcher() {
				public boolean matches(int x, int y, char ch)
				{
					return symbols.indexOf(ch) >= 0;
				}
			});
		}
	}

	private static class InRangeOfTowns
		implements MapRegionMatcher
	{
		private final int[] distIdx;
		private final int[] dirIdx;
		private final int[] townIdx;

		public InRangeOfTowns(
			final int distIdx1, final int dirIdx1, final int townIdx1,
			final int distIdx2, final int dirIdx2, final int townIdx2)
		{
			this.distIdx = new int[] { distIdx1, distIdx2 };
			this.dirIdx = new int[] { dirIdx1, dirIdx2 };
			this.townIdx = new int[] { townIdx1, townIdx2 };
		}

		public boolean matches(int x, int y, char ch)
		{
			//Determine if direction and distance requirements for both towns are satisfied
			for (int i = 0; i < 2; i++)
			{
				// Distance is the larger of |dx| and |dy|, and an offset under 3 on an axis counts
				// as 0 for direction, so the chosen direction must equal the signs of the larger
				// offsets exactly. With Bree at (34,21) and "east" (DX 1, DY 0), cell (40,22)
				// gives dx 6, dy 1, fudges 1 and 0 and distance 6, passing "not very far" (0 to
				// 7). Cell (40,25) has dy 4, fudge 1, so it fails east and fits southeast instead.
				// Both towns must pass.
				int dx = x - TOWN_X[townIdx[i]];
				int dy = y - TOWN_Y[townIdx[i]];
				int dist = Math.max(Math.abs(dx), Math.abs(dy));
				int dxFudge = Math.abs(dx) < 3 ? 0 : dx > 0 ? 1 : -1;
				int dyFudge = Math.abs(dy) < 3 ? 0 : dy > 0 ? 1 : -1;

				if (dx * DX[dirIdx[i]] < 0
					|| DX[dirIdx[i]] != dxFudge
					|| dy * DY[dirIdx[i]] < 0
					|| DY[dirIdx[i]] != dyFudge
					|| dist < MIN_DIST[distIdx[i]]
					|| dist > MAX_DIST[distIdx[i]])
				{
					return false;
				}
			}

			return true;
		}
	}

	/*** Constants ***/

	//List box options
	private final static String[] DIST =
		new String[] { "not very far", "quite some way", "a long way",
			"a very long way" };
	private final static String[] DIRS =
		new String[] { "north", "south", "east", "west", "northeast",
			"northwest", "southeast", "southwest" };

	//Minimum and maximum distances from a town.
	private final static int[] MIN_DIST = new int[] { 0, 8, 25, 41 };
	/**
	 * Indexed like DIST; the bands 0-7, 8-24, 25-40 and 41 up leave no gaps, so every distance
	 * falls in exactly one.
	 */
	private final static int[] MAX_DIST = new int[] { 7, 24, 40, 99999 };

	//Direction offsets
	private final static int[] DX = new int[] { 0, 0, 1, -1, 1, -1, 1, -1 };
	/**
	 * Indexed like DIRS. DY is -1 for north, so map y grows southward, and diagonal entries set
	 * both axes.
	 */
	private final static int[] DY = new int[] { -1, 1, 0, 0, -1, -1, 1, 1 };

	//Names of towns
	private final static String[] TOWN =
		new String[] { "Bree", "Minas Anor", "Angband", "Mordor" };

	//Coordinates of towns
	private final static int[] TOWN_X = new int[] { 34, 60, 34, 65 };
	/**
	 * Towns pair as 0 with 1 and 2 with 3. updateMap and itemStateChanged use townIdx and
	 * townIdx+1, so TOWN, TOWN_X and TOWN_Y must keep the same order.
	 */
	private final static int[] TOWN_Y = new int[] { 21, 56, 7, 58 };

	//Map (as a List of String-y Objects)
	public final static List MAP = new ArrayList();
	/**
	 * Last valid column and row index of MAP, set by Info.loadMap; the zero defaults make
	 * highlightMapRegion scan nothing before loading.
	 */
	public static int MAP_XMAX = 0;
	public static int MAP_YMAX = 0;

	//Map features to highlight
	private final static HighlightedMapRegion[] REGIONS = new HighlightedMapRegion[] {
		new MapFeatureType("grass", ".,"),
		new MapFeatureType("trees", "Tt"),
		new MapFeatureType("mountain", "^&M"),
		new MapFeatureType("water", "_="),
		new MapFeatureType("ice", 'g'),
		new MapFeatureType("desert", 'D') };

	/*** Instance fields ***/

	//Combo boxes for selecting quest characteristics
	private JComboBox[] selectors = new JComboBox[4];

	//Labels naming the reference towns
	private JLabel[] town_lbls;

	//Use Angband and Mordor instead of Bree and Minas Anor?
	private JCheckBox melkor_mode;

	//Text pane displaying the map
	private JTextPane map;
	
	/*** Constructor ***/

	public QuestFinderPane()
	{
		super(new GridBagLayout());
		
		// Even indexes choose a distance and odd ones a direction, matching the order distance,
		// direction, distance, direction that updateMap reads them in.
		for (int i = 0; i < 4; i++)
		{
			selectors[i] = new JComboBox(i % 2 == 0 ? DIST : DIRS);
			selectors[i].setEditable(false);
			selectors[i].addActionListener(this);
		}

		town_lbls = new JLabel[2];
		town_lbls[0] = new JLabel(" of Bree");
		town_lbls[1] = new JLabel(" of Minas Anor");

		melkor_mode = new JCheckBox("Melkor-based");
		melkor_mode.addItemListener(this);

		map = new JTextPane();
		//We DO NOT want user to mess with this
		map.setEditable(false);
		Style root = StyleContext.getDefaultStyleContext().getStyle("default");
		Style dflt = map.addStyle("default", root);
		Style S;
		StyleConstants.setFontFamily(dflt, "Monospaced");

		// Every style derives from dflt, so all cells share the monospaced font and map columns
		// line up.
		S = map.addStyle("live", dflt);
		StyleConstants.setBackground(S, Color.GREEN);
		S = map.addStyle("town", dflt);
		StyleConstants.setBackground(S, Color.YELLOW);
		S = map.addStyle("water", dflt);
		StyleConstants.setForeground(S, Color.BLUE);
		StyleConstants.setBackground(S, Color.CYAN);
		S = map.addStyle("mountain", dflt);
		StyleConstants.setForeground(S, new Color(165, 42, 42));
		S = map.addStyle("grass", dflt);
		StyleConstants.setForeground(S, Color.GREEN);
		S = map.addStyle("trees", dflt);
		StyleConstants.setForeground(S, new Color(0, 205, 0));
		S = map.addStyle("ice", dflt);
		StyleConstants.setForeground(S, Color.WHITE);
		StyleConstants.setBackground(S, Color.LIGHT_GRAY);
		S = map.addStyle("desert", dflt);
		StyleConstants.setForeground(S, Color.YELLOW);
		
		// Putting the text pane inside a BorderLayout panel keeps long map rows on one line, so
		// the scroll pane scrolls sideways instead of wrapping them.
		final JPanel dummyPanel = new JPanel(new BorderLayout());
		dummyPanel.add(map);

		add(selectors[0], GBC.xy(0, 0).wh(2, 1).anc(GridBagConstraints.EAST));
		add(new JLabel(" to the "), GBC.xy(2, 0));
		add(selectors[1], GBC.xy(3, 0));
		add(town_lbls[0], GBC.xy(4, 0).wgt(1.0, 0.0).anc(GridBagConstraints.WEST));
		add(new JLabel(" and "), GBC.xy(0, 1));
		add(selectors[2], GBC.xy(1, 1));
		add(new JLabel(" to the "), GBC.xy(2, 1));
		add(selectors[3], GBC.xy(3, 1));
		add(town_lbls[1], GBC.xy(4, 1).wgt(1.0, 0.0).anc(GridBagConstraints.WEST));
		add(melkor_mode, GBC.xy(0, 2).wh(5, 1).wgt(1.0, 0.0).anc(GridBagConstraints.EAST));
		add(new JScrollPane(dummyPanel), GBC.xy(0, 3).wh(5, 1).wgt(1.0, 1.0).fl(GridBagConstraints.BOTH));
	}

	/*** Map updating ***/

	private int mapOffset(int x, int y)
	{
		// Each row holds MAP_XMAX+1 characters followed by the newline infoLoaded inserts, hence
		// the stride of MAP_XMAX+2. With MAP_XMAX 197, cell (5,2) sits at offset 2*199+5 = 403.
		return y * (MAP_XMAX + 2) + x;
	}

	private char mapCharAt(int x, int y)
	{
		try
		{
			return map.getStyledDocument().getText(mapOffset(x, y), 1).charAt(0);
		}
		catch (BadLocationException e)
		{
		}
		
		// Offsets outside the document give '?', which none of the terrain symbols in REGIONS
		// match.
		return '?';
	}
	
	private void markMap(int xBegin, int xLen, int y, String style, boolean replace)
	{
		StyledDocument doc = map.getStyledDocument();
		int pos = mapOffset(xBegin, y);
		
		// With replace true the new style replaces every attribute the run had, so a later call in
		// updateMap wins over earlier ones on the same cells.
		doc.setCharacterAttributes(pos, xLen,
				doc.getStyle(style), replace);
	}
		
	//Highlight map feature on map
	private void highlightMapRegion(HighlightedMapRegion rgn)
	{
		// Row 0, the last row, column 0 and the last column are never tested, so the map's outer
		// edge keeps the default style. Matching cells are gathered into runs so each run is
		// styled with one call.
		for (int y = 1; y < MAP_YMAX; y++)
		{
			int xBegin = -1;

			for (int x = 1; x < MAP_XMAX; x++)
			{
				boolean candidate = rgn.matches(x, y, mapCharAt(x, y));

				if (candidate && xBegin < 0)
				{
					//Start to match this map feature
					xBegin = x;
				}
				else if (!candidate && xBegin >= 0)
				{
					//End to match this map feature
					markMap(xBegin, x - xBegin, y, rgn.getStyle(), true);
					xBegin = -1;
				}
			}

			// A run still open at the end of the row covers columns xBegin to MAP_XMAX-1: with
			// xBegin 190 and MAP_XMAX 197, 7 characters are styled.
			if (xBegin >= 0)
			{
				//Mark remainder of line after terminal begins match
				markMap(xBegin, MAP_XMAX - xBegin, y, rgn.getStyle(), true);
			}
		}
	}
	
	//Update map to show currently searchable areas
	private void updateMap()
	{
		//Determine which filters are on
		int dist1 = selectors[0].getSelectedIndex();
		int dir1 = selectors[1].getSelectedIndex();
		int dist2 = selectors[2].getSelectedIndex();
		int dir2 = selectors[3].getSelectedIndex();
		// Index 0 selects Bree and Minas Anor and 2 selects Angband and Mordor; the second town is
		// always townIdx+1.
		int townIdx = melkor_mode.isSelected() ? 2 : 0;
		// The order below matters because each step replaces attributes. Terrain colours come
		// first, then the live area overwrites terrain on the cells it covers, and the two towns
		// are marked on top.
		HighlightedMapRegion liveRegion =
			new HighlightedMapRegion("live", new InRangeOfTowns(
				dist1, dir1, townIdx, dist2, dir2, townIdx + 1));

		//Reset the whole map to the default style
		markMap(0, map.getStyledDocument().getLength(), 0, "default", true);

		//Highlight map features
		for (int i = 0; i < REGIONS.length; i++)
			highlightMapRegion(REGIONS[i]);

		//Highlight currently searchable area
		highlightMapRegion(liveRegion);

		//Highlight towns being used for target location
		markMap(TOWN_X[townIdx], 1, TOWN_Y[townIdx], "town", true);
		markMap(TOWN_X[townIdx+1], 1, TOWN_Y[townIdx+1], "town", true);
	}

	/*** Listener Methods ***/

	public void itemStateChanged(ItemEvent e)
	{
		// Relabels the towns to the pair the check box selects, using the same index rule as
		// updateMap, before redrawing.
		int idx = melkor_mode.isSelected() ? 2 : 0;
		town_lbls[0].setText(new StringBuffer(" of ").append(
			TOWN[idx]).toString());
		town_lbls[1].setText(new StringBuffer(" of ").append(
			TOWN[idx+1]).toString());

		//Update map as well
		updateMap();
	}

	public void actionPerformed(ActionEvent e)
	{
		//Update map when selection changes
		updateMap();
	}

	public void infoLoaded()
	{
		//Fill the map text once the info files have been loaded
		StyledDocument doc = map.getStyledDocument();
		
		try
		{
			doc.remove(0, doc.getLength());
					
			for (int i = 0; i < MAP.size(); i++)
			{
				// Old text is removed first so a reload replaces the map. Rows are joined with
				// newlines and no trailing one, which is the layout mapOffset assumes.
				doc.insertString(doc.getLength(),
						new StringBuffer(i == 0 ? "" : "\n").
						append(MAP.get(i).toString()).toString(), doc.getStyle("default"));
			}
		}
		catch (BadLocationException e)
		{
		}
		
		// Document location errors above are ignored, so updateMap then draws over whatever text
		// was inserted.
		updateMap();
	}
}
