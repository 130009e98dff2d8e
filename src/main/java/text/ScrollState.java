package text;

/**
 * Where a list was scrolled to: the first visible row and its offset in pixels.
 */
public class ScrollState extends ExtraData {

    public final int position;
    public final int offset;

    public ScrollState(int position, int offset) {
        this.position = position;
        this.offset = offset;
    }

    public int getPosition() {
        return position;
    }

    public int getOffset() {
        return offset;
    }
}
