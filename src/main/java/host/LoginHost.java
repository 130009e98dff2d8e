package host;

/** A screen that hosts the login form. */
public interface LoginHost {
}
