package com.connection.auth2;

import java.util.Collections;
import java.util.List;

import tokens.TokenChoice;

/**
 * What the backend's protocol parameters (NS_AUTH_START) ask of a login: the protocol mode and
 * options, the token kind it wants (a XYZSessionTokenType mask), whether reconnects are limited,
 * the TST groups and the demo/paper users it maps the login to.
 */
public class ConnectParams {
    private final int mode;
    private final long options;
    private final int xyzMaskId;
    private final boolean reconnectLimit;
    private List<String> tstGroupIds = Collections.emptyList();
    private String demoUser;
    private String paperUser;
    private TokenChoice tokenChoice = TokenChoice.DEFAULT;

    public ConnectParams(int mode, long options, int xyzMaskId, boolean reconnectLimit) {
        this.mode = mode;
        this.options = options;
        this.xyzMaskId = xyzMaskId;
        this.reconnectLimit = reconnectLimit;
    }

    public int getMode() {
        return mode;
    }

    public long getOptions() {
        return options;
    }

    public int getXyzMaskId() {
        return xyzMaskId;
    }

    public boolean hasReconnectLimit() {
        return reconnectLimit;
    }

    public List<String> getTstGroupIds() {
        return tstGroupIds;
    }

    public void setTstGroupIds(List<String> tstGroupIds) {
        this.tstGroupIds = tstGroupIds;
    }

    public String getDemoUser() {
        return demoUser;
    }

    public void setDemoUser(String demoUser) {
        this.demoUser = demoUser;
    }

    public String getPaperUser() {
        return paperUser;
    }

    public void setPaperUser(String paperUser) {
        this.paperUser = paperUser;
    }

    /** The second factor the backend preselects; DEFAULT lets it pick. */
    public TokenChoice getTokenChoice() {
        return tokenChoice;
    }

    public void setTokenChoice(TokenChoice tokenChoice) {
        this.tokenChoice = tokenChoice;
    }

    @Override
    public String toString() {
        return "mode=" + mode + ",options=" + options + ",mask=" + xyzMaskId;
    }
}
