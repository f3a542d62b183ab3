/*
 * Receives a click on a view together with its item position.
 */
package valneria.listener;

import android.view.View;

public interface ViewActionListener {
	
	public void onClick(View view, int position);

}
