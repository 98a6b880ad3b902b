/*
 * Loads the string table for language 1, checks lookups and line breaks, then reloads it for
 * language 2.
 */
package evvadex.huntress;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StringsTest {

	@Test
	public void keysGiveTheTextsOfTheChosenLanguage() {
		Strings.loadStrings(1, RuntimeEnvironment.getApplication());
		assertEquals("Yes", Strings.getString("yes"));
		// An unknown key comes back unchanged as its own text.
		assertEquals("no.such.key", Strings.getString("no.such.key"));
		// The text's line breaks split it into six lines.
		assertEquals(6, Strings.get("you.see.a.locked.portal.which.nwill.lead.you.to.the.next.county.nto.unlock.it.you.must.light.up.ncolumns.in.the.correct.order.nwrong.column.turns.of.nall.the.rest").split("\n").length);
		Strings.loadStrings(2, RuntimeEnvironment.getApplication());
		// Language 2 replaces the table, so the same key now gives "Да".
		assertEquals("Да", Strings.getString("yes"));
	}
}
