package com.zerog.util;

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
		int[] types = {-10, -11, -12, -11, -11, -11, -12};
		for (int i = 0; i < tokens.length; i++) {
			assertEquals(tokens[i], st.getNextToken());
			assertEquals(types[i], st.getType());
		}
		assertNull(st.getNextToken());
	}
}
