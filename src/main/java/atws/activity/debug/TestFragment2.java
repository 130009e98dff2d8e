/*
 * Test screen with five buttons, each showing the same watchlist tooltip anchored on the clicked
 * button through the host BaseActivity's showTooltip. The five listeners build identical
 * TextTooltip instances except for the fourth constructor argument, an int that differs per
 * button. The highlight mode, the tooltip type and the final false flag are the same everywhere.
 * No data is requested, so createSubscription returns the shared empty subscription.
 */
package atws.activity.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.tooltip.TextTooltip;
import atws.shared.ui.tooltip.TooltipType;

import app.resources2.ResourceStrings;

public class TestFragment2 extends BaseFragment {
    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
        return BaseSubscription.EMPTY;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.test2, container, false);
        // A new tooltip is built on every click, and the title and message strings are looked up
        // at that moment.
        view.findViewById(R.id.leftBelowButton).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                // The cast of getActivity to BaseActivity in the next statement throws
                // ClassCastException if the screen is hosted by any other activity.
                TextTooltip libraryTooltip = new TextTooltip(TestFragment2.this.getActivity(), ResourceStrings.getString(R.string.WATCHLIST_LIBRARY), ResourceStrings.getString(R.string.WATCHLIST_TOOLTIP_MESSAGE), 8388659, TextTooltip.HighlightMode.RECTANGULAR, TooltipType.DUMMY, false);
                ((BaseActivity) TestFragment2.this.getActivity()).showTooltip(libraryTooltip, v);
            }
        });
        // Same as the previous button apart from the fourth argument; the tooltip anchors on v,
        // the button that was clicked.
        view.findViewById(R.id.leftAboveButton).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                TextTooltip libraryTooltip = new TextTooltip(TestFragment2.this.getActivity(), ResourceStrings.getString(R.string.WATCHLIST_LIBRARY), ResourceStrings.getString(R.string.WATCHLIST_TOOLTIP_MESSAGE), 8388691, TextTooltip.HighlightMode.RECTANGULAR, TooltipType.DUMMY, false);
                ((BaseActivity) TestFragment2.this.getActivity()).showTooltip(libraryTooltip, v);
            }
        });
        view.findViewById(R.id.centerAboveButton).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                TextTooltip libraryTooltip = new TextTooltip(TestFragment2.this.getActivity(), ResourceStrings.getString(R.string.WATCHLIST_LIBRARY), ResourceStrings.getString(R.string.WATCHLIST_TOOLTIP_MESSAGE), 81, TextTooltip.HighlightMode.RECTANGULAR, TooltipType.DUMMY, false);
                ((BaseActivity) TestFragment2.this.getActivity()).showTooltip(libraryTooltip, v);
            }
        });
        view.findViewById(R.id.centerBelowButton).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                TextTooltip libraryTooltip = new TextTooltip(TestFragment2.this.getActivity(), ResourceStrings.getString(R.string.WATCHLIST_LIBRARY), ResourceStrings.getString(R.string.WATCHLIST_TOOLTIP_MESSAGE), 49, TextTooltip.HighlightMode.RECTANGULAR, TooltipType.DUMMY, false);
                ((BaseActivity) TestFragment2.this.getActivity()).showTooltip(libraryTooltip, v);
            }
        });
        view.findViewById(R.id.rightBelowButton).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                TextTooltip libraryTooltip = new TextTooltip(TestFragment2.this.getActivity(), ResourceStrings.getString(R.string.WATCHLIST_LIBRARY), ResourceStrings.getString(R.string.WATCHLIST_TOOLTIP_MESSAGE), 8388661, TextTooltip.HighlightMode.RECTANGULAR, TooltipType.DUMMY, false);
                ((BaseActivity) TestFragment2.this.getActivity()).showTooltip(libraryTooltip, v);
            }
        });
        return view;
    }

    @Override
    public String toString() {
        return "Tooltips";
    }
}
