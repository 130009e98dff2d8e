/*
 * Hosts a single QuotesFragment and exposes it to the quotes page interfaces: the adapter,
 * subscription, page tracker, config items and search all delegate to the fragment. The activity
 * helper gets an import-dialog check that asks the fragment. Activity results reach the fragment
 * only when they pass several checks. The toolbar button acts as a menu or as back, depending on
 * whether the activity was opened as navigation root, and the title is taken from the fragment on
 * every resume.
 */
package atws.activity.quotes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import atws.activity.base.ActivityCollapser;
import atws.activity.base.BaseActivityHelper;
import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.base.DescriptionHost;
import atws.activity.base.ImportAwareActivityHelper;
import atws.activity.base.NavigationRootHost;
import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.util.BaseUIUtil;

import control.ConnectionController;

import java.util.List;

import utils.Logger2;

import app.quotes.QuotesAdapterHost;
import app.quotes.QuotesPageController;
import app.quotes.QuotesPageHost;
import app.quotes.QuotesPageTracker;

import app.root.RootActivity;

/**
 * Quotes Activity
 */
public class QuotesActivity extends BaseSingleFragmentActivity<BaseRegularQuotesFragment> implements DescriptionHost, QuotesPageHost, NavigationRootHost {

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_privacy_3dot;
    }

    @Override
    public BaseActivityHelper createBaseActivityLogic( BaseActivityHelper.ActivityCallbacks callbacks ) {
        return new ImportAwareActivityHelper( callbacks ) {
            @Override
            public boolean checkImportDialog() {
                // The helper's import check is answered by the fragment, which reports whether it
                // showed an import dialog.
                return QuotesActivity.this.fragment().displayImportDialogIfNeeded();
            }
        };
    }

    @Override
    public BaseRegularQuotesFragment createFragment() {
        BaseRegularQuotesFragment f = new QuotesFragment();
        // Whatever extras started the activity become the fragment's arguments.
        f.setArguments( getIntent().getExtras() );
        return f;
    }

    @Override
    public void onActivityResultGuarded( int requestCode, int resultCode, Intent data ) {
        if( ConnectionController.isExtLogEnabled() ) {
            Logger2.info( "QuotesActivity.onActivityResult() requestCode=" + requestCode + "; resultCode=" + resultCode + "; data=" + data );
        }
        // upper 16 bits of the request code are zero only for requests started by the activity itself
        boolean resultCameFromActivity = ( requestCode >> 16 ) == 0;
        // Example: request code 0x10005 shifted right by 16 gives 1, so it is not forwarded, while
        // 5 gives 0. A result also needs non-null data and RESULT_OK, and no collapse may be in
        // progress.
        if( data != null && resultCode == Activity.RESULT_OK && resultCameFromActivity && !ActivityCollapser.getInstance().isCollapsing() ) {
            fragment().setActivityResult( requestCode, resultCode, data );
        }
        // The parent handler runs for every result, whether or not it was forwarded to the
        // fragment.
        super.onActivityResultGuarded( requestCode, resultCode, data );
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        return fragment().configItemsList();
    }

    @Override
    public void startSearch() {
        fragment().startSearch( this );
    }

    @Override
    public RootActivity description() {
        return new RootActivity( QuotesActivity.class );
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public QuotesAdapterHost getIQuotesAdapter() {
        return fragment().getIQuotesAdapter();
    }

    @Override
    public QuotesPageController quotesSubscription() {
        return fragment().quotesSubscription();
    }

    @Override
    public QuotesPageTracker pageTracker() {
        return fragment().pageTracker();
    }

    @Override
    public boolean supportsTooltips() {
        return true;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean supportsWideScreen() {
        return true;
    }

    @Override
    public void onNoPaperAccountDisclaimerDialogNeeded( BaseActivityHelper alh ) {
        Logger2.debug( "onNoPaperAccountDisclaimerDialogNeeded()" );
        // When the fragment shows its import dialog, the parent's disclaimer handling is skipped.
        if( !fragment().displayImportDialogIfNeeded() ) {
            super.onNoPaperAccountDisclaimerDialogNeeded( alh );
        }
    }

    @Override
    public void onCreateGuarded( Bundle savedInstanceState ) {
        super.onCreateGuarded( savedInstanceState );
        // Back navigation on the toolbar is set after the parent has created it, based on whether
        // this is the navigation root.
        BaseUIUtil.setBackNavigation( getTwsToolbar(), isNavigationRoot() );
    }

    @Override
    public void onNavMenuClick( View view ) {
        // As navigation root the button opens the menu; otherwise it behaves like the back button.
        if( isNavigationRoot() ) {
            super.onNavMenuClick( view );
        } else {
            onBackPressed();
        }
    }

    @Override
    public boolean isNavigationRoot() {
        return openInRoot();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // The title is set after the parent's resume, from the fragment's current title.
        setTitle( fragment().getTitle() );
    }
}
