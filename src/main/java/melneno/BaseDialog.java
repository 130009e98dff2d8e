package melneno;

/** A web-driven request for one of the explore lists (dialects), named by its code. */
public class BaseDialog extends WebDrivenRequest {
    public BaseDialog(String dialect) {
        super(dialect);
    }
}
