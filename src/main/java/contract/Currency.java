/*
 * Lists currency codes plus a BASE entry. isTotalValue compares text against BASE's name, and
 * toString returns the constant's name.
 */
package contract;

import utils.Logger2;

public enum Currency {
    BASE, USD, EUR, AUD, CAD, CHF, CNH, CZK, DKK, GBP, ILS, INR, JPY, HKD, HUF, MXN, NOK, NZD, RUB, SEK, SGD, BRL,
    CNY, KRW, PLN, ZAR, TRY;


    public static boolean isTotalValue(String value) {
        return Logger2.sameText(BASE.name(), value);
    }

    @Override
    public String toString() {
        return name();
    }
}
