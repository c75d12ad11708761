/*
 * Loads a fixed series of text data files from one directory, reporting progress to registered
 * listeners and notifying load listeners once everything is in. tryLoadFiles first announces a
 * maximum of 12. Before each step it fires a numbered message, then hands a BufferedReader on the
 * named file to the matching loader. Special level files are loaded only when present. The
 * wilderness map is parsed into QuestFinderPane's shared MAP list and bounds. Listener lists and
 * the version flag are static, so every caller in the program shares them.
 */
package calreto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class Info
{
	public interface ProgressListener
	{
		void setMaxProgress(int maxpos);
		void loadProgress(int pos, String txt);
	}

	public interface LoadListener
	{
		void infoLoaded();
	}

	/**
	 * Listeners are called in the order they were added. Adding one twice makes it called twice,
	 * and remove drops only the first occurrence.
	 */
	private final static List loadListeners = new ArrayList();
	private final static List progressListeners = new ArrayList();
	private static boolean IS_V23 = false;

	public static boolean isVer23()
	{
		return IS_V23;
	}

	public static void setVer23(boolean v23)
	{
		IS_V23 = v23;
	}

	public static void addLoadListener(LoadListener l)
	{
		loadListeners.add(l);
	}

	public static void removeLoadListener(LoadListener l)
	{
		loadListeners.remove(l);
	}

	public static void addProgressListener(ProgressListener l)
	{
		progressListeners.add(l);
	}

	public static void removeProgressListener(ProgressListener l)
	{
		progressListeners.remove(l);
	}

	private static boolean infoFileExists(String dir, String file)
	{
		File F = new File(dir, file);
		return F.exists();
	}

	private static BufferedReader openInfoFile(String dir, String file)
		throws IOException
	{
		return new BufferedReader(new FileReader(new File(dir, file)));
	}

	private static void loadMap(String dir)
		throws IOException
	{
		// Only "W:D:" rows seen while live are kept, with the prefix stripped. A line starting
		// "?:[" suspends collection and a line exactly "?:1" resumes it, so rows between them are
		// skipped.
		BufferedReader in = openInfoFile(dir, "w_info.txt");
		boolean live = true;
		List map = QuestFinderPane.MAP;
		// Clearing first makes a second load replace the rows rather than append to them.
		map.clear();

		for (String line; (line = in.readLine()) != null; )
		{
			if (line.startsWith("W:D:") && live)
				map.add(line.substring(4));
			else if (line.startsWith("?:["))
				live = false;
			else if (line.equals("?:1"))
				live = true;
		}

		in.close();
		// Bounds are the last valid row and column indexes, taken from the row count and the first
		// row's length: 66 rows of 198 characters give MAP_YMAX 65 and MAP_XMAX 197. With no rows
		// kept, get(0) throws IndexOutOfBoundsException.
		QuestFinderPane.MAP_YMAX = map.size() - 1;
		QuestFinderPane.MAP_XMAX = map.get(0).toString().length() - 1;
	}

	private static void fireInfoLoaded()
	{
		for (int i = 0; i < loadListeners.size(); i++)
			((LoadListener) loadListeners.get(i)).infoLoaded();
	}

	private static void fireLoadProgress(int pos, String txt)
	{
		for (int i = 0; i < progressListeners.size(); i++)
			((ProgressListener) progressListeners.get(i)).loadProgress(pos, txt);
	}

	private static void fireSetMaxProgress(int max)
	{
		for (int i = 0; i < progressListeners.size(); i++)
			((ProgressListener) progressListeners.get(i)).setMaxProgress(max);
	}

	public static void tryLoadFiles(String dir)
		throws IOException
	{
		// Positions 0 to 11 are fired before each step and this maximum only with "Done". An
		// IOException from any step propagates, so later files are not loaded and infoLoaded is
		// not fired.
		final int PROGRESS_MAX=12;
		
		fireSetMaxProgress(PROGRESS_MAX);
		fireLoadProgress(0,"Loading skill info...");
		Player.Skill.load(openInfoFile(dir, "s_info.txt"));
		fireLoadProgress(1,"Loading ability info...");
		Player.Ability.load(openInfoFile(dir, "ab_info.txt"));
		fireLoadProgress(2,"Loading player info...");
		Player.load(openInfoFile(dir, "p_info.txt"));
		fireLoadProgress(3,"Loading monster info...");
		Monster.load(openInfoFile(dir, "r_info.txt"));
		fireLoadProgress(4,"Loading object info...");
		Item.load(0, openInfoFile(dir, "k_info.txt"));
		fireLoadProgress(5,"Loading ego info...");
		Item.load(1, openInfoFile(dir, "e_info.txt"));
		fireLoadProgress(6,"Loading artifact info...");
		Item.load(2, openInfoFile(dir, "a_info.txt"));
		fireLoadProgress(7,"Loading dungeon info...");
		Dungeon.load(openInfoFile(dir, "d_info.txt"));
		fireLoadProgress(8,"Loading special level info...");

		//Load those special level files that exist
		for (Iterator I = Dungeon.SPECIAL_LVLS.entrySet().iterator();
			I.hasNext(); )
		{
			Map.Entry entry = (Map.Entry) I.next();
			// Each key is used as a file name inside dir and each value is passed as a string to
			// Dungeon.loadLevel; absent files are skipped without error.
			String levelFile = entry.getKey().toString();

			if (infoFileExists(dir, levelFile))
				Dungeon.loadLevel(entry.getValue().toString(),
					openInfoFile(dir, levelFile));
		}
		
		fireLoadProgress(9,"Loading set info...");
		ArtifactSet.load(openInfoFile(dir, "set_info.txt"));
		fireLoadProgress(10,"Loading wilderness map...");
		// This fills QuestFinderPane.MAP and its bounds, which a QuestFinderPane registered as a
		// load listener reads when infoLoaded fires below.
		loadMap(dir);
		fireLoadProgress(11,"Loading vault info...");
		VaultPane.load(openInfoFile(dir, "v_info.txt"));
		fireLoadProgress(PROGRESS_MAX,"Done");
		fireInfoLoaded();
	}
}
