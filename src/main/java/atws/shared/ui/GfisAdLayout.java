/*
 * A frame that holds one inflated advertisement layout and becomes clickable once a link list
 * arrives. buildLayout, run from the constructor, hides the view unless the subscription manager
 * reports GFIS attribution enabled, inflates the impact or standard layout, starts loadGfis and
 * attaches the child through the superclass. loadGfis asks LinksCache for the "gfis" links; on
 * delivery it stores the list and posts to the handler, which sets a click listener that starts
 * login at the first link's resolved URL. Every public add and remove override throws, so the
 * inflated child stays the only child.
 */
package atws.shared.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import atws.shared.app.BaseClient;

import control.AllowedFeatures;
import control.ConnectionController;
import control.LinksCache;

import resources.LayoutIds;

import app.links.LinkItem;
import app.links.LinksCallback;

import java.util.List;
import java.util.Map;

import utils.Logger;

public class GfisAdLayout extends FrameLayout {

    /**
     * Created in buildLayout and bound to the looper of the thread that builds the layout; used to
     * move the click-listener setup off the links callback.
     */
    public Handler handler;
    /**
     * Raw list taken from the "gfis" entry of the delivered map; its first element is cast to
     * LinkItem when the view is clicked.
     */
    public List gfisHandler;

    public GfisAdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        buildLayout();
    }

    /**
     * Each add and remove override throws so callers cannot change the single inflated child;
     * buildLayout itself goes through super.addView.
     */
    @Override
    public void addView(View child) {
        throw new UnsupportedOperationException("addView not supported for GfisAdLayout");
    }

    @Override
    public void addView(View child, int index) {
        throw new UnsupportedOperationException("addView not supported for GfisAdLayout");
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        throw new UnsupportedOperationException("addView not supported for GfisAdLayout");
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        throw new UnsupportedOperationException("addView not supported for GfisAdLayout");
    }

    @Override
    public void addView(View child, int width, int height) {
        throw new UnsupportedOperationException("addView not supported for GfisAdLayout");
    }

    public final void buildLayout() {
        handler = new Handler();
        // This goes through the overridden setVisibility, which checks the same flag again.
        setVisibility(ConnectionController.getInstance().getSubscriptionManager().isGfisAttributionEnabled() ? View.VISIBLE : View.GONE);
        
        final View child = View.inflate(
                getContext(),
                AllowedFeatures.isImpactBuild() ? LayoutIds.impact_gfis_ad : LayoutIds.gfis_ad,
                null
        );
        final LayoutParams lp = generateDefaultLayoutParams();
        // The request starts before the child is attached; the click listener is set later through
        // the handler, not here.
        loadGfis();
        // Index -1 appends the child after any existing children.
        super.addView(child, -1, lp);
    }

    public final void loadGfis() {
        final GfisAdLayout layout = this;
        LinksCache.getInstance().requestLinks(
                "gfis", new LinksCallback() {
                    @Override
                    public void onError(String msg) {
                        Logger.error("Failed to get gfis");
                    }

                    @Override
                    public void deliver(Map params) {
                        // Stored on the callback's thread and read later inside the click handler.
                        gfisHandler = (List) params.get("gfis");
                        // Posting defers setOnClickListener to the handler's looper thread rather
                        // than the thread that delivered the links.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                layout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        BaseClient.getInstance().startLogin(((LinkItem) gfisHandler.get(0)).getResolvedUrl());
                                    }
                                });
                            }
                        });
                    }
                }
        );
    }

    @Override
    public void removeAllViews() {
        throw new UnsupportedOperationException("removeView not supported for GfisAdLayout");
    }

    @Override
    public void removeView(View view) {
        throw new UnsupportedOperationException("removeView not supported for GfisAdLayout");
    }

    @Override
    public void removeViewAt(int index) {
        throw new UnsupportedOperationException("removeView not supported for GfisAdLayout");
    }

    @Override
    public void removeViews(int start, int count) {
        throw new UnsupportedOperationException("removeView not supported for GfisAdLayout");
    }

    @Override
    public void setVisibility(int visibility) {
        // Only a request for VISIBLE is checked again, and it becomes GONE while GFIS attribution
        // is disabled; GONE and INVISIBLE pass through unchanged.
        if (visibility == View.VISIBLE) {
            ConnectionController connectionController = ConnectionController.getInstance();
            visibility = connectionController.getSubscriptionManager().isGfisAttributionEnabled() ? View.VISIBLE : View.GONE;
        }
        super.setVisibility(visibility);
    }
}
