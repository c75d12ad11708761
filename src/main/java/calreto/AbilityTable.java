/*
 * Sizes a JTable's preferred viewport to exactly one row per Player.Ability, so an enclosing
 * scroll pane shows every ability without scrolling; it also holds its owning pane.
 */
package calreto;

import java.awt.Dimension;

import javax.swing.JTable;
import javax.swing.table.TableModel;

final class AbilityTable extends JTable {
	private static final long serialVersionUID = 42L;
	
	final SkillAllocationPane owner;

	AbilityTable(SkillAllocationPane pane, TableModel model) {
		super(model);
		owner = pane;
	}
	
	public Dimension getPreferredScrollableViewportSize() {
		final Dimension size = super.getPreferredScrollableViewportSize();
		size.height = Player.Ability.size() * getRowHeight();
		return size;
	}
}
