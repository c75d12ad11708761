/*
 * Browses spoiler entries in a Swing panel: a radio button picks a category, the search field's
 * text is split into selectors, and every entry of that category that matches at least one
 * selector is listed. Picking a list row shows that entry's text in the description area,
 * formatted by the check boxes in ModifiersPanel, and toggling a box redraws the current row. The
 * category name is the shared key into the entry and modifier maps. populate must run after each
 * mode or search change to refresh the list. infoLoaded clears the list, the search text and the
 * description on each data load.
 */
package calreto;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Panel that shows misc. spoilers.
 * <p><b>This class is not thread safe.</b>  It assumes it is only used by the
 * Swing event thread.
 *
 */
public class SpoilerPane extends JPanel
    implements ListSelectionListener, ActionListener, Info.LoadListener {

    private static final long serialVersionUID = 42L;

    /**
     * Each name is a button label, the button's action command and a map key at once; the first
     * one is preselected and is also the starting mode.
     */
    private static final String[] modes = {
        "Objects", "Monsters", "Ego items", "Artifacts", "Alchemy",
        "Player info"
    };

    /**
     * Maps a mode name to its List of SpoilerEntry objects; "Alchemy" has no entry here, so
     * populate gets null for it and lists nothing.
     */
    private static final Map entriesByMode = new HashMap();
    /**
     * Maps a mode name to one flag per check box, indexed by SHOW_DESCR, SHOW_SET, SHOW_POSS and
     * SHOW_TSVAL; for example Objects enables only the description and tval/sval boxes.
     */
    private static final Map modifiersByMode = new HashMap();
    static {
        entriesByMode.put("Objects", Item.OBJECTS);
        entriesByMode.put("Monsters", Monster.ENTRIES);
        entriesByMode.put("Ego items", Item.EGO_ITEMS);
        entriesByMode.put("Artifacts", Item.ARTIFACTS);
        // TODO: alchemy recipes
        entriesByMode.put("Player info", Player.ENTRIES);
        // config options to select for a given tab
        modifiersByMode.put("Objects", new boolean[] {
            true, false, false, true
        });
        modifiersByMode.put("Monsters", new boolean[] {
            true, false, true, false
        });
        modifiersByMode.put("Ego items", new boolean[] {
            true, false, false, false
        });
        modifiersByMode.put("Artifacts", new boolean[] {
            true, true, false, true
        });
        modifiersByMode.put("Player info", new boolean[] {
            true, false, true, false
        });
    }

    /**
     * Check boxes that tell SpoilerEntry.entryText which optional sections to include; it reads
     * the owner's list and description area directly.
     */
    public static final class ModifiersPanel extends JPanel
        implements ItemListener, SpoilerEntry.Modifiers {

        private static final long serialVersionUID = 42L;

        private final JCheckBox[] settings;

        final SpoilerPane owner;

        public ModifiersPanel(SpoilerPane owner) {
            super(new GridBagLayout());
            this.owner = owner;

            // One box per modifiers label, placed two per row: index 2 lands at column 0, row 1,
            // and index 3 at column 1, row 1.
            settings = new JCheckBox[modifiers.length];
            for (int i = 0; i < modifiers.length; i++) {
                settings[i] = new JCheckBox(modifiers[i], false);
                settings[i].addItemListener(this);
                add(settings[i], GBC.xy(i % 2, i / 2).wgt(0.5, 0.5));
            }
        }

        /**
         * A null array, as for a mode without a modifiersByMode entry, enables every box;
         * otherwise the array needs at least modifiers.length elements.
         */
        public void setModifiersEnabled(boolean[] enable) {
            for (int i = 0; i < modifiers.length; i++)
                this.settings[i].setEnabled(enable == null || enable[i]);
        }

        public boolean showDescription() {
            return this.settings[SHOW_DESCR].isSelected();
        }

        public boolean showSetInfo() {
            return this.settings[SHOW_SET].isSelected();
        }

        public boolean showPossessorInfo() {
            return this.settings[SHOW_POSS].isSelected();
        }

        public boolean showTSval() {
            return this.settings[SHOW_TSVAL].isSelected();
        }

        /**
         * Any box toggle redraws the selected entry at once, so the description follows the boxes
         * without a new search; nothing happens when no row is selected.
         */
        public void itemStateChanged(ItemEvent e) {
            SpoilerEntry entry = (SpoilerEntry) owner.matches.getSelectedValue();
            if (entry != null)
                owner.descr.setText(entry.entryText(this));
        } // itemStateChanged()
    }

    private static class SpoilerEntryCellRender extends JLabel
        implements ListCellRenderer {

        private static final long serialVersionUID = 42L;

        /**
         * One label is reused for every row, so the colors are reset on each call; setOpaque(true)
         * makes the background paint, since a JLabel is transparent by default.
         */
        public Component getListCellRendererComponent(JList list, Object value,
            int idx, boolean selected, boolean cellHasFocus) {
            setText(((SpoilerEntry) value).entryName());
            if (selected) {
                setForeground(list.getSelectionForeground());
                setBackground(list.getSelectionBackground());
            } else {
                setForeground(list.getForeground());
                setBackground(list.getBackground());
            }
            setOpaque(true);
            return this;
        } // getListCellRendererComponent()
    }

    /**
     * Current category, replaced by a radio button's action command in actionPerformed.
     */
    private String mode = modes[0];

    private final JList matches = new JList();
    private final JScrollPane matchScroll = new JScrollPane(matches);
    private final JTextField select = new JTextField();
    /**
     * Built with this before the constructor body runs; the ModifiersPanel constructor only stores
     * the reference and does not use the pane yet.
     */
    private final ModifiersPanel mods = new ModifiersPanel(this);
    private final JTextArea descr = new JTextArea();

    private static final String[] modifiers = {
        "Show in-game description", "Show artifact set info",
        "Show possessor info", "Show tval/sval",
    };

    /**
     * Indexes into modifiers, settings and each modifiersByMode array, so all three must keep the
     * same order.
     */
    private static final int SHOW_DESCR = 0;
    private static final int SHOW_SET = 1;
    private static final int SHOW_POSS = 2;
    private static final int SHOW_TSVAL = 3;

    public SpoilerPane() {
        super(new GridBagLayout());

        JPanel topbtn = new JPanel(new FlowLayout());
        ButtonGroup group = new ButtonGroup();
        for (int i = 0; i < modes.length; i++) {
            JRadioButton btn = new JRadioButton(modes[i], i == 0);
            btn.setActionCommand(modes[i]);
            btn.addActionListener(this);
            // The button stays in the group but cannot be chosen, since no entries are mapped for
            // this mode.
            if (modes[i].equals("Alchemy")) {
                btn.setEnabled(false); // no data
            }
            group.add(btn);
            topbtn.add(btn);
        }

        // Single selection, so getSelectedValue names the one entry that the description shows.
        matches.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        matches.setCellRenderer(new SpoilerEntryCellRender());
        matches.addListSelectionListener(this);

        JPanel selectLine = new JPanel(new BorderLayout());
        select.addActionListener(this);
        selectLine.add(select, BorderLayout.CENTER);
        selectLine.add(new JLabel("Search keys:"), BorderLayout.WEST);

        this.descr.setEditable(false);
        this.descr.setLineWrap(true);
        this.descr.setWrapStyleWord(true);
        this.descr.setText("[No matches found]");

        // Five rows; only the description area has vertical weight, so it takes any extra height
        // while the other rows keep their preferred size.
        add(topbtn, GBC.xy(0, 0).wh(2, 1).fl(GridBagConstraints.HORIZONTAL));
        add(matchScroll, GBC.xy(0, 1).wh(2, 1).in(3, 3).fl(GridBagConstraints.HORIZONTAL));
        add(new JLabel("Search keys:"), GBC.xy(0, 2).in(3, 3));
        add(select, GBC.xy(1, 2).wgt(1.0, 0.0).in(3, 3).fl(GridBagConstraints.HORIZONTAL));
        add(new JScrollPane(mods), GBC.xy(0, 3).wh(2, 1).in(3, 3).fl(GridBagConstraints.HORIZONTAL));
        add(new JScrollPane(descr),
            GBC.xy(0, 4).wh(2, 1).wgt(1.0, 1.0).in(3, 3).fl(GridBagConstraints.BOTH));
    }

    /**
     * Rebuilds the hit list from the current mode and search text; an empty search yields no
     * selectors and therefore no hits.
     */
    private void populate() {
        Vector hits = new Vector();
        Vector sels = new Vector();

        List entries = (List) entriesByMode.get(this.mode);
        boolean[] active = (boolean[]) modifiersByMode.get(this.mode);

        String line = select.getText();
        // Takes selectors from the front of the text one at a time; at the first text that no
        // alternative of patSelector matches, the rest is ignored. For example, dragon 'fire
        // hound' ## gives "dragon" and "fire hound" and drops ##.
        while (true) {
            line = line.trim();
            Matcher matcher = patSelector.matcher(line);
            if (!matcher.lookingAt()) {
                break;
            }

            // Quoted selectors use the text inside the quotes; all others use the whole match.
            String sel = (matcher.group(1) != null ? matcher.group(1) :
                          (matcher.group(2) != null ? matcher.group(2) :
                           matcher.group()));
            sels.add(new SpoilerEntry.Selector(sel));
            line = line.substring(matcher.end());
        }

        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                SpoilerEntry entry = (SpoilerEntry) entries.get(i);
                // Selectors are ORed: an entry is added once, on its first matching selector, and
                // hits keep the order of the source list.
                for (int j = 0; j < sels.size(); j++) {
                    SpoilerEntry.Selector sel =
                        (SpoilerEntry.Selector) sels.get(j);
                    if (entry.matches(sel)) {
                        hits.add(entry);
                        break;
                    }
                }
            }
        }

        mods.setModifiersEnabled(active);
        this.matches.setListData(hits);
        // Selecting row 0 fires valueChanged, which fills the description; with no hits the old
        // text must be replaced here instead.
        if (!hits.isEmpty()) {
            matches.setSelectedIndex(0);
            matches.requestFocus();
        } else {
            descr.setText("[No matches found]");
        }
    }

    public void valueChanged(ListSelectionEvent e) {
        SpoilerEntry entry = (SpoilerEntry) this.matches.getSelectedValue();
        if (entry != null) {
            this.descr.setText(entry.entryText(mods));
            // Scrolls back to the start of the new text.
            this.descr.setCaretPosition(0);
        }
    }

    /**
     * Radio buttons carry their mode name as the action command; the text field fires when Enter
     * is pressed.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() instanceof JRadioButton) {
            this.mode = e.getActionCommand(); // mode change
            populate();
        } else if (e.getSource() instanceof JTextField) {
            // new search term hit
            populate();
        }
    }

    /**
     * Clears the list, the search and the description on each data load; the user must search
     * again to see entries.
     */
    public void infoLoaded() {
        this.matches.setListData(new Vector());
        this.select.setText("");
        this.descr.setText("[No matches found]");
        // Pinning the minimum size to the preferred size keeps GridBagLayout from collapsing the
        // list when the window is too short for every row.
        this.matchScroll.setMinimumSize(matchScroll.getPreferredSize());
    }

    /**
     * Alternatives are tried left to right. "flags:", "tval:" and "tsval:" must come before \w+, or
     * "flags" alone would match and parsing would stop at the colon. For example, flags:FLY,!EVIL
     * 'fire hound' gives the selectors "flags:FLY,!EVIL" and "fire hound". Groups 1 and 2 hold the
     * text inside single and double quotes.
     */
    private static final
        Pattern patSelector =
        Pattern.compile("flags:!?\\w+(?:,!?\\w+)*" +
                        "|char:.\\b" +
                        "|tval:\\d+" +
                        "|tsval:\\d+:\\d+(?:-\\d+)?" +
                        "|\\w+" +
                        "|'([^']+)'" +
                        "|\"([^\"]+)\"");
}
