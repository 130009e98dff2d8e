/*
 * Collects pending data-availability choices as three parallel lists, where index i of keys, ids
 * and details describes one subscription entry, and writes one yes/no answer for all of them to
 * the persistent store. Entries arrive through add, a dialog from createDialog reports the user's
 * answer to its listener, and applyChanges stores it. The lists cross component boundaries as a
 * Parcelable, so writeToParcel and the Parcel constructor must handle them in the same order.
 */
package atws.shared.activity.base;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.appcompat.app.AlertDialog;

import app.navigation.NavigationHub;

import atws.shared.util.BaseUIUtil;

import app.resources2.ResourceStrings;

import resources.StringIds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import subscription.SubscriptionEntry;
import text.StringUtils;

public class PendingDataAvailability implements Parcelable {

    /**
     * Parallel lists: add and clear change all three together, so they stay the same length and
     * index i in each belongs to one entry.
     */
    public final ArrayList keys = new ArrayList();
    public final ArrayList ids = new ArrayList();
    public final ArrayList details = new ArrayList();

    public PendingDataAvailability() {
    }

    /**
     * Reads the lists back in the order writeToParcel wrote them (keys, ids, details); changing
     * one order without the other mixes up the lists.
     */
    public PendingDataAvailability(Parcel in) {
        this();
        ClassLoader cl = getClass().getClassLoader();
        in.readList(keys, cl);
        in.readList(ids, cl);
        in.readList(details, cl);
    }

    public static final Creator<PendingDataAvailability> CREATOR = new Creator<PendingDataAvailability>() {
        public PendingDataAvailability createFromParcel(Parcel in) {
            return new PendingDataAvailability(in);
        }

        public PendingDataAvailability[] newArray(int size) {
            return new PendingDataAvailability[size];
        }
    };

    /**
     * The positive and negative buttons pass true or false to the listener; cancelling the dialog,
     * for example with Back, makes no choice and only calls clearStorage.
     */
    public static AlertDialog createDialog(Context context, final DataAvailabilityDialogListener fragment) {
        return BaseUIUtil.newAlertDialogBuilder(context)
                .setMessage(fragment.getMdDialogMessage())
                .setPositiveButton(StringIds.positiveButtonLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        fragment.onDataAvailabilitySelected(true);
                    }
                })
                .setNegativeButton(StringIds.negativeButtonLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        fragment.onDataAvailabilitySelected(false);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        fragment.clearStorage();
                    }
                }).create();
    }

    /**
     * Linear scan over the parallel lists; it matches only when key and id sit at the same index.
     */
    private boolean containsPair(Object key, Object id) {
        for (int i = 0; i < keys.size(); i++) {
            if (StringUtils.objectsEqual(key, keys.get(i)) && StringUtils.objectsEqual(id, ids.get(i))) {
                return true;
            }
        }
        return false;
    }

    public boolean add(String key, SubscriptionEntry subscriptionEntry) {
        // Key and id are checked together. An entry is rejected only when the same key and id
        // are already stored in one entry. With keys [A, B] and ids [1, 2], add(A, id 2)
        // returns true.
        if (containsPair(key, subscriptionEntry.getId())) {
            return false;
        } else {
            keys.add(key);
            ids.add(subscriptionEntry.getId());
            details.add(subscriptionEntry.getDetails());
            return true;
        }
    }

    public void clear() {
        keys.clear();
        ids.clear();
        details.clear();

    }

    public CharSequence buildSummary() {
        int size = keys.size();
        // Duplicate keys collapse in the set, so keys [A, B, A] give two names; HashSet order is
        // unspecified, so the text may read " A, B" or " B, A", always after a leading space.
        Set<String> keysSet = new HashSet<String>(keys);
        StringBuffer all = new StringBuffer(5 * size);
        all.append(" ");
        int counter = -1;
        for (String key : keysSet) {
            counter++;
            all.append(key);
            // counter is the index within the set, so no separator follows the last name: two keys
            // give one comma.
            if (counter < keysSet.size() - 1) {
                all.append(", ");
            }
        }
        return ResourceStrings.format(StringIds.pendingDataAvailabilitySummary, all.toString());
    }

    public int describeContents() {
        return 0;
    }

    /**
     * For each index i, stores the answer as a flag under details[i] and ids[i], both cast to
     * String; the store is saved once after the loop, and not at all when there are no entries.
     */
    public void applyChanges(boolean hasDataAvailability) {
        for (int i = 0; i < details.size(); i++) {
            NavigationHub.getPersistentStore().putFlag((String) details.get(i), (String) ids.get(i), hasDataAvailability);
        }
        if (details.size() > 0) {
            NavigationHub.getPersistentStore().save();
        }
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(keys);
        dest.writeList(ids);
        dest.writeList(details);
    }
}
