package cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Account data kept between screens of one login; cleared when a user logs in.
 */
public class AccountCache {

    private static final Map<String, Object> s_accounts = new ConcurrentHashMap<>();

    public static void clear() {
        s_accounts.clear();
    }
}
