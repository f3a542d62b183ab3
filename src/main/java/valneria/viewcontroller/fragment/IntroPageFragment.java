/*
 * Builds one page of an intro sequence: a full-screen image inside a LinearLayout, made from a
 * page index, title and drawable id. Creating the view also stamps the current time into
 * main.backupTime and persists it, and tapping a page with index above 4 closes the activity.
 */
package valneria.viewcontroller.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lib.valneria.main;

public class IntroPageFragment extends Fragment{
	
	private String title = "???";
   
    private int imageRes;
    
    private int pageIndex ;
    
    /**
     * Values go into fields and an arguments Bundle, so recreated instances carry them too.
     */
    public static IntroPageFragment newInstance(int pageIndex ,String title, int imageRes) {
    	
    	IntroPageFragment newPageFragment = new IntroPageFragment();
    	Bundle args = new Bundle();
    	args.putInt("pageIndex", pageIndex);
    	args.putString("title", title);
    	args.putInt("imageRes", imageRes);
    	newPageFragment.setArguments(args);
    	newPageFragment.title = title;
    	newPageFragment.imageRes = imageRes;
    	newPageFragment.pageIndex= pageIndex;
        return newPageFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
        // Arguments win over the fields, which act only as defaults; after the system recreates
        // the fragment the fields are back to their initial values and the Bundle restores them.
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("title", title);
            imageRes = args.getInt("imageRes", imageRes);
            pageIndex = args.getInt("pageIndex", pageIndex);
        }
        
        ImageView imagev=new ImageView(getActivity()); 
        
        imagev.setImageResource(imageRes);
        
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
        
        imagev.setLayoutParams(params);
        
        LinearLayout layout = new LinearLayout(getActivity());
        
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
        
        layout.addView(imagev);
        
        // Every view creation overwrites the backup time, both in main.backupTime and under
        // keyBackupTime; commit writes synchronously.
        main.backupTime = System.currentTimeMillis();
		
		SharedPreferences mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = mSharedPrefs.edit();
		
		editor = mSharedPrefs.edit();
		editor.putLong("keyBackupTime", main.backupTime);
		editor.commit();
        
        layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Only pages with index above 4 react: index 5 finishes the host activity, while
				// index 4 ignores the tap.
				if (pageIndex>4)
				getActivity().finish();
			}
		});
        
        
        return layout;
    }
}
