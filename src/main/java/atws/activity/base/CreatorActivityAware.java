package atws.activity.base;

import android.app.Activity;

public interface CreatorActivityAware {
    
    /**
     * Should return true if creator activity is required.
     */
    public boolean requireCreatorActivity();
    
    /**
     * Supplies the creator activity to the object.
     */
    public void creatorActivity(Activity creatorActivity);

}
