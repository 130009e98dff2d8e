package atws.activity.lorvavia.debitcard;

import android.content.Context;
import android.content.Intent;

import atws.activity.lorvavia.LorvaViaActivity;
import atws.activity.lorvavia.LorvaViaStandInHostFragment;

/**
 * Pre-authorizes a debit card transaction. Plain stand-in: the authenticator service is not on this host, so the screen shows
 * LorvaViaStandInHostFragment's single page.
 */
public class LorvaViaCardPreAuthActivity extends LorvaViaActivity<LorvaViaStandInHostFragment> {

    public static final String CARD_ID = "atws.activity.lorvavia.debitcard.cardId";

    public static Intent createStartIntent(Context context, String cardId) {
        return new Intent(context, LorvaViaCardPreAuthActivity.class).putExtra(CARD_ID, cardId);
    }

    @Override
    public LorvaViaStandInHostFragment createHostFragment() {
        LorvaViaStandInHostFragment fragment = new LorvaViaStandInHostFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
