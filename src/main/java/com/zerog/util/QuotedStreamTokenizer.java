package com.zerog.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Splits a stream into tokens separated by whitespace. A token that starts
 * with a double or single quote runs to the matching quote, which is not
 * returned, so it may hold whitespace or be empty.
 */
public class QuotedStreamTokenizer {
	public final static int WORD          = -10;
	public final static int DOUBLE_QUOTED = -11;
	public final static int SINGLE_QUOTED = -12;

	private InputStream in;

	private int type;

	public QuotedStreamTokenizer(InputStream in) {
		this.in = in;
	}

	/** Returns the next token, or null at the end of the input. */
	public String getNextToken() throws IOException {
		int c = in.read();
		while (c >= 0 && Character.isWhitespace((char) c))
			c = in.read();
		if (c < 0)
			return null;

		StringBuffer token = new StringBuffer();
		if (c == '"' || c == '\'') {
			// an unclosed quote runs to the end of the input
			int quote = c;
			type = (quote == '"') ? DOUBLE_QUOTED : SINGLE_QUOTED;
			// The closing quote is consumed, so the next token starts right after it: "a""b" gives
			// a and b.
			while ((c = in.read()) >= 0 && c != quote)
				token.append((char) c);
		} else {
			type = WORD;
			// A quote inside a word is kept; the whitespace that ends a word is read and dropped.
			while (c >= 0 && !Character.isWhitespace((char) c)) {
				token.append((char) c);
				c = in.read();
			}
		}
		return token.toString();
	}

	/** The type of the token last returned: WORD, DOUBLE_QUOTED or SINGLE_QUOTED. */
	public int getType() {
		return type;
	}
}
