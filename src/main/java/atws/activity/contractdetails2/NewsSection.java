/*
 * Contract details news section shown as a REST web app section. newSubscription makes the section
 * use NewsSectionSubscription. Its createUrlLogic returns a SectionUrlLogic subclass that marks
 * the URL logic as contract details scoped and returns the section key "CD". The subscription
 * passes itself in as the URL logic callback.
 */
package atws.activity.contractdetails2;

import android.view.ViewGroup;

import atws.activity.melneno.restapiwebapp.RestWebAppSectionSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppSectionView;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;

import atws.shared.persistent.AppSettings;
import atws.shared.web.WebAppParams;

import app.contracts.SymbolInfo;

import control.Record;

public class NewsSection extends RestWebAppSectionView
{
  public NewsSection(AppSettings appSettings, ViewGroup container, ContractDetailsHost csi, SymbolInfo symbolInfo, int glifResId)
  {
    super(appSettings, container, csi, symbolInfo, glifResId);
  }

  @Override
  public NewsSectionSubscription newSubscription(AppSettings key, boolean scrollTable, Record recordToScroll)
  {
    // A new subscription is created on each call from the given key, scroll flag and record to
    // scroll to.
    return new NewsSectionSubscription(key, scrollTable, recordToScroll);
  }

  public static class NewsSectionSubscription extends RestWebAppSectionSubscription
  {
    public NewsSectionSubscription(AppSettings key, boolean scrollTable, Record recordToScroll)
    {
      super(key, scrollTable, recordToScroll);
    }

    @Override
    public SectionUrlLogic createUrlLogic(WebAppParams params)
    {
      // The subscription itself is passed as the UrlLogicCallback, so URL logic events come back
      // to this subscription.
      return new ContractDetailsNewsSubscription(params, this);
    }

    public class ContractDetailsNewsSubscription extends SectionUrlLogic
    {
      public ContractDetailsNewsSubscription(WebAppParams params, RestWebAppUrlLogic.UrlLogicCallback callback)
      {
        super(params, callback);
      }

      @Override
      public boolean isContractDetailsScope()
      {
        return true;
      }

      @Override
      public String getSectionKey()
      {
        // Fixed key identifying the contract details scope to the URL logic.
        return "CD";
      }
    }

    @Override
    public String loggerName()
    {
      // Fixed logger name used for this subscription's log output.
      return "NewsWebAppSectionSubscription";
    }

  }

}
