/*
 * Shows a swipeable series of six teaching images with a circle page indicator. onCreate reads an
 * int extra, and any non-zero value reveals a close image that finishes the activity. The inner
 * adapter builds one IntroPageFragment per position from parallel label and image arrays.
 */
package valneria.viewcontroller.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.lib.valneria.R;
import com.viewpagerindicator.CirclePageIndicator;

public class FirstUsePager extends FragmentActivity {

	FirstUsePager.TeachPagerAdapter pagerAdapter;
	ViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.first_use);

		// A missing extra yields 0, which leaves the close image untouched.
		int firstUse = getIntent().getIntExtra("firstuse_mode", 0);

		if (firstUse != 0 ) {
			ImageView close = (ImageView) findViewById(R.id.image_close);
			close.setVisibility(View.VISIBLE);

			close.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

        pagerAdapter = new FirstUsePager.TeachPagerAdapter( getSupportFragmentManager());
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);

		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		// The indicator tracks the pager's pages, so the adapter is attached first.
		indicator.setViewPager(pager);
	}


    class TeachPagerAdapter extends FragmentPagerAdapter {

        final int[] images = new int[] {R.drawable.teach_1, R.drawable.teach_2, R.drawable.teach_3,
                R.drawable.teach_4, R.drawable.teach_5, R.drawable.teach_6};

        final String[] labels = new String[]{"1", "2", "3", "4", "5", "6"};

        /**
         * The count comes from labels; if labels grew past images, the modulo below would wrap
         * image indices, so a seventh page would reuse teach_1.
         */
        private int pageCount = labels.length;

        public TeachPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // Page fragment for the given position
        @Override
        public Fragment getItem(int position) {
            // Positions run from 0 to 5, so the modulo leaves them unchanged: position 2 gives
            // label "3" and teach_3.
            return IntroPageFragment.newInstance(position, labels[position
                    % labels.length], images[position % images.length]);
        }

        // Number of pages
        @Override
        public int getCount() {
            return pageCount;
        }
    }

}
