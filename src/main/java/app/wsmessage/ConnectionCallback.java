/*
 * Adapts a listener-list item callback: each invocation casts the item to a state listener and
 * asks the stored connection to notify that listener.
 */
package app.wsmessage;

import utils.ListenerList;

import ws.WebSocketConnection;

public final class ConnectionCallback implements ListenerList.ItemCallback {
   public ConnectionCallback(WebSocketConnection connection) {
      this.connection = connection;
   }

   public final WebSocketConnection connection;

   @Override
   public final void invoke(Object item) {
      WebSocketConnection connection = this.connection;
      androidx.appcompat.app.k_2.a(item);
      WebSocketConnection.notifyListenerOf(connection, (WebSocketConnection.StateListener) item);
   }
}
