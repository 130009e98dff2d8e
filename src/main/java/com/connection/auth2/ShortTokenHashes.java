/*
 * Collects one hash string per session-token type, limited to the four token names registered in
 * the constructor, and renders them in that registration order. putHash stores a given hash, while
 * putToken computes one from a token's number with TokenHashCalculator. Both ignore token types
 * outside the registered names. toHashString joins the stored hashes with ';', and buildHashList
 * joins them with ',' inside brackets; both skip names that have no hash.
 */
package com.connection.auth2;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Consumer;

import text.StringUtils;

public class ShortTokenHashes
{
    /**
     * Keyed by token name; a later put for the same name replaces the earlier hash.
     */
    public final Map hashes = new HashMap();
    /**
     * LinkedHashSet iterates in insertion order, so the constructor's add order fixes the order of
     * every rendered list.
     */
    public final Set tokenNames = new LinkedHashSet(); //must keep order

    public ShortTokenHashes()
    {
        tokenNames.add(XYZSessionTokenType.SOFT_TOKEN.tokenName());
        tokenNames.add(XYZSessionTokenType.PERM_TOKEN.tokenName());
        tokenNames.add(XYZSessionTokenType.TST_TOKEN.tokenName());
        tokenNames.add(XYZSessionTokenType.ZENITH_KEY.tokenName());
    }

    public static ShortTokenHashes create() {
        return new ShortTokenHashes();
    }

    public String toHashString()
    {
        final String fieldDelimiter = ";";
        final StringJoiner joiner = new StringJoiner(fieldDelimiter);

        // Example: with hashes only for the soft and TST names, the result is "h1;h3"; with no
        // hashes it is the empty string.
        tokenNames.forEach((Consumer<String>) tokenName -> appendHashTo(joiner, tokenName));

        return joiner.toString();
    }

    public final void appendHashTo(StringJoiner joiner, String tokenName)
    {
        appendHash(joiner, tokenName);
    }

    public final void appendHash(StringJoiner joiner, String tokenName)
    {
        String tokenHash = (String) hashes.get(tokenName);
        if (tokenHash != null)
        {
            joiner.add(tokenHash);
        }
    }

    public ShortTokenHashes putHash(XYZSessionTokenType xyzSessionTokenType, String otpHash)
    {
        // A null or empty hash is ignored, and any hash already stored for that name is kept.
        if (StringUtils.isNotEmpty(otpHash) && tokenNames.contains(xyzSessionTokenType.tokenName()))
        {
            hashes.put(xyzSessionTokenType.tokenName(), otpHash);
        }
        return this;
    }

    public ShortTokenHashes putToken(XYZSessionToken authToken)
    {
        if (authToken != null)
        {
            XYZSessionTokenType tokenType = authToken.getType();
            if (tokenNames.contains(tokenType.tokenName()))
            {
                // The stored hash is computed from the token number rather than passed in.
                hashes.put(tokenType.tokenName(), TokenHashCalculator.calculate(authToken.getTokenNumber()));
            }
        }
        return this;
    }

    public final void appendHashList(StringBuilder joiner, String tokenName)
    {
        String tokenHash = (String) hashes.get(tokenName);
        if (tokenHash != null)
        {
            // A comma is added only before the second and later entries, because the buffer starts
            // empty and the brackets are added after the loop.
            if (joiner.length() > 0) {
                joiner.append(",");
            }
            joiner.append(tokenHash);
        }
    }

    public String buildHashList()
    {
        final StringBuilder joiner = new StringBuilder();

        tokenNames.forEach((Consumer<String>) tokenName -> appendHashList(joiner, tokenName));
        // Example: the same two hashes give "[h1,h3]", and no hashes give "[]".
        joiner.insert(0, "[").append("]");

        return joiner.toString();
    }

    @Override
    public String toString() {
        return "short token hashes: "+buildHashList();
    }

}
