/*
 * Editor pane that reports a fixed preferred viewport width, so a scroll pane around it sizes to
 * that width while keeping the superclass's preferred height.
 */
package calreto;

import java.awt.Dimension;

import javax.swing.JEditorPane;

final class FixedWidthEditorPane extends JEditorPane {
	private static final long serialVersionUID = 42L;
	
	final HelpPane owner;
	
	private final int width;
	
	FixedWidthEditorPane(HelpPane owner, int width) {
		this.owner = owner;
		this.width = width;
	}
	
	public Dimension getPreferredScrollableViewportSize() {
		Dimension size = super.getPreferredScrollableViewportSize();
		size.width = width;
		return size;
	}
}
