/*
 * Makes and binds the rows of the debit card list. CardViewHolder builds its own horizontal row in
 * code and keeps the image and text children. On each bind it looks up the card's image by card id
 * in the BitmapFragment it shares with other holders.
 */
package atws.activity.lorvavia.debitcard;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import actions.DebitCardInfo;

import atws.shared.ui.BindableAdapter;
import atws.shared.ui.SelectionAdapter;

/**
 * The debit cards of the authenticator's card screens. Its row holder shows one card: the card's
 * image when the bitmap fragment holds one, and the card id.
 */
public class LorvaViaCardsAdapter {

    public static class CardViewHolder extends BindableAdapter.BindableViewHolder {
        /**
         * May be null, and bindItem then shows no image.
         */
        private final BitmapFragment m_bitmapFragment;
        private final ImageView m_image;
        private final TextView m_cardId;

        public CardViewHolder(LayoutInflater inflater, ViewGroup parent, SelectionAdapter selAdapter, BitmapFragment bitmapFragment) {
            super(createRow(inflater), selAdapter);
            m_bitmapFragment = bitmapFragment;
            // The children are read by index, so createRow must keep the image at 0 and the text
            // at 1.
            LinearLayout row = (LinearLayout) itemView;
            m_image = (ImageView) row.getChildAt(0);
            m_cardId = (TextView) row.getChildAt(1);
        }

        private static View createRow(LayoutInflater inflater) {
            LinearLayout row = new LinearLayout(inflater.getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            // 12 dp in pixels; at density 2.0 the padding is 24 px.
            int pad = (int) (12 * inflater.getContext().getResources().getDisplayMetrics().density);
            row.setPadding(pad, pad, pad, pad);
            row.addView(new ImageView(inflater.getContext()));
            row.addView(new TextView(inflater.getContext()));
            row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return row;
        }

        @Override
        public void bindItem(Object item) {
            // An item that is not a DebitCardInfo binds as no card: no image and empty text.
            String cardId = item instanceof DebitCardInfo ? ((DebitCardInfo) item).getCardId() : null;
            Bitmap bitmap = cardId != null && m_bitmapFragment != null ? m_bitmapFragment.bitmap(cardId) : null;
            // Image and visibility are set on every bind because holders are reused; otherwise a
            // row that showed a card image before would keep it.
            m_image.setImageBitmap(bitmap);
            m_image.setVisibility(bitmap != null ? View.VISIBLE : View.GONE);
            m_cardId.setText(cardId);
        }
    }
}
