package calreto;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Test helper: runs steps on the event thread, finds components, reads private fields and answers
 * the dialogs a step opens, so no test waits on a person.
 */
final class Gui
{
	static final String STUBS = new File("stubs/edit").getAbsolutePath();

	interface Step
	{
		void run() throws Exception;
	}

	/** Runs a step on the event thread and waits for it; it must not open a modal dialog. */
	static void edt(final Step step) throws Exception
	{
		if (SwingUtilities.isEventDispatchThread())
		{
			step.run();
			return;
		}
		final Exception[] err = new Exception[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run()
			{
				try
				{
					step.run();
				}
				catch (Exception e)
				{
					err[0] = e;
				}
			}
		});
		if (err[0] != null)
			throw err[0];
	}

	/** Starts a step that opens a modal dialog; answer the dialog with close or choose. */
	static void later(final Step step)
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				try
				{
					step.run();
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			}
		});
	}

	static File configFile() throws Exception
	{
		return (File) get(ToMESpoiler.class, "configFile");
	}

	/** Starts the program by its main method and waits for the main window. */
	static ToMESpoiler start() throws Exception
	{
		ToMESpoiler.config.clear();
		ToMESpoiler.main(new String[0]);
		for (int i = 0; i < 400; i++)
		{
			Window[] ws = Window.getWindows();
			for (int j = 0; j < ws.length; j++)
				if (ws[j] instanceof ToMESpoiler && ws[j].isShowing())
					return (ToMESpoiler) ws[j];
			Thread.sleep(50);
		}
		throw new AssertionError("no main window");
	}

	static JProgressBar progress(ToMESpoiler win) throws Exception
	{
		return (JProgressBar) get(get(win, "cfg"), "progress");
	}

	/** Waits until the start-up load has saved its folder, the last thing it does. */
	static void waitForDone(ToMESpoiler win) throws Exception
	{
		for (int i = 0; i < 400 && (! "Done".equals(progress(win).getString())
			|| ToMESpoiler.config.getProperty("info_file_paths") == null); i++)
			Thread.sleep(50);
		settle();
	}

	/** Closes every window, the way a test ends. */
	static void disposeAll()
	{
		Window[] ws = Window.getWindows();
		for (int i = 0; i < ws.length; i++)
			ws[i].dispose();
	}

	static void load(final String dir) throws Exception
	{
		edt(new Step() {
			public void run() throws Exception
			{
				Info.tryLoadFiles(dir);
			}
		});
	}

	static Object get(Object owner, String name) throws Exception
	{
		Class c = owner instanceof Class ? (Class) owner : owner.getClass();
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner instanceof Class ? null : owner);
	}

	/** The first component of the type below root whose text is text (any text when null). */
	static Component find(Container root, Class type, String text)
	{
		for (int i = 0; i < root.getComponentCount(); i++)
		{
			Component c = root.getComponent(i);
			String t = c instanceof AbstractButton ? ((AbstractButton) c).getText()
				: c instanceof JLabel ? ((JLabel) c).getText() : null;
			if (type.isInstance(c) && (text == null || text.equals(t)))
				return c;
			if (c instanceof Container)
			{
				Component hit = find((Container) c, type, text);
				if (hit != null)
					return hit;
			}
		}
		return null;
	}

	static void click(final Container root, final String text) throws Exception
	{
		edt(new Step() {
			public void run()
			{
				((AbstractButton) find(root, AbstractButton.class, text)).doClick();
			}
		});
	}

	/** What a table cell shows: the label text, or the check box state. */
	static String cell(JTable t, int row, int col)
	{
		Component c = t.prepareRenderer(t.getCellRenderer(row, col), row, col);
		return c instanceof JCheckBox ? String.valueOf(((JCheckBox) c).isSelected())
			: ((JLabel) c).getText().trim();
	}

	/** Waits for a shown dialog; with a title, only for one of that title. */
	static JDialog dialog(String title) throws Exception
	{
		for (int i = 0; i < 400; i++)
		{
			Window[] ws = Window.getWindows();
			for (int j = 0; j < ws.length; j++)
				if (ws[j] instanceof JDialog && ws[j].isShowing()
					&& (title == null || title.equals(((JDialog) ws[j]).getTitle())))
					return (JDialog) ws[j];
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog " + title);
	}

	/** Reads a message dialog's text and presses its button. */
	static String close(String title) throws Exception
	{
		final JDialog d = dialog(title);
		String msg = ((JOptionPane) find(d.getContentPane(), JOptionPane.class, null))
			.getMessage().toString();
		edt(new Step() {
			public void run()
			{
				d.setVisible(false);
			}
		});
		return msg;
	}

	/** Picks a file in the file chooser that is open. */
	static void choose(final File file) throws Exception
	{
		JFileChooser found = null;
		for (int i = 0; found == null && i < 400; i++)
		{
			found = (JFileChooser) find(dialog(null).getContentPane(), JFileChooser.class, null);
			Thread.sleep(50);
		}
		final JFileChooser fc = found;
		edt(new Step() {
			public void run()
			{
				fc.setSelectedFile(file);
				fc.approveSelection();
			}
		});
	}

	/** Presses a button that opens a file chooser and picks a file in it. */
	static void clickAndChoose(final Container root, final String text, File file) throws Exception
	{
		later(new Step() {
			public void run() throws Exception
			{
				click(root, text);
			}
		});
		choose(file);
	}

	/** Lets the event thread finish what earlier steps posted. */
	static void settle() throws Exception
	{
		edt(new Step() {
			public void run()
			{
			}
		});
	}
}
