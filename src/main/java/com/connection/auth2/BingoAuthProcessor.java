package com.connection.auth2;

import java.util.List;

/**
 * The second factor that the user answers from a printed card (bingo card): the challenge names
 * the card's cells and the user types what stands in them.
 */
public abstract class BingoAuthProcessor extends AuthProcessor {
    public BingoAuthProcessor(List processors, String name) {
        super(processors, name);
    }

    @Override
    public String getProcessorName() {
        return "BingoAuthProcessor";
    }
}
