/*
 * Wheel dialog for an order parameter that also offers fixed zero and null choices. Its
 * TableLayoutRegistry control holds an editor seeded with the order's current value text, and it
 * parses typed input through the order's own parser. Tapping the zero or null label parses that
 * label's text and reports the result to the listener directly. The wheel gets two rows fewer than
 * the base layout, and its height budget loses two content paddings.
 */
package app.dalvarel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.shared.activity.orders.OrderQuantityParamItem;
import atws.shared.ui.component.BaseEditor;
import atws.shared.ui.component.ClientHandler;
import atws.shared.ui.component.ContactUsService;
import atws.shared.ui.component.QuantityEditor;
import atws.shared.ui.component.SliderColorState;
import atws.shared.ui.component.TableLayoutRegistry;

import app.resources2.ResourceStrings;
import resources.DrawableIds;
import resources.LayoutIds;
import resources.ViewIds;

import text.StringUtils;

public class OrderPriceDialog extends WheelDialogBase {

    public final OrderQuantityParamItem  m_order;
    public       BaseEditor              m_editor;

    public OrderPriceDialog( final Activity ctx, final Intent launchIntent,
            final DalvaRelDialog.ValueSetListener listener, final ViewGroup control,
            final OrderQuantityParamItem order, final View ownerView ) {
        super( ctx, launchIntent, listener, control, ownerView);
        ( (TableLayoutRegistry)getControl() ).setQuantityText( order.getQuantityText() );
        final String value = StringUtils.nullToEmpty( order.getValueText() ).trim();
        // m_editor is assigned by createEditor while the control is built, which happens before
        // this constructor body runs.
        if( m_editor != null )  m_editor.setText( value );
        m_order = order;
        final View.OnClickListener listener1 = new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    final Double value = OrderPriceDialog.this.m_order.parseValue( ( (TextView)v ).getText().toString() );
                    // The click reports the parsed label value without going through confirm, so
                    // no pending input is committed first.
                    listener.onValueSet( OrderPriceDialog.this, value == null ? null : value.doubleValue() );
                }
            };

        final ClientHandler control1 = getControl();
        final View zeroTxt = control1.findView( ViewIds.zero_value );
        zeroTxt.setOnClickListener( listener1 );
        final View nullTxt = control1.findView( ViewIds.null_value );
        nullTxt.setOnClickListener( listener1 );

        // The label matching the current value gets the selected background; a value matching
        // neither label is left unmarked.
        if( StringUtils.isEqual( value, OrderQuantityParamItem.ZERO_VALUE_TEXT ) )     zeroTxt.setBackgroundDrawable( ResourceStrings.drawable( DrawableIds.selected_value_bg ) );
        else if( StringUtils.isEqual( value, OrderQuantityParamItem.NULL_VALUE_TEXT ) )nullTxt.setBackgroundDrawable( ResourceStrings.drawable( DrawableIds.selected_value_bg ) );
    }

    @Override
    public ViewGroup createContentView( final Context context ) {
        return (ViewGroup)LayoutInflater.from( context ).inflate( LayoutIds.order_price_wheel_dialog, null );
    }

    @Override
    public void populate( final ViewGroup contentLayout ) {
        setWheel( new TableLayoutRegistry( contentLayout, 1.0d ) {

            @Override
            public double parseInput( final CharSequence cs, final double defVal ) {
                // Empty input falls back to defVal; other text goes through the order's
                // parseValue.
                final Double val = StringUtils.isNotEmpty( cs.toString() ) ? OrderPriceDialog.this.m_order
                        .parseValue( cs.toString() ).doubleValue() : defVal;
                return val != null? val.doubleValue() : Double.MAX_VALUE;
            }

            @Override
            public QuantityEditor createEditor() {
                final QuantityEditor e = super.createEditor();
                OrderPriceDialog.this.m_editor = (BaseEditor)e;
                return e;
            }

            @Override
            public ContactUsService[] createColumns( final SliderColorState rec ) {
                final ContactUsService[] columns = new ContactUsService[]{

                    new ContactUsService( rec ) {
                        @Override
                        public int getWidth() {
                            // The single column is never narrower than the trimmed lengths of the
                            // null and zero labels.
                            return Math.max( Math.max( super.getWidth(), OrderQuantityParamItem.NULL_VALUE_TEXT.trim().length() ),
                                    OrderQuantityParamItem.ZERO_VALUE_TEXT.trim().length() );
                        }
                    }
                };

                addColumns( rec.getRows(), columns );

                return columns;
            }

            @Override
            public void setModel( final SliderColorState model ) {
                // Takes two rows off the count that applyIntent computed, before the model reaches
                // the base control.
                model.setRows( model.getRows() - 2 );
                model.setStep( model.getStep() );
                super.setModel( model );
            }
        } );
    }

    @Override
    public int getAvailableHeight( final Intent intent ) {
        // Example: height 1920 and padding 109 leave 1702, so applyIntent computes 14 rows and
        // setModel leaves 12.
        return super.getAvailableHeight( intent ) - getContentPadding() * 2;
    }
}
