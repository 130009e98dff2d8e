package atws.shared.persistent;

/**
 * The order entry settings that the order screen's menu switches: slide-to-submit (simplified transmit), the price
 * chart, the post-order status screen, the account data and the assistant. They are kept in the app's config.
 */
public final class Config {

    public static final Config INSTANCE = new Config();

    private static final String SIMPLIFIED_TRANSMIT = "SIMPLIFIED_TRANSMIT";

    private Config() {
    }

    private static AppConfig app() {
        return AppConfig.instance;
    }

    /** Orders are sent with a tap instead of the slide to submit. */
    public boolean simplifiedTransmit() {
        return app().getBoolean(SIMPLIFIED_TRANSMIT, false);
    }

    public void simplifiedTransmit(boolean simplified) {
        app().putBoolean(SIMPLIFIED_TRANSMIT, simplified);
    }

    public boolean showPriceChart() {
        return app().isPriceChartInOe();
    }

    public void showPriceChart(boolean show) {
        app().setPriceChartInOe(show);
    }

    public boolean showPostOrderScreen() {
        return app().isPostOrderStatusScreen();
    }

    public void showPostOrderScreen(boolean show) {
        app().setPostOrderStatusScreen(show);
    }

    public boolean showAccountData() {
        return app().isOrderEditAccountData();
    }

    public void showAccountData(boolean show) {
        app().setOrderEditAccountData(show);
    }

    public boolean showAskIbot() {
        return app().isAskIbotInOe();
    }

    public void showAskIbot(boolean show) {
        app().setAskIbotInOe(show);
    }
}
