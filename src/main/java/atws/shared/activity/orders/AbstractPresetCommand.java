/*
 * Base for preset requests; every subclass is a BaseRequest built with the code "ap".
 */
package atws.shared.activity.orders;

import messages.BaseRequest;

public abstract class AbstractPresetCommand extends BaseRequest {

    public AbstractPresetCommand() {
        super("ap");
    }
}
