package navigation;

import com.connection.connect.ConnectionParams;
import com.connection.connect.ConnectionType;

/** The app's client: the object that owns the connection and session of the logged in user. */
public interface ClientApi {

    /** The parameters of the connection of the current session. */
    ConnectionParams getConnection();

    /** The parameters of a connection of the given type to the backend. */
    ConnectionParams createConnection(ConnectionType connectionType);
}
