package config;

/** Defaults of a login session that no setting overrides. */
public class SessionDefaults {
    /** Minutes of inactivity after which a seamless or restricted session logs out. */
    public static int autoLogoutMinutes = 15;
}
