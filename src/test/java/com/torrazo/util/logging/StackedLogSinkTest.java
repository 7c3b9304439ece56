/*
 * Checks that StackedLogSink holds the lines written to it and passes them to the sink below only
 * on commit, drops them on rollback, and calls its Callback when closed.
 */
package com.torrazo.util.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class StackedLogSinkTest {

	private final List<String> written = new ArrayList<String>();
	private final LogSink target = new LogSink() {
		@Override
		public void write(int level, String message) {
			written.add(level + ":" + message);
		}
	};

	@Test
	public void scopeKeepsLinesUntilCommitOrRollback() {
		// An array, so that the anonymous callback can count into it.
		final int[] pops = { 0 };
		StackedLogSink scope = new StackedLogSink(target, new StackedLogSink.Callback() {
			@Override
			public void onPop() {
				pops[0]++;
			}
		});
		scope.write(3, "dropped");
		scope.rollback();
		scope.write(6, "kept");
		assertEquals(0, written.size());
		scope.commit();
		assertEquals(1, written.size());
		assertEquals("6:kept", written.get(0));
		// A second commit writes nothing more, because the held line was already handed on.
		scope.commit();
		assertEquals(1, written.size());

		assertSame(target, scope.getPrevious());
		scope.close();
		assertEquals(1, pops[0]);
	}
}
