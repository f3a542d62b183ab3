/*
 * Fragment base that keeps its own reference to the host Activity, captured in either onAttach
 * overload and cleared in onDetach, so getHostActivity can return a host even when getActivity()
 * gives null.
 */
package valneria.viewcontroller.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.Fragment;

import valneria.utils.Logger;

public class BaseFragment extends Fragment {


    Activity activity = null;

    @Override
    public void onAttach(Context context) {
            super.onAttach(context);
            Logger.logError("BaseFragment onAttach(Context)");
            if (context instanceof Activity) {
                activity =  (Activity) context;
                Logger.logError("BaseFragment onAttach(Context) set");
            }
    }

    @Override
    public void onAttach(android.app.Activity act) {
        super.onAttach(act);
        Logger.logError("BaseFragment onAttach(Activity)");
        // Below Android M this overload is the one that stores the reference; from M on only
        // onAttach(Context) stores it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            activity =  act;
            Logger.logError("BaseFragment onAttach(Activity) set");
        }  else {
            Logger.logError("BaseFragment onAttach(Activity) set Fail SDK: " + Build.VERSION.SDK_INT);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
        Logger.logError("BaseFragment onDetach");
    }

    /**
     * Prefers the live getActivity() value and falls back to the stored reference, which is null
     * after onDetach.
     */
    public Activity getHostActivity() {
        Activity act = getActivity();
        if (act != null)
            return act;

        return activity;
    }

}
