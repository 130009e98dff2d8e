/*
 * Order-entry field for decimal prices, edited in place with step buttons, by typing, or through a
 * wheel dialog. One DecimalFormat, set up in the constructor, parses and formats the values and is
 * also handed to the dialog's control. A single SliderColorState instance is reconfigured by
 * configureWheel for every step change and every dialog launch. Step changes use the tick size, or
 * the per-price step from the wheel's step table when it has one, and then round to that tick.
 * Subclasses adjust formatting and stepping through small boolean and width hooks.
 */
package app.dalvarel;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import atws.shared.activity.orders.BaseOrderEntryHolder;
import atws.shared.activity.orders.OrderEntryDataHolder;
import atws.shared.activity.orders.OrderEntryUtils;
import atws.shared.activity.orders.OrderFieldBase;
import atws.shared.ui.component.SliderColorState;
import atws.shared.ui.component.TableLayoutRegistry;
import atws.shared.util.BaseUIUtil;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;

import orders.OrderRulesResponse;

import resources.ViewIds;

import text.StringUtils;

import utils.NumberUtils;

public abstract class PriceEditorBase extends BaseOrderEntryHolder {

    public static final Double ZERO = 0.0;
    /**
     * Tick used for stepping and for the wheel's increment; it stays 0.01 unless setTickSize
     * changes it.
     */
    public Double          tickSize = 0.01;
    public final ViewGroup         container;
    public final SliderColorState wheel;
    public OrderRulesResponse      rules;
    public DecimalFormat           m_formatter;

    public PriceEditorBase( final ViewGroup container,
            final OrderEntryDataHolder holder,
            final Activity context,
            final ArrayList columns,
            final View separator,
            final int editorId,
            final int labelId, final int quantityId, final int quantityVolumeId, final int volumeTypeId,
            final int errorImgId, final OrderFieldBase.ValueListener listener ) {
        super(holder, context, columns, separator, editorId, labelId, quantityId, quantityVolumeId, volumeTypeId, errorImgId, listener);

        this.container = container;

        m_formatter = NumberUtils.getDecimalFormat();
        // Formatting truncates toward negative infinity and always shows at least one integer
        // digit and two fraction digits, without grouping: 0.5 shows as 0.50 and 1234.5 as
        // 1234.50.
        m_formatter.setRoundingMode( RoundingMode.FLOOR );
        m_formatter.setMinimumIntegerDigits( 1 );
        m_formatter.setMinimumFractionDigits( 2 );
        m_formatter.setGroupingUsed( false );
        final EditText input = getEditText();

        if( input != null )
            setNumericInputType( input );

        // Built here, after the tickSize initializer has run, so the wheel starts at 0 with step
        // 0.01.
        wheel = new SliderColorState(ZERO, tickSize);
    }

    public void setNumericInputType( final EditText input ) {
        // Allows digits, a decimal point and a sign on the soft keyboard.
        input.setInputType( InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_NUMBER_FLAG_SIGNED );
    }

    public SliderColorState getWheel() { return wheel; }

    public DecimalFormat getFormatter() { return m_formatter; }

    @Override
    public Double parseValue( final String text ) {
        try {
            final String e = StringUtils.nullToEmpty( text ).trim();
            // DecimalFormat.parse reads the longest leading number, so trailing text is ignored;
            // text with no leading number, including empty text, yields 0 instead of an error.
            return m_formatter.parse(BaseUIUtil.stripBidiMarks(e)).doubleValue();
        } catch( NumberFormatException e1 ) {
            return ZERO;
        } catch( ParseException e2 ) {
            return ZERO;
        }
    }

    public String formatValue( final Double value ) {
        return value == null? "" : BaseUIUtil.wrapBidi( m_formatter.format( value )).toString();
    }

    public Double getTickSize() { return tickSize; }
    /** The decimals the editor's values show: the formatter's minimum fraction digits. */
    public int getDecimalDigits() { return m_formatter.getMinimumFractionDigits(); }
    public void setTickSize( final Double tickSize ) { this.tickSize = tickSize; }

    @Override
    public String formatValue( final Object value ) {
        return formatValue( (Double)value );
    }

    @Override
    public void applyValue( final Object value ) {
        return;
    }

    @Override
    public void adjustValue( final boolean increment ) {
        Double rawValue = (Double)getValue();
        if( rawValue == null )
            rawValue = ZERO;

        Double tick = tickSize;
        configureWheel(rawValue);
        // With a step table the tick depends on the price and the direction, so the table is
        // rebuilt from the current value before the step is read.
        if( wheel.hasSteps() ) {
            wheel.setValue(rawValue).setIncrement(tick);
            wheel.buildSteps();

            tick = wheel.getStep(rawValue, increment);
        }

        // The value is first snapped to the tick in the step direction, then moved by formatUp or
        // formatDown with the auto-round and minimum-increment flags.
        rawValue = Double.valueOf( OrderEntryUtils.roundToTickSize( rawValue, tick, increment ) );
        setValue( increment? TableLayoutRegistry.formatUp( rawValue, tick, isAutoRound(), isMinIncrementEnforced() ) :
                TableLayoutRegistry.formatDown( rawValue, tick, isAutoRound(), isMinIncrementEnforced() ));
    }

    @Override
    public int getFocusViewId() {
        return ViewIds.price_editor;
    }

    @Override
    public void applyTypedText(String text) {
        final Double rawValue = (Double)getValue();
        // Typed text is interpreted against the current value, or against the tick size when no
        // value is set.
        setValue( TableLayoutRegistry.formatText(text, rawValue != null ? rawValue : tickSize, null) );
    }

    @Override
    public boolean isValidValue( final Object value ) {
        return isValid( (Double)value );
    }

    public boolean isValid( final Double value ) {
        // A value counts as valid unless isNotMaxValue reports it as the max-value marker.
        return OrderEntryUtils.isNotMaxValue(value);
    }

    public Integer getMaxFractionDigits() { return null; }

    @Override
    public OrderRulesResponse getOrderRules() {
        return rules;
    }

    @Override
    public void setOrderRules(final OrderRulesResponse r) {
        rules = r;
    }

    public boolean isAutoRound() { return true; }

    @Override
    public void openEditor( final Activity ctx, final View ownerView ) {
        // An already open dialog blocks a second one.
        if( getDialog() != null )        return;

        final WheelDialogBase.OnValueSetListener listener = 
            new WheelDialogBase.OnValueSetListener() {
                public void onValueSet( final DialogInterface dialog, final Double newValue ) {
                    dialog.dismiss();
                    setValue( newValue );
                }
            };

        final Double currentValue = (Double)getCurrentValue();
        final Intent intent = new Intent();
        intent.putExtra( "atws.activity.dalvarel.init_info", configureWheel( currentValue ) );

        final Dialog dialog = createEditor( ctx, intent, new DalvaRelDialog.ValueSetListener() {

            public void onValueSet( final DialogInterface dialog, final Double newValue ) {
                dialog.dismiss();
                // Dismisses and forwards to the outer listener, which dismisses again and stores
                // the new value with setValue.
                listener.onValueSet( dialog, newValue == null? null : newValue.doubleValue() );
            }
        }, container, ownerView );

        // The dialog appears 110 ms later, while showDialog below registers it at once.
        ctx.getWindow().getDecorView().postDelayed( new Runnable() { public void run() { dialog.show(); } }, 110 );

        showDialog( dialog );
    }

    public boolean isSharesMode() { return false; }

    public boolean isMinIncrementEnforced() { return true; }

    /** The editor dialog that openEditor shows; by default the wheel of createDialog. */
    public WheelDialogBase createEditor( final Activity ctx, final Intent intent, final DalvaRelDialog.ValueSetListener listener,
            final ViewGroup container, final View ownerView ) {
        return createDialog( ctx, intent, listener, container, ownerView );
    }

    public WheelDialogBase createDialog( final Activity ctx, final Intent intent, final DalvaRelDialog.ValueSetListener listener,
            final ViewGroup container, final View ownerView ) {

        // Uses the editor's own container field, not the container argument.
        return new WheelDialogBase( ctx, intent, listener, this.container, ownerView ) {

            @Override
            public void populate( final ViewGroup contentLayout ) {
                final TableLayoutRegistry control = new TableLayoutRegistry( contentLayout, PriceEditorBase.this.tickSize.doubleValue() );
                control.setFormatter( PriceEditorBase.this.m_formatter );
                // The wheel accepts any price from 0 up to Double.MAX_VALUE.
                control.setMinimum( 0 );
                control.setMaximum( Double.MAX_VALUE );
                setWheel( control );
            }
        };
    }

    public SliderColorState configureWheel( final Double value ) {
        // Mutates and returns the shared wheel; each call overwrites its value, increment and data
        // step with the given value and the current tick size.
        wheel.setValue( value ).setIncrement( tickSize ).setDataStep( tickSize );
        wheel.setSharesMode( isSharesMode() );
        wheel.setExtraWidth( getExtraWidth() );
        wheel.setMaxFractionDigits( getMaxFractionDigits() );
        return wheel;
    }

    public int getExtraWidth() { return 0; }
}
