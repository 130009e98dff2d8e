package atws.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The cell of a contract row that holds the contract's additional-info icon.
 */
public class ContractAddInfoCellLayout extends FrameLayout {

    public ContractAddInfoCellLayout(Context context) {
        super(context);
    }

    public ContractAddInfoCellLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContractAddInfoCellLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
