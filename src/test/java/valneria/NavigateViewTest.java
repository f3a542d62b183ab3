/*
 * Checks that the home guide is offered only on the first query for it, and that the NavigateView
 * guide stays up after one tap and is gone after the second.
 */
package valneria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import valneria.view.NavigateView;

@RunWith(RobolectricTestRunner.class)
public class NavigateViewTest {

    @Test
    public void homeGuideShowsOnceAndPagesThroughItsImages() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        assertTrue(NavigateView.shouldShowNavigation(activity, NavigateView.NavigateMode.HOME));
        // The first query counts as showing the guide, so asking again straight away answers
        // false.
        assertFalse(NavigateView.shouldShowNavigation(activity, NavigateView.NavigateMode.HOME));
        RelativeLayout top = new RelativeLayout(activity);
        new NavigateView(activity, top, NavigateView.NavigateMode.HOME);
        // The guide is taken as the first child NavigateView adds to the layout.
        View guide = top.getChildAt(0);
        guide.performClick();
        assertEquals(View.VISIBLE, guide.getVisibility());
        guide.performClick();
        assertEquals(View.GONE, guide.getVisibility());
    }
}
