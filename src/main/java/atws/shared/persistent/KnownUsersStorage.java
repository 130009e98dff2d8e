/*
 * Keeps a list of known users, where each user is a set of ids, and merges any incoming user into
 * the stored user that shares one of its ids. Each user is stored as a plain list of its id
 * strings: createItem builds a KnownUser from that list, and toFields turns a user back into a
 * list. The list lives under one fixed storage key.
 */
package atws.shared.persistent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import text.StringUtils;

public class KnownUsersStorage extends AbstractStorage {
    public KnownUsersStorage() {
        super("");
    }

    @Override
    public String deriveKey(String pwd) {
        return "KnownUsersStorage";
    }

    @Override
    public KnownUser createItem(List fields) {
        return new KnownUser(fields);
    }

    @Override
    public List toFields(Object item) {
        return toList((KnownUser) item);
    }

    /**
     * Copies the ids into a new list, so later changes to the user do not change the stored
     * fields.
     */
    public List toList(KnownUser user) {
        return new ArrayList(user.getIds());
    }

    /**
     * If no stored user shares an id, the user is appended. Otherwise its ids join the first
     * match. Example: stored [a, b] and added [c, b] gives [a, b, c].
     */
    public void addKnownUser(KnownUser user) {
        KnownUser existingUser = findMatchingUser(user);
        if (existingUser == null) {
            getItems().add(user);
        } else {
            KnownUser.merge(existingUser, user);
        }
    }

    /**
     * Checks the incoming ids in order and, for each one, scans the stored users in order. The
     * first stored user holding any of the ids wins. Empty ids never match.
     */
    public KnownUser findMatchingUser(KnownUser user) {
        List<KnownUser> allUsers = getItems();
        for (String id : user.getIds()) {
            for (KnownUser currentUser : allUsers) {
                if (currentUser.containsId(id)) {
                    return currentUser;
                }
            }
        }
        return null;
    }

    public static class KnownUser {
        public final List<String> users = new ArrayList<String>();

        public KnownUser(List<String> ids) {
            // Goes through addId, so empty and repeated ids in the list are dropped.
            for (String id : ids) {
                addId(id);
            }
        }

        public KnownUser(String id) {
            users.add(id);
        }

        public void addId(String id) {
            // Keeps each id unique and non-empty while keeping the order in which ids were added.
            if (StringUtils.isNotEmpty(id) && !users.contains(id)) {
                users.add(id);
            }
        }

        public static void merge(KnownUser toUser, KnownUser fromUser) {
            toUser.mergeFrom(fromUser);
        }

        public final void mergeFrom(KnownUser user) {
            for (String id : user.getIds()) {
                addId(id);
            }
        }

        public boolean containsId(String id) {
            return StringUtils.isNotEmpty(id) && users.contains(id);
        }

        /**
         * Returns the live backing list, not a copy.
         */
        public Collection<String> getIds() {
            return users;
        }

        @Override
        public String toString() {
            return users.toString();
        }
    }
}
