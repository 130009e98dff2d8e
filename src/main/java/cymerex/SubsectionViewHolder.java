package cymerex;

import android.view.View;

/** The cell of a subsection row of the partitioned portfolio: the row's title and value (PartitionedRowHolder). */
public class SubsectionViewHolder extends PartitionedRowHolder {
    public SubsectionViewHolder(View view) {
        super(view);
    }
}
