package portfoliorows;

import android.view.View;

import cymerex.PartitionedRowHolder;

/** The impact build's cell of a subsection row of the partitioned portfolio: the row's title and value. */
public class PortfolioCellHolder extends PartitionedRowHolder {
    public PortfolioCellHolder(View view) {
        super(view);
    }
}
