package utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LegsDescriptionTest {

    @Test
    public void sellingAComboSwapsEachLegsSideAndBuyingKeepsThem() {
        // Legs are joined by <br>, and the last leg starts with "Buyback", not with a plain side
        // word.
        String legs = "Buy 1 AAPL 150 Call<br>Sell 2 AAPL 160 Call<br>Buyback 1 X";
        // Selling swaps Buy and Sell at the start of each leg, while "Buyback" stays as it is.
        assertEquals("Sell 1 AAPL 150 Call<br>Buy 2 AAPL 160 Call<br>Buyback 1 X", LegsDescriptionUtils.forSide(legs, 'S'));
        assertEquals(legs, LegsDescriptionUtils.forSide(legs, 'B'));
    }
}
