package atws.shared.ui.tooltip;

import android.content.Context;
import android.view.View;

import atws.app.R;

import app.resources2.ResourceStrings;

/**
 * Builds the tooltip of a given type, or none when the type should not be shown (an introduction
 * seen before).
 */
public class TooltipFactory {

    private static TooltipFactory s_instance;

    /**
     * Sets up the factory once the platform starts.
     */
    public static synchronized void init() {
        if (s_instance == null) {
            s_instance = new TooltipFactory();
        }
    }

    public static synchronized TooltipFactory getInstance() {
        init();
        return s_instance;
    }

    public static TooltipFactory instance() {
        return getInstance();
    }

    /**
     * The tooltip of the type with the given gravity, or null when it is not to be shown.
     */
    public Tooltip create(Context context, TooltipType type, int gravity) {
        if (context == null || type == null || !type.shouldBeShown()) {
            return null;
        }
        String title = type.titleId() != 0 ? ResourceStrings.getString(type.titleId()) : "";
        String text = type.textId() != 0 ? ResourceStrings.getString(type.textId()) : null;
        TextTooltip tooltip = new TextTooltip(context, title, text, gravity, TextTooltip.HighlightMode.RECTANGULAR, type, type == TooltipType.ACCOUNT_MENU_INTRODUCTION);
        if (type == TooltipType.ACCOUNT_MENU_INTRODUCTION) {
            View action = tooltip.contentView().findViewById(R.id.btnTooltipAction);
            if (action != null) {
                action.setVisibility(View.VISIBLE);
            }
        }
        return tooltip;
    }

    public Tooltip createTooltip(Context context, TooltipType type, int gravity) {
        return create(context, type, gravity);
    }
}
