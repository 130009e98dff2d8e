package app.lorvavia.support;

import android.content.Context;
import android.content.Intent;

import atws.activity.lorvavia.challenge.LorvaViaChallengeActivity;

/**
 * Entry to the authenticator's code generation: the screen that answers a login challenge with a
 * code (the nav menu's "generate code" action).
 */
public final class LorvaViaContext {

    private LorvaViaContext() {
    }

    public static Intent createStartIntent(Context context) {
        return new Intent(context, LorvaViaChallengeActivity.class);
    }
}
