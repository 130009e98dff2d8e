package app.webapp.performance;

import app.webapp3.ContractDetailsWebAppSection;

import atws.activity.base.BaseActivity;
import atws.shared.persistent.AppSettings;

import melneno.CustomDataFiller;
import melneno.WebDrivenCommand;

import text.StringUtils;

/**
 * The performance details of a contract in the contract details screen: a web-driven section (its web view is the
 * PerformanceDetailsPage section's) that shows the figures of the contract for a quantity, the position's size.
 */
public class PerformanceDetailsWebApp extends ContractDetailsWebAppSection {
    private String m_conidEx;
    private int m_quantity = 1;

    public PerformanceDetailsWebApp() {
        super(AppSettings.PERFORMANCE.getId());
    }

    /** The record's PERFORMANCE_TAGS say that performance details exist for the contract (non-zero). */
    public static boolean isAvailable(Integer performanceTags) {
        return performanceTags != null && performanceTags != 0;
    }

    /** A contract of that conid can show performance details: a real conid. */
    public static boolean isSupported(String conid) {
        try {
            return StringUtils.isNotEmpty(conid) && Integer.parseInt(conid.trim()) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public void setConidEx(String conidEx) {
        m_conidEx = conidEx;
    }

    public void attachToActivity(BaseActivity activity) {
        preBind(activity);
    }

    public void detachFromActivity(BaseActivity activity) {
        detachWebView(activity);
    }

    public void release() {
        destroy();
    }

    /** The quantity the figures are for; a change goes to the loaded web app at once. */
    public void setPeriod(int quantity) {
        if (quantity != m_quantity) {
            m_quantity = quantity;
            sendToWebApp(QuantityMessages.quantityMessage(quantity));
        }
    }

    @Override
    public String getHtmlFileName() {
        return "performance.html";
    }

    @Override
    public CustomDataFiller createCustomDataFiller() {
        return new PerformanceRequest(m_conidEx, m_quantity);
    }

    @Override
    public WebDrivenCommand.Type getCommandType() {
        return WebDrivenCommand.Type.PERF;
    }
}
