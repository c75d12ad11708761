/*
 * Lets the user pick a race, subrace and class, or load a character sheet, then edit skill point
 * allocation and bought abilities for the Player singleton. The panel is a two-card CardLayout:
 * actionPerformed passes the setup card's choices to Player.setPlayer or parseCharacterSheet and
 * flips to the edit card. That card's two tables read every cell live from Player through
 * SkillTableModel and AbilityTableModel. Cell editors and setValueAt write changes straight back
 * into Player, and Player calls skillAllocChanged, which updates the points label and repaints
 * both tables. infoLoaded refills the combo boxes once game data is loaded, and the export buttons
 * write the current allocation as text or CSV.
 */
package calreto;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RepaintManager;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * SkillAllocationPane a class which allows the user to specify the race,
 * subrace, and class of the character being played.  It then provides
 * a table detailing the skill allocation available to that character,
 * prohibiting the applying of points on skills not available and keeping
 * track of points left to allot.
 * 
 */

public class SkillAllocationPane extends JPanel implements ActionListener,
		Info.LoadListener, Player.SkillAllocListener {
	private static final long serialVersionUID = 42L;
	
	/**
	 * Format selectors passed to exportAlloc.
	 */
	private static final int EXPORT_TXT = 0;
	private static final int EXPORT_CSV = 1;

	/**
	 * SkillTableModel a private class implementing the TableModel
	 * for the skill allocation table.
	 */
	private static class SkillTableModel extends AbstractTableModel {
		/**
		 * Column indices of the skill table. getColumnName maps them to the header strings the
		 * constructor uses to find columns with getColumn, so a header renamed here must be
		 * renamed there too.
		 */
		public static final int COL_FF   = 0;
		public static final int COL_NAME = 1;
		public static final int COL_PTS  = 2;
		public static final int COL_LEV  = 3;
		public static final int COL_MULT = 4;
		public static final int N_COLS   = 5;
		
		private static final long serialVersionUID = 42L;
		
		/**
		 * Read from Player on every call, so the row set follows the current character; views only
		 * notice a change after fireTableDataChanged, as skillAllocChanged and infoLoaded send.
		 */
		public int getRowCount() {
			return Player.getInstance().getSkillAvailCount();
		}
		
		public int getColumnCount() {
			return N_COLS;
		}
		
		public String getColumnName(int col) {
			switch(col) {
				case COL_FF:
					return "FF";
					
				case COL_NAME:
					return "Skill";
					
				case COL_PTS:
					return "Points";
					
				case COL_LEV:
					return "Level";
					
				case COL_MULT:
					return "Mult";
					
				default:
					return "ERROR";
			}
		}
		
		/**
		 * All columns but FF report Player.Skill, so the single SkillCellRenderer registered for
		 * that class formats Skill, Points, Level and Mult, switching on the column index.
		 */
		public Class getColumnClass(int col) {
			if(col == COL_FF)
				return Boolean.class;
			else
				return Player.Skill.class;
		}
		
		/**
		 * Non-FF cells hold the Skill itself; renderers and editors derive the shown number from
		 * Player, so the model stores no values of its own.
		 */
		public Object getValueAt(int row, int col) {
			final Player player = Player.getInstance();
			final Player.Skill skill = player.getSkillAvail(row);
			
			if(col == COL_FF)
				return new Boolean(player.isExposeQuestRewardSkill(skill));
			else
				return skill;
		}
		
		/**
		 * FF is editable only for a skill gainable from a random quest whose multiplier from
		 * getSkillMult(skill, true) is below 500, the same test SkillFFSelRenderer uses to enable
		 * its checkbox. Points and Level need a positive multiplier; Skill and Mult are never
		 * editable.
		 */
		public boolean isCellEditable(int row, int col) {
			final Player player = Player.getInstance();
			final Player.Skill skill = player.getSkillAvail(row);

			if(col == COL_FF) {
				if(skill.canGainFromRandomQuest()
					&& player.getSkillMult(skill, true) < 500)
					return true;
				else
					return false;
			} else {
				if((col == COL_PTS || col == COL_LEV)
						&& player.getSkillMult(skill) > 0)
					return true;
				else
				    return false;
			}
		}
		
		/**
		 * Each editor delivers its own type: Integer from the spinner, String from the level text
		 * field, Boolean from the FF checkbox. Any other type leaves val at 0. Text that is no
		 * number changes nothing.
		 */
		public void setValueAt(Object value, int row, int col) {
			final Player player = Player.getInstance();
			final Player.Skill skill = player.getSkillAvail(row);
			int val = 0;
			
			if(value instanceof Integer)
				val = ((Integer) value).intValue();
			if(value instanceof String) {
				try {
					// Levels are kept in thousandths: typing "12.345" gives 12345 and "1.5" gives
					// 1500, the scale formatSkill prints back.
					val = (int) Math.round(1000 * Double.parseDouble((String) value));
				} catch(NumberFormatException x) {
					return;
				}
			}
			if(value instanceof Boolean)
				val = (((Boolean) value).booleanValue()) ? 1 : 0;

			// Only editable columns reach here; COL_NAME and COL_MULT are never editable, so they
			// need no case.
			switch(col) {
				case COL_FF:
					player.setExposeQuestRewardSkill(skill,
						val != 0 ? true : false);
					break;
					
				case COL_PTS:
					// The spinner editor already writes each step into Player in stateChanged;
					// this repeats the value it commits.
					player.setSkillPointAllocation(skill, val);
					break;
					
				case COL_LEV:
					player.applySkillLevelTarget(skill, val);
					break;
			}
			
			// Redraws the whole row, since a new allocation or level target can change Points,
			// Level and Mult together.
			fireTableRowsUpdated(row, row);
		}
	}
	
	/**
	 * One row per Player.Ability in list order, with columns for the name, points spent on it and
	 * whether the player has it. Like the skill model, it reads Player on every call.
	 */
	private static class AbilityTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 42L;
		
		public int getRowCount() {
			return Player.Ability.size();
		}
		
		public int getColumnCount() {
			return 3;
		}
		
		public String getColumnName(int col) {
			switch(col) {
				case 0:
					return "Ability";
					
				case 1:
					return "Points";
					
				case 2:
					return "Sel.";
					
				default:
					return "ERROR";
			}
		}
		
		/**
		 * Boolean for Sel. makes JTable use its default checkbox editor there, since no editor is
		 * installed for that column; setValueAt relies on receiving a Boolean.
		 */
		public Class getColumnClass(int col) {
			switch(col) {
				case 0:
					return Player.Ability.class;
					
				case 1:
					return Integer.class;
					
				case 2:
					return Boolean.class;
					
				default:
					return null;
			}
		}
		
		public Object getValueAt(int row, int col) {
			final Player player = Player.getInstance();
			final Player.Ability abil = Player.Ability.get(row);
			final boolean bought = player.isBoughtAbil(abil);

			switch(col) {
				case 0: 
					return abil.getName();
					
				case 1:
					// Cost counts as spent only when the ability was bought; one held otherwise
					// shows 0.
					return new Integer(bought ? abil.getCost() : 0);
					
				case 2:
					// Checked when the player has the ability by any means, bought or not.
					return new Boolean(player.hasAbil(abil));
					
				default:
					return null;
			}
		}
		
		/**
		 * Sel. is editable only if the ability's cost fits in the unused skill points, it is not
		 * gained at level 50 or below, and its prerequisites are met. AbilSelRenderer applies the
		 * same tests to colour and disable the checkbox, so both must change together.
		 */
		public boolean isCellEditable(int row, int col) {
			final Player player = Player.getInstance();
			final Player.Ability abil = Player.Ability.get(row);

			if(col != 2)
				return false;
			
			if(abil.getCost() > player.getUnusedSkillPoints())
				return false;
			
			if(player.getLevelOfGainAbil(abil) <= 50)
				return false;
			
			if(!player.hasAbilPrereqs(abil))
				return false;
			
			return true;
		}
		
		public void setValueAt(Object value, int row, int col) {
			final Player player = Player.getInstance();
			final Player.Ability abil = Player.Ability.get(row);
			player.setBoughtAbil(abil, ((Boolean) value).booleanValue());
		}
	}
	
	
	/**
	 * SkillCellRenderer a private class implementing the TableCellRenderer
	 * interface.  Creates appropriate strings for each skill cell as well as
	 * aligning them properly, enabling them based on their skill multiplier,
	 * and indenting them based on their position within the skill tree.
	 */
	private static class SkillCellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 42L;
		/**
		 * Pads the thousandths part to three digits, so 5 prints as "005".
		 */
		private static final DecimalFormat fmt = new DecimalFormat("000");
		
		public SkillCellRenderer() { /* NOP */ }

		/**
		 * Prints a value kept in thousandths with three decimals: 12345 gives "12.345", -1005
		 * gives "-1.005" and 7 gives "0.007". The sign is taken off first so the remainder is
		 * never negative. With fullPad the text is left-padded with spaces to 7 characters, so
		 * 1005 becomes "  1.005" and export columns line up.
		 */
		public static String formatSkill(int val, boolean fullPad) {
			StringBuffer buf = new StringBuffer(val < 0 ? "-" : "");
			
			val = Math.abs(val);
			buf.append(val / 1000).append('.').append(fmt.format(val % 1000));
			
			// for skill levels, format "#.###"
			if(fullPad)
				while(buf.length() < 7)  // 7 == length("-12.345")
					buf.insert(0, ' ');

			return buf.toString();
		}
		
		/**
		 * Builds text from the Skill value by column, then lets DefaultTableCellRenderer draw it
		 * as a label, so selection colours and borders still come from the superclass.
		 */
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			final Player.Skill skill = (Player.Skill) value;
			final Player player = Player.getInstance();
			final StringBuffer buf = new StringBuffer();
			final String fmtVal;
			
			switch(column) {
				case SkillTableModel.COL_NAME: {
					// Five spaces per level below depth 1: depth 1 gets none, depth 3 gets ten.
					for(int i = 1; i < skill.getDepth(); i++)
						buf.append("     ");
					buf.append(skill.getName());
					fmtVal = buf.toString();
					break;
				}
					
				case SkillTableModel.COL_PTS: {
					buf.append(player.getSkillPointAllocation(skill));
					fmtVal = buf.toString();
					break;
				}
					
				case SkillTableModel.COL_LEV: {
					fmtVal = formatSkill(player.getSkillLevel(skill), false);
					break;
				}
					
				case SkillTableModel.COL_MULT: {
					fmtVal = formatSkill(player.getSkillMult(skill), false);
					break;
				}
					
				default: {
					fmtVal = null;  // should not happen
					break;
				}
					
			}
			
			final JLabel cell = (JLabel) super.getTableCellRendererComponent(
				table, fmtVal, isSelected, hasFocus, row, column);
			
			if(column == SkillTableModel.COL_NAME)
				cell.setHorizontalAlignment(SwingConstants.LEFT);
			else
				cell.setHorizontalAlignment(SwingConstants.RIGHT);
			
			// Cells of skills with no positive multiplier are drawn disabled, matching
			// isCellEditable, which blocks Points and Level for them.
			cell.setEnabled(player.getSkillMult(skill) > 0);
			
			return cell;
		}
	}
	
	/**
	 * SkillNameRenderer a private class rendering a skill's name,
	 * indented by its depth within the skill tree.
	 */
	private static class SkillNameRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 42L;
		
		public SkillNameRenderer() { /* NOP */ }
		
		public void
		setValue(Object value) {
			final Player.Skill skill = (Player.Skill) value;
			final StringBuffer buf = new StringBuffer(skill.getName());
			
			// Same indentation as SkillCellRenderer, five spaces per depth level past 1, but
			// prepended to the name rather than appended before it.
			for(int i = 1; i < skill.getDepth(); i++)
				buf.insert(0, "     ");
			setText(buf.toString());
		}
	}
	
	/**
	 * SkillAllocationRenderer a private class implementing the 
	 * TableCellRenderer interface.  It merely right-aligns the number in
	 * each allocation cell.
	 */
	private static class SkillAllocationRenderer
			extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 42L;
		
		public SkillAllocationRenderer() { /* NOP */ }
		
		/**
		 * Shows the value's toString, right-aligned in the cell.
		 */
		public void 
		setValue(Object value) {
			setText(value.toString());
			setHorizontalAlignment(SwingConstants.RIGHT);
		}
	}
	
	private static class AllocationRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 42L;
		
		public AllocationRenderer() { /* NOP */ }
		
		/**
		 * Draws the ability Points column: the Integer from AbilityTableModel column 1,
		 * right-aligned.
		 */
		public void
		setValue(Object value) {
			setText(value.toString());
			setHorizontalAlignment(SwingConstants.RIGHT);
		}
	}
	
	private static class SkillAllocationSpinnerModel 
			extends SpinnerNumberModel {
		private static final long serialVersionUID = 42L;
		private Player.Skill curSkill = null;
		
		SkillAllocationSpinnerModel() {
			// Starts at 0 with minimum 0 and step 1; the upper bound that stepping uses comes from
			// the overridden getMaximum, not from 5000.
			super(0, 0, 5000, 1);
		}
		
		public void setSkill(Player.Skill skill) {
			curSkill = skill;
		}
		
		/**
		 * The upper bound is the current allocation plus the most that may still be added: the
		 * lesser of the unused skill points and the points Player reports for a level target of
		 * 50000. Example: 10 allocated, 30 unused and 20 needed gives 30. Before a skill is set,
		 * the bound is just the unused points.
		 */
		public Comparable getMaximum() {
			final Player player = Player.getInstance();
			int curSkillPts = 0;
			int maxAdd = player.getUnusedSkillPoints();
			
			if(curSkill != null) {
				curSkillPts = player.getSkillPointAllocation(curSkill);
				maxAdd = Math.min(maxAdd,
					player.getSkillPointDeltaForLevelTarget(curSkill, 50000));
			}
			
			return new Integer(curSkillPts + maxAdd);
		}
		
		/**
		 * Returning null tells JSpinner there is no next value, so the up arrow stops at the
		 * dynamic maximum.
		 */
		public Object getNextValue() {
			final Integer val = (Integer) getValue();
			final Integer maxVal = (Integer) getMaximum();
			
			if(val.compareTo(maxVal) >= 0)
				return null;
			return new Integer(val.intValue() + 1);
		}
		
		public Object getPreviousValue() {
			final Integer val = (Integer) getValue();
			final Integer minVal = (Integer) getMinimum();
			
			// Likewise stops the down arrow at the minimum of 0 rather than going negative.
			if(val.compareTo(minVal) <= 0)
				return null;
			return new Integer(val.intValue() - 1);
		}
	}
	
	private static class SkillAllocationCellEditor 
			extends AbstractCellEditor implements TableCellEditor,
			ChangeListener {
		private static final long serialVersionUID = 42L;
		private JSpinner spinner;
		private SkillAllocationSpinnerModel model;
		private Player.Skill curSkill = null;
	
		SkillAllocationCellEditor() {
			// Spinner and model are created once and reused for every Points cell;
			// getTableCellEditorComponent re-targets them to the clicked skill.
			model = new SkillAllocationSpinnerModel();
			spinner = new JSpinner(model);
			spinner.addChangeListener(this);
		}
		
		public Component getTableCellEditorComponent(JTable table, Object value,
				boolean isSelected, int row, int column) {
			// curSkill must be set before spinner.setValue, because that fires stateChanged, which
			// writes the value into Player for curSkill; set later, the current points would be
			// written onto the previously edited skill.
			curSkill = (Player.Skill) value;
			final Integer intVal = new Integer(Player.getInstance()
				.getSkillPointAllocation(curSkill));
			spinner.setValue(intVal);
			// Lets getMaximum compute the bound for this skill while the user steps.
			model.setSkill(curSkill);
			
			return spinner;
		}
		
		public Object getCellEditorValue() {
			return spinner.getValue();
		}
		
		/**
		 * Each spinner change goes into Player at once, so point totals and the points label
		 * update while the user is still editing.
		 */
		public void stateChanged(ChangeEvent e) {
			final int pts = ((Integer) spinner.getValue()).intValue();
			Player.getInstance().setSkillPointAllocation(curSkill, pts);
		}
	}
	
	/**
	 * Text-field editor for Level that starts on a single click; the committed text is a String
	 * that SkillTableModel.setValueAt parses and scales by 1000.
	 */
	private static class SkillLevelCellEditor extends DefaultCellEditor {
		private static final long serialVersionUID = 42L;
		
		public SkillLevelCellEditor() {
			super(new JTextField());
			setClickCountToStart(1);
		}
		
		public Component getTableCellEditorComponent(JTable table,
				Object value, boolean isSelected, int row, int column) {
			final Player.Skill skill = (Player.Skill) value;
			final int lvl = Player.getInstance().getSkillLevel(skill);
			// The field opens holding the current level as formatSkill prints it, unpadded, e.g.
			// "12.345".
			final String fmtLvl = SkillCellRenderer.formatSkill(lvl, false);

			final JTextField editor = (JTextField) super
				.getTableCellEditorComponent(table, fmtLvl, isSelected, row,
					column);
			
			editor.setHorizontalAlignment(SwingConstants.RIGHT);
			
			return editor;
		}
	}
		
	/**
	 * One shared JCheckBox draws every FF cell and is reset on each call with the cell's value and
	 * enabled state.
	 */
	private static class SkillFFSelRenderer implements TableCellRenderer {
		private JCheckBox render = new JCheckBox();
		
		public SkillFFSelRenderer() {
			render.setHorizontalAlignment(SwingConstants.CENTER);
		}
		
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int col) {
			final Player player = Player.getInstance();
			final Player.Skill skill = player.getSkillAvail(row);
			
			render.setSelected(((Boolean) value).booleanValue());
			// Same condition as SkillTableModel.isCellEditable for FF, so a disabled box is also
			// uneditable.
			render.setEnabled(skill.canGainFromRandomQuest() 
				&& player.getSkillMult(skill, true) < 500);
			return render;
		}
	}
	
	private static class GrmblMutter extends JTable {
		private static final long serialVersionUID = 42L;
		
		private final int nrows;
		
		public GrmblMutter(TableModel model, int nrows) {
			super(model);
			this.nrows = nrows;
		}
		
		/**
		 * Preferred viewport height is nrows times the row height, e.g. 8 rows of 16 pixels give
		 * 128; each call also prints the row count and size to standard output.
		 */
		public Dimension getPreferredScrollableViewportSize() {
			Dimension size = super.getPreferredScrollableViewportSize();
			size.height = nrows * getRowHeight();
			System.out.println(nrows + " -> " + size);
			return size;
		}
	}
	
	/**
	 * Draws the ability Sel. column with one shared checkbox whose colour and tooltip show why a
	 * box can or cannot be clicked.
	 */
	private static class AbilSelRenderer implements TableCellRenderer {
		private JCheckBox render = new JCheckBox();
		
		public AbilSelRenderer() {
			render.setHorizontalAlignment(SwingConstants.CENTER);
		}
		
		public Component getTableCellRendererComponent(
				JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int col) {
			final Player player = Player.getInstance();
			final Player.Ability abil = Player.Ability.get(row);
			final int levGain = player.getLevelOfGainAbil(abil);

			render.setSelected(((Boolean) value).booleanValue());
			
			// The checks run in this order: unaffordable greys the box, gained at level 50 or
			// below overrides with green, missing prerequisites grey it with the needed
			// prerequisite as tooltip, and otherwise an affordable ability is enabled on white.
			// Because the checkbox is shared, every path leaves tooltip, enabled state and
			// background set, so no state carries over from the previous cell. An unaffordable
			// ability that passes the later tests keeps the grey from the first block.
			if(abil.getCost() > player.getUnusedSkillPoints()) {
				render.setToolTipText("Need "
					+ abil.getCost() + " skill points");
				render.setEnabled(false);
				render.setBackground(Color.LIGHT_GRAY);
			}
			if(levGain <= 50) {
				render.setToolTipText("Gained at level " + levGain);
				render.setEnabled(false);
				render.setBackground(Color.GREEN);
			} else if(!player.hasAbilPrereqs(abil)) {
				render.setToolTipText("Need " + player.prereqNeededForAbil(abil));
				render.setEnabled(false);
				render.setBackground(Color.LIGHT_GRAY);
			} else if(abil.getCost() <= player.getUnusedSkillPoints()) {
				render.setToolTipText(null);
				render.setEnabled(true);
				render.setBackground(Color.WHITE);
			}
			
			return render;
		}
	}
	
	
	/**
	 * playerType shows Player's description and pointUsage the used and maximum skill points; they
	 * are set from actionPerformed and skillAllocChanged.
	 */
	private JLabel playerType = new JLabel("");
	private JLabel pointUsage = new JLabel("");
	private SkillTableModel skillModel;
	private JTable skillTable;
	private AbilityTableModel abilModel;
	private JTable abilTable;
	private JComboBox races = new JComboBox();
	private JComboBox subraces = new JComboBox();
	private JComboBox classes = new JComboBox();
	private JCheckBox useUdun = new JCheckBox("Expose Udun skill", false);
	private JCheckBox useFF = new JCheckBox("Expose quest reward skills", false);
	
	/**
	 * Choices recorded by the combo boxes' action events and passed to Player.setPlayer when Edit
	 * is pressed; null until a selection event arrives.
	 */
	private Player.Race curRace = null;
	private Player.Subrace curSubrace = null;
	private Player.Class curClass = null;
	
 	/** 
 	 * Constructs an instance of SkillAllocationPane, initializing
 	 * the GUI for that pane and listening for changes to the
 	 * player's skill allocation.
 	 */
    public SkillAllocationPane() {
        // Two cards: "setup" is added first and so shows first, and actionPerformed switches
        // between them with next and previous.
        super(new CardLayout());
        
        final JPanel setup = new JPanel(new GridBagLayout());
        final JPanel edit = new JPanel(new GridBagLayout());
        
        // All combos share this listener; the action command tells actionPerformed which choice to
        // record.
        races.addActionListener(this);
        races.setActionCommand("setrace");
        subraces.addActionListener(this);
        subraces.setActionCommand("setsubrace");
        classes.addActionListener(this);
        classes.setActionCommand("setclass");
        
        final JButton begin = new JButton("Edit");
        begin.setActionCommand("edit");
        begin.addActionListener(this);
        final JButton beginSheet = new JButton("Load character sheet");
        beginSheet.setActionCommand("loadsheet");
        beginSheet.addActionListener(this);

        setup.add(new JLabel("Race:", SwingConstants.RIGHT),
            GBC.xy(0,0).anc(GridBagConstraints.EAST));
        setup.add(races, GBC.xy(1,0).wh(2,1).wgt(1.0, 0.0).in(3,3)
            .anc(GridBagConstraints.WEST));
        setup.add(new JLabel("Subrace:", SwingConstants.RIGHT),
            GBC.xy(0,1).anc(GridBagConstraints.EAST).in(0,3,0,0));
        setup.add(subraces, GBC.xy(1,1).wh(2,1).wgt(1.0, 0.0).in(3,3)
            .anc(GridBagConstraints.WEST));
        setup.add(new JLabel("Class:", SwingConstants.RIGHT),
            GBC.xy(0,2).anc(GridBagConstraints.EAST));
        setup.add(classes, GBC.xy(1,2).wh(2,1).wgt(1.0, 0.0).in(3,3)
            .anc(GridBagConstraints.WEST));
        setup.add(begin, GBC.xy(1,3).in(3,3).anc(GridBagConstraints.NORTH));
        setup.add(beginSheet, GBC.xy(2,3).wgt(1.0, 0.0).in(3,3)
            .anc(GridBagConstraints.NORTHWEST));
        setup.add(useUdun, GBC.xy(1,4).wh(2,1).in(3,3)
            .anc(GridBagConstraints.NORTHWEST));
        setup.add(useFF, GBC.xy(1,5).wh(2,1).wgt(0.0, 1.0).in(3,3)
            .anc(GridBagConstraints.NORTHWEST));
        
        skillModel = new SkillTableModel();
        skillTable = new JTable(skillModel);
        
        // The Skill-class renderer covers every column but FF. Columns are found by header text
        // from SkillTableModel.getColumnName, which getColumn matches as the default identifier.
        skillTable.setDefaultRenderer(Player.Skill.class, new SkillCellRenderer());
        skillTable.getColumn("FF").setCellRenderer(new SkillFFSelRenderer());
        skillTable.getColumn("Points").setCellEditor(
        	new SkillAllocationCellEditor());
        skillTable.getColumn("Level").setCellEditor(
        	new SkillLevelCellEditor());

        skillTable.getColumn("FF").setPreferredWidth(10);
        skillTable.getColumn("Skill").setPreferredWidth(200);
        skillTable.getColumn("Points").setPreferredWidth(50);
        skillTable.getColumn("Level").setPreferredWidth(50);
        skillTable.getColumn("Mult").setPreferredWidth(50);
        
        skillTable.setColumnSelectionAllowed(false);
        skillTable.setRowSelectionAllowed(false);
        skillTable.setFocusable(false);
        skillTable.setDragEnabled(false);
        // Reordering stays off because SkillCellRenderer switches on the view column index it is
        // given as if it were the model index; moved columns would get the wrong text.
        skillTable.getTableHeader().setReorderingAllowed(false);
        
        abilModel = new AbilityTableModel();
        abilTable = new JTable(abilModel);
        // No editor is set for Sel., so JTable's default Boolean editor, chosen from
        // getColumnClass, handles clicks, gated by AbilityTableModel.isCellEditable.
        abilTable.getColumn("Points").setCellRenderer(new AllocationRenderer());
        abilTable.getColumn("Sel.").setCellRenderer(new AbilSelRenderer());
        abilTable.getColumnModel().getColumn(0).setPreferredWidth(250);
        for(int i = 1; i < abilModel.getColumnCount(); i++)
        	abilTable.getColumnModel().getColumn(i).setPreferredWidth(50);
        abilTable.setColumnSelectionAllowed(false);
        abilTable.setRowSelectionAllowed(false);
        abilTable.setFocusable(false);
        abilTable.setDragEnabled(false);
        abilTable.getTableHeader().setReorderingAllowed(false);
        
        final JButton change = new JButton("Change settings");
        change.setActionCommand("change R/S/C");
        change.addActionListener(this);
        
        final JButton exportText = new JButton("Export as formatted text");
        exportText.setActionCommand("save text");
        exportText.addActionListener(this);
        
        final JButton exportCSV = new JButton("Export as CSV");
        exportCSV.setActionCommand("save CSV");
        exportCSV.addActionListener(this);
        
        final JButton reset = new JButton("Reset allocation");
        reset.setActionCommand("reset");
        reset.addActionListener(this);
        
        final JPanel buttonRow = new JPanel(new GridBagLayout());
        buttonRow.add(change, GBC.xy(0,0).anc(GridBagConstraints.WEST)
        	.in(5,5,5,5).wgt(1.0, 0.0));
        buttonRow.add(exportText, GBC.xy(1,0).in(5,0,5,5));
        buttonRow.add(exportCSV, GBC.xy(2,0).in(5,0,5,5));
        
        edit.add(playerType, GBC.xy(0,0).anc(GridBagConstraints.WEST).in(5,0));
        edit.add(pointUsage, GBC.xy(0,1).anc(GridBagConstraints.WEST).in(5,0));
        edit.add(reset, GBC.xy(1, 0).wh(1, 2).anc(GridBagConstraints.EAST)
        	.wgt(1.0, 0.0).in(5,5,5,5));
        // Only the skill table scrolls and takes the spare height; the ability table has no
        // vertical weight, so it keeps its preferred height.
        edit.add(new JScrollPane(skillTable), GBC.xy(0,2).wh(2,1)
        	.fl(GridBagConstraints.BOTH).wgt(1.0, 1.0));
        // The ability table is not inside a JScrollPane, where JTable would place its header
        // automatically, so the header is added as its own row above it.
        edit.add(abilTable.getTableHeader(), GBC.xy(0,3).wh(2,1)
        	.fl(GridBagConstraints.HORIZONTAL).wgt(1.0, 0.0));
        edit.add(abilTable, GBC.xy(0,4).wh(2,1)
        	.fl(GridBagConstraints.BOTH).wgt(1.0, 0.0));
        edit.add(buttonRow, GBC.xy(0,5).wh(2,1)
        	.fl(GridBagConstraints.HORIZONTAL).wgt(1.0, 0.0));
        
        add(setup, "setup");
        add(edit, "edit");
        
        // From here on, every allocation change Player reports calls skillAllocChanged.
        Player.getInstance().addSkillAllocListener(this);
    }

    /**
     * Populates the setup window's combo boxes with information loaded
     * from the default and/or appended files.
     *
     */
	private void populateSetup() {
		// Clearing first lets a later load replace the lists rather than append to them.
		races.removeAllItems();
		subraces.removeAllItems();
		classes.removeAllItems();
		
		for(int i = 0; i < Player.Race.size(); i++)
			races.addItem(Player.Race.get(i).getName());
		
		for(int i = 0; i < Player.Subrace.size(); i++) {
			String name = Player.Subrace.get(i).getName();
			
			// A subrace with an empty name is listed as "(Classical)".
			if(name.equals(""))
				name = "(Classical)";
			subraces.addItem(name);
		}
		
		for(int i = 0; i < Player.Class.size(); i++)
			classes.addItem(Player.Class.get(i).getName());
		
    	// setSelectedIndex fires each combo's action event, so actionPerformed records the first
    	// race, subrace and class as defaults; this runs only when at least one race was loaded.
    	boolean active = races.getItemCount() > 0;
    	
    	if(active) {
	    	races.setSelectedIndex(0);
	    	subraces.setSelectedIndex(0);
	    	classes.setSelectedIndex(0);
    	}
	}
	
	/**
	 * Asks for a file with a save dialog; cancelling writes nothing, and an IOException from
	 * either writer is shown as an error dialog naming the file.
	 */
	private void exportAlloc(int exportType) {
		final JFileChooser chooser = new JFileChooser();
		final int ret = chooser.showSaveDialog(this);
		
		if(ret != JFileChooser.APPROVE_OPTION)
			return;
		
		try {
			switch(exportType) {
				case EXPORT_TXT:
					exportAllocAsText(chooser.getSelectedFile());
					break;
				case EXPORT_CSV:
					exportAllocAsCSV(chooser.getSelectedFile());
					break;
			}
		} catch(IOException x) {
			JOptionPane.showMessageDialog(this,
				"Could not generate output file " + chooser.getSelectedFile()
				+ ":  " + x.getMessage(), "Output Failed",
				JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Writes a fixed-width report: a header with the description and points used, one line per
	 * skill with a nonzero multiplier, a blank line, then one line per ability.
	 */
	private void exportAllocAsText(File file) throws IOException {
		final FileWriter out = new FileWriter(file);
		final Player player = Player.getInstance();

		out.write("Based on " + player.getDescription() + "\n");
		out.write("  Used " + player.getUsedSkillPoints() + " of "
			+ player.getMaxSkillPoints() + " points [req. level "
			+ player.getLevel() + "]\n");
		
		for(int i = 0; i < player.getSkillAvailCount(); i++) {
			final Player.Skill skill = player.getSkillAvail(i);
			final int level = player.getSkillLevel(skill);
			final int mult = player.getSkillMult(skill);
			final int pts = player.getSkillPointAllocation(skill);
			final StringBuffer buf = new StringBuffer(skill.getName());
			
			if(mult != 0) {
				// The indent is depth + 1 pairs of spaces: the loop runs from -1 to depth - 1, so
				// depth 1 gets four spaces.
				for(int j = -1; j < skill.getDepth(); j++)
					buf.insert(0, "  ");
				// The name is padded to column 50, then spaces inserted at 50 right-align
				// "(points)" so it ends at column 55: 7 points gives "(7)" with two spaces before
				// it.
				while(buf.length() < 50)
					buf.append(' ');
				buf.append('(').append(pts).append(')');
				while(buf.length() < 55)
					buf.insert(50, ' ');
				// The level is padded to 7 characters so levels line up; the multiplier follows
				// unpadded in brackets.
				buf.append(' ').append(SkillCellRenderer.formatSkill(level, true))
					.append(" [").append(SkillCellRenderer.formatSkill(mult, false))
					.append("]\n");
				
				out.write(buf.toString());
			}
		}
		
		out.write("\n");
		
		for(int i = 0; i < Player.Ability.size(); i++) {
			final Player.Ability ability = Player.Ability.get(i);
			final boolean has = player.hasAbil(ability);
			final boolean bought = player.isBoughtAbil(ability);
			final StringBuffer buf =
				new StringBuffer("    " + ability.getName());
			
			// Same right-aligned points field ending at column 55, starting at 51 for abilities.
			while(buf.length() < 51)
				buf.append(' ');
			buf.append('(').append(bought ? ability.getCost() : 0).append(')');
			while(buf.length() < 55)
				buf.insert(51, ' ');
			// The marker is * when bought, + when held without buying and blank otherwise,
			// followed by the cost in brackets.
			buf.append("    (").append(bought ? '*' : (has ? '+' : ' '))
				.append(")  [").append(ability.getCost()).append("]\n");
			
			out.write(buf.toString());
		}
		
		out.close();
	}
	
	/**
	 * Writes one CSV row per skill with a nonzero multiplier, then a separate ability section only
	 * if at least one ability is bought.
	 */
	private void exportAllocAsCSV(File file) throws IOException {
		final FileWriter out = new FileWriter(file);
		final Player player = Player.getInstance();
		boolean wroteAbilHead = false;
		
		out.write("\"Skill\",\"Target Alloc\",\"Target Level"
				+ "\",\"Cur Alloc\",\"Quest Bonuses\"\n");
		
		for(int i = 0; i < player.getSkillAvailCount(); i++) {
			final Player.Skill skill = player.getSkillAvail(i);
			final int level = player.getSkillLevel(skill);
			final int mult = player.getSkillMult(skill);
			final int pts = player.getSkillPointAllocation(skill);
			final StringBuffer buf = new StringBuffer();
			
			if(mult != 0) {
				// Quoted name, points, unpadded level, then 0 for both Cur Alloc and Quest
				// Bonuses.
				buf.append('"').append(skill.getName()).append("\",")
					.append(pts).append(',')
					.append(SkillCellRenderer.formatSkill(level, false))
					.append(",0,0\n");
				
				out.write(buf.toString());
			}
		}
		
		for(int i = 0; i < Player.Ability.size(); i++) {
			final Player.Ability ability = Player.Ability.get(i);
			final StringBuffer buf = new StringBuffer();
			
			if(player.isBoughtAbil(ability)) {
				// The ability header, preceded by a row holding an empty quoted field, is written
				// just before the first bought ability, so a file with none has no ability
				// section.
				if(!wroteAbilHead) {
					out.write("\"\"\n\"Ability\",\"Point Cost\",\"Bought\"\n");
					wroteAbilHead = true;
				}
				buf.append('"').append(ability.getName())
					.append("\",").append(ability.getCost()).append(",0\n");
				
				out.write(buf.toString());
			}
		}
		out.close();
	}

	///////////////////////////////////////////////////////////
	// Begin interface implementations
	//

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {
		final Player player = Player.getInstance();
		
		// Combo events are told apart by their source type first, since their commands record
		// choices rather than acting like buttons.
		if(e.getSource() instanceof JComboBox) {
			String name = (String) ((JComboBox) e.getSource()).getSelectedItem();
			
			if(e.getActionCommand().equals("setrace"))
				curRace = Player.Race.get(name);
			else if(e.getActionCommand().equals("setsubrace"))
				curSubrace = Player.Subrace.get(name);
			else if(e.getActionCommand().equals("setclass"))
				curClass = Player.Class.get(name);
		} else if(e.getActionCommand().equals("edit")) {
			// Applies the recorded choices and both checkboxes to Player, then shows the edit
			// card.
			player.setPlayer(curRace, curSubrace, curClass, useUdun.isSelected(),
				useFF.isSelected());
			playerType.setText(player.getDescription());
			((CardLayout) getLayout()).next(this);
		} else if(e.getActionCommand().equals("loadsheet")) {
			final JFileChooser chooser = new JFileChooser();
			final int ret = chooser.showOpenDialog(this);
			
			if(ret != JFileChooser.APPROVE_OPTION)
				return;
			
			final File sheet = chooser.getSelectedFile();
			
			try {
				// On success the edit card shows; on an I/O or parse error the setup card stays
				// and a dialog names the file.
				player.parseCharacterSheet(sheet);
				playerType.setText(player.getDescription());
				((CardLayout) getLayout()).next(this);
			} catch(IOException x) {
				JOptionPane.showMessageDialog(this,
					"Error loading character sheet " + sheet + ":  "
					+ x.getMessage(), "Could not load character sheet",
					JOptionPane.ERROR_MESSAGE);
			} catch(Player.CharSheetParseException x) {
				JOptionPane.showMessageDialog(this,
					"Error parsing character sheet " + sheet + ":  "
					+ x.getMessage(), "Could not parse character sheet",
					JOptionPane.ERROR_MESSAGE);
			}
		} else if(e.getActionCommand().equals("change R/S/C"))
			((CardLayout) getLayout()).previous(this);
		else if(e.getActionCommand().equals("save text"))
			exportAlloc(EXPORT_TXT);
		else if(e.getActionCommand().equals("save CSV"))
			exportAlloc(EXPORT_CSV);
		else if(e.getActionCommand().equals("reset"))
			player.clearSkillPointAllocation();
	}
	
	/* (non-Javadoc)
	 * @see calreto.Info.LoadListener#infoLoaded()
	 */
	public void infoLoaded() {
		// Refills the combos from newly loaded data and refreshes the skill table, whose rows come
		// from Player.
		populateSetup();
		skillModel.fireTableDataChanged();
	}
	
	public void skillAllocChanged(int changeType) {
		final Player player = Player.getInstance();
		// Refreshes the label on every change, e.g. "Used 40 of 120 points (req lev 12)".
		final int max = player.getMaxSkillPoints();
		final int used = player.getUsedSkillPoints();
		
		pointUsage.setText("Used " + used + " of " + max + " points "
				+ "(req lev " + player.getLevel() + ")");
		
		// CLEAR_ALL means the set of rows may have changed, so both tables refresh fully.
		// Otherwise only points and ability cells are fired, and the tables are marked fully dirty
		// so Level, Mult and enabled states that depend on the allocation repaint too.
		if(changeType != CLEAR_ALL) {
			for(int i = 0; i < skillModel.getRowCount(); i++)
				skillModel.fireTableCellUpdated(i, SkillTableModel.COL_PTS);
			for(int i = 0; i < abilModel.getRowCount(); i++) {
				abilModel.fireTableCellUpdated(i, 1);
				abilModel.fireTableCellUpdated(i, 2);
  			}
			RepaintManager.currentManager(skillTable).markCompletelyDirty(skillTable);
			RepaintManager.currentManager(abilTable).markCompletelyDirty(abilTable);
		} else {
			skillModel.fireTableDataChanged();
			abilModel.fireTableDataChanged();
		}
	}
	//
	// End interface implementations
	///////////////////////////////////////////////////////////
}
