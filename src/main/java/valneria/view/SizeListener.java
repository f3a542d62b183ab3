package valneria.view;

/**
 * Handle events on changing sizes
 */
public abstract interface SizeListener
{

	/**
	 * Notify of a dimension change
	 * 
	 * @param newWidth
	 * @param newHeight
	 */
	public void onSizeChanged(int newWidth, int newHeight);

}
