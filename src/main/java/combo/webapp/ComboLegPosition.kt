package combo.webapp

import app.contracts.ConidExchange

/** A held contract with its signed position: a starting leg of an option combo (the rollover of the position). */
data class ComboLegPosition(val conidEx: ConidExchange, val position: Double)
