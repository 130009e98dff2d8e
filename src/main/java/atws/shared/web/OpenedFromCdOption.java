/*
 * Web app option flag "opened_from_cd", kept as one shared instance.
 */
package atws.shared.web;

public class OpenedFromCdOption extends WebAppOption {
    public OpenedFromCdOption(String str) {
        super(str);
    }

    public static final OpenedFromCdOption openedFromCd = new OpenedFromCdOption("opened_from_cd");

}
