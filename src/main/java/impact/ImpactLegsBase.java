/*
 * Final subclass of HeaderRow that adds no members of its own.
 */
package impact;

import app.quotes.HeaderRow;

public final class ImpactLegsBase extends HeaderRow {
}
