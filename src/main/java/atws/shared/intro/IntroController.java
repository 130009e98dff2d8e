package atws.shared.intro;

import java.util.ArrayList;
import java.util.List;

import mapping.IndexMapper;

/**
 * Keeps the intros of a part of the app that may still be shown.
 */
public abstract class IntroController {

    private final List<IntroDescriptor> m_descriptors = new ArrayList<>();

    public synchronized void add(IntroDescriptor descriptor) {
        if (descriptor != null && !m_descriptors.contains(descriptor)) {
            m_descriptors.add(descriptor);
        }
    }

    public synchronized List<IntroDescriptor> descriptors() {
        return new ArrayList<>(m_descriptors);
    }

    /** Drops the intros for which the matcher answers TRUE. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public synchronized void removeMatching(IndexMapper matcher) {
        m_descriptors.removeIf(d -> Boolean.TRUE.equals(matcher.map(d)));
    }
}
