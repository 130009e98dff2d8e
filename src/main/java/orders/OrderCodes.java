/*
 * Maps single-character order codes to their localized labels.
 */
package orders;

import strings.AppStrings;

public abstract class OrderCodes {
  /**
   * The leading '?' is the only code listed here that has no label of its own.
   */
  public static final char[] CODES = {
      '?', 'b', 'c', 'f', 'm', 'n', 'y', 'v', 'p'
  };
  /**
   * Each label is looked up once, when the class is first initialized.
   */
  public static final String LABEL_B = AppStrings.get(AppStrings.KEY_B);
  public static final String LABEL_C = AppStrings.get(AppStrings.KEY_C);
  public static final String LABEL_F = AppStrings.get(AppStrings.KEY_F);
  public static final String LABEL_N = AppStrings.get(AppStrings.KEY_N);
  public static final String LABEL_M = AppStrings.get(AppStrings.KEY_M);
  public static final String LABEL_Y = AppStrings.get(AppStrings.KEY_Y);
  public static final String LABEL_V = AppStrings.get(AppStrings.KEY_V);
  public static final String LABEL_P = AppStrings.get(AppStrings.KEY_P);

  /**
   * Any code outside the eight cases below, including '?', returns the fixed text "???".
   */
  public static String labelFor(char value) {
    switch (value) {
      case 'b': return LABEL_B;
      case 'c': return LABEL_C;
      case 'f': return LABEL_F;
      case 'm': return LABEL_M;
      case 'n': return LABEL_N;
      case 'y': return LABEL_Y;
      case 'v': return LABEL_V;
      case 'p': return LABEL_P;
    }
    return "???";
  }
}
