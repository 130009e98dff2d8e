/*
 * An immutable snapshot of the metric strings and the net liquidation account; each update
 * replaces it through copy.
 */
package app.impact2

import account.Account2

data class ImpactAccountMetricsViewState(
    val netLiqValue: String,
    val netLiqAnnotateData: Account2?,
    val dailyPnlValue: String,
    val dailyPnlPercentValue: String,
    val unrealizedPnlValue: String,
    val unrealizedPnlPercent: String,
)
