/*
 * Shows a browsable list of vault records and, for the chosen one, a description line and a text
 * map whose characters can be clicked for a definition. The static load method parses records from
 * a reader into the shared ENTRIES list, and infoLoaded then copies that list into the JList, so
 * load has to run before infoLoaded for new data to appear. Selecting a list item fires
 * valueChanged, which fills the description and map. A click on the map looks up the character in
 * SYMBOLS, shows it in the legend and, for the digits 0 to 7, highlights every matching character
 * with the voidgate style.
 */
package calreto;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

/** GUI panel for viewing vaults.
 */
public class VaultPane extends JPanel implements ListSelectionListener,
                                                 Info.LoadListener {
    //{{{ Entry class
    private static final class Entry {
        private final String name;
        /**
         * Holds the D: rows in file order, each ending in a newline, so an entry with no D: lines
         * has an empty map.
         */
        private String map = "";
        /**
         * Stays 0 until setInfo runs, and getName renders 0 as an unknown type.
         */
        private int type;
        private int rating, height, width;

        public Entry(String name) { this.name = name; }

        private void setInfo(int type, int rating, int height, int width) {
            this.type = type;
            this.rating = rating;
            this.height = height;
            this.width = width;
        }

        private void addMapLine(String line) {
            map += line + "\n";
        }

        /**
         * Type 8 with name "Foo" gives "Greater vault:  Foo", with two spaces after the colon; any
         * code other than 7, 8 or 10 gives "[Unknown type]".
         */
        public String getName() {
            StringBuffer buf = new StringBuffer();
            switch (type) {
                case 7: buf.append("Lesser"); break;
                case 8: buf.append("Greater"); break;
                case 10: buf.append("Wilderness"); break;
                default: buf.append("[Unknown type]");
            }
            buf.append(" vault:  ").append(name);
            return buf.toString();
        }

        /**
         * Prints width before height even though setInfo takes height first: width 20, height 10
         * and rating 5 give "... (20x10, rating 5)".
         */
        public String getDescription() {
            StringBuffer buf = new StringBuffer(getName());
            buf.append(" (").append(width).append('x').append(height);
            buf.append(", rating ").append(rating).append(')');
            return buf.toString();
        }

        public String getMap() { return map; }
    }
    //}}}

    //{{{ VaultEntryCellRenderer class
    private static final class VaultEntryCellRenderer
    extends DefaultListCellRenderer {
        private static final long serialVersionUID = 42L;

        /**
         * Passes the entry's getName text to the default renderer, so the list shows that text
         * rather than the entry's toString; the cast holds because infoLoaded fills the list only
         * from ENTRIES.
         */
        public Component getListCellRendererComponent(
                JList list, Object value, int idx,
                boolean selected, boolean cellHasFocus) {
            Entry entry = (Entry)value;
            return super.getListCellRendererComponent(list, entry.getName(), idx,
                    selected, cellHasFocus);
        }
    }
    //}}}

    private static final long serialVersionUID = 42L;
    /**
     * Shared by every pane: load replaces its contents, and infoLoaded copies it into the list.
     */
    private static final List ENTRIES = new ArrayList();
    /**
     * Gives the legend text for each map character; a character with no key is shown as an unknown
     * symbol.
     */
    final static Map SYMBOLS = new HashMap();
        static {
            SYMBOLS.put(new Character(' '), "Not part of vault");
            SYMBOLS.put(new Character('.'), "Floor");
            SYMBOLS.put(new Character('%'), "Wall (outer)");
            SYMBOLS.put(new Character('#'), "Wall (inner)");
            SYMBOLS.put(new Character('X'), "Permanent wall");
            SYMBOLS.put(new Character('*'), "In-depth item (75%) or trap (25%)");
            SYMBOLS.put(new Character('+'), "Secret door");
            SYMBOLS.put(new Character('^'), "Trap");
            SYMBOLS.put(new Character('G'), "Glass wall");
            SYMBOLS.put(new Character('I'),
                    "Illusory wall");
            SYMBOLS.put(new Character('&'), "OOD+5 monster");
            SYMBOLS.put(new Character('@'), "OOD+11 monster");
            SYMBOLS.put(new Character('9'),
                    "OOD+9 monster and OOD+7 item");
            SYMBOLS.put(new Character('8'),
                    "OOD+40 monster and OOD+20 item");
            SYMBOLS.put(new Character(','),
                    "OOD+3 monster (50%) and OOD+7 item (50%)");
            SYMBOLS.put(new Character('p'), "Pattern start");
            SYMBOLS.put(new Character('a'), "Pattern (type 1)");
            SYMBOLS.put(new Character('b'), "Pattern (type 2)");
            SYMBOLS.put(new Character('c'), "Pattern (type 3)");
            SYMBOLS.put(new Character('d'), "Pattern (type 4)");
            SYMBOLS.put(new Character('P'), "Pattern end");
            SYMBOLS.put(new Character('A'), "OOD+12 item");
            SYMBOLS.put(new Character('P'), "Pattern teleporter");
            // Only these eight digits are acted on by highlightVoidGates.
            SYMBOLS.put(new Character('0'), "Void gate");
            SYMBOLS.put(new Character('1'), "Void gate");
            SYMBOLS.put(new Character('2'), "Void gate");
            SYMBOLS.put(new Character('3'), "Void gate");
            SYMBOLS.put(new Character('4'), "Void gate");
            SYMBOLS.put(new Character('5'), "Void gate");
            SYMBOLS.put(new Character('6'), "Void gate");
            SYMBOLS.put(new Character('7'), "Void gate");
        }

    private final JList names = new JList();
    private final JLabel descr = new JLabel();
    final JLabel legend = new JLabel();
    final JTextPane map = new JTextPane();
    private final JScrollPane nameScroll = new JScrollPane(names);

    public VaultPane() {
        super(new GridBagLayout());
        names.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        names.setCellRenderer(new VaultEntryCellRenderer());
        names.addListSelectionListener(this);
        // A fixed-width font keeps map columns lined up; the pane's current font size is kept.
        map.setFont(new Font("Monospaced", Font.PLAIN, map.getFont().getSize()));
        map.setEditable(false);
        map.setText("[No vault selected]");
        map.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Converts the click point to a character offset in the document, which indexes
                // the same text that getText returns.
                int idx = map.viewToModel(new Point(e.getX(), e.getY()));
                String text = map.getText();
                // Clicks past the end of the text hit no symbol
                if (idx < 0 || idx >= text.length())
                    return;
                char sym = text.charAt(idx);
                String def;
                StringBuffer buf = new StringBuffer().append(sym).append(" - ");
                def = (String)SYMBOLS.get(new Character(sym));
                buf.append(def != null ? def : "Unknown symbol");
                legend.setText(buf.toString());
                // Runs on every click, so the previous highlight is cleared even when the new
                // symbol is not a void gate.
                highlightVoidGates(sym);
            }
        });
        Style root = StyleContext.getDefaultStyleContext().getStyle("default");
        // Registers the named style that highlightVoidGates later fetches with
        // getStyle("voidgate").
        Style voidgate = map.addStyle("voidgate", root);
        StyleConstants.setBackground(voidgate, Color.MAGENTA);
        // The panel is not Scrollable, so the scroll pane sizes to the text's preferred width and
        // long map rows scroll sideways instead of wrapping.
        JPanel dummyPanel = new JPanel(new BorderLayout());
        dummyPanel.add(map);

        add(nameScroll, GBC.xy(0, 0).in(3, 3).fl(GridBagConstraints.HORIZONTAL));
        add(descr, GBC.xy(0, 1).in(3, 3).anc(GridBagConstraints.WEST));
        add(legend, GBC.xy(0, 2).in(3, 3).anc(GridBagConstraints.WEST));
        add(new JScrollPane(dummyPanel), GBC.xy(0, 3).wgt(1.0, 1.0).in(3, 3).fl(GridBagConstraints.BOTH));
    }

    /**
     * First resets all text to the default style with replace set to true, then styles each
     * occurrence of sym, searching from just past the previous hit; clicking '3' in "3..3" styles
     * offsets 0 and 3.
     */
    final void highlightVoidGates(char sym) {
        StyledDocument doc = map.getStyledDocument();
        Style root = StyleContext.getDefaultStyleContext().getStyle("default");
        doc.setCharacterAttributes(0, doc.getLength(), root, true);
        if (sym < '0' || sym > '7')
            return;
        String mapTxt = map.getText();
        int i = mapTxt.indexOf(sym);
        while (i >= 0) {
            doc.setCharacterAttributes(i, 1, doc.getStyle("voidgate"), true);
            i = mapTxt.indexOf(sym, i+1);
        }
    }

    public void valueChanged(ListSelectionEvent e) {
        // Null when the selection is cleared, for example after setListData, in which case the
        // labels are left as they are.
        Entry entry = (Entry)names.getSelectedValue();
        if (entry != null) {
            descr.setText(entry.getDescription());
            legend.setText("[Click on map symbol to see definition]");
            map.setText(entry.getMap());
            // Puts the caret at offset 0 so the view returns to the top-left of the new map.
            map.setCaretPosition(0);
        }
    }

    public void infoLoaded() {
        // The Vector is a snapshot, so a later load changes the list only when infoLoaded runs
        // again; the legend text is not reset here.
        names.setListData(new Vector(ENTRIES));
        descr.setText("");
        map.setText("[No vault selected]");
        // Pins the list's minimum size to its preferred size so the layout does not shrink the
        // list below it.
        nameScroll.setMinimumSize(nameScroll.getPreferredSize());
    }

    /**
     * Reads vault records: an "N:" line starts a new entry, and later "X:" and "D:" lines fill in
     * that entry. An "N:" line must come before any "X:" or "D:" line. Lines matching none of the
     * patterns are ignored. The reader is closed only after a full read.
     */
    public static void load(BufferedReader in) throws IOException {
        String line;
        // The name group ends at the last non-space character, so trailing spaces are dropped; the
        // number between "N:" and the name is matched but not kept.
        Pattern patNew = Pattern.compile("^N:\\d+:(.*\\S)\\s*$");
        // Four decimal fields in the order type, rating, height, width, with trailing whitespace
        // allowed; a value too large for an int makes parseInt throw NumberFormatException.
        Pattern patInfo = Pattern.compile("^X:(\\d+):(\\d+):(\\d+):(\\d+)\\s*$");
        // Needs at least one character after the colon, so a bare "D:" line is ignored; the row is
        // kept as written, trailing spaces included.
        Pattern patMapLine = Pattern.compile("^D:(.+)$");
        Matcher M;
        Entry current = null;
        // Because the list is cleared first, a read that throws leaves ENTRIES holding only the
        // records parsed before the failure.
        ENTRIES.clear();
        while ((line = in.readLine()) != null) {
            if ((M = patNew.matcher(line)).matches()) {
                current = new Entry(M.group(1));
                ENTRIES.add(current);
            } else if ((M = patInfo.matcher(line)).matches()) {
                int type = Integer.parseInt(M.group(1));
                int rating = Integer.parseInt(M.group(2));
                int height = Integer.parseInt(M.group(3));
                int width = Integer.parseInt(M.group(4));
                current.setInfo(type, rating, height, width);
            } else if ((M = patMapLine.matcher(line)).matches()) {
                current.addMapLine(M.group(1));
            }
        }
        in.close();
    }
}
