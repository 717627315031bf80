/*
 * Keeps the last badge list, token count and pending count from ApiClient.getBadges, passes each
 * successful result to the Callback, and replays that cached result on refresh or when the
 * expanded flag is toggled.
 */
package com.elmetor.seekertapper;

import android.content.Context;

import org.json.JSONArray;

/**
 * Owns badge fetch and collapse state for the profile dialog.
 */
public class ProfileBadgeController {

    public interface Callback {
        void onBadgesReady(JSONArray badges, int tokens, int pending);

        void onBadgesError();
    }

    private final Context mCtx;
    private final Callback mCb;

    // Visual state
    private JSONArray mLastBadges = null;
    private int mLastTokens = 0;
    private int mLastPending = 0;
    private boolean mExpanded = false;

    public ProfileBadgeController(Context ctx, Callback cb) {
        // Keeping the application context instead of the one passed in avoids holding on to a
        // shorter-lived context such as an activity.
        this.mCtx = ctx.getApplicationContext();
        this.mCb = cb;
    }

    public void loadPrefs() {
    }

    public void savePrefs() {
    }

    public void register() {
    }

    public void unregister() {
    }

    public void refresh() {
        // Only onSuccess fills the cache, so before the first successful fetch this does nothing.
        if (mLastBadges != null) {
            mCb.onBadgesReady(mLastBadges, mLastTokens, mLastPending);
        }
    }

    public void fetch(String uuid) {
        new ApiClient().getBadges(uuid, new ApiClient.GetBadgesCallback() {
            @Override
            public void onSuccess(JSONArray badges, int tokens, int pending) {
                mLastBadges = badges;
                mLastTokens = tokens;
                mLastPending = pending;
                mCb.onBadgesReady(badges, tokens, pending);
            }

            @Override
            public void onError(String error) {
                // An error leaves the earlier cached result in place, so a later refresh still
                // replays it.
                mCb.onBadgesError();
            }
        });
    }

    public void toggleExpanded() {
        mExpanded = !mExpanded;
        // The cached badges are sent again so the dialog can redraw for the new collapse state.
        refresh();
    }

    public boolean isExpanded() {
        return mExpanded;
    }

}
