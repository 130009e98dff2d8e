/*
 * Extends ClientHandler with an optional count text view that shows an icon on its end side. The
 * two constructors that take a count id find the text view inside mainView, then look up the count
 * view under the handler's view and set its text. All three constructors load the icon. Loading
 * only prepares the drawable: applyIconStyle must be called to put it on the count view, and
 * clearIcon removes it again.
 */
package options;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import atws.shared.ui.component.PrivacyDisplayMode;
import atws.shared.util.BaseUIUtil;

import app.resources2.ResourceStrings;

import resources.DimenRes;
import resources.DrawableIds;
import resources.ViewIds;

/**
 * A view that displays a count with an icon and supports privacy display modes
 */
public class PrivacyCountView extends ClientHandler {
    public PrivacyCountView(View mainView, int textViewId, int countResData, PrivacyDisplayMode privacyDisplayMode, String placeHolder) {
        super(mainView.findViewById(textViewId), ViewIds.privacy_text, privacyDisplayMode, placeHolder);
        setCount(ViewIds.count_text, countResData);
        loadIcon();
    }


    public PrivacyCountView(View mainView, int textViewId, int countResData, PrivacyDisplayMode privacyDisplayMode) {
        super(mainView.findViewById(textViewId), ViewIds.privacy_text, privacyDisplayMode);
        setCount(ViewIds.count_text, countResData);
        loadIcon();
    }

    public PrivacyCountView(View view, int textId, PrivacyDisplayMode privacyDisplayMode) {
        super(view, textId, privacyDisplayMode);
        loadIcon();
    }

    /**
     * Null when built by the three-argument constructor or when no count view is found;
     * applyIconStyle and clearIcon then do nothing.
     */
    public TextView countView;
    public Drawable icon;

    public TextView getCountView() {
        return countView;
    }

    public void applyIconStyle() {
        if (countView != null) {
            countView.setCompoundDrawablePadding(ResourceStrings.getDimension(DimenRes.count_icon_padding));
            countView.setCompoundDrawablesRelative(null, null, icon, null);
        }
    }

    public final void loadIcon() {
        setIcon(DrawableIds.count_icon);
    }

    /** The icon that applyIconStyle shows becomes the drawable resource. */
    public void setIcon(int resource) {
        // The drawable gets square bounds of count_icon_size on each side before it is stored. A
        // null result is stored as is, and applyIconStyle would then clear the end drawable.
        Drawable drawable = AppCompatResources.getDrawable(getView().getContext(), resource);
        if (drawable != null) {
            int size = ResourceStrings.getDimension(DimenRes.count_icon_size);
            drawable.setBounds(0, 0, size, size);
        }
        this.icon = drawable;
    }

    public void clearIcon() {
        if (countView != null) {
            countView.setCompoundDrawablesRelative(null, null, null, null);
        }
    }

    /**
     * A textViewId of -1 skips the lookup. A positive countData goes to setText(int), which treats
     * it as a string resource id; zero or less clears the text.
     */
    public void setCount(int textViewId, int countData) {
        if (textViewId != -1) {
            this.countView = BaseUIUtil.findTextView(getView(), textViewId);
            if (countView != null) {
                if (countData > 0) {
                    countView.setText(countData);
                } else {
                    countView.setText("");
                }
            }
        }
    }
}
