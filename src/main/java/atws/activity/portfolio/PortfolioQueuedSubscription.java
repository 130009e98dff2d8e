/*
 * Portfolio table data model that holds background tasks until a table controller is attached as
 * listener. runOnBackground runs a task at once only when a listener exists and the caller is on
 * the main thread. Otherwise it wraps the task, queues the wrapper in pendingTasks and posts it. A
 * wrapper runs its task only if a listener exists and it can still remove itself from the queue.
 * Attaching a non-null listener re-posts every queued wrapper, and unsubscribe empties the queue.
 * Messages, guard refreshes and sort resets are forwarded to the listener or the host, when set.
 */
package atws.activity.portfolio;

import atws.shared.ui.table.TableController;
import atws.shared.ui.table.TableDataModel;

import helpers.IndexedStringBuilder;

import app.items.TableRowHost;

import uportfolio.PortfolioFilter;

import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class PortfolioQueuedSubscription extends TableDataModel implements TableRowHost {
  public PortfolioSubscriptionHost subscriptionHost;

  public PortfolioQueuedSubscription(BasePortfolioAdapter aAdapter) {
    super(aAdapter);
  }

  /**
   * The queue holds the wrapper Runnables and is concurrent because it is touched from more than
   * one thread.
   */
  public final ConcurrentLinkedQueue pendingTasks = new ConcurrentLinkedQueue();

  @Override
  public void setListener(TableController aListener) {
    super.setListener(aListener);
    if (aListener != null) {
      // Wrappers stay queued while being re-posted. Each removes itself before running, so a
      // wrapper posted twice runs its task at most once.
      for (Object task : pendingTasks) {
        postRunnable((Runnable) task);
      }
    }
  }

  @Override
  public void runOnBackground(final Runnable aTask) {
    if (getListener() != null && IndexedStringBuilder.isMainThread()) {
      aTask.run();
    } else {
      final Runnable wrapper = new Runnable() {
        @Override
        public void run() {
          // With no listener, the wrapper stays queued and waits for the next setListener.
          if (getListener() != null) {
            // remove fails once unsubscribe has cleared the queue or an earlier copy of this
            // wrapper has already run.
            if (pendingTasks.remove(this)) {
              aTask.run();
            } else {
              getLogger().log("Queued task wrapper. Ignored to process task since already destroyed:" + aTask);
            }
          }
        }
      };
      pendingTasks.add(wrapper);
      postRunnable(wrapper);
    }
  }

  public void logMessage(String message, int timeoutSec) {
    TableController controller = getListener();
    if (controller != null) {
      controller.showMessage(message, timeoutSec);
    }
  }

  public void dismissMessage() {
    TableController controller = getListener();
    if (controller != null) {
      controller.clearSelection();
    }
  }

  public void setSubscriptionHost(PortfolioSubscriptionHost aSubscriptionHost) {
    subscriptionHost = aSubscriptionHost;
  }

  public void refreshGuard() {
    PortfolioSubscriptionHost host = subscriptionHost;
    if (host != null) {
      host.refreshGuard();
    }
  }

  @Override
  public void unsubscribe() {
    // The queue is cleared before unsubscribing, so wrappers already posted find themselves gone
    // and skip their task.
    pendingTasks.clear();
    super.unsubscribe();
  }

  @Override
  public void onSortReset() {
    // The cast requires the listener to be a BasePortfolioAdapter. After toggling sorting off, the
    // refresh label is reset.
    BasePortfolioAdapter adapter = (BasePortfolioAdapter) getListener();
    if (adapter != null) {
      adapter.onSortingToggled(false);
      adapter.getRefreshHandler().resetRefreshLabel();
    }
  }

  public abstract boolean handleUpdate(PortfolioFilter aFetcher, boolean aForceRefresh, boolean aResort, boolean aHighlight);
}
