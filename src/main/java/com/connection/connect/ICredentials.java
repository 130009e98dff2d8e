package com.connection.connect;

import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.TokenDataHolder;

/**
 * The user a connection logs in (login.UserCredentials): the login names, the password and the
 * tokens loaded for the login. The authentication (com.connection.auth2) reads it.
 */
public interface ICredentials {
    String getLogin();

    String getUserName();

    String userName();

    String getSessionLogin();

    String getPassword();

    String getTruncatedPassword();

    void generatePassword();

    String getAlternateLogin();

    void setAlternateLogin(String alternateLogin);

    boolean hasDistinctAlternateLogin();

    /** The name the backend maps the login to (its demo user). */
    void setAliasUserName(String aliasUserName);

    void setPaperUserName(String paperUserName);

    boolean hasDistinctPaperLogin();

    LoadedTokenDataList getLoadedTokenDataList();

    TokenDataHolder getTokenDataHolder();
}
