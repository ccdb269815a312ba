/*
 * Checks that Split takes separators literally, even ones made of regular-expression symbols, and
 * returns unsplit text whole.
 */
package com.dd725.comic.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class SplitTest {

	@Test
	public void separatorsAreTakenLiterally() {
		assertArrayEquals(new String[] { "a1", "a2" }, Split.Split("a1|a2", "|"));
		assertArrayEquals(new String[] { "a1|a2", "b1" }, Split.Split("a1|a2,b1", ","));
		// As a pattern, .* would match everything; taken literally, it splits "a.b.*c" once.
		assertArrayEquals(new String[] { "a.b", "c" }, Split.Split("a.b.*c", ".*"));
		assertArrayEquals(new String[] { "single" }, Split.Split("single", "|"));
	}
}
