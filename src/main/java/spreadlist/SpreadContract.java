package spreadlist;

import futures.FutureContract;

/** A spread contract of the spreads list, the one a tap on its row chooses. */
public class SpreadContract extends FutureContract {

    public SpreadContract(FutureContract contract) {
        super(contract);
    }
}
