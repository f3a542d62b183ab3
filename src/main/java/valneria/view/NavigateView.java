/*
 * Places an overlay inside a given layout to guide the user. Guide modes (HOME, EXPENSE) step
 * through their images on each tap and hide after the last one. UPDATE shows a single fixed layout
 * that one tap dismisses. shouldShowNavigation is a static one-shot check backed by stored
 * preferences and is asked separately from construction. The instance itself is the overlay's
 * click listener, and only in UPDATE mode does it call the finish listener on dismissal.
 */
package valneria.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lib.valneria.R;
import com.lib.valneria.main;

import valneria.utils.AppUtils;

public class NavigateView implements View.OnClickListener {
	public enum NavigateMode {
		HOME, EXPENSE, UPDATE
	};

	public interface OnNavigateFinishListener {
		void onFinish();
	}

	private NavigateMode mode = NavigateMode.HOME;
	private final int[] homeImages = { R.drawable.guide_home_1,
			R.drawable.guide_home_2 };
	private final int[] expenseImages = { R.drawable.guide_expense_1 };

	private final int[] homeImagesEn = { R.drawable.guide_home_en_1,
			R.drawable.guide_home_en_2 };
	private final int[] expenseImagesEn = { R.drawable.guide_expense_en_1 };

	/**
	 * Set only in guide modes; stays null for UPDATE, whose onClick branch never indexes it.
	 */
	private int[] currentImages = null;

	private int imageIndex = 0;
	private ViewGroup navigationView;
	private OnNavigateFinishListener finishListener = null;

	public NavigateView(Context context, RelativeLayout topLayout,
			NavigateMode mode) {
		// mode must be assigned before createGuideView runs, because that method reads the field
		// to choose the image set.
		this.mode = mode;
		switch (mode) {
		case HOME:
		case EXPENSE:
			View v = this.createGuideView(context);
			topLayout.addView(v);
			break;
		case UPDATE:
			topLayout.addView(this.createUpdateView(context));
			break;
		}
	}

	public void setFinishListener(OnNavigateFinishListener listener) {
		this.finishListener = listener;
	}

	// Returns true only the first time for each mode and marks it as shown
	public static boolean shouldShowNavigation(Context context,
			NavigateMode mode) {
		switch (mode) {
		case HOME:
			boolean showHomeNavi = AppUtils.getBooleanPref(context,
					"KEY_HOME_NAVIGATION", true);
			if (showHomeNavi) {
				AppUtils.putBooleanPref(context,
						"KEY_HOME_NAVIGATION", false);
			}
			return showHomeNavi;
		case EXPENSE:
			boolean showExpenseNavi = AppUtils.getBooleanPref(context,
					"KEY_EXPENSE_NAVIGATION", true);
			if (showExpenseNavi) {
				AppUtils.putBooleanPref(context,
						"KEY_EXPENSE_NAVIGATION", false);
			}
			return showExpenseNavi;
		case UPDATE:
			String ver = AppUtils.getStringPref(context,
					"KEY_UPDATE_NAVIGATION", "");
			// UPDATE stores a string rather than a boolean: a blank or any value other than "2.9"
			// shows the screen once and then stores "2.9", so later calls return false.
			if (AppUtils.isEmpty(ver) || !ver.equalsIgnoreCase("2.9")) {
				AppUtils.putStringPref(context,
						"KEY_UPDATE_NAVIGATION", "2.9");
				return true;
			}else{
				return false;
			}
		}
		return false;
	}

	private View createUpdateView(Context context) {

		navigationView = (ViewGroup) View.inflate(context,
				R.layout.navigation_update_view, null);

		navigationView.setOnClickListener(this);
		return navigationView;
	}

	private View createGuideView(Context context) {
		navigationView = (ViewGroup) View.inflate(context,
				R.layout.navigation_view, null);
		ImageView iv = (ImageView) navigationView.findViewById(R.id.image);

		switch (mode) {
		case HOME:
			// A non-null language code other than zh or zh-TW picks the En images; a null code
			// falls back to the other set.
			if (main.languageCode != null && !main.languageCode.equalsIgnoreCase("zh") && !main.languageCode.equalsIgnoreCase("zh-TW")) {
				currentImages = homeImagesEn;
			} else {
				currentImages = homeImages;
			}
			break;
		case EXPENSE:
			if (main.languageCode != null && !main.languageCode.equalsIgnoreCase("zh") && !main.languageCode.equalsIgnoreCase("zh-TW")) {
				currentImages = expenseImagesEn;
			} else {
				currentImages = expenseImages;
			}
			break;
		}
		// imageIndex is still 0 here, so the first image of the chosen set is shown.
		iv.setImageResource(currentImages[imageIndex]);

		navigationView.setOnClickListener(this);
		return navigationView;
	}

	@Override
	public void onClick(View arg0) {
		// Incremented before the mode check; for HOME with two images, the first tap shows index 1
		// and the second reaches 2, equal to the length, which hides the overlay.
		imageIndex++;
		if (mode == NavigateMode.UPDATE) {
			navigationView.setVisibility(View.GONE);
			navigationView.removeAllViews();
			if (finishListener != null) {
				finishListener.onFinish();
			}
		} else {
			if (imageIndex < currentImages.length) {
				ImageView iv = (ImageView) navigationView
						.findViewById(R.id.image);
				iv.setImageResource(currentImages[imageIndex]);
			} else {
				// Guide modes hide the overlay here without calling finishListener.
				navigationView.setVisibility(View.GONE);
				navigationView.removeAllViews();
			}
		}
	}
}
