/*
 * Splits a string at every occurrence of one character and keeps empty tokens, including empty
 * leading and trailing ones. For example, ",a,,b," gives "", "a", "", "b", "" and an empty string
 * gives one empty token.
 */
package jalvelia.util;

import java.util.Vector;

public final class Tokenizer
{

    private static final String revisionTag =
        "$Id: Tokenizer.java,v 1.1.1.1 2000/08/13 01:01:58 devuser Exp $";

    private static final boolean debugEnabled = false;

    private Tokenizer()
    {
    }

    public static String[] split(final String s, final char c)
    {

        final Vector tokenList = new Vector();
        int index = 0;
        int startpos = 0;

        for (index = 0; index < s.length(); index++) {
            if (s.charAt(index) == c) {
                if (startpos == index) {
                    tokenList.addElement("");
                } else {
                    tokenList.addElement(s.substring(startpos, index));
                }
                startpos = index+1;
            }
        }

        // The text after the last separator is always added, so n separators always produce n + 1
        // tokens.
        if (startpos == index) {
            tokenList.addElement("");
        } else {
            tokenList.addElement(s.substring(startpos, index));
        }

        final String[] splitStringList = new String[tokenList.size()];
        tokenList.copyInto(splitStringList);
        return splitStringList;
    }
}
