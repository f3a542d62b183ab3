/*
 * Lets the user drag a row of the list when a touch starts in the left sixth of its width. On
 * press, the row under the finger is copied into a bitmap shown in a separate window-manager
 * overlay. Moves reposition that overlay, and release or cancel removes it and reports the start
 * and end positions to the drop listener. The dragging flag, dragPosition and dragOffset carry
 * state from the press to later events. startDrag and stopDrag pair up so that at most one overlay
 * exists at a time.
 */
package valneria.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

public class DragNDropListView extends ListView {
	ImageView dragImageView;
	Marker removeListener;
	/**
	 * Difference between the touch y and the overlay's window y, combining the touch's offset
	 * inside the row with the list's offset on screen; subtracting it from a touch y places the
	 * overlay.
	 */
	int dragOffset;
	int dragPosition; // which item is being dragged
	int dropPosition;
	/**
	 * Set only by a qualifying press and cleared by any action other than press or move; while
	 * true, events bypass the list's own handling.
	 */
	boolean dragging;
	SizeListener dropListener;
	private boolean dragEnabled = true;
	ListActionListener dragListener;

	public DragNDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(SizeListener listener) {
		dropListener = listener;
	}

	public void setRemoveListener(Marker listener) {
		removeListener = listener;
	}

	public void setDragListener(ListActionListener listener) {
		dragListener = listener;
	}

	public void setDragEnable(boolean enable) {
		this.dragEnabled = enable;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean consume = true;
		final int action = ev.getAction();
		final int x = (int) ev.getX();
		final int y = (int) ev.getY();

		if (!dragEnabled) {
			consume = super.onTouchEvent(ev);
		} else {
			// a drag starts only when the touch begins at the left edge of the list
			if (action == MotionEvent.ACTION_DOWN && x < this.getWidth() / 6) {
				dragging = true;
			}

			// Once a drag has begun, press, move and release are consumed here and the list never
			// sees them, so it does not scroll during a drag.
			if (!dragging) {
				consume = super.onTouchEvent(ev);
			} else {
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					dragPosition = pointToPosition(x, y);
					// A press outside any row gives INVALID_POSITION; then no overlay is made, but
					// dragging stays true until release.
					if (dragPosition != AdapterView.INVALID_POSITION) {
						// getChildAt counts only visible rows, so the adapter position is turned
						// into a child index.
						final int p = dragPosition
								- getFirstVisiblePosition();
						dragOffset = y - getChildAt(p).getTop();
						// Example: y=300, row top 280, rawY=500 gives 20-200=-180, so the overlay
						// y is 300+180=480, the row's top in screen coordinates.
						dragOffset -= ((int) ev.getRawY()) - y;
						startDrag(p, y);
						moveDragView(0, y);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					moveDragView(0, y);
					break;
				// Up, cancel and any other action end the drag; the overlay goes before the
				// listener is told, and the listener runs only when both start and end fall on
				// rows.
				default:
					dragging = false;
					dropPosition = pointToPosition(x, y);
					final int p = dragPosition - getFirstVisiblePosition();
					stopDrag(p);
					if (dropListener != null && dragPosition != AdapterView.INVALID_POSITION
							&& dropPosition != AdapterView.INVALID_POSITION) {
						dropListener.onSizeChanged(dragPosition, dropPosition);
					}
					break;
				}
			}
		}
		return consume;
	}

	/**
	 * Callers always pass x as 0, so the overlay slides only vertically; with no overlay (press
	 * missed a row) nothing happens, including the listener call.
	 */
	private void moveDragView(int x, int y) {
		if (dragImageView != null) {
			WindowManager.LayoutParams para = (WindowManager.LayoutParams) dragImageView.getLayoutParams();
			para.x = x;
			para.y = y - dragOffset;
			((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(dragImageView, para);
			if (dragListener != null) {
				dragListener.onListItemAction(x, y, null);
			}
		}
	}

	/**
	 * Removes any leftover overlay first so repeated presses never stack windows; the drawing
	 * cache is copied into a new bitmap for the overlay image.
	 */
	private void startDrag(int p, int y) {
		stopDrag(p);
		View v = getChildAt(p);
		if (v != null) {
			v.setDrawingCacheEnabled(true);
			if (dragListener != null) {
				dragListener.onViewClicked(v);
			}
			Bitmap bitmap = Bitmap.createBitmap(v.getDrawingCache());

			WindowManager.LayoutParams para = new WindowManager.LayoutParams();
			para.gravity = Gravity.TOP;
			para.x = 0;
			para.y = y - dragOffset;
			para.height = WindowManager.LayoutParams.WRAP_CONTENT;
			para.width = WindowManager.LayoutParams.WRAP_CONTENT;
			// The overlay cannot take focus or touches, so later events keep reaching the list
			// beneath it.
			para.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
					| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
			para.format = PixelFormat.TRANSLUCENT;
			para.windowAnimations = 0;

			Context mContext = getContext();
			ImageView v1 = new ImageView(mContext);
			v1.setImageBitmap(bitmap);

			WindowManager mWm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			mWm.addView(v1, para);
			dragImageView = v1;
		}
	}

	/**
	 * With no overlay this does nothing, so the release path can call it unconditionally;
	 * otherwise the child at index p is handed to dragListener before the window is removed.
	 */
	private void stopDrag(int p) {
		if (dragImageView != null) {
			if (dragListener != null) {
				dragListener.onViewLongClicked(getChildAt(p));
			}
			dragImageView.setVisibility(GONE);
			WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(dragImageView);
			dragImageView.setImageDrawable(null);
			dragImageView = null;
		}
	}
}
