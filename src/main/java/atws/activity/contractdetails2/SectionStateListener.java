/*
 * Callbacks before and after a section's state change, given the section id, its wrapper and
 * whether the change is a refresh.
 */
package atws.activity.contractdetails2;

public interface SectionStateListener {
    void onStateChangeStarted(String sectionId, BaseCdSectionWrapper wrapper, boolean refresh);

    void onStateChangeFinished(String sectionId, BaseCdSectionWrapper wrapper, boolean refresh);
}
