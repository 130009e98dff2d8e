package com.connection.auth2;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The tokens loaded for a login, at most one of each kind, in the order they were added; the
 * first is the primary token. Paper logins carry no tokens of their own.
 */
public class LoadedTokenDataList extends AbstractMap<XYZSessionTokenType, LoadedTokenData> implements TokenDataHolder {
    /** Whether a token accessor may answer from its cache or must read the stored token. */
    public enum ReadTokensMode {
        ReadTokensFromPersistence, UseCacheTokens
    }

    private final Map<XYZSessionTokenType, LoadedTokenData> tokens = new LinkedHashMap<XYZSessionTokenType, LoadedTokenData>();

    public LoadedTokenDataList() {
    }

    public LoadedTokenDataList(LoadedTokenDataList other) {
        if (other != null) {
            tokens.putAll(other.tokens);
        }
    }

    public LoadedTokenDataList(TokenData token) {
        add(token);
    }

    /** Adds the token, in place of one of its kind; null adds nothing. */
    public void add(TokenData token) {
        if (token != null) {
            tokens.put(token.getTokenType(), LoadedTokenData.of(token));
        }
    }

    /** The tokens by kind. */
    @Override
    public Set<Map.Entry<XYZSessionTokenType, LoadedTokenData>> entrySet() {
        return tokens.entrySet();
    }

    /** The token of the kind, or null. */
    public LoadedTokenData findByType(XYZSessionTokenType type) {
        return get(type);
    }

    /** The TST token (with or without PIN), or null. */
    public LoadedTokenData getTstTokenData() {
        LoadedTokenData tst = tokens.get(XYZSessionTokenType.TST_TOKEN);
        return tst != null ? tst : tokens.get(XYZSessionTokenType.TST_PIN_TOKEN);
    }

    public LoadedTokenData getStTokenData() {
        return tokens.get(XYZSessionTokenType.SOFT_TOKEN);
    }

    public LoadedTokenData getPstTokenData() {
        return tokens.get(XYZSessionTokenType.PERM_TOKEN);
    }

    @Override
    public Collection<LoadedTokenData> values() {
        return new ArrayList<LoadedTokenData>(tokens.values());
    }

    public LoadedTokenData get(XYZSessionTokenType type) {
        return tokens.get(type);
    }

    @Override
    public int size() {
        return tokens.size();
    }

    @Override
    public boolean isEmpty() {
        return tokens.isEmpty();
    }

    /** The list holds a TST token: it is kept only behind the biometric (or PIN) check, which runs first. */
    public boolean needsSave() {
        return getTstTokenData() != null;
    }

    public LoadedTokenDataList copy() {
        return new LoadedTokenDataList(this);
    }

    /** The first token added, or null. */
    public LoadedTokenData getPrimaryToken() {
        return tokens.isEmpty() ? null : tokens.values().iterator().next();
    }

    public LoadedTokenData tokenData() {
        return getPrimaryToken();
    }

    public boolean hasTokenData() {
        return !tokens.isEmpty();
    }

    public LoadedTokenData liveTokenData() {
        return getPrimaryToken();
    }

    public boolean hasLiveTokenData() {
        return !tokens.isEmpty();
    }

    public LoadedTokenData paperTokenData() {
        return null;
    }

    public boolean hasPaperTokenData() {
        return false;
    }

    @Override
    public String toString() {
        return "LoadedTokenDataList" + tokens.values();
    }
}
