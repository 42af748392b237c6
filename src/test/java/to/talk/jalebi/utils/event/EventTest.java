/*
 * Raises one Event twice with three handlers, where the first removes itself during the first
 * raise. The test then checks the exact sequence of calls: all three handlers run on the first
 * raise in the order they were added, and only the other two run on the second raise.
 */
package to.talk.jalebi.utils.event;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * An event runs every handler it holds when raised, even when one removes itself as it runs.
 */
public class EventTest {

	@Test
	public void everyHandlerRunsWhenOneRemovesItself() {
		final Event<String> event = new Event<String>("test");
		final List<String> ran = new ArrayList<String>();
		event.addEventHandler(new EventHandler<String>() {
			@Override
			public void run(String result) {
				ran.add("once " + result);
				// The removal happens while raiseEvent is still going through the handlers, which
				// is the case under test.
				event.removeEventHandler(this);
			}
		});
		for (final String name : new String[] {"b", "c"}) {
			event.addEventHandler(new EventHandler<String>() {
				@Override
				public void run(String result) {
					ran.add(name + " " + result);
				}
			});
		}
		event.raiseEvent("1");
		event.raiseEvent("2");
		assertEquals(Arrays.asList("once 1", "b 1", "c 1", "b 2", "c 2"), ran);
	}
}
