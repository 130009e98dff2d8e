package orders;

/** Receives the position of an account in one contract: its mark price and market value, or why it failed. */
public interface FeedbackPolicyHost {
    void onPosition(String markPrice, String marketValue, String account);

    void onError(String error);
}
