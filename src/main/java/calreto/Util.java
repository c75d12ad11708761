package calreto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Utility functions shared among other classes.
 */
public final class Util {

    /**
     * A set of flags that apply together with one percentage chance.
     */
    public static final class FlagProbGroup {

        int prob;

        List flags;

        boolean closed;

        public FlagProbGroup(int prob) {
            this.prob = prob;
            this.flags = new ArrayList();
            this.closed = false;
        }

        public boolean isEmpty() {
            return this.flags.isEmpty();
        }

        public boolean isClosed() {
            return this.closed;
        }

        public void add(String flag) {
            this.flags.add(flag);
        }

        public void close() {
            this.closed = true;
        }

        /**
         * A probability of 100 is printed bare. For example, prob 25 with flags A and B gives
         * "(25%: A, B)".
         */
        public String commaList(Map flagText) {
            StringBuffer buf = new StringBuffer();
            if (this.prob != 100) {
                buf.append('(').append(this.prob).append("%: ");
            }
            buf.append(Util.commaList("", this.flags, flagText, false));
            if (this.prob != 100) {
                buf.append(')');
            }
            return buf.toString();
        }

        /**
         * Sums the light radius of every flag and returns null when it is 0. The percentage is
         * always shown, even 100: prob 50 with total radius 2 gives "50%: +2".
         */
        public String asLiteRadius() {
            int rad = 0;
            for (int i = 0; i < this.flags.size(); i++) {
                rad += Item.liteRadiusOfFlag((String) this.flags.get(i));
            }
            if (rad == 0) {
                return null;
            }
            return new StringBuffer().append(this.prob).append("%: +").append(rad)
                    .toString();
        }
    } // class FlagProbGroup

    /**
     * Returns a comma-separated list of all the elements in a {@link List}.
     * 
     * @param pfx prefix to start the list with
     * @param list list in question
     * @param flagText map for "translating" flag names to user-recognizable
     *            text equivalents (optional)
     * @param prependNL whether or not to prepend a newline
     * @return the passed list as comma-separated
     */
    public static String commaList(String pfx, List list, Map flagText,
            boolean prependNL) {

        StringBuffer buf = new StringBuffer(pfx);
        // " or " is used only when the translation map has exactly two entries, whatever the list
        // length.
        String sep = (flagText == null || flagText.size() != 2) ? ", "
                : " or ";

        // A null or empty list gives "", even when a prefix or newline was requested.
        if (list != null && !list.isEmpty()) {
            if (pfx.length() > 0) {
                buf.append(" ");
            }
            for (int i = 0; i < list.size(); i++) {
                String flag;
                if (list.get(i) instanceof FlagProbGroup) {
                    flag = ((FlagProbGroup) list.get(i)).commaList(flagText);
                } else {
                    flag = list.get(i).toString();
                    if (flagText != null && flagText.containsKey(flag)) {
                        flag = flagText.get(flag).toString();
                    }
                }
                buf.append(i == 0 ? "" : sep).append(flag);
            }
            // Capitalises the prefix if there is one, otherwise the first item. This runs before
            // the newline is inserted, so index 0 is still text.
            buf.setCharAt(0, Character.toUpperCase(buf.charAt(0)));
            if (prependNL) {
                buf.insert(0, "\n");
            }
            return buf.toString();
        }
        return "";
    } // commaList()

    /**
     * Converts a single <tt>:</tt>-delimeted cell for a spoiler file to an
     * array of integers.
     * 
     * @param line line to split into integers according to colon-delimeters
     * @return array of integers obtained from splitting the passed line
     */
    public static int[] intArray(String line) {
        // Applies a fixed large cap, so in practice every column is kept.
        return intArray(line, 999999);
    }

    /**
     * Converts a <tt>:</tt>-delimeted cell for a spoiler file to an array of
     * integers.  Allows a limit on the number of entries for cases where
     * extra columns are not meant to be included.
     * 
     * @param line line to split into integers according to colon-delimeters
     * @param maxEntries the number of columns to extract
     * @return array of integers obtained from splitting the passed line
     */
    public static int[] intArray(String line, int maxEntries) {
        // split() drops trailing empty cells, so "1:2:" gives {1, 2}. An empty or non-numeric cell
        // throws NumberFormatException. For example, "3:5:7" with maxEntries 2 gives {3, 5}.
        String[] parts = line.split(":");
        int[] nums = new int[Math.min(parts.length, maxEntries)];
        for (int i = 0; i < parts.length && i < nums.length; i++) {
            nums[i] = Integer.parseInt(parts[i]);
        }
        return nums;
    }

    /**
     * Prefixes a number with <tt>+</tt> or <tt>-</tt> depending on sign.
     * 
     * @param n number in question
     * @return numeric string with sign prefix
     */
    public static String plus(int n) {
        // Zero gets a plus sign as well: plus(0) is "+0" and plus(-3) is "-3".
        return new StringBuffer(n >= 0 ? "+" : "").append(Integer.toString(n))
                .toString();
    }

    /**
     * Prefixes an ego item bonus value with <tt>+</tt> or <tt>+1-</tt>
     * depending on if it is the lowest bonus or not.
     * 
     * @param n number in question
     * @return numeric string with ego item prefix
     */
    public static String egoPlus(int n) {
        // egoPlus(4) is "+1-4", egoPlus(1) and egoPlus(0) are "+1" and "+0", and egoPlus(-2) is
        // "-2".
        return new StringBuffer(n < 0 ? "" : (n > 1 ? "+1-" : "+")).append(
                Integer.toString(n)).toString();
    }

    /**
     * Converts a vertical-bar delimeted string line to an array of its parts.
     * 
     * @param line flag string to convert to list
     * @return array of flags in passed string
     */
    public static String[] flagArray(String line) {
        // Whitespace around each bar is removed: "A | B|C" gives {"A", "B", "C"}.
        return line.split("\\s*\\|\\s*");
    }

    /**
     * Each row holds the zero-count text, the singular and the plural. A null plural means the
     * singular is always used. A null zero form falls back to the plural.
     */
    private static final String[][] BODY_PART_TXT = {
        { null, "weapon", "weapons" },
        { null, "bow", null },
        { null, "body armor", null },
        { null, "cloak", null },
        { null, "light", null },
        { null, "quiver", null },
        { null, "ring", "rings" },
        { null, "helm", "helms" },
        { null, "amulet", "amulets" },
        { null, "shield", "shields" },
        { "gloves", "pair of gloves", "pairs of gloves" },
        { null, "digger/tool", null },
        { "boots", "pair of boots", "pairs of boots" },
        { null, "symbiote", null },
    };

    /**
     * For each text row, gives the slot of the bodyParts argument holding its count. It must stay
     * the same length as BODY_PART_TXT, and its largest slot is 5, so the argument needs at least
     * 6 entries.
     */
    private static final int[] BODY_PART_IDX = {
        0, 0,
        1, 1, 1, 1,
        3, 4, 4,
        2, 2, 2,
        5, 1
    };

    /**
     * Creates a list of body part strings, possibly with bonuses added to
     * them.
     * 
     * @param bodyParts the bonus values of each body part
     * @param delta whether or not to add bonus strings to body parts
     * @return list of body parts with optional bonuses attached
     */
    public static List bodyParts(int[] bodyParts, boolean delta) {
        List parts = new ArrayList();
        for (int i = 0; i < BODY_PART_IDX.length; i++) {
            int n = bodyParts[BODY_PART_IDX[i]];
            boolean singular = (BODY_PART_TXT[i][2] == null);
            String part = (singular || n == 1 || n == -1) ? BODY_PART_TXT[i][1]
                    : ((n == 0 && BODY_PART_TXT[i][0] != null) ? BODY_PART_TXT[i][0]
                            : BODY_PART_TXT[i][2]);
            // Delta mode lists only nonzero counts with a sign: -1 ring gives "-1 ring" and 2
            // rings give "+2 rings".
            if (delta) {
                if (n != 0) {
                    parts.add(new StringBuffer(plus(n)).append(" ").append(part).toString());
                }
            } else {
                // Every row is listed. A count of 2 for gloves gives "2 pairs of gloves" and 0
                // gives "no gloves". Rows with only a singular form drop the count, so a bow with
                // 3 gives "bow".
                parts.add(n == 0 ? new StringBuffer("no ").append(part).toString()
                        : (singular ? part
                        : new StringBuffer(String.valueOf(n)).append(" ").append(part).toString()));
            }
        }
        return parts;
    } // bodyParts()
}
