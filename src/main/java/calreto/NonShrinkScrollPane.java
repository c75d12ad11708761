/*
 * Reports the preferred size as the minimum, so a layout that shrinks components to their minimum
 * never squeezes this scroll pane below it.
 */
package calreto;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JScrollPane;

final class NonShrinkScrollPane extends JScrollPane {
	final SkillAllocationPane owner;
	NonShrinkScrollPane(SkillAllocationPane pane, Component view,
			int vsbPolicy, int hsbPolicy) {
		super(view, vsbPolicy, hsbPolicy);
		owner = pane;
	}
	
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}
}
