package atws.activity.contractdetails2;

import app.marketdata.IntFlags;

/**
 * A section that names the record fields it shows, so that the section host
 * (ContractDetailsSectionHost) subscribes its record for them while the section is active.
 */
public interface RecordFieldsSection {

    IntFlags getFieldIds();

    boolean isSectionActive();
}
