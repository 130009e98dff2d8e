package atws.activity.portfolio;

/**
 * The event of PortfolioOrdersViewState that the orders were updated: the screen hands them on to
 * its extra listener, then clears the event.
 */
public final class ExtraListenerEmitEvent {
}
