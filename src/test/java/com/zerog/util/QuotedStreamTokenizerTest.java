/*
 * Feeds one string holding each token form through QuotedStreamTokenizer and checks every token's
 * text and type in order, then the null end marker.
 */
package com.zerog.util;

import static com.zerog.util.QuotedStreamTokenizer.DOUBLE_QUOTED;
import static com.zerog.util.QuotedStreamTokenizer.SINGLE_QUOTED;
import static com.zerog.util.QuotedStreamTokenizer.WORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class QuotedStreamTokenizerTest {
	@Test
	public void splitsWordsAndQuotedTokens() throws Exception {
		QuotedStreamTokenizer st = new QuotedStreamTokenizer(
			new ByteArrayInputStream(" word \"two words\"  'single one' \"\" \"a\"\"b\" 'open end".getBytes("ISO-8859-1")));
		String[] tokens = {"word", "two words", "single one", "", "a", "b", "open end"};
		// In "a""b" the second quote closes "a", and the third starts "b", so the pair yields two
		// double-quoted tokens.
		int[] types = {WORD, DOUBLE_QUOTED, SINGLE_QUOTED, DOUBLE_QUOTED, DOUBLE_QUOTED, DOUBLE_QUOTED, SINGLE_QUOTED};
		for (int i = 0; i < tokens.length; i++) {
			assertEquals(tokens[i], st.getNextToken());
			assertEquals(types[i], st.getType());
		}
		assertNull(st.getNextToken());
	}
}
