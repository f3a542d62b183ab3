/*
 * Robolectric tests for static helpers: a pro subscription's expiry, month ranges that follow a
 * custom first day, new-badge counts and day differences. Each test works through the Robolectric
 * application context. A preference or subscription written in one step is what the next step
 * reads, so the steps within a test depend on their order.
 */
package valneria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import valneria.helper.MemberHelper;
import valneria.helper.badge.NewBadgeManager;
import valneria.utils.AppUtils;
import valneria.utils.DateUtils;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    /**
     * The Robolectric application, passed to every helper so that they all read and write the same
     * stored settings.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void proSubscriptionExpiryIsReadFromItsPref() throws Exception {
        // The store starts empty, so without saved subscription data the member has no pro access.
        assertFalse(MemberHelper.hasPro(context));
        // The end time goes into the JSON in seconds, so the parsed millisecond time is divided by
        // 1000.
        long end = new SimpleDateFormat("yyyy/MM/dd").parse("2027/03/31").getTime() / 1000;
        // Two serials arrive: serial 2 ends at second 1, and serial 1 ends on the parsed date. The
        // expiry asserted below is serial 1's date, so serial 2's entry must not take its place.
        assertTrue(MemberHelper.saveSubscribeDatas(context,
                "{\"statusCode\":200,\"serials\":[{\"serial_id\":\"2\",\"end_at\":\"1\"},{\"serial_id\":\"1\",\"end_at\":\"" + end + "\"}]}"));
        assertTrue(MemberHelper.hasPro(context));
        assertEquals("2027/03/31", MemberHelper.getExpiryDate(context, MemberHelper.MemberPermissionMode.PRO));
        // After clearing, no expiry is stored, so the getter answers null instead of a date.
        MemberHelper.clearSubscribeDatas(context);
        assertNull(MemberHelper.getExpiryDate(context, MemberHelper.MemberPermissionMode.PRO));
    }

    @Test
    public void monthRangeFollowsACustomFirstDay() {
        // With no month-start preference, mode 1 gives the whole calendar month that contains the
        // date, written as start~end.
        assertEquals("2026/12/01~2026/12/31", DateUtils.formatMonthRangeFromDate(context, "2026/12/17", 1, 0));
        // With periods running from day 25 to day 24, 17 December falls in the period from 25
        // November to 24 December.
        AppUtils.putStringPref(context, "keyMonthStart", "25");
        AppUtils.putStringPref(context, "keyMonthEnd", "24");
        assertEquals("2026/11/25~2026/12/24", DateUtils.formatMonthRangeFromDate(context, "2026/12/17", 1, 0));
        // Mode 2 gives only the start: 26 December is past day 25, so its period begins on 25
        // December.
        assertEquals("2026/12/25", DateUtils.formatMonthRangeFromDate(context, "2026/12/26", 2, 0));
        // Mode 3 with offset 1 gives the end of the following period. 30 November lies in the
        // period from 25 November to 24 December, and the next period ends on 24 January.
        assertEquals("2027/01/24", DateUtils.formatMonthRangeFromDate(context, "2026/11/30", 3, 1));
    }

    @Test
    public void badgeCountsKeepTheLargerSeenCount() throws Exception {
        // The server reports 5 new and 2 old market items, so the visible count is 5 − 2 = 3.
        NewBadgeManager.updateFromServer(context, new JSONObject("{\"statusCode\":\"200\",\"market\":{\"new_item\":5,\"old_item\":2},"
                + "\"pay_center\":{\"new_item\":1,\"old_item\":0},\"achievement\":{\"new_item\":0,\"old_item\":0}}"));
        assertEquals(3, NewBadgeManager.getBadgeCount(context, NewBadgeManager.NewBadgeMode.Market));
        // After the market badges are marked seen, nothing is left to show.
        NewBadgeManager.markBadgesSeen(context, NewBadgeManager.NewBadgeMode.Market);
        assertEquals(0, NewBadgeManager.getBadgeCount(context, NewBadgeManager.NewBadgeMode.Market));
        // Now the server reports 7 new and 0 old. The expected count is 2 (7 minus the 5 seen
        // earlier) and not 7, so the larger of the stored seen count and old_item is subtracted.
        NewBadgeManager.updateFromServer(context, new JSONObject("{\"statusCode\":\"200\",\"market\":{\"new_item\":7,\"old_item\":0},"
                + "\"pay_center\":{\"new_item\":1,\"old_item\":0},\"achievement\":{\"new_item\":0,\"old_item\":0}}"));
        assertEquals(2, NewBadgeManager.getBadgeCount(context, NewBadgeManager.NewBadgeMode.Market));
        // Pay-center badges were never marked seen, so the count stays 1 new minus 0 old.
        assertEquals(1, NewBadgeManager.getBadgeCount(context, NewBadgeManager.NewBadgeMode.PayCenter));
    }

    @Test
    public void dayCountsSpanSeveralYears() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd");
        // From 1 March 2024 to 1 March 2026 is two 365-day years, because the 2024 leap day falls
        // before the start. The later date is passed first and a positive count is expected.
        assertEquals(730, DateUtils.daysBetween(day.parse("2026/03/01").getTime(), day.parse("2024/03/01").getTime()));
        Calendar longAgo = Calendar.getInstance();
        // Stepping back 1000 calendar days from now checks that spans of several years are counted
        // in whole days.
        longAgo.add(Calendar.DATE, -1000);
        assertEquals(1000, DateUtils.daysSince(longAgo.getTimeInMillis()));
    }
}
