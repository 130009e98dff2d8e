package cb;

/**
 * What the loaded actions configure for an editor; Range is the range of values that an editor
 * with two fields (TwoFieldEditor) allows.
 */
public class ActionsLoader {

    /**
     * A range of values: how far below (min, as a distance) and above (max) a value may go, and the
     * "up/down" increment (step).
     */
    public static class Range {
        private final float m_min;
        private final float m_max;
        private final float m_step;

        public Range(float min, float max, float step) {
            m_min = min;
            m_max = max;
            m_step = step;
        }

        public float getMin() {
            return m_min;
        }

        public float getMax() {
            return m_max;
        }

        public float getStep() {
            return m_step;
        }
    }
}
