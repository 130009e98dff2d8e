package spreadtable;

import spreadlist.SpreadUiState;

/** The spreads list state a CalteLorSubscription keeps across responses whose shape is unchanged. */
public class SpreadViewState extends SpreadUiState {
}
