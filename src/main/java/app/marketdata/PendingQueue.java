/*
 * Holds PromptMessage objects waiting their turn: enqueue appends, peek reads the head without
 * removing it (null when empty), and removeHead drops the head.
 */
package app.marketdata;

import java.util.Vector;

import app.contracts.PromptMessage;

/**
 * FIFO of PromptMessage over a Vector. One shared instance, created lazily without locking.
 */
public class PendingQueue {

    public Vector items;
    public static PendingQueue instance;

    public PendingQueue() {
        this.items = new Vector();
    }

    public static PendingQueue getInstance() {
        if(instance == null) {
            instance = new PendingQueue();
        }

        return instance;
    }

    public void enqueue(PromptMessage request) {
        items.addElement(request);
    }

    public PromptMessage peek() {
        return items.isEmpty()? null :(PromptMessage) this.items.elementAt(0);
    }

    /**
     * Removes the head if there is one and reports whether another message is left, so false means
     * the queue is now empty or already was.
     */
    public boolean removeHead() {
        if(!items.isEmpty()) items.removeElementAt(0);
        return !items.isEmpty();
    }
}
