package atws.activity.orders.posttrade;

import java.util.List;

/**
 * What the post-trade screen shows of an order group: whether it is an OCA group, one summary
 * section per order, and the orders' descriptions.
 */
public interface PostTradeSummaryState {

    boolean isOca();

    List<PostTradeSummarySection> getSections();

    /**
     * The descriptions of the orders, one per line (HTML).
     */
    String getDescription();
}
