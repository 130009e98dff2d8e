package uportfolio;

/** Which positions a portfolio request asks for: those of one account (or allocation group), or of all when unset. */
public class PortfolioFilter {
    private volatile String m_account;

    public PortfolioFilter(String account) {
        m_account = account;
    }

    public String getAccount() { return m_account; }

    public void setAccount(String account) { m_account = account; }

    @Override
    public String toString() { return "PortfolioFilter[account=" + m_account + "]"; }
}
