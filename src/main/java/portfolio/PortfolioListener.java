package portfolio;

public interface PortfolioListener {
    void onUpdate(PortfolioUpdates.Update update);
    /**
     * The empty default lets listeners ignore status text.
     */
    default void onStatus(String text) {}
}
