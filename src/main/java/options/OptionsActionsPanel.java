/*
 * Drives the options action buttons: each bind method shows or hides one button and attaches a
 * click handler that forwards to the listener. Visibility changes go through bindButtonIfChanged,
 * which also recomputes whether the actions and exercise rows are shown, based on the buttons
 * inside them. Every bind also registers a one-shot layout listener. After the container's next
 * layout, that listener shrinks the watchlist label to a plus sign when it no longer fits beside
 * the width reference view.
 */
package options;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.shared.persistent.AppSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.util.BaseUIUtil;

import app.resources2.ResourceStrings;

import control.ConnectionController;

import resources.StringIds;
import resources.ViewIds;

/**
 * Manages the action buttons and rows of the options panel
 */
public class OptionsActionsPanel {
  public final ViewGroup container;

  /**
   * Not final; bound handlers read this field at click time, so replacing it redirects clicks that
   * are already wired.
   */
  public OptionsActionListener listener;

  public final TextView chainButton;
  public final TextView webChainButton;
  public final TextView chainCompactButton;
  public final View chainRow;
  public final View compactChainRow;

  public final TextView spreadButton;
  public final View alraFenRow;
  public final TextView alraFenButton;
  public final View exerciseButton;
  public final View actionsRow;
  public final View exerciseRow;
  public final TextView watchlistButton;

  /**
   * Largest watchlist label width seen so far. It never decreases, so the full label returns only
   * when the available width reaches that maximum.
   */
  public int maxLabelWidth = 0;
  public final View widthReference;

  /**
   * Creates panel using specified view
   * @param container
   *  view for panel
   */
  public OptionsActionsPanel(ViewGroup container, OptionsActionListener listener) {
    this.container = container;
    chainButton = (TextView) container.findViewById(ViewIds.options_chain_button);
    chainCompactButton = (TextView) container.findViewById(ViewIds.compact_chain_button);
    webChainButton = (TextView) container.findViewById(ViewIds.web_chain_button);
    chainRow = container.findViewById(ViewIds.options_chain_row);
    compactChainRow = container.findViewById(ViewIds.compact_chain_row);
    spreadButton = (TextView) container.findViewById(ViewIds.spread_button);

    alraFenRow = container.findViewById(ViewIds.book_trader_row);
    alraFenButton = (TextView) container.findViewById(ViewIds.book_trader_button);
    
    exerciseButton = container.findViewById(ViewIds.exercise_button);
    actionsRow = container.findViewById(ViewIds.actions_row);
    exerciseRow = container.findViewById(ViewIds.exercise_row);

    watchlistButton = (TextView)container.findViewById(ViewIds.watchlist_button);
    UserPersistentStorage.getInstance();

    widthReference = container.findViewById(ViewIds.width_reference);

    this.listener = listener;
  }
  
  public final void onAlraFenClicked(View ignore) {
    listener.openAlraFen();
  }

  public void bindWatchlist() {

    // Always shown and rebound on every call, unlike the other buttons, which change only when
    // their state changes.
    bindButton(watchlistButton, new View.OnClickListener() {
      @Override public void onClick(View v) {
        listener.addTickerToWatchlist();
      }
    }, true);
  }

  public void bindAlraFen(boolean enabled) {
    bindButtonIfChanged(alraFenButton, this::onAlraFenClicked, enabled);
  }

  public void bindExercise(boolean enabled) {
    bindButtonIfChanged(exerciseButton, new View.OnClickListener() {
      @Override public void onClick(View v) {
        listener.exerciseOption();
      }
    }, enabled);
  }

  public void bindSpread(boolean enabled) {
    bindButtonIfChanged(spreadButton, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.openCalteLorScreen();
      }
    }, enabled);
  }

  public void bindOptionsChain(boolean enabled) {
    // The chain row follows enabled directly; the branch below picks which chain buttons inside it
    // are shown, depending on the legacy option chains setting.
    chainRow.setVisibility(enabled ? View.VISIBLE : View.GONE);

    if (AppSettings.instance.isShowLegacyOptionChains()){

      bindButtonIfChanged(chainButton, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          listener.openOptionsChainScreen();
        }
      }, enabled);

      webChainButton.setVisibility(View.GONE);
      // The compact chain button appears only when chains are enabled and the subscription manager
      // allows compact chains. It opens the web app chain, and its listener is set on every call.
      if (enabled && ConnectionController.getInstance().getSubscriptionManager().isCompactChainAllowed()){

        chainCompactButton.setVisibility(View.VISIBLE);
        compactChainRow.setVisibility(View.VISIBLE);
        chainCompactButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            listener.openWebAppOptionsChainScreen();
          }
        });

      }else{
        chainCompactButton.setVisibility(View.GONE);
        compactChainRow.setVisibility(View.GONE);
      }

    }else{

      // Without legacy chains only the web chain button can be shown; the legacy and compact ones
      // are hidden.
      bindButtonIfChanged(webChainButton, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          listener.openWebAppOptionsChainScreen();
        }
      }, enabled);
      compactChainRow.setVisibility(View.GONE);
      chainButton.setVisibility(View.GONE);
      chainCompactButton.setVisibility(View.GONE);

    }
  }

  public final void bindButton(View button, View.OnClickListener clickListener, boolean enabled) {
    if (button != null) {
      BaseUIUtil.setVisible(button, enabled);
      button.setOnClickListener(clickListener);

      // The listener removes itself after its first call, so each bind leads to one watchlist
      // label update on the container's next layout.
      container.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
          runLayoutUpdate(OptionsActionsPanel.this);
          container.removeOnLayoutChangeListener(this);
        }
      });
    }
  }

  public final void bindButtonIfChanged(View button, View.OnClickListener clickListener, boolean enabled) {
    // XOR as an inequality test: the button is rebound only when its visible state differs from
    // enabled. Example: visible with enabled true gives true^true, which is false, so nothing
    // changes. GONE with enabled true gives true, so the button is shown with the new listener and
    // the rows are recomputed. INVISIBLE counts as not visible.
    if (button.getVisibility() == View.VISIBLE ^ enabled) {
      bindButton(button, clickListener, enabled);
      updateRowVisibility();
    }
  }

  public final void updateWatchlistLabel() {
    int containerWidth = container.getWidth();
    int labelWidth = watchlistButton.getWidth();

    maxLabelWidth = Math.max(maxLabelWidth, labelWidth);

    // Example: a 400 px container and a 250 px reference leave 150 available. With a maximum label
    // width of 180, the label becomes a padded plus sign.
    int availableWidth = containerWidth - widthReference.getWidth();
    if (availableWidth < maxLabelWidth) {
      watchlistButton.setText("  +  ");
    } else {
      watchlistButton.setText(ResourceStrings.getString(StringIds.add_to_watchlist));
    }

    watchlistButton.requestLayout();
  }

  public final void updateRowVisibility() {
    // The actions row needs the alraFen button plus at least one of chain, spread or web chain.
    // The exercise row needs the exercise button plus at least one of those four.
    if (alraFenButton.getVisibility() == View.VISIBLE && (chainButton.getVisibility() == View.VISIBLE || spreadButton.getVisibility() == View.VISIBLE || webChainButton.getVisibility() == View.VISIBLE)) {
      actionsRow.setVisibility(View.VISIBLE);
    } else {
      actionsRow.setVisibility(View.GONE);
    }

    if ((chainButton.getVisibility() == View.VISIBLE || spreadButton.getVisibility() == View.VISIBLE || webChainButton.getVisibility() == View.VISIBLE || alraFenButton.getVisibility() == View.VISIBLE) && exerciseButton.getVisibility() == View.VISIBLE) {
      exerciseRow.setVisibility(View.VISIBLE);
    } else {
      exerciseRow.setVisibility(View.GONE);
    }
  }

  /**
   * Static entry used by the one-shot layout listener; it only updates the watchlist label.
   */
  public static void runLayoutUpdate(final OptionsActionsPanel panel) {
    panel.updateWatchlistLabel();
  }

}
