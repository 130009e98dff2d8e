package com.connection.auth2;

/**
 * What holds the tokens loaded for a login (LoadedTokenDataList).
 */
public interface TokenDataHolder {
}
