/*
 * Keeps a study group's id and title, fixed at construction, with a list of its studies that only
 * grows, in the order they are added.
 */
package app.study;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of chart studies, as the add-study dialog lists them.
 */
public class StudyGroup {
    private final String m_id;
    private final String m_title;
    private final List<StudySettings> m_studies = new ArrayList<>();

    public StudyGroup(String id, String title) {
        m_id = id;
        m_title = title;
    }

    public String getId() {
        return m_id;
    }

    public String getTitle() {
        return m_title;
    }

    /**
     * The group's own list, not a copy: changes made through it change the group.
     */
    public List<StudySettings> getStudies() {
        return m_studies;
    }

    public void addStudy(StudySettings study) {
        m_studies.add(study);
    }

    @Override
    public String toString() {
        // Gives the number of studies, not the studies themselves.
        return "StudyGroup[id=" + m_id + ", title=" + m_title + ", studies=" + m_studies.size() + "]";
    }
}
