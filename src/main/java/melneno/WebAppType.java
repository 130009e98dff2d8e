package melneno;

/**
 * How a hosted web app is driven: through the REST API or the iServer gateway, and which of SSO,
 * script injection, account chooser, ready message and hidden container it needs.
 */
public enum WebAppType {
    RestApi(false, false, false, false, false, false),
    RestApi_SSO(false, true, false, false, false, false),
    RestApi_JSI(false, false, true, false, false, false),
    RestApi_SSO_JSI(false, true, true, false, false, false),
    RestApi_HideContainer(false, false, false, false, false, true),
    RestApi_SSO_HideContainer(false, true, false, false, false, true),
    RestApi_READYMSG(false, false, false, false, true, false),
    IServer(true, false, false, false, false, false),
    IServer_SSO_JSI(true, true, true, false, false, false),
    IServer_AccountSupport_SSO(true, true, false, true, false, false),
    IServer_AccountSupport_SSO_JSI(true, true, true, true, false, false);

    private final boolean m_iServerInteraction;
    private final boolean m_needSSOToken;
    private final boolean m_needJSInjections;
    private final boolean m_supportAccountChooser;
    private final boolean m_showOnReadyMessage;
    private final boolean m_hideContainerBeforeWebappLoaded;

    WebAppType(boolean iServerInteraction, boolean needSSOToken, boolean needJSInjections, boolean supportAccountChooser,
               boolean showOnReadyMessage, boolean hideContainerBeforeWebappLoaded) {
        m_iServerInteraction = iServerInteraction;
        m_needSSOToken = needSSOToken;
        m_needJSInjections = needJSInjections;
        m_supportAccountChooser = supportAccountChooser;
        m_showOnReadyMessage = showOnReadyMessage;
        m_hideContainerBeforeWebappLoaded = hideContainerBeforeWebappLoaded;
    }

    /** The web app talks to the gateway and needs a live subscription. */
    public boolean iServerInteraction() { return m_iServerInteraction; }

    public boolean needSSOToken() { return m_needSSOToken; }

    public boolean needJSInjections() { return m_needJSInjections; }

    public boolean supportAccountChooser() { return m_supportAccountChooser; }

    /** The web app makes itself visible with its own ready message. */
    public boolean showOnReadyMessage() { return m_showOnReadyMessage; }

    public boolean hideContainerBeforeWebappLoaded() { return m_hideContainerBeforeWebappLoaded; }
}
