package portfolio;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The partition (position) fields that a portfolio subscription asks for, in the order that they
 * were added, each once. The request carries them joined by ':'.
 */
public class PartitionFlags {
    public static final PartitionFlags EMPTY = new PartitionFlags() {
        @Override
        public void add(String flag) {
            throw new UnsupportedOperationException("EMPTY partition flags are shared and can't change");
        }
    };

    private final Set<String> m_flags = new LinkedHashSet<>();

    public PartitionFlags(String... flags) {
        if (flags != null) {
            Collections.addAll(m_flags, flags);
        }
    }

    public void add(String flag) {
        if (flag != null && flag.length() > 0) {
            m_flags.add(flag);
        }
    }

    public void addFlags(PartitionFlags other) {
        for (String flag : other.m_flags) {
            add(flag);
        }
    }

    public void clear() {
        m_flags.clear();
    }

    /** The flags joined by ':', in the order that they were added. */
    public String build() {
        StringBuilder sb = new StringBuilder();
        for (String flag : m_flags) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(flag);
        }
        return sb.toString();
    }

    public String asString() {
        return build();
    }

    @Override
    public String toString() {
        return build();
    }
}
