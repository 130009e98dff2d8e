package messages;

/**
 * A screen that shows the notifications (FYIs) the backend sends while the app runs, and is told
 * when they change.
 */
public interface AsyncMessageHost {
    void onFyisUpdated();

    void onInNutshellFyiCountUpdated();
}
