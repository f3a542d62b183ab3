package valneria.view;

import android.view.View;
import android.widget.ListView;

/**
 * Callbacks for list item actions, identified by item index and action code, and for clicks and
 * long clicks on single views.
 */
public interface ListActionListener
{
	/**
	 * Implemented to receive an action on a list item.
	 * 
	 * @param index index of list item
	 * @param action the action performed
	 * @param view the list
	 * 
	 */
	public void onListItemAction(int index, int action, ListView view);

	/**
	 * Implemented to receive the event of user clicking a view
	 * 
	 * @param view the view that was clicked
	 */
	public void onViewClicked(View view);

	/**
	 * Implemented to receive the event of user long clicking a view
	 * 
	 * @param view the view that was long clicked
	 */
	public void onViewLongClicked(View view);
}
