/*
 * An immutable name/value detail row built with a Builder. Title, value text, privacy mode and the
 * masked flag are fixed when the Builder is created; the highlight, dialog id and liquidation flag
 * are optional setters. DetailTable's view holder reads these values to set the texts, wrap masked
 * values, colour the value and make the row open a dialog. The row copies the builder's values
 * once, so later builder calls do not change a row already created.
 */
package atws.activity.trades;

import atws.shared.ui.component.PrivacyDisplayMode;

public class ValueRow extends DetailTable.DetailRowBase {

    public final String title;
    public final CharSequence valueText;

    public final PrivacyDisplayMode privacyMode;

    /**
     * When true, the view holder wraps the value for bidirectional display before setting it.
     */
    public final boolean masked;

    public final boolean highlighted;

    /**
     * Null means the row is not clickable and shows no tooltip icon.
     */
    public final Integer dialogId;

    /** The row marks a liquidation trade; a tap on it shows the liquidation details. */
    public final boolean liquidation;

    public ValueRow(Builder builder) {
        title = Builder.getTitle(builder);
        valueText = Builder.getValueText(builder);
        privacyMode = Builder.getPrivacyMode(builder);
        masked = Builder.getMasked(builder);
        highlighted = Builder.getHighlighted(builder);
        dialogId = Builder.getDialogId(builder);
        // Read straight from the builder field rather than through a static getter; the result is
        // the same.
        liquidation = builder.liquidation;
    }

    public static ValueRow create(Builder b) {
        return new ValueRow(b);
    }

    @Override
    public boolean isHighlighted() {
        return highlighted;
    }

    @Override
    public boolean isLiquidationRow() {
        return liquidation;
    }

    public boolean isMasked() {
        return masked;
    }

    public String getTitle() {
        return title;
    }

    public PrivacyDisplayMode getPrivacyMode() {
        return privacyMode;
    }

    public Integer getDialogId() {
        return dialogId;
    }

    public CharSequence getValueText() {
        return valueText;
    }

    public static class Builder {

        /**
         * These stay false and null unless their setters are called.
         */
        public boolean highlighted;
        public Integer dialogId;

        public final String title;
        public final CharSequence valueText;
        public final PrivacyDisplayMode privacyMode;

        public final boolean masked;

        public Builder(String title, CharSequence valueText, PrivacyDisplayMode privacyMode, boolean isMasked) {
            this.title = title;
            this.valueText = valueText;
            this.privacyMode = privacyMode;
            masked = isMasked;
        }

        public static boolean getMasked(Builder b) {
            return b.masked;
        }

        public static String getTitle(Builder b) {
            return b.title;
        }

        public static PrivacyDisplayMode getPrivacyMode(Builder b) {
            return b.privacyMode;
        }

        public static boolean getHighlighted(Builder b) {
            return b.highlighted;
        }

        public static Integer getDialogId(Builder b) {
            return b.dialogId;
        }

        public static CharSequence getValueText(Builder b) {
            return b.valueText;
        }

        /**
         * Each setter returns the builder so calls can be chained, e.g. new Builder(t, v, mode,
         * false).setHighlighted(true).setDialogId(id).
         */
        public Builder setHighlighted(boolean highlighted) {
            this.highlighted = highlighted;
            return this;
        }

        public Builder setDialogId(Integer dialogId) {
            this.dialogId = dialogId;
            return this;
        }

        public boolean liquidation;

        public Builder setLiquidation(boolean liquidation) {
            this.liquidation = liquidation;
            return this;
        }
    }
}
