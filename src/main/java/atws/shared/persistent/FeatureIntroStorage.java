/*
 * Persists the state of every FeatureIntro value and chooses which intro to show next. serialize
 * and decode move each intro's MessageHolder encoding in and out of one string joined by a doubled
 * separator, matching entries to enum values by the name in field 1. getTopFeatureIntro2 first
 * runs checkUpgrade2, which applies the recorded upgrade state once, then returns the
 * highest-priority pending intro that can be shown, subject to a 24-hour gap between intros.
 */
package atws.shared.persistent;

import atws.shared.app.BaseTwsPlatform;
import encoding.Encodable;
import encoding.MessageHolder;
import encoding.PersistentItem;
import app.navigation.NavigationHub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import text.DelimitedTokenizer;
import text.StringUtils;
import utils.Logger2;

public class FeatureIntroStorage implements PersistentItem, Encodable {
   public static FeatureIntroStorage instance;
   public static final String separator;

   public static FeatureIntro findByName(String name) {
      for (FeatureIntro featureIntro : FeatureIntro.values()) {
         if (featureIntro.name().equals(name)) {
            return featureIntro;
         }
      }
      return null;
   }

   public static FeatureIntroStorage getInstance() {
      if (instance == null) {
         instance = new FeatureIntroStorage();
      }
      return instance;
   }

   public static boolean hasRecentIntro() {
      for (final FeatureIntro featureIntro : FeatureIntro.values()) {
         if (featureIntro.wasShownLessThan24hAgo()) {
            return true;
         }
      }
      return false;
   }

   @Override
   public String serialize() {
      StringBuilder stringBuilder = new StringBuilder();
      for (FeatureIntro featureIntro : FeatureIntro.values()) {
         String serialized = featureIntro.encode();
         // The separator goes only between entries, so the text has no leading or trailing
         // separator.
         if (stringBuilder.length() != 0) {
            stringBuilder.append(separator);
         }
         stringBuilder.append(serialized);
      }
      return stringBuilder.toString();
   }

   public void checkUpgrade2() {
      //Use the last upgrade state to tell a new user from an upgraded one
      final String upgradeState = AppConfig.instance.getLastUpgradeState();
      Logger2.log("checkUpgrade() lastUpgradeState=" + upgradeState);
      // An empty upgrade state means there is nothing to apply, so the method does nothing until a
      // new state is recorded.
      if (StringUtils.isNotEmpty(upgradeState)) {
         boolean hasUpdates = false;
         for (FeatureIntro featureIntro : FeatureIntro.values()) {
            Logger2.log(" featureIntro=" + featureIntro);
            // For a new user every intro is settled: showable ones are marked shown and given
            // new-user defaults, so they do not pop up, and the rest wait as to-be-shown.
            if (upgradeState.equals(BaseTwsPlatform.UpgradeState.NEW_USER.codeName())) {
               if (featureIntro.canBeShown()) {
                  Logger2.log(featureIntro.name() + " set as SHOWN, applyDefaults");
                  featureIntro.state(FeatureIntro.State.STATE_SHOWN);
                  featureIntro.applyDefaultsForNewUser();
               } else {
                  featureIntro.state(FeatureIntro.State.STATE_TO_BE_SHOWN);
               }
               hasUpdates = true;
            } else if (upgradeState.equals(BaseTwsPlatform.UpgradeState.UPGRADE.codeName())) {
               // On upgrade only intros still in the initial state become pending; intros already
               // shown or pending keep their state.
               if (featureIntro.state() == FeatureIntro.State.STATE_INITIAL) {
                  Logger2.log(featureIntro.name() + " set as TO_BE_SHOWN");
                  featureIntro.state(FeatureIntro.State.STATE_TO_BE_SHOWN);
                  featureIntro.applyDefaultsForUpgradeUser();
                  hasUpdates = true;
               }
            }
         }
         if (hasUpdates) {
            SharedPersistentStorage.getInstance().save();
         }

         // Cleared whether or not anything changed, including for unrecognised states, so a given
         // upgrade state is applied at most once.
         AppConfig.instance.setLastUpgradeState(null);
      }
   }

   @Override
   public void decode(String value) {
      DelimitedTokenizer tokenizer = new DelimitedTokenizer(value, separator);
      while (tokenizer.hasMoreTokens()) {
         String item = tokenizer.nextToken();
         MessageHolder message = new MessageHolder(item);
         String name = message.getString(1);
         // Entries naming no current FeatureIntro are skipped, and intros absent from the text
         // keep their current state.
         FeatureIntro featureIntro = findByName(name);
         if (featureIntro != null) {
            featureIntro.init(message);
         }
      }
   }

   public FeatureIntro getTopFeatureIntro2() {
      if (NavigationHub.getLoginIntents().isDemo()) {
          Logger2.log(" not allowed to display FeatureIntro for Demo or Free");
         return null;
      }
      // Runs before candidates are collected, so states set by a pending upgrade are taken into
      // account.
      checkUpgrade2();

       Logger2.log("getTopFeatureIntro()");
      List featureIntroList = new ArrayList(FeatureIntro.values().length);
      for (FeatureIntro featureIntro : FeatureIntro.values()) {
          Logger2.log(" featureIntro=" + featureIntro + ", canBeShown=" + featureIntro.canBeShown());
         if (featureIntro.state() == FeatureIntro.State.STATE_TO_BE_SHOWN && featureIntro.canBeShown()) {
            featureIntroList.add(featureIntro);
         }
      }

      Collections.sort(featureIntroList, new Comparator() {
         public int compareByPriority(FeatureIntro featureIntro, FeatureIntro featureIntro2) {
            // Descending priority: for priorities 2 and 7, compare(2, 7) returns 7 - 2 = 5, so the
            // intro with priority 7 sorts first.
            return featureIntro2.priority() - featureIntro.priority();
         }

         @Override
         public int compare(Object obj, Object obj2) {
            return compareByPriority((FeatureIntro) obj, (FeatureIntro) obj2);
         }
      });
       Logger2.log("getTopFeatureIntro() sorted=" + featureIntroList);
      if (!featureIntroList.isEmpty()) {
         FeatureIntro featureIntro = (FeatureIntro) featureIntroList.get(0);
         // The top intro is returned if it is exempt from the 24-hour wait or no intro was shown
         // in the last 24 hours; otherwise the result is null and lower-priority candidates are
         // not tried.
         if (!featureIntro.need24HourWait() || !hasRecentIntro()) {
            return featureIntro;
         }
          Logger2.log(" not allowed to display multiple FeatureIntro dialogs in 24 h");
      }
      return null;
   }

   static {
      String str = MessageHolder.SEPARATOR;
      separator = str + str;
   }
}
