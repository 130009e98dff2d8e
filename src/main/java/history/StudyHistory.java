package history;

import java.util.ArrayList;
import java.util.List;

/**
 * One study of a chart (e.g. a moving average) over the chart's bars: its name and its lines,
 * whose values stay index-aligned with the bars as bars are cut, panned in, added and updated.
 */
public class StudyHistory {

    private final String m_studyName;
    private final List<StudyLineData> m_lines;

    public StudyHistory(String studyName, List<StudyLineData> lines) {
        m_studyName = studyName;
        m_lines = new ArrayList<>(lines);
    }

    /** The study cut to the first size bars, as a backward pan cut keeps them. */
    public StudyHistory(StudyHistory study, int size, TimeSeriesPan panFrom) {
        m_studyName = study.m_studyName;
        m_lines = new ArrayList<>(study.m_lines.size());
        for (StudyLineData line : study.m_lines) {
            m_lines.add(new StudyLineData(line, size));
        }
    }

    public String getStudyName() {
        return m_studyName;
    }

    public int getLineCount() {
        return m_lines.size();
    }

    public StudyLineData getLineData(int index) {
        return m_lines.get(index);
    }

    /** The study of the same name among the given ones (StudyHistory items), or null. */
    public StudyHistory findIn(List studies) {
        if (studies != null) {
            for (Object o : studies) {
                StudyHistory other = (StudyHistory) o;
                if (other.m_studyName == null ? m_studyName == null : other.m_studyName.equals(m_studyName)) {
                    return other;
                }
            }
        }
        return null;
    }

    /** Puts the older values of the same study of a backward pan in front of this one's. */
    public void mergePan(List studies, TimeSeriesPan panDir) {
        StudyHistory older = findIn(studies);
        if (older == null || panDir == null || !panDir.isBackward()) {
            return;
        }
        for (int i = 0; i < m_lines.size() && i < older.m_lines.size(); i++) {
            m_lines.get(i).prepend(older.m_lines.get(i));
        }
    }

    /** The last bar was updated by the incoming bar at index: its values replace the last ones. */
    public void updateTick(List newStudies, int index) {
        StudyHistory incoming = findIn(newStudies);
        for (int i = 0; i < m_lines.size(); i++) {
            m_lines.get(i).updateLast(valueAt(incoming, i, index));
        }
    }

    /**
     * The incoming bar at index was added: its values are appended (no value where the incoming
     * data lacks the study); with discard the oldest values go with the oldest bar.
     */
    public void addTick(List newStudies, int index, boolean discard) {
        StudyHistory incoming = findIn(newStudies);
        for (int i = 0; i < m_lines.size(); i++) {
            m_lines.get(i).append(valueAt(incoming, i, index), discard);
        }
    }

    private static long valueAt(StudyHistory study, int line, int index) {
        if (study == null || line >= study.m_lines.size()) {
            return Long.MAX_VALUE;
        }
        StudyLineData data = study.m_lines.get(line);
        return index < data.getSize() ? data.getValue(index) : Long.MAX_VALUE;
    }

    @Override
    public String toString() {
        return "StudyHistory[" + m_studyName + ", lines=" + m_lines + "]";
    }
}
