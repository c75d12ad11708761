/*
 * Starts the program after deleting the current settings file and checks where the data path comes
 * from. It comes either from an older properties file in the home folder, which is then removed,
 * or from a folder found under lib/tome-test whose edit link points at the stub data.
 */
package calreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

/**
 * The settings read at start when no current settings file exists.
 */
public class SettingsRulesTest
{
	private final File home = new File(System.getProperty("user.home"));
	private final File oldFile = new File(home, "jtomespoiler.properties");
	private final File install = new File(home, "lib/tome-test");

	@After
	public void cleanUp()
	{
		Gui.disposeAll();
		// The link is deleted before its folder, since File.delete only removes an empty
		// directory.
		new File(install, "edit").delete();
		install.delete();
		oldFile.delete();
	}

	@Test
	public void anOlderSettingsFileIsReadOnceAndDeleted() throws Exception
	{
		Gui.configFile().delete();
		Properties old = new Properties();
		old.setProperty("info_file_path", Gui.STUBS);
		old.store(new FileOutputStream(oldFile), null);

		Gui.waitForDone(Gui.start());

		assertEquals(Gui.STUBS, ToMESpoiler.config.getProperty("info_file_path"));
		assertFalse(oldFile.exists());
	}

	@Test
	public void anInstallFolderIsGuessedWhenNothingIsSaved() throws Exception
	{
		Gui.configFile().delete();
		install.mkdirs();
		Files.createSymbolicLink(new File(install, "edit").toPath(), new File(Gui.STUBS).toPath());

		ToMESpoiler win = Gui.start();

		// The found-install dialog is closed, and its text checked, before waiting on the window.
		assertTrue(Gui.close("Game Data Location").startsWith("I have found an installed version"));
		Gui.waitForDone(win);
		assertEquals(new File(Gui.STUBS).getCanonicalPath(),
			ToMESpoiler.config.getProperty("info_file_path"));
	}
}
