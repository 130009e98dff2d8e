package atws.activity.contractdetails2;

import android.view.ViewGroup;

import atws.activity.melneno.restapiwebapp.RestWebAppSectionView;

import atws.shared.persistent.AppSettings;

import app.contracts.SymbolInfo;

/**
 * Contract details calendar section (the contract's events) shown as a REST web app, like the
 * other web app sections of the screen.
 */
public class CalendarSection extends RestWebAppSectionView
{
  public CalendarSection(AppSettings appSettings, ViewGroup container, ContractDetailsHost csi, SymbolInfo symbolInfo, int glifResId)
  {
    super(appSettings, container, csi, symbolInfo, glifResId);
  }
}
