/*
 * Shows the caller's second-factor methods in a bottom sheet and reports the choice to a Listener.
 * The list is read from the state Bundle, copied, and extended with an OTHER entry when login
 * intents allow it. AuthMethodAdapter renders each row. A tap calls onOtherSelected or
 * onMethodSelected and then dismisses, while cancelling the sheet calls onCancel. A selection is
 * dismissed, not cancelled, so onCancel does not also fire.
 */
package atws.shared.activity.login;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import atws.shared.ui.WrappedBottomSheetDialog;
import atws.shared.util.BaseUIUtil;

import tokens.TokenChoice;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.resources2.ResourceStrings;

import app.navigation.NavigationHub;

import resources.DrawableIds;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

import text.StringUtils;

import java.util.ArrayList;
import java.util.List;

import utils.Logger2;

/**
 * Bottom sheet dialog that lets the user pick a second-factor authentication method.
 */
public class SelectAuthDialog extends WrappedBottomSheetDialog {
    /**
     * Receives the result and also supplies the Context the dialog is built with.
     */
    public final Listener listener;
    public final AuthMethodAdapter adapter;

    /**
     * The state must be non-null and hold a List of TokenChoice under
     * "atws.auth.second_factor.list".
     */
    public SelectAuthDialog(Listener listener, Bundle state) {
        super(listener.context());
        this.listener = listener;

        final LayoutInflater inflater = getLayoutInflater();
        final View content = inflater.inflate(LayoutIds.select_auth_dialog, null);

        ((TextView) content.findViewById(ViewIds.title)).setText(StringIds.select_auth_title);
        ((TextView) content.findViewById(ViewIds.message)).setText(StringIds.select_auth_message);

        final List<TokenChoice> authMethods = (List<TokenChoice>) state.getSerializable("atws.auth.second_factor.list");

        Logger2.info("SelectAuthDialog openeing with:" + authMethods);
        // Copying keeps the added OTHER entry out of the list stored in the Bundle.
        ArrayList<TokenChoice> displayItems = new ArrayList<TokenChoice>(authMethods);
        if (NavigationHub.getLoginIntents().isOtherAuthMethodAllowed()) {
            displayItems.add(TokenChoice.OTHER);
        }

        adapter = new AuthMethodAdapter(inflater, displayItems);
        final ListView lv = (ListView) content.findViewById(ViewIds.auth_methods_list);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener((parent, view, position, id) -> onItemClicked(parent, view, position, id));
        lv.setDivider(null);

        setOnCancelListener(dialog -> onCancelled(dialog));

        // Set the dialog content to our already populated view.
        setContentView(content);

        // The content's grandparent is the view to which BottomSheetBehavior is attached. A peek
        // height equal to the screen's larger dimension lets the collapsed sheet show as much
        // content as fits.
        final BottomSheetBehavior<?> bsb = BottomSheetBehavior.from((View) content.getParent().getParent());
        bsb.setPeekHeight(BaseUIUtil.getScreenMaxDimension(content.getContext()));
    }

    /**
     * Adapter positions map straight to displayItems, so OTHER, when present, is the last row.
     */
    public final void onItemClicked(AdapterView parent, View view, int position, long id) {
        final TokenChoice tokenChoice = adapter.getItem(position);

        if (StringUtils.equals(tokenChoice, TokenChoice.OTHER)) {
            listener.onOtherSelected();
            dismiss();
        } else {
            listener.onMethodSelected(tokenChoice);
            dismiss();
        }
    }

    /**
     * Fires for back or outside-touch cancels, not for the dismiss calls made after a selection.
     */
    public final void onCancelled(DialogInterface dialog) {
        listener.onCancel();
    }

    /**
     * Gives a row for each TokenChoice; the item id is simply the position.
     */
    public static class AuthMethodAdapter extends BaseAdapter {

        public final List<TokenChoice> items;
        public final LayoutInflater inflater;

        public AuthMethodAdapter(LayoutInflater inflater, List<TokenChoice> items) {
            this.items = items;
            this.inflater = inflater;
        }

        @Override
        public TokenChoice getItem(int i) {
            return items.get(i);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Reuses a recycled row when one is offered and inflates a new one otherwise.
            if (view == null) {
                view = inflater.inflate(LayoutIds.auth_method_item, parent, false);
            }

            final TextView tvDescription = (TextView) view.findViewById(ViewIds.auth_method_text);
            final ImageView ivImage = (ImageView) view.findViewById(ViewIds.auth_method_icon);

            final TokenChoice item = getItem(position);

            // OTHER takes its label and icon from app resources; other items use their own display
            // name and a shared icon.
            final boolean isOther = StringUtils.equals(item, TokenChoice.OTHER);
            tvDescription.setText(isOther ? ResourceStrings.getString(StringIds.other_auth_method) : item.getDisplayName());
            ivImage.setImageResource(isOther ? DrawableIds.other_auth_icon : DrawableIds.auth_method_icon);
            return view;
        }
    }

    /**
     * The dialog calls exactly one of the three result methods for each selection or cancel.
     */
    public interface Listener {

        /**
         * User selected "Other".
         */
        void onOtherSelected();

        /**
         * User selected an authentication method.
         */
        void onMethodSelected(TokenChoice selection);

        Context context();

        /**
         * User cancelled.
         */
        void onCancel();
    }
}
