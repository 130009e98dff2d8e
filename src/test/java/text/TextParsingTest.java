/*
 * Checks DelimitedTokenizer and the StringUtils helpers for splitting, comparing version strings,
 * recognising unset number markers and hiding secret text.
 */
package text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TextParsingTest {

    private static List<String> tokens(DelimitedTokenizer tokenizer) {
        List<String> result = new ArrayList<>();
        // Drains the tokenizer into a list so whole token sequences can be compared.
        while (tokenizer.hasMoreTokens()) {
            result.add(tokenizer.nextToken());
        }
        return result;
    }

    @Test
    public void tokenizerSplitsOnTheWholeDelimiterAndKeepsEmptyTokensOnlyWhenAsked() {
        // The delimiter must match whole, so a lone "|" stays inside a token, and by default
        // "||||" yields no empty token.
        assertEquals(Arrays.asList("a", "b|c", "d"), tokens(new DelimitedTokenizer("a||b|c||||d", "||")));
        // With empty tokens kept, the two delimiters back to back give one empty token between
        // them.
        assertEquals(Arrays.asList("a", "b|c", "", "d"), tokens(new DelimitedTokenizer("a||b|c||||d", "||", true)));
        // A leading and a trailing delimiter give an empty first and last token.
        assertEquals(Arrays.asList("", "x", ""), tokens(new DelimitedTokenizer(";x;", ";", true)));
        assertFalse(new DelimitedTokenizer(null, ";").hasMoreTokens());
    }

    @Test
    public void splitKeepsEmptyPiecesUnlessTheyAreSkipped() {
        // Empty pieces are kept by default, even after the trailing ";"; passing true drops them.
        assertEquals(Arrays.asList("1", "", "2", ""), new ArrayList<Object>(StringUtils.split("1;;2;", ";")));
        assertEquals(Arrays.asList("1", "2"), new ArrayList<Object>(StringUtils.split("1;;2;", ";", true)));
    }

    @Test
    public void versionsCompareByNumberNotByText() {
        // Parts are compared as numbers: 10 beats 9, so text order, which would put "10.1" first,
        // is not used.
        assertTrue(StringUtils.isGreater("10.1", "9.9"));
        assertTrue(StringUtils.isGreater("1.10", "1.9"));
        // The extra zero part does not make "1.2.0" the lesser, so "1.2" is not greater.
        assertFalse(StringUtils.isGreater("1.2", "1.2.0"));
        assertFalse(StringUtils.isGreater(null, "1"));
    }

    @Test
    public void unsetMarkersAndSecretsAreRecognised() {
        assertTrue(StringUtils.isUnset(Integer.MAX_VALUE));
        assertTrue(StringUtils.isUnset((Number) Double.MAX_VALUE));
        assertFalse(StringUtils.isUnset(0L));
        // The secret is replaced by one asterisk per character, six for "secret".
        assertEquals("user ******", StringUtils.hideValue("user secret", "secret"));
    }
}
