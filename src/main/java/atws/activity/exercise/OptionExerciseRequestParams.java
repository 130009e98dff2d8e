/*
 * Portfolio table logic for the option exercise request. It fixes the requested fields to the
 * option-expiration layout and adds an OE filter flag after the Z flag in the status flags. The
 * constructor passes false as the fifth base argument and forwards the rest unchanged.
 */
package atws.activity.exercise;

import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.table.TableLayoutRegistry;

import com.connection.fix.FixUtils;

import control.AllowedFeatures;

import java.util.Collection;

import ui.portfolio.table.PortfolioTableLogic;

import uportfolio.PortfolioFilter;
import uportfolio.UPortfolioType;

import utils.Logger2;

public class OptionExerciseRequestParams extends PortfolioTableLogic {

    public OptionExerciseRequestParams(
            OptionExerciseTableModel optionExerciseTableModel,
            UPortfolioType portfolioType,
            PortfolioFilter filter,
            boolean account,
            int column,
            int direction,
            Integer floatingIdx,
            Integer floatingStart
    ) {
        super(optionExerciseTableModel, portfolioType, filter, account, false, column, direction, floatingIdx, floatingStart);
    }

    @Override
    public Boolean getShowAll() {
        return null;
    }

    @Override
    public Collection getRows() {
        return TableLayoutRegistry.getOptionExpirationLayout().getFields();
    }

    @Override
    public void appendStatusFlags(StringBuilder b) {
        // The Z flag goes first. A separator is added only when the builder already holds text, so
        // the OE flag never leads with a separator.
        appendZFlag(b);

        if (b.length() > 0) {
            b.append(FixUtils.SEPARATOR);
        }

        // Impact builds always request OE=ALL, whatever filter is stored.
        if (AllowedFeatures.isImpactBuild()) {
            b.append("OE=ALL");
        } else {
            PersistentStorage userPersistentStorage = UserPersistentStorage.getInstance();

            if (userPersistentStorage != null) {
                String filterStringFromOrdinal = "OE=ALL";

                // The stored filter id picks the flag. LONG_AND_SHORT keeps OE=ALL and
                // UPCOMING_EXP_AND_DIV sends OE=EX_DIV. EXP_IN_DAYS sends OE=EXP_DAYS, then a
                // separator, then DAYS with the stored count, for example DAYS=30 for 30 days.
                // Every other filter sends OE=GROUP_BY_STRAT.
                OptionFilter f = OptionFilter.Companion.fromIdOrDefault(userPersistentStorage.optionExerciseSelectedFilterId());

                switch (f) {
                    case LONG_AND_SHORT:
                        // long and short positions are requested with OE=ALL
                        break;
                    case UPCOMING_EXP_AND_DIV:
                        filterStringFromOrdinal = "OE=EX_DIV";
                        break;
                    case EXP_IN_DAYS:
                        filterStringFromOrdinal = "OE=EXP_DAYS" + FixUtils.SEPARATOR + "DAYS=" + userPersistentStorage.optionExerciseExpiringInDays();
                        break;
                    default:
                        filterStringFromOrdinal = "OE=GROUP_BY_STRAT";
                        break;
                }
                b.append(filterStringFromOrdinal);
            } else {
                Logger2.warning(PersistentStorage.class.getName() + " was null inside " + OptionExerciseRequestParams.class.getName());
            }
        }
    }
}
