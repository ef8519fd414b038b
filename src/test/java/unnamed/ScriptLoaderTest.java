/*
 * Loads the /script/lf resource with "cwa" through the shared ScriptLoader and expects three rows
 * of two cells each, even with LF line ends and a trailing comma.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScriptLoaderTest {
    @Test
    public void textTableWithUnixLineEndsAndATrailingCommaKeepsEveryRowAndCell() {
        ScriptLoader loader = ScriptLoader.getInstance();
        assertTrue(loader.load("/script/lf", "cwa"));
        String[][] rows = loader.getStringTable();
        // The table is fetched before clear(), and the assertion checks that earlier reference.
        loader.clear();
        assertArrayEquals(new String[][] {{"0", "Speed"}, {"1", "Heaven"}, {"2", "7"}}, rows);
    }
}
