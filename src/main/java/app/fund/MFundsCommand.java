/*
 * Defines the mutual-funds contract-details web-app command. It points the base section at
 * mfunds.html, tags itself with the MFUNDS command type, and supplies an MFundsRequest built from
 * the section's web-app URL.
 */
package app.fund;

import app.webapp3.ContractDetailsWebAppSection;

import atws.shared.persistent.AppSettings;

import melneno.CustomDataFiller;
import melneno.WebDrivenCommand;

public class MFundsCommand extends ContractDetailsWebAppSection {
    public MFundsCommand() {
        super(AppSettings.instance.webAppSettings());
    }

    @Override public String getHtmlFileName() {
        return "mfunds.html";
    }

    @Override public CustomDataFiller createCustomDataFiller() {
        // Each call builds a new request from the current web-app URL.
        return new MFundsRequest(getWebAppUrl());
    }

    @Override public WebDrivenCommand.Type getCommandType() {
        return WebDrivenCommand.Type.MFUNDS;
    }
}
