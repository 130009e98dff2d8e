package cleanup;

import cache.AccountCache;
import cache.SessionCache;
import registry.ContractRegistry;
import registry.CurrencyDataRegistry;
import registry.ExchangeRegistry;
import registry.QuoteRegistry;

/**
 * Forgets what the ended session left in the session caches and registries.
 */
public class SessionCleanup {

    public static void clear() {
        SessionCache.reset();
        AccountCache.clear();
        ContractRegistry.INSTANCE.clear();
        QuoteRegistry.INSTANCE.clear();
        CurrencyDataRegistry.INSTANCE.clear();
        ExchangeRegistry.INSTANCE.clear();
    }
}
