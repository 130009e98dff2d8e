/*
 * Order-entry field for integer values that edits in place with step buttons or through a slider
 * dialog. A step change moves the current value, or 0 when unset, by getStep through
 * MarketDataSubscriber's adjust helpers and caps the result at getMaxValue. The dialog result is
 * truncated to int and stored with setValue. isValid rejects values that isEqualInt matches to
 * Integer.MAX_VALUE.
 */
package app.dalvarel;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.activity.orders.BaseOrderEntryHolder;
import atws.shared.activity.orders.OrderEntryDataHolder;
import atws.shared.activity.orders.OrderFieldBase;
import atws.shared.ui.component.MarketDataSubscriber;
import atws.shared.ui.component.SliderColorState;
import atws.shared.util.BaseUIUtil;

import java.util.List;

import text.StringUtils;

import utils.TextUtils;

public abstract class IntegerEditorBase extends BaseOrderEntryHolder {

    public Integer upperBound = 100;
    public Integer lowerBound = Integer.MAX_VALUE;
    public final ViewGroup container;

    public IntegerEditorBase( final ViewGroup container,
            final OrderEntryDataHolder component,
            final Activity context, final List columns, final View separator, final int editorId,
            final int labelId, final int quantityId, final int quantityVolumeId, final int volumeTypeId,
            final int errorImgId, final OrderFieldBase.ValueListener listener ) {

        super( component, context, columns, separator, editorId, labelId, quantityId, quantityVolumeId, volumeTypeId, errorImgId, listener);
        this.container = container;
    }

    /**
     * Keeps only what digitsOnly leaves of the text; anything Integer.parseInt then rejects, such
     * as an empty result or a number beyond int range, gives 0 instead of an error.
     */
    public static Integer parseInteger( final String text ) {
        try {
            final String e = StringUtils.nullToEmpty( text );
            return Integer.parseInt( TextUtils.digitsOnly(e) );
        } catch( NumberFormatException e1 ) {
            return 0;
        }
    }

    public String formatInteger( final Integer value ) {
        // Null shows as empty text; other values pass through wrapBidi before display.
        return value == null? "" : BaseUIUtil.wrapBidi(value.toString()).toString();
    }

    @Override
    public String formatValue( final Object value ) {
        return formatInteger( (Integer)value );
    }

    public abstract int getMaxValue();

    public abstract Integer getStep();

    @Override
    public void adjustValue( final boolean increment ) {
        final Integer rawValue = (Integer)getValue();
        final int currentValue = rawValue != null ? rawValue : 0;

        // getStep is unboxed, so it may not return null.
        final int itemStep = getStep();
        final int maxLimit = getMaxValue();

        // Both helpers receive the step twice; only the downward one takes the fractional flag,
        // which is false unless a subclass overrides isFractional.
        final double newValDbl = increment ? MarketDataSubscriber.adjustUp( currentValue, itemStep, itemStep ) :
                                 MarketDataSubscriber.adjustDown( currentValue, itemStep, itemStep, isFractional() );
        // Results at or above the limit are clamped: with a maximum of 100, 104.0 stores 100,
        // while 42.6 rounds to 43.
        setValue( newValDbl < maxLimit ? (int)Math.round( newValDbl ) : maxLimit );
    }

    @Override
    public void onUpdate() {
        super.onUpdate();
    }

    public boolean isFractional() { return false; }

    public boolean isValid( final Integer value ) { return isValidInteger( value ); }

    public static boolean isValidInteger( final Integer integer ) {
        return !StringUtils.isEqualInt( Integer.MAX_VALUE, integer );
    }

    @Override
    public boolean isValidValue( final Object value ) { return isValid( (Integer)value ); }

    @Override
    public void openEditor( final Activity ctx, final View ownerView ) {
        // Only one dialog at a time: a second call while getDialog is set returns immediately.
        if( getDialog() != null )        return;

        final Intent launchIntent = new Intent();
        launchIntent.putExtra( "atws.activity.dalvarel.init_info", createWheelModel() );

        final DalvaRelDialog dialog = createDialog( ctx, launchIntent, new DalvaRelDialog.ValueSetListener() {
            public void onValueSet( final DialogInterface iFace, final Double aDouble ) {
                iFace.dismiss();
                // The chosen Double is truncated toward zero, so 3.9 stores 3.
                setValue( aDouble.intValue() );
            }
        }, container, ownerView );

        // The dialog is registered with showDialog before it is shown.
        showDialog( dialog );

        dialog.show();
    }

    public abstract SliderColorState createWheelModel();

    public DalvaRelDialog createDialog( final Activity ctx, final Intent intent,
            final DalvaRelDialog.ValueSetListener listener, final ViewGroup container, final View ownerView ) {
        return new SliderEditorDialog( ctx, intent, listener, container, ownerView );
    }
}
