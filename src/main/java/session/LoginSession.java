package session;

import login.UserCredentials;

/** The login running on a connection: the credentials it logs in with. */
public interface LoginSession {

    UserCredentials credentials();
}
