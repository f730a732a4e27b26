/*
 * Checks how the market helpers open store links under Robolectric. The Play helper starts an
 * ACTION_VIEW intent for whichever link some activity can resolve. With the Amazon flag set, a
 * helper that has no path starts nothing and shows a toast instead.
 */
package com.mivorio.dev137436.app218623;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarketHelperTest {

    private static final String SUBLINK = "details?id=com.mivorio.dev137436.app128323";

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetStore() {
        // amazon is static, so without this reset one test's store choice would reach the tests
        // that run after it.
        MarketHelper.amazon = false;
    }

    /**
     * Registers a fake "store" activity for a VIEW intent on exactly this uri, so that the intent
     * can be started while activity checks are on.
     */
    private void handle(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store";
        info.activityInfo.name = "store.View";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    @Test
    public void playOpensMarketLinkOrFallsBackToWebPage() {
        // From here on, starting an intent that no registered activity resolves fails, so only
        // links made resolvable by handle() can open.
        shadowOf(app).checkActivities(true);
        handle("http://play.google.com/store/apps/" + SUBLINK);
        new Market128323().runIntent(app);
        assertEquals("http://play.google.com/store/apps/" + SUBLINK,
                shadowOf(app).getNextStartedActivity().getDataString());

        // Now both links resolve and the market link wins, which shows that the web link above was
        // used only as the fallback.
        handle("market://" + SUBLINK);
        new Market128323().runIntent(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://" + SUBLINK, started.getDataString());
    }

    @Test
    public void amazonWithoutPathShowsToastAndOpensNothing() {
        MarketHelper.amazon = true;
        new Market128324().runIntent(app);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
