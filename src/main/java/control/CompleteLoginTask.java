package control;

/**
 * Completes a login whose snooze ran out (ControlLoginHandler.SnoozedLoginTask), queued on the post-login worker so
 * that it runs in order with the other post-login work.
 */
public class CompleteLoginTask implements Runnable {
    public final ControlLoginHandler.SnoozedLoginTask task;

    public CompleteLoginTask(ControlLoginHandler.SnoozedLoginTask snoozedLoginTask) {
        task = snoozedLoginTask;
    }

    @Override
    public void run() {
        task.completeLogin();
    }
}
