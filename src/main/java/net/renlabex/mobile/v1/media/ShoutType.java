/*
 * Enumerates the shout lists the app shows. Each constant pairs the fragment class that displays a
 * list with the entity class its shouts are stored as. fromFragmentClass maps a fragment back to
 * its constant, and getShoutDao picks the DAO for the entity class through DB.imageInfoDao().
 * Constants that share an entity class share one DAO, such as HASHTAG and QUERY_SEARCH, or POPULAR
 * and ONBOARDING.
 */
package net.renlabex.mobile.v1.media;

import android.support.v4.app.Fragment;

import java.io.Serializable;

import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.dao.ShoutDao;
import net.renlabex.mobile.v1.db.dto.AbstractShout;
import net.renlabex.mobile.v1.db.dto.HashtagShout;
import net.renlabex.mobile.v1.db.dto.NewsFeedShout;
import net.renlabex.mobile.v1.db.dto.PopularShout;
import net.renlabex.mobile.v1.db.dto.PublicShout;
import net.renlabex.mobile.v1.db.dto.TrendingShout;
import net.renlabex.mobile.v1.db.dto.UserShout;
import net.renlabex.mobile.v1.shouts.HashtagShoutFragment;
import net.renlabex.mobile.v1.shouts.HashtagShoutsFragment;
import net.renlabex.mobile.v1.shouts.NewsFeedFragment;
import net.renlabex.mobile.v1.shouts.OnboardingUsersFragment;
import net.renlabex.mobile.v1.shouts.PopularShoutsFragment;
import net.renlabex.mobile.v1.shouts.PublicShoutsFragment;
import net.renlabex.mobile.v1.shouts.StandaloneShoutFragment;
import net.renlabex.mobile.v1.shouts.TrendingShoutsFragment;
import net.renlabex.mobile.v1.shouts.UserShoutsFragment;

/**
 * Description: tipo de shoutes.
 */
public enum ShoutType implements Serializable {
    HASHTAG(HashtagShoutFragment.class, HashtagShout.class),
    QUERY_SEARCH(HashtagShoutsFragment.class, HashtagShout.class),
    USER(UserShoutsFragment.class, UserShout.class),
    NEWSFEED(NewsFeedFragment.class, NewsFeedShout.class),
    POPULAR(PopularShoutsFragment.class, PopularShout.class),
    TRENDING(TrendingShoutsFragment.class, TrendingShout.class),
    PUBLIC(PublicShoutsFragment.class, PublicShout.class),
    ONBOARDING(OnboardingUsersFragment.class, PopularShout.class),
    /**
     * Stored as TrendingShout, so a single shout goes through the trending DAO.
     */
    SINGLE_SHOUT(StandaloneShoutFragment.class, TrendingShout.class);

    private Class<? extends Fragment> fragmentClass = null;
    private Class<? extends AbstractShout> shoutClass = null;


    ShoutType(Class<? extends Fragment> fragmentClass , Class<? extends AbstractShout> shoutClass) {

        this.fragmentClass = fragmentClass;
        this.shoutClass = shoutClass;
    }

    public Class<? extends Fragment> getFragmentClass() {
        return fragmentClass;
    }

    public Class<? extends AbstractShout> getShoutClass() {
        return shoutClass;
    }

    public static ShoutType fromFragmentClass(Class<? extends Fragment> fragmentClass) {

        for(ShoutType type: ShoutType.values()) {
            // Scans in declaration order and returns the first match; each fragment class appears
            // only once. An unknown or null class matches nothing and throws.
            if (type.getFragmentClass().equals(fragmentClass)) {
                return type;
            }

        }
        throw new RuntimeException("enum no especificado para Class " + fragmentClass);
    }

    public ShoutDao<? extends AbstractShout> getShoutDao() {

        // Matching is by exact class, not instanceof, so a subclass of a listed entity gets null.
        // Each constant declared here hits one of the branches.
        if (NewsFeedShout.class.equals(shoutClass)) {
            return DB.imageInfoDao().getNewsFeedShoutDao();
        } else if (PopularShout.class.equals(shoutClass)) {
            return DB.imageInfoDao().getPopularShoutDao();
        }  else if (TrendingShout.class.equals(shoutClass)) {
            return DB.imageInfoDao().getTrendingShoutDao();
        }  else if (HashtagShout.class.equals(shoutClass)) {
            return DB.imageInfoDao().getHashtagShoutDao();
        } else if (PublicShout.class.equals(shoutClass)) {
            return DB.imageInfoDao().getPublicShoutDao();
        } else if (UserShout.class.equals(shoutClass)) {
            return DB.imageInfoDao().getUserShoutDao();
        } else if (HashtagShout.class.equals(shoutClass)) {
            return DB.imageInfoDao().getHashtagShoutDao();
        }
        if (AbstractShout.class.equals(shoutClass)) {
            return DB.imageInfoDao().getTrendingShoutDao();
        }
        return null;
    }

}
