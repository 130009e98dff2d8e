/*
 * Holds the text that carries a user's chart changes. One constructor wraps a ready-made string,
 * the other builds the text from one or two numbers and a PdfModType, and isReset compares the
 * held text with the shared RESET instance's.
 */
package pdf;

import text.StringUtils;

import utils.Logger2;

/**
 * Pdf chart user changes, encoded as a message string such as "vol:...|shift:..." or "reset".
 */

public class PdfChartUserChanges {
  public static final PdfChartUserChanges RESET = new PdfChartUserChanges( "reset");
  public String value;

  public PdfChartUserChanges( String value ) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  public boolean isReset() {
    return StringUtils.areEqual( value, RESET.value );
  }

  /**
   * The two checks run before the switch and return early, leaving value null: COMBO needs both
   * numbers, and every type but RESET needs paramOne. For example, (1.5, 2.0, COMBO) gives
   * "vol:1.5|shift:2.0". BAR joins its numbers with '#', and a null paramTwo there is concatenated
   * as the text null.
   */
  public PdfChartUserChanges(Double paramOne, Double paramTwo, PdfModType modType ) {
    if ( modType == PdfModType.COMBO && (paramOne == null || paramTwo == null) ) {
      Logger2.warning("Missing paramOne and/or paramTwo for pdf mod type:" + modType );
      return;
    }

    if ( modType != PdfModType.RESET && ( paramOne == null )) {
      Logger2.warning("Missing paramOne for pdf mod type:" + modType );
      return;
    }

    switch( modType ) {
      case BAR:       value = "bar:" + paramOne + "#" + paramTwo; break;
      case COMBO:     value = "vol:" + paramOne + "|shift:" + paramTwo; break;
      case VOL:       value = "vol:" + paramOne ; break;
      case SHIFT:     value = "shift:" + paramOne ; break;
      case RESET:     value = "reset"; break;

      default:
        Logger2.warning("Unknown PDF mod Type");
        value = null;
    }
  }

  public enum PdfModType {
    BAR,
    VOL,
    SHIFT,
    COMBO,
    RESET
  }
}
