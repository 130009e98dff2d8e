package spreadtable;

/** A row of the future spreads list. */
public interface SpreadRow {
    int TYPE_GROUP = 0;
    int TYPE_TIMESTAMP = 1;
    int TYPE_ELEMENT = 2;

    int getType();
}
