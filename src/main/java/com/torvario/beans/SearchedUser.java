/*
 * Pairs a BaasBox user with whether it is being followed; the flag can be changed through
 * setFollowing while the user reference stays fixed.
 */
package com.torvario.beans;

import com.baasbox.android.BaasUser;

public class SearchedUser {
    BaasUser user;
    boolean following;

    public SearchedUser(BaasUser user, boolean following) {
        this.user = user;
        this.following = following;
    }

    public BaasUser getUser() {
        return user;
    }

    public boolean following() {
        return following;
    }

    public void setFollowing(boolean val) {
        following = val;
    }
}
