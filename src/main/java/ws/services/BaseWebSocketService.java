/*
 * Tracks one named STOMP service on the shared WebSocket connection: its state, its queued
 * outgoing requests and the callbacks waiting for replies. sendMessage registers a callback under
 * the request id, then sends at once, queues, or queues and starts connecting, depending on state;
 * onServiceConnected flushes the queue. onMessage routes incoming frames, and dispatchMessage
 * hands MESSAGE and ERROR frames to the callback named by the subscription header, dropping the
 * callback once it reports that it is finished. If the service disconnects while callbacks remain,
 * scheduleReconnect retries after a delay that grows by one second each time, up to 30 seconds.
 */
package ws.services;

import control.ConnectionController;

import text.Logger;
import text.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import app.wsmessage.ParsedMessage;

import utils.OrderSideAware;
import utils.PrivacyUtil;

import ws.StompRequest;
import ws.WebSocketConnection;

public class BaseWebSocketService {
	public final String serviceName;
	public final OrderSideAware logger;
	/**
	 * Numbers reconnect threads for their names; cleanup resets it to 0.
	 */
	public final AtomicInteger threadCounter = new AtomicInteger();
	/**
	 * Next request-id suffix. cleanup resets it to 0, so ids repeat after a cleanup.
	 */
	public final AtomicInteger requestIdCounter = new AtomicInteger();
	public final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
	/**
	 * Requests waiting for the service to reach CONNECTED; guarded by pendingLock.
	 */
	public final List<StompRequest> pendingRequests = new ArrayList<>();
	public final Object pendingLock = new Object();
	/**
	 * Writes are guarded by commandsLock. Some reads, such as size and isEmpty, are made
	 * without it.
	 */
	public final Map<String, CommandCallback> commands = new HashMap<>();
	public final Object commandsLock = new Object();
	/**
	 * Within this class it changes only through setState, which also notifies listeners.
	 */
	public WebSocketConnection.State state = WebSocketConnection.State.DISCONNECTED;
	/**
	 * Milliseconds the next reconnect waits; it returns to 0 after a successful connect.
	 */
	public long reconnectDelay = 0;
	public ReconnectThread reconnectThread;

	public BaseWebSocketService(String serviceName) {
		// The hash code in the logger name tells apart instances that share a service name.
		logger = new OrderSideAware("WS-Service[" + serviceName + "]@" + hashCode());
		if (ConnectionController.isExtLogEnabled())
			logger.log("created name=" + serviceName);
		this.serviceName = serviceName;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void addCommand(String id, CommandCallback command) {
		if (ConnectionController.isExtLogEnabled()) {
			getLogger().log(".addCommand requestId=" + id + " command=" + command);
		}
		synchronized (commandsLock) {
			commands.put(id, command);
		}
	}

	public void addStateListener(StateListener listener) {
		// A listener that is already present is not added again, so it is notified once per
		// change.
		if (!stateListeners.contains(listener))
			stateListeners.add(listener);
	}

	/**
	 * Returns the service to its just-created state. State goes to DISCONNECTED and listeners are
	 * notified; queued requests and callbacks are dropped without their onError being called; any
	 * reconnect thread is stopped; and both counters go back to 0.
	 */
	public void cleanup() {
		getLogger().log(".cleanup");
		setState(WebSocketConnection.State.DISCONNECTED);
		synchronized (pendingLock) {
			pendingRequests.clear();
		}
		synchronized (commandsLock) {
			commands.clear();
		}
		if (reconnectThread != null) {
			// The lock on ReconnectThread.class is shared by every service instance. The null
			// check is repeated inside it because scheduleReconnect may have replaced the thread.
			synchronized (ReconnectThread.class) {
				if (reconnectThread != null) {
					reconnectThread.stopThread();
					reconnectThread = null;
				}
			}
		}
		requestIdCounter.set(0);
		threadCounter.set(0);
	}

	public boolean hasCommands() {
		return !commands.isEmpty();
	}

	public final void notifyStateListener(WebSocketConnection.State state, StateListener stateListener) {
		stateListener.onStateChanged(this, state);
	}

	public OrderSideAware getLogger() {
		return logger;
	}

	public String nextRequestId() {
		// getAndIncrement makes the first id end in 0. With the base prefix and service name
		// agg-trade-data, counter 3 gives ws-agg-trade-data-3.
		return getIdPrefix() + "-" + requestIdCounter.getAndIncrement();
	}

	/**
	 * Unknown actions are logged and dropped. CONNECTED frames are handled here and never passed
	 * to a callback.
	 */
	public void onMessage(ParsedMessage m) {
		String command = m.getAction();
		getLogger().log(".onMessage action=" + command + " message=" + m);

		ResponseMessageType messageType = ResponseMessageType.getByName(command);

		if (messageType == null) {
			getLogger().err(".onMessage Unknown message type=" + command);
			return;
		}

		switch (messageType) {
		case CONNECTED:
			onServiceConnected();
			break;
		case MESSAGE:
			dispatchMessage(m);
			break;
		case ERROR:
			// The callback sees the ERROR first. Disconnect handling runs afterwards, and only
			// when the x-disconnected header is exactly true.
			dispatchMessage(m);
			// disconnected from server due to some error
			if (StringUtils.isEqual(m.getHeader("x-disconnected"), "true")) {
				onServiceDisconnected();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The subscription header carries the request id that the callback was stored under. The
	 * callback runs outside commandsLock, so it can add or remove commands itself; if it returns
	 * true, it is removed afterwards.
	 */
	public final void dispatchMessage(ParsedMessage m) {
		String id = m.getHeader("subscription");
		if (StringUtils.isEmpty(id)) {
			getLogger().err(".onMessage message without id! Message: " + m);
			return;
		}

		CommandCallback command;
		synchronized (commandsLock) {
			command = commands.get(id);
		}
		if (ConnectionController.isExtLogEnabled()) {
			getLogger().log(".onMessage  id=" + id + " command=" + command);
		}
		if (command != null) {
			boolean isTerminal = command.onResponse(id, m);
			if (isTerminal) {
				synchronized (commandsLock) {
					commands.remove(id);
					if (ConnectionController.isExtLogEnabled()) {
						getLogger().log(".onMessage  command with id=" + id + " removed; remained " + commands.size()
								+ " commands");
					}
				}
			}
		} else {
			List<String> ids;
			synchronized (commandsLock) {
				// The keys are copied under the lock so the log line doesn't read the map while
				// another thread changes it.
				ids = new ArrayList<>(commands.keySet());
			}
			getLogger().err(".onMessage message with not expected id=" + id + ": ignored. waiting for ids: "
					+ ids);
		}
	}

	public final void onServiceConnected() {
		getLogger().log(".onServiceConnected");
		// Resetting the delay means the next failure retries after 1000 ms again.
		reconnectDelay = 0;
		setState(WebSocketConnection.State.CONNECTED);
		// send requests
		synchronized (pendingLock) {
			for (StompRequest request : pendingRequests) {
				ConnectionController.getInstance().getOrCreateWebSocket().sendMessage(request);
			}
			pendingRequests.clear();
		}
	}

	public final void onServiceDisconnected() {
		getLogger().log(".onServiceDisconnected");

		setState(WebSocketConnection.State.DISCONNECTED);

		// Reconnects only when replies are still awaited and both the controller and the socket
		// report connected. Otherwise a later sendMessage, or onSocketConnected with waiting
		// callbacks, starts the connect again.
		if (hasCommands()) {
			ConnectionController control = ConnectionController.getInstance();
			if (control.isConnected()) {

				WebSocketConnection.State connectionState = control.getOrCreateWebSocket().getState();

				if (connectionState == WebSocketConnection.State.CONNECTED) {
					scheduleReconnect();
				} else {
					getLogger()
							.log(".onServiceDisconnected skipped reconnecting since webSocket state is not CONNECTED"
									+ " (" + connectionState + ")");
				}
			} else {
				getLogger().log(".onServiceDisconnected skipped reconnecting since Control is not connected");
			}
		} else {
			getLogger().log(".onServiceDisconnected skipped reconnecting since no active commands");
		}
	}

	/**
	 * Called if only socket was connected to server. Service is waiting to send STOMP
	 * CONNECT request
	 */
	public void onSocketConnected() {
		getLogger().log(".onSocketConnected");
		getLogger().log(".onSocketConnected commands num " + commands.size());
		if (!commands.isEmpty()) {
			/* we have pending commands: reconnect */
			getLogger().log(".onSocketConnected We have commands: startConnectingToService...");
			startConnectingToService();
		}
	}

	public void onSocketDisconnected() {
		getLogger().log(".onSocketDisconnected");
		// Callbacks and queued requests are kept, so onSocketConnected can reconnect for them.
		setState(WebSocketConnection.State.DISCONNECTED);
	}

	public void removeCommand(String id) {
		if (ConnectionController.isExtLogEnabled()) {
			getLogger().log(".removeCommand requestId=" + id);
		}
		synchronized (commandsLock) {
			commands.remove(id);
		}
	}

	public void removeStateListener(StateListener listener) {
		stateListeners.remove(listener);
	}

	public String getIdPrefix() {
		return "ws-" + getServiceName();
	}

	/**
	 * The callback is registered before anything is sent, so even a fast reply finds it under
	 * message.getId2().
	 */
	public void sendMessage(StompRequest.SendRequest message, CommandCallback command) {
		getLogger().log(".sendMessage message=" + message);
		addCommand(message.getId2(), command);

		switch (state) {
		case CONNECTED: {
			getLogger().log(".sendMessage  CONNECTED: sendMessage to webSocketConnection");
			ConnectionController.getInstance().getOrCreateWebSocket().sendMessage(message);
			break;
		}
		// A connect is already under way, so the message is queued and sent on CONNECTED, unless
		// the service has connected meanwhile.
		case CONNECTING: {
			getLogger().log(".sendMessage  CONNECTING: add message to pendingRequests");
			synchronized (pendingLock) {
				if (state == WebSocketConnection.State.CONNECTED) {
					ConnectionController.getInstance().getOrCreateWebSocket().sendMessage(message);
				} else {
					pendingRequests.add(message);
				}
			}
			break;
		}
		case ERROR:
		case DISCONNECTED:
			// The message is queued before connecting starts, so onServiceConnected sends it once
			// the service's CONNECTED frame arrives.
			getLogger().log(".sendMessage " + state + ": add message to pendingRequests and startConnecting...");
			synchronized (pendingLock) {
				pendingRequests.add(message);
			}
			startConnectingToService();
			break;
		default:
			break;
		}
	}

	public final void setState(WebSocketConnection.State state) {
		getLogger().log(".setState: currentState=" + this.state + " -> state=" + state);
		this.state = state;
		// Listeners run on the caller's thread in the order they were added. The copy-on-write
		// list lets a listener remove itself during the notification.
		stateListeners.forEach(stateListener -> notifyStateListener(state, stateListener));
	}

	/**
	 * Synchronized on the service, so two callers can't interleave the state change and the
	 * connect. If the socket is up, it sends this service's STOMP CONNECT, whose CONNECTED reply
	 * leads to onServiceConnected. Otherwise it starts the socket, and onSocketConnected calls
	 * back here once the socket is up, provided callbacks are waiting.
	 */
	public synchronized void startConnectingToService() {
		getLogger().log(".startConnectingToService");
		setState(WebSocketConnection.State.CONNECTING);
		WebSocketConnection webSocket = ConnectionController.getInstance().getOrCreateWebSocket();
		WebSocketConnection.State connectionState = webSocket.getState();
		if (connectionState == WebSocketConnection.State.CONNECTED) {
			if (ConnectionController.isExtLogEnabled()) {
				getLogger().log(".startConnectingToService CONNECTED: send connectRequest...");
			}
			webSocket.sendMessage(new StompRequest.ConnectRequest(getServiceName()));
		} else {
			if (ConnectionController.isExtLogEnabled()) {
				getLogger()
						.log(".startConnectingToService state=" + connectionState + "; startConnecting...");
			}
			webSocket.startConnecting();
		}
	}

	/**
	 * Each call adds 1000 ms, capped at 30000: the first retry waits 1 s, the second 2 s, and the
	 * thirtieth and later ones 30 s. Any earlier reconnect thread is stopped so only the newest
	 * one fires.
	 */
	public final void scheduleReconnect() {
		long oldTimeout = reconnectDelay;
		reconnectDelay += 1000;
		if (reconnectDelay > 30000)
			reconnectDelay = 30000;
		getLogger().log(".onServiceDisconnected reconnectTimeout: " + oldTimeout + " -> " + reconnectDelay);
		synchronized (ReconnectThread.class) {
			if (reconnectThread != null) {
				reconnectThread.stopThread();
			}
			reconnectThread = new ReconnectThread();
			reconnectThread.start();
		}
	}

	/**
	 * Contract between the service and a request: returning true from onBody or onResponse means
	 * no more frames are expected for that id, and dispatchMessage then removes it.
	 */
	public interface CommandCallback {
		/**
		 * Content of actual message
		 */
		boolean onBody(String id, String body, String contentLength);

		/**
		 * Entire response message
		 */
		boolean onResponse(String id, ParsedMessage m);

		void onError(String id, String errorMessage);
	}

	public static enum ResponseMessageType {
		CONNECTED("CONNECTED"), MESSAGE("MESSAGE"), ERROR("ERROR");

		private final String m_name;

		private ResponseMessageType(String name) {
			m_name = name;
		}

		/**
		 * Exact, case-sensitive match; a null or unknown name gives null.
		 */
		public static ResponseMessageType getByName(String name) {
			for (ResponseMessageType t : ResponseMessageType.values()) {
				if (t.m_name.equals(name)) {
					return t;
				}
			}
			return null;
		}
	}

	/**
	 * onResponse sends MESSAGE bodies to onBody and ERROR frames to onError. Unknown actions and
	 * CONNECTED end the command.
	 */
	public static abstract class RequestCommand implements CommandCallback {
		public final PrivacyUtil logger;

		public RequestCommand(Logger parent, String logName) {
			this.logger = new PrivacyUtil(parent, logName + "@" + hashCode());
		}

		@Override
		public boolean onResponse(String id, ParsedMessage m) {
			String command = m.getAction();
			getLogger().log(".onMessage action=" + command);

			ResponseMessageType messageType = ResponseMessageType.getByName(command);

			if (messageType == null) {
				getLogger().err(".onMessage Unknown message type=" + command);
				return true;
			}

			switch (messageType) {
			case MESSAGE:
				String body = m.getBody();
				if (ConnectionController.isExtLogEnabled()) {
					getLogger().log(".onMessage Body=" + body);
				}
				return onBody(id, body, m.getHeader("content-length"));
			case ERROR:
				String error = m.getHeader("message");
				getLogger().err(".onMessage errorMessage=" + error);
				onError(id, error);
				return true;
			default:
				break;
			}

			return true;
		}

		public Logger getLogger() {
			return logger;
		}
	}

	/**
	 * Sleeps for the service's current delay, then connects unless stopThread has been called. The
	 * interrupt from stopThread also cuts the sleep short.
	 */
	public class ReconnectThread extends Thread {
		public boolean running;

		public ReconnectThread() {
			super("ServiceReconnectionThread-" + nameOf(BaseWebSocketService.this) + "-" + threadCounterOf(BaseWebSocketService.this).getAndIncrement());
			running = true;
		}

		public void stopThread() {
			running = false;
			interrupt();
		}

		@Override
		public void run() {
			try {
				loggerOf(BaseWebSocketService.this).log(" " + getName() + " run()  sleep " + reconnectDelayOf(BaseWebSocketService.this) + "ms...");
				Thread.sleep(reconnectDelayOf(BaseWebSocketService.this));
				if (running) {
					startConnectingToService();
				}
			} catch (InterruptedException e) {
				loggerOf(BaseWebSocketService.this).log(" " + getName() + " interrupted");
			}
		}
	}

	public interface StateListener {
		void onStateChanged(BaseWebSocketService service, WebSocketConnection.State state);
	}

    public WebSocketConnection.State getState() {
        return state;
    }

    /**
     * Static accessors that ReconnectThread uses to read its outer service's fields.
     */
    public static long reconnectDelayOf(BaseWebSocketService service) {
		return service.reconnectDelay;
	}

	public static AtomicInteger threadCounterOf(BaseWebSocketService service) {
		return service.threadCounter;
	}

	public static OrderSideAware loggerOf(BaseWebSocketService service) {
		return service.logger;
	}

	public static String nameOf(BaseWebSocketService service) {
		return service.serviceName;
	}
}
