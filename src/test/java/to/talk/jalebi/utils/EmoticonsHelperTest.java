package to.talk.jalebi.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The chat's emoticon markup: emoticons are matched on the plain text (so those with characters
 * HTML escapes, such as <3, </3 and :", are found) and everything is HTML-escaped.
 */
public class EmoticonsHelperTest {

	@Test
	public void marksUpEmoticonsOfThePlainTextAndEscapesIt() {
		EmoticonsHelper helper = new EmoticonsHelper();
		assertEquals("<img src =\"&lt;3\"/>", helper.getMarkedUpString("<3"));
		assertEquals("I <img src =\"&lt;/3\"/> you", helper.getMarkedUpString("I </3 you"));
		assertEquals("<img src =\":&quot;\"/><br/>ok", helper.getMarkedUpString(":\"\nok"));
		// only between spaces or the text's ends; the text around is escaped
		assertEquals("a&lt;3 &amp; <img src =\":)\"/>", helper.getMarkedUpString("a<3 & :)"));
	}
}
