/*
 * Keeps the display state of the attach-order controls together with an optional order type token,
 * and turns it into text and back. fromToken picks ATTACHED_ORDER for a token and HIDDEN_CONTROLS
 * for null. toString writes the status name, adding "@" and the token's code only when a token is
 * set, and restore parses either form back.
 */
package orders;

import utils.Logger2;

public class AttachOrderDisplayStatus {

    public AttachOrderDisplayStatus(final Status status, final OrderTypeToken token) {
        m_status = status;
        m_token = token;
    }

    public Status m_status;
    public OrderTypeToken m_token;

    public static AttachOrderDisplayStatus fromToken(final OrderTypeToken token) {
        if (token == null) {
            // The null token is kept as it is, so toString later writes just the status name.
            return new AttachOrderDisplayStatus(Status.HIDDEN_CONTROLS, token);
        } else {
            return new AttachOrderDisplayStatus(Status.ATTACHED_ORDER, token);
        }
    }

    /**
     * States of the attach order controls.
     */
    public static enum Status {
        /**
         * The first flag says whether the attach-orders section is transformed, the second whether
         * the attach order is expanded; only ATTACHED_ORDER sets both.
         */
        HIDDEN_CONTROLS(false, false),
        DISPLAYED_CONTROLS(true, false),
        ATTACHED_ORDER(true, true);

        private boolean m_attachOrdersSectionTransformed;
        private boolean m_attachOrderExpanded;

        Status(boolean attachOrdersSectionTransformed, boolean attachOrderExpanded) {
            m_attachOrdersSectionTransformed = attachOrdersSectionTransformed;
            m_attachOrderExpanded = attachOrderExpanded;
        }

        public boolean attachOrderExpanded() {
            return m_attachOrderExpanded;
        }

        public boolean attachOrdersSectionTransformed() {
            return m_attachOrdersSectionTransformed;
        }
    }

    /**
     * Reverses toString. An unknown status name makes valueOf throw IllegalArgumentException,
     * which is logged and turned into a null result. source must be non-null, because contains is
     * called on it first.
     */
    public static AttachOrderDisplayStatus restore(final String source) {
        try {
            if (source.contains("@")) {
                String[] parts = source.split("@");
                Status status = Status.valueOf(parts[0]);
                // split drops trailing empty strings, so "ATTACHED_ORDER@" gives a single part and
                // the EMPTY token instead of a lookup by code.
                if (parts.length < 2) {
                    return new AttachOrderDisplayStatus(status, OrderTypeToken.EMPTY);
                }
                return new AttachOrderDisplayStatus(status, OrderTypeToken.findByCode(parts[1]));
            } else {
                Status status = Status.valueOf(source);
                return new AttachOrderDisplayStatus(status, null);
            }
        } catch (IllegalArgumentException ex) {
            Logger2.err("Could not restore AttachOrderDisplayStatus, invalid data: " + source);
            return null;
        }
    }

    public Status getStatus() {
        return m_status;
    }

    /** The status that the attached order shows in, as getStatus. */
    public Status displayType() {
        return getStatus();
    }

    public void setStatus(final Status status) {
        m_status = status;
    }


    @Override
    public String toString() {
        // make sure order types is serialized only in case it's needed
        if (m_token == null) {
            return m_status.toString();
        }
        return m_status + "@" + m_token.getCode();
    }
}
