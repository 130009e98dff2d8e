package navigation;

/** The app's client: the object that owns the connection and session of the logged in user. */
public interface ClientApi {
}
