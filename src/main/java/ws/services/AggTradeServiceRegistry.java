/*
 * Returns the service registered on the shared WebSocket connection under an id, creating and
 * adding one if none exists. Creation is rechecked under a single global lock, so concurrent
 * callers get the same instance. Only agg-trade-data has a supplier; any other id gets a plain
 * BaseWebSocketService.
 */
package ws.services;

import control.ConnectionController;

import java.util.Map;
import java.util.function.Supplier;

import ws.WebSocketConnection;

public abstract class AggTradeServiceRegistry {
	public static final Map<String, Supplier<BaseWebSocketService>> registry = SingletonMaps
			.singletonMap("agg-trade-data",
					(Supplier<BaseWebSocketService>) AggTradeServiceRegistry::createAggTradeService);
	public static final Object lock = new Object();

	public static BaseWebSocketService getOrCreateService(String id) {
		WebSocketConnection connection = ConnectionController.getInstance().getOrCreateWebSocket();
		BaseWebSocketService service = connection.getService(id);
		if (service == null) {
			synchronized (lock) {
				// Rechecked inside the lock, since another thread may have added the service after
				// the first check.
				service = connection.getService(id);
				if (service == null) {
					Supplier<BaseWebSocketService> supplier = registry.get(id);
					if (supplier != null) {
						service = supplier.get();
					} else {
						service = new BaseWebSocketService(id);
					}
					connection.addService(service);
				}
			}
		}
		return service;
	}

	public static BaseWebSocketService createAggTradeService() {
		return new AggTradeDataService("agg-trade-data");
	}
}
