/*
 * Base for one page of contract search results. It wraps a subclass's item list with a spacer row
 * of card-margin height at the top and a footer row with previous and next buttons at the bottom.
 * Its final onCreateViewHolder and onBindViewHolder handle those two rows and pass every other
 * position to createItemViewHolder and bindItemViewHolder, with the index shifted to match items.
 * The footer buttons call prevTab and nextTab on the owning activity. They are labelled from
 * prevText and nextText, which the pager sets, and their arrow icons are drawn by ArrowDrawable.
 */
package atws.activity.selectcontract;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.resources2.ResourceStrings;
import atws.app.R;
import atws.shared.util.BaseUIUtil;

import java.util.List;

public abstract class QueryContractBaseAdapter extends RecyclerView.Adapter {

    public final BaseQueryContractActivity activity;
    public String prevText;
    /**
     * Raw list supplied by setItems; null means the page shows no rows at all, not even spacer and
     * footer.
     */
    public List items;
    public String nextText;
    public final LayoutInflater inflater;


    public QueryContractBaseAdapter(BaseQueryContractActivity activity) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
    }

    public List getItems() {
        return items;
    }

    public void setItems(List items) {
        this.items = items;
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public BaseQueryContractActivity getActivity() {
        return activity;
    }

    /** The search screen, as the contract selection screen that results go back to. */
    public AbstractContractSelectActivity getContractSelectActivity() {
        return activity;
    }

    public void setNextText(String text) {
        nextText = text;
    }

    public void setPrevText(String text) {
        prevText = text;
    }


    @Override
    public int getItemCount() {
        // With 3 items the count is 5: position 0 is the spacer, 1 to 3 are items 0 to 2, and 4 is
        // the footer.
        if (items == null) {
            return 0;
        } else {
            // header and footer
            return items.size() + 2;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Reads items.size(), relying on items being non-null, which holds for any shown position
        // since getItemCount is 0 otherwise; the footer test matches the last position
        // onBindViewHolder checks.
        if (position == 0) {
            return ViewType.SPACER;
        } else if (position == items.size() + 1) {
            return ViewType.FOOTER;
        } else {
            return ViewType.ITEM;
        }
    }

    @Override
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (position == 0) {
            // only spacer
        } else if (position == getItemCount() -1) {
            ((FooterViewHolder) holder).bindLabels(prevText, nextText);
        } else {
            // Subclasses receive the item index, one less than the adapter position, because of
            // the spacer.
            bindItemViewHolder(holder, position -1);
        }
    }

    @NonNull
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == ViewType.SPACER) {
            View view = new View(parent.getContext());
            // The spacer is built in code with a height of the card_margin dimension, truncated to
            // whole pixels.
            view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, (int) ResourceStrings.getDimension(R.dimen.card_margin)));
            return new SpacerViewHolder(view);
        } else if (viewType == ViewType.FOOTER){
            View view = inflater.inflate(R.layout.query_contract_footer_item, parent, false);
            return new FooterViewHolder(view);
        } else {
            // ITEM and any other type a subclass reports are created by the subclass.
            return createItemViewHolder(parent, viewType);
        }
    }

    public abstract void bindItemViewHolder(@NonNull RecyclerView.ViewHolder holder, int position);
    public abstract RecyclerView.ViewHolder createItemViewHolder(@NonNull ViewGroup parent, int viewType);

    class ViewType {
        private static final int ITEM = 0;
        private static final int FOOTER = 1;
        private static final int SPACER = 2;
    }

    public class SpacerViewHolder extends RecyclerView.ViewHolder {

        public SpacerViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class FooterViewHolder extends RecyclerView.ViewHolder {

        public final Button prevButton;
        public final Button nextButton;

        public FooterViewHolder(View itemView) {
            super(itemView);
            prevButton = itemView.findViewById(R.id.prev_button);
            nextButton = itemView.findViewById(R.id.next_button);

            if (BaseUIUtil.isRtl()) {
                // Arrow size follows the text size in integer pixels: width is the text size and
                // height four fifths of it after integer division, so 42 gives 42 / 5 * 4 = 32. In
                // right-to-left layouts the arrows swap sides, next on the left and previous on
                // the right. Both arrows use nextButton's text colour.
                nextButton.setCompoundDrawables(new ArrowDrawable(nextButton.getCurrentTextColor(), (int) nextButton.getTextSize(), (int) nextButton.getTextSize() / 5 * 4, false), null, null, null);
                prevButton.setCompoundDrawables(null, null, new ArrowDrawable(nextButton.getCurrentTextColor(), (int) prevButton.getTextSize(), (int) prevButton.getTextSize() / 5 * 4, true), null);
            } else {
                nextButton.setCompoundDrawables(null, null, new ArrowDrawable(nextButton.getCurrentTextColor(), (int) nextButton.getTextSize(), (int) nextButton.getTextSize() / 5 * 4, true), null);
                prevButton.setCompoundDrawables(new ArrowDrawable(nextButton.getCurrentTextColor(), (int) prevButton.getTextSize(), (int) prevButton.getTextSize() / 5 * 4, false), null, null, null);
            }
            BaseUIUtil.setContentDescriptionRes(prevButton, R.string.PREV_BUTTON, "PREV_BUTTON");
            BaseUIUtil.setContentDescriptionRes(nextButton, R.string.NEXT_BUTTON, "NEXT_BUTTON");

            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tab changes are left to the activity; the adapter keeps no page index.
                    getActivity().prevTab();
                }
            });

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().nextTab();
                }
            });
        }

        public void bindLabels(String prev, String next) {
            // A null label hides its button. The pager leaves prevText unset on the first page and
            // nextText unset on the last.
            if (prev != null) {
                prevButton.setVisibility(View.VISIBLE);
                prevButton.setText(prev);
            } else {
                prevButton.setVisibility(View.GONE);
            }
            if (next != null) {
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setText(next);
            } else {
                nextButton.setVisibility(View.GONE);
            }
        }
    }

    public class ArrowDrawable extends Drawable {

        public int color;
        public final boolean pointsLeft;
        public Path path;
        public Paint paint;

        public ArrowDrawable(int color, int width, int height, boolean pointsLeft) {
            this.color = color;
            paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ResourceStrings.getFloatDimension(R.dimen.quotes_search_arrow_thickness));
            paint.setAntiAlias(true);
            paint.setColor(color);
            this.pointsLeft = pointsLeft;
            // Bounds are set here, after pointsLeft is assigned, because setBounds builds the path
            // from it and setCompoundDrawables uses the bounds already set.
            setBounds(0, 0, width, height);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            // Depends on path having been built by setBounds, which the constructor guarantees.
            canvas.drawPath(path, paint);
        }

        /**
         * Alpha and colour filters are ignored; the paint keeps the colour given at construction.
         */
        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {

        }

        @Override
        public int getOpacity() {
            return PixelFormat.UNKNOWN;
        }

        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            super.setBounds(left, top, right, bottom);

            // Swaps only the local values; the stored bounds stay unswapped. The tip is drawn at
            // the current left value, so pointsLeft true puts it on the right edge. For bounds
            // 0,0,20,16 with pointsLeft true, the shaft runs from (0,8) to (20,8) and the head
            // from (10,0) through (20,8) to (10,16).
            if (pointsLeft) {
                int l = left;
                left = right;
                right = l;
            }

            // The first call creates the path, and later bound changes rewind and reuse it.
            if (path != null) {
                path.rewind();
            } else {
                path = new Path();
            }
            path.moveTo(right, top + (bottom - top) / 2);
            path.lineTo(left, top + (bottom - top) / 2);
            path.moveTo(right + (left - right) / 2, top);
            path.lineTo(left, top + (bottom - top) / 2);
            path.lineTo(right + (left - right) / 2, bottom);
        }
    }
}
