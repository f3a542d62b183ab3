package com.lib.valneria;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import valneria.config.Config;
import valneria.viewcontroller.ExpenseManagerController;

/**
 * Handles two launches: a CREATE_SHORTCUT request, answered with a shortcut description, and the
 * shortcut itself, which opens ExpenseManagerController.
 */
public class ShortCut extends Activity
{
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        main.setLocale(this, main.languageCode);

        
        Intent i = getIntent();
        if( "android.intent.action.CREATE_SHORTCUT".equals(i.getAction()))
        {
            // Here we should create the shortcut 
        	createShortcut();
            finish();
        }
        else // We got a call, so start ExpenseManagerController and remove our
             // main View (by finishing our activity)
        {
	        // The incoming intent is reused, so its action and extras go along to
	        // ExpenseManagerController.
	        i.setClass(this, ExpenseManagerController.class);
	        
	        Bundle myBundle = new Bundle();
            myBundle.putString("kind", "1001");
            myBundle.putInt("modeType", 1);
            myBundle.putInt("Mode_Recording", Config.ERecordMode.Normal.getValue());
            i.putExtras(myBundle);
            startActivityForResult(i, 1001);
			finish();
		
	    }
       
    }
	
	/**
	 * setResult runs here, before onCreate calls finish(), so the caller receives the shortcut.
	 */
	void createShortcut()
	{
	    //-------------------
	    // 建立attach intent

 	 	Intent attachIntent = new Intent(); 
 	 	attachIntent.setClass( this, getClass() );
 	 	
 	 	// Component of this shortcut activity
 	 	
 	 	ComponentName comp 
 	 		= new ComponentName( this.getPackageName(), 
 	 				"com.lib.valneria.ShortCut" );
 	 		
 		// The shortcut fires ACTION_MAIN at this activity. Since that is not CREATE_SHORTCUT,
 		// onCreate then opens ExpenseManagerController.
 		Intent shortcutIntent =  new Intent( Intent.ACTION_MAIN );
 		
 		// Append the two intents so "attachIntent" will launch
 		// "shortcutIntent" when activated from the launch menu
 	
 		attachIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
 		attachIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
 		
 		attachIntent.addCategory( Intent.ACTION_PICK_ACTIVITY );
 		attachIntent.putExtra( Intent.EXTRA_SHORTCUT_INTENT, 
 				shortcutIntent.setComponent(comp));
 		
 		// Put the name text into the attached intent
 		
 		attachIntent.putExtra( Intent.EXTRA_SHORTCUT_NAME, 
 				getResources().getString(R.string.widget_QuickName));
 		
 		// Put the launch-icon into the attached intent.
 		
 		Intent.ShortcutIconResource iconResource 
 					= Intent.ShortcutIconResource.fromContext(this, R.drawable.bquick);
 		
 		attachIntent.putExtra( 
 			Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource );
 		
 		/*
 			Return the shortcut intent to the caller
 			with the result code RESULT_OK.
        */
        this.setResult( RESULT_OK, attachIntent );
       	 	
	}


}
