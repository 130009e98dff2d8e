/*
 * Keeps one shared store of push messages and a list of subscription listeners, created on first
 * use through getInstance. Adding or clearing messages is posted through BaseTwsPlatform, and the
 * posted task changes the set and then tells each listener. Every change then calls
 * notifyPushUpdated, which refreshes the FYI host and, if the current activity implements
 * TwsPushListener, tells that activity too. The unread count, the empty test and the latest unread
 * message are all worked out from the set on demand. The unread count is zero whenever push is
 * turned off in the subscription manager.
 */
package app.push2;

import android.app.Activity;

import atws.shared.app.BaseTwsPlatform;
import atws.shared.fyi.FyiDialogHost;

import com.ibpush.service.PushJobSchedulerService;
import com.ibpush.service.PushMessage;

import control.ConnectionController;

import app.navigation.NavigationHub;

import app.pushui.TwsPushListener;

import text.StringUtils;

import utils.ListenerList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PushMessageHandler {
  public final ListenerList listeners = new ListenerList();
  /**
   * A HashSet, so adding a message equal to one already stored keeps a single copy.
   */
  public final Set messages = new HashSet(1);

  public static PushMessageHandler instance;

  public static PushMessageHandler getInstance() {
    if (instance == null) {
      instance = new PushMessageHandler();
    }
    return instance;
  }

  /**
   * The refresh runs later as a posted task, and it is skipped when no platform is set or there is
   * no FYI host; refreshFyi gets whatever getCurrentActivity returns.
   */
  public static void notifyPushUpdated() {
    BaseTwsPlatform.post(new Runnable() {
      @Override
      public void run() {
        if (NavigationHub.isPlatformSet()) {
          FyiDialogHost fyiHub = NavigationHub.getFyiHub();
          if (fyiHub != null) {
            Activity currentActivity = NavigationHub.getCurrentActivity();
            fyiHub.refreshFyi(currentActivity);
            if (currentActivity instanceof TwsPushListener) {
              ((TwsPushListener) currentActivity).onTwsPushUpdated();
            }
          }
        }
      }
    });
  }

  /**
   * A listener that is already registered, as judged by contains, is only logged, so each listener
   * gets one callback per event.
   */
  public void addListener(SubscriptionListener subscriptionListener) {
    if (this.listeners.contains(subscriptionListener)) {
      PushJobSchedulerService.log("ignored duplicated subscription", "TwsPushMessageHandler:");
    } else {
      this.listeners.add(subscriptionListener);
    }
  }

  public boolean removeListener(SubscriptionListener subscriptionListener) {
    return this.listeners.remove(subscriptionListener);
  }

  /**
   * Unlike addMessage, notifyPushUpdated is called here outside the posted clearing task, and it
   * posts its own task.
   */
  public void clearMessages() {
    BaseTwsPlatform.post(new Runnable() {
      @Override
      public void run() {
        PushMessageHandler.this.messages.clear();
        PushMessageHandler.this.listeners.dispatch(new ListenerList.ItemCallback() {
          @Override
          public void invoke(Object subscriptionListener) {
            ((SubscriptionListener) subscriptionListener).onCleared();
          }
        });
      }
    });
    notifyPushUpdated();
  }

  /**
   * Only an unread message causes a refresh; dismissing a message that is already read does
   * nothing.
   */
  public void dismiss(PushMessage pushMessage) {
    if (pushMessage.isUnread()) {
      pushMessage.markRead();
      notifyPushUpdated();
    }
  }

  public void addMessage(final PushMessage pushMessage) {
    BaseTwsPlatform.post(new Runnable() {
      @Override
      public void run() {
        PushMessageHandler.this.messages.add(pushMessage);
        PushMessageHandler.this.listeners.dispatch(new ListenerList.ItemCallback() {
          @Override
          public void invoke(Object subscriptionListener) {
            ((SubscriptionListener) subscriptionListener).onMessage(pushMessage);
          }
        });
        notifyPushUpdated();
      }
    });
  }

  /**
   * This tests only for unread messages, so it is true while push is off even if messages are
   * stored.
   */
  public boolean isEmpty() {
    return countUnread() == 0;
  }

  // Unread messages only count while push is enabled.
  public int countUnread() {
    if (!ConnectionController.getInstance().getSubscriptionManager().isPushEnabled()) {
      return 0;
    }
    int i = 0;
    for (PushMessage next : (Set<PushMessage>) this.messages) {
      if (next.isUnread()) {
        i++;
      }
    }
    return i;
  }

  /**
   * Walks a copy of the set and keeps the unread message with the latest date; with unread
   * messages at 10:00 and 11:00 and a read one at 12:00, it returns the 11:00 one. It returns null
   * if no message is unread.
   */
  public PushMessage getLatestUnread() {
    List<PushMessage> copyMessages = copyMessages();
    if (StringUtils.isEmpty(copyMessages)) {
      return null;
    }
    PushMessage pushMessage = null;
    for (PushMessage next : copyMessages) {
      if (next.isUnread()) {
        if (pushMessage == null || next.getDate().after(pushMessage.getDate())) {
          pushMessage = next;
        }
      }
    }
    return pushMessage;
  }

  /**
   * A new list each call, so adding to it or removing from it leaves the set unchanged.
   */
  public List copyMessages() {
    return new ArrayList(this.messages);
  }

  public interface SubscriptionListener {
    void onCleared();

    void onMessage(PushMessage pushMessage);
  }
}
