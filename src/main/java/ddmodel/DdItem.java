package ddmodel;

import atws.shared.ui.ExpandableTreeAdapter;

import java.util.List;

/**
 * A row of the direct debit list (ExitStrategyUiLogic): a tree node that names the kind of row it
 * shows. The kinds are the adapter's view types: 0 account group, 1 request header, 3 updatable
 * request, 4 updating request, 5 enroll offer, 6 load more, 7 no result, 8 request details,
 * 9 constant request header, 10 check being updated.
 */
public class DdItem extends ExpandableTreeAdapter.BaseTreeNode {

    public static final int GROUP = 0;
    public static final int HEADER = 1;
    public static final int UPDATABLE = 3;
    public static final int UPDATING = 4;
    public static final int ENROLL = 5;
    public static final int LOAD_MORE = 6;
    public static final int NO_RESULT = 7;
    public static final int DETAILS = 8;
    public static final int HEADER_CONSTANT = 9;
    public static final int CHECK_UPDATING = 10;

    private final int m_viewType;

    public DdItem(int viewType) {
        this(viewType, null);
    }

    public DdItem(int viewType, List children) {
        super(children);
        m_viewType = viewType;
    }

    public int getViewType() {
        return m_viewType;
    }
}
