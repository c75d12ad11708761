/*
 * Help browser that shows bundled HTML pages with back and forward buttons. Following a link goes
 * through showPage, which pushes the current page onto the back stack and empties the forward
 * stack. The back and forward buttons move the current URL between the two stacks. Every
 * navigation ends in setPage, which shows currentURL and refreshes which buttons are enabled.
 */
package calreto;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Stack;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class HelpPane extends JPanel
implements ActionListener, HyperlinkListener
{
	private static final long serialVersionUID = 42L;
	
	private static final String PATH = "calreto/help/index.html";
	
	private final JEditorPane text;
	
	private final Stack history  = new Stack();
	private final Stack revHistory = new Stack();
	
	private final JButton btnBack = new JButton("<<");
	private final JButton btnFwd = new JButton(">>");
	
	private URL currentURL = null;
	
	public HelpPane() {
		super(new GridBagLayout());
		
		text = new JEditorPane();
		text.setEditable(false);
		text.setContentType("text/html");
		text.addHyperlinkListener(this);
		
		JPanel btns = new JPanel(new FlowLayout());
		
		btnBack.setActionCommand("back");
		btnBack.setEnabled(false);
		btnBack.addActionListener(this);
		btns.add(btnBack);
		
		btnFwd.setActionCommand("fwd");
		btnFwd.setEnabled(false);
		btnFwd.addActionListener(this);
		btns.add(btnFwd);
		
		add(btns, GBC.xy(0,0).wgt(1.0,0.0).fl(GridBagConstraints.HORIZONTAL).anc(GridBagConstraints.WEST));
		
		add(new JScrollPane(text), GBC.xy(0,1).wgt(1.0, 1.0).fl(GridBagConstraints.BOTH));
	}
	
	public void loadInitialPage() {
		// The start page is looked up through the class loader, so it must be on the class path.
		showPage( getClass().getClassLoader().getResource(PATH) );
	}
	
	private void showPage(URL url) {
		if (currentURL != null)
			history.push(currentURL);
		currentURL = url;
		revHistory.clear();
		setPage();
	}
	
	private void setPage() {
		try {
			// A button is enabled only while its stack has entries, which keeps the pops in
			// actionPerformed from running on an empty stack.
			btnBack.setEnabled(! history.isEmpty());
			btnFwd.setEnabled(! revHistory.isEmpty());
			text.setPage(currentURL);
		} catch (Exception x) {
			// Any failure to show the page replaces its content with the exception message instead
			// of propagating.
			text.setText(new StringBuffer().append("<P>").append( x.getMessage() ).toString());
		}
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("back")) {
			revHistory.push(currentURL);
			currentURL = (URL) history.pop();
			setPage();
		}
		
		if (e.getActionCommand().equals("fwd")) {
			history.push(currentURL);
			currentURL = (URL) revHistory.pop();
			setPage();
		}
	}

	public void hyperlinkUpdate(HyperlinkEvent e) {
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
			showPage( e.getURL() );
	}
}
