package account;

/**
 * Runs onReady() once the session's account list is there (start()), unless stop() came first.
 */
public abstract class AccountListWaiter extends AllocationInfoDialog {

    public AccountListWaiter(String name) {
        super(name);
    }

    public abstract void onReady();

    @Override
    public void onLoad() {
        onReady();
    }

    public void start() {
        show();
    }

    public void stop() {
        cancel();
    }
}
