package calreto;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * GridBagConstraints with chainable setters, so a pane can build each constraint in one line.
 */
public class GBC extends GridBagConstraints
{
	private static final long serialVersionUID = 42L;

	/**
	 * Starts a new constraint at grid cell (x, y).
	 */
	public static GBC xy(int x, int y)
	{
		GBC c = new GBC();
		c.gridx = x;
		c.gridy = y;
		return c;
	}

	public GBC wh(int w, int h)
	{
		gridwidth = w;
		gridheight = h;
		return this;
	}

	public GBC wgt(double wx, double wy)
	{
		weightx = wx;
		weighty = wy;
		return this;
	}

	/**
	 * The same vertical inset above and below, and the same horizontal inset left and right.
	 */
	public GBC in(int v, int h)
	{
		return in(v, h, v, h);
	}

	public GBC in(int top, int left, int bottom, int right)
	{
		insets = new Insets(top, left, bottom, right);
		return this;
	}

	public GBC fl(int fill)
	{
		this.fill = fill;
		return this;
	}

	public GBC anc(int anchor)
	{
		this.anchor = anchor;
		return this;
	}
}
