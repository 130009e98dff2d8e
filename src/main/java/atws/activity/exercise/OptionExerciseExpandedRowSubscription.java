/*
 * Gives the option exercise list an expanded-row subscription. Its column subscriber asks for the
 * option-expiration layout fields plus the two expanded-row fields.
 */
package atws.activity.exercise;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.ui.table.TableLayoutRegistry;

import java.util.Collection;

import app.marketdata.IntFlags;
import app.marketdata.MarketDataField;

import utils.Logger2;

public class OptionExerciseExpandedRowSubscription extends ExpandedRowSubscription {

    public OptionExerciseExpandedRowSubscription(BaseSubscription keyProvider) {
        super(keyProvider);
    }

    @Override
    public ExpandedRowColumns createColumnsSubscriber() {
        return new ExpandedRowBuilder();
    }

    @Override
    public String getLogName() {
        return "OptionExerciseExpandedRowSubscription";
    }

    public class ExpandedRowBuilder extends ExpandedRowColumns {

        @Override
        public IntFlags getColumns() {
            // The shared columns set is filled only while Logger2.isEmpty reports it has no
            // values. Later calls return the same set without adding the layout fields and the two
            // expanded-row fields again.
            if (Logger2.isEmpty(columns.getValues())) {
                Collection<MarketDataField> fields = TableLayoutRegistry.getOptionExpirationLayout().getFields();
                columns.addAll(fields);
                columns.add(MarketDataField.EXPANDED_ROW_FIELD);
                columns.add(MarketDataField.EXPANDED_ROW_EXTRA_FIELD);
            }
            return columns;
        }
    }

}
