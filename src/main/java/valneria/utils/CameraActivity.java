/*
 * Lets the user mark a rectangle on a photo and saves that crop as a PNG. onCreate reads the EXIF
 * orientation of the "image_path" extra and lays out the views with initViews. loadScaledBitmap
 * then turns the photo upright and stretches it to the content area. A touch on the frame or one
 * of its four corner handles picks what to drag in touchListener. onTouchEvent records the start
 * state on ACTION_DOWN and calls moveCropHandle on each move to clamp and resize. The OK button
 * maps the frame into bitmap pixels with cropBitmap and writes it to "crop_catch_path" through
 * saveBitmap.
 */
package valneria.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lib.valneria.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import com.lib.valneria.main;

public class CameraActivity extends Activity {
	private ImageView imageView;
	private Button okButton;
	private float screenWidth;
	private float screenHeight;
	/**
	 * Content area is the full screen width and 93% of the screen height, set in initViews and
	 * used by loadScaledBitmap and the drag limits; a 1080 by 1920 screen gives 1080 by 1785.6.
	 */
	private float contentWidth;
	private float contentHeight;
	/**
	 * EXIF orientation tag read in onCreate. It stays 0 if reading fails, and loadScaledBitmap
	 * then decides by width and height alone.
	 */
	private int exifOrientation = 0;

	/**
	 * Cube is the only mode this code ever assigns. In it the top corner handles drag the whole
	 * frame, and the bottom corner drags keep the frame square.
	 */
	private EZoomMode zoomMode = EZoomMode.Cube;
	 /**
	  * Only records which view the finger went down on: dragType names the kind of drag and
	  * activeHandle the view that moves. Returning false leaves the event to be dispatched on, and
	  * the dragging itself happens in the activity's onTouchEvent.
	  */
	 private View.OnTouchListener touchListener = new View.OnTouchListener()
	 {
	 @Override
	 public boolean onTouch(View v, MotionEvent event)
	 {
		 switch (v.getId()) {
		 	case R.id.move_bottomlift:
		 		dragType = "typeBottomLift";
		 		activeHandle = bottomLeftHandle;
		 		break;
		 	case R.id.move_bottomright:
		 		dragType = "typeBottomRight";
		 		activeHandle = bottomRightHandle;
		 		break;
		 	case R.id.move_toplift:
		 		// In Cube mode a top corner moves the whole frame instead of resizing it.
		 		if (zoomMode == EZoomMode.Cube) {
		 			dragType = "typeTheView";
		 			activeHandle = cropFrame;
		 			break;
		 		}
		 		dragType = "typeTopLift";
		 		activeHandle = topLeftHandle;
		 		break;
		 	case R.id.move_topright:
		 		if (zoomMode == EZoomMode.Cube) {
		 			dragType = "typeTheView";
		 			activeHandle = cropFrame;
		 			break;
		 		}
		 		dragType = "typeTopRight";
		 		activeHandle = topRightHandle;
		 		break;
		 	case R.id.theView:
		 		dragType = "typeTheView";
		 		activeHandle = cropFrame;
		 		break;
		 	default:
		 		break;
		 }

	  return false;
	 }
	 };
	/**
	 * View moved by the current drag. It is null between drags, and onTouchEvent ignores events
	 * while it is null.
	 */
	private View activeHandle;
	private View topLeftHandle;
	private View bottomLeftHandle;
	private View topRightHandle;
	private View bottomRightHandle;
	private View cropFrame;
	/**
	 * Start state captured on ACTION_DOWN: the active view's RelativeLayout margins, the frame
	 * size and the pointer position. moveCropHandle adds the pointer's later offset to these.
	 */
	private float startLeftMargin;
	private float startTopMargin;
	private float startWidth;
	private float startHeight;
	private float touchStartX;
	private float touchStartY;
	/**
	 * One of typeTopLift, typeTopRight, typeBottomLift, typeBottomRight or typeTheView, compared
	 * as a string in moveCropHandle; empty until the first touch.
	 */
	private String dragType = "";
	/**
	 * True only when a landscape image without a rotate-90 or rotate-270 EXIF tag was turned upright.
	 * cropBitmap then turns the crop back by -90 degrees.
	 */
	private boolean rotated = false;

	public enum EZoomMode {
		Normal, Cube
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 設置全螢幕
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// setContentView comes after requestWindowFeature, which Android requires to be called
		// before content is added.
		setContentView(R.layout.activity_camera);

		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		// The screen size must be known before initViews, which sizes every view from it.
		this.screenHeight = metric.heightPixels;
		this.screenWidth = metric.widthPixels;

		// 初始化元件
		initViews();
		final Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		// 取出裁剪原圖片路徑
		try {
			// 抓圖片是否要旋轉的EXIF Orientation : Portrait or Landscape
			ExifInterface exif = new ExifInterface(
					bundle.getString("image_path"));
			// ORIENTATION_NORMAL is returned when the tag is absent.
			exifOrientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (IOException e) {
			e.printStackTrace();
		}

		final String source_image_path = bundle
				.getString("image_path");
		// 取出裁剪結果圖片路徑

		final String crop_catch_path = bundle
				.getString("crop_catch_path");

		// A missing source file shows a toast and closes the activity without setting a result.
		Boolean fileCheck = new File(source_image_path).exists();
		if (fileCheck) {
			// 自動旋轉(EXIF Format)
			final Bitmap sourceBitmap = loadScaledBitmap(bundle
					.getString("image_path"));

			// loadScaledBitmap, called just above, depends on contentWidth and contentHeight,
			// which initViews has already set.
			imageView.setImageBitmap(sourceBitmap);
			okButton.setOnClickListener(new View.OnClickListener() {// 確認裁減
						@Override
						public void onClick(View v) {
							// 裁減
							Intent final_intent = new Intent();
							// cropBitmap returns null when the frame is not wholly on the image;
							// the activity then stays open and shows a toast.
							Bitmap out_bmp = cropBitmap(sourceBitmap);
							if (out_bmp != null) {
								// RESULT_OK is set before saving so that saveBitmap can replace it
								// with RESULT_CANCELED if writing fails.
								setResult(RESULT_OK, final_intent);
								saveBitmap(CameraActivity.this, out_bmp,
										crop_catch_path);
								finish();
								// The image view drops its drawable before the bitmap is recycled,
								// so it won't try to draw a recycled bitmap.
								imageView.setImageDrawable(null);
								sourceBitmap.recycle();
							} else {
								main.showToast(CameraActivity.this,
										getString(R.string.err_msg_crop_bmp));
							}
						}
					});

		} else {
			main.showToast(this, getString(R.string.msg_lose_picture));
			finish();
		}

	}

	/**
	 * 載入圖片與設置尺寸
	 *
	 * @param path
	 * @return
	 */
	private Bitmap loadScaledBitmap(String path) {
		// Decodes the file at full size, turns it upright and scales each axis on its own to fill
		// about contentWidth by contentHeight. For example, an untagged 4000 by 3000 photo on a
		// 1080 by 1785.6 area is turned 90 degrees, then scaled by 1080 / 3000 = 0.36 across and
		// 1785.6 / 4000 = 0.4464 down.
		float scaleX;
		float scaleY;

		Matrix matrix = new Matrix();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inInputShareable = true;
		Bitmap sourceBitmap = BitmapFactory.decodeFile(path, options);

		// 根據圖片調整裁減後的長寬,選定哪個就只會是那個長度是剛好的
		if (this.exifOrientation == 3) {
			matrix.postRotate(180);
		}
		if (this.exifOrientation == 6) {
			matrix.postRotate(90);
			// After a quarter turn the source height becomes the width, so the scales divide by
			// the swapped sides.
			scaleX = this.contentWidth / sourceBitmap.getHeight();
			scaleY = this.contentHeight / sourceBitmap.getWidth();
		} else if (this.exifOrientation == 8) {
			matrix.postRotate(270);
			scaleX = this.contentWidth / sourceBitmap.getHeight();
			scaleY = this.contentHeight / sourceBitmap.getWidth();
		} else if (sourceBitmap.getWidth() > sourceBitmap.getHeight()) {
			// An untagged or 180-degree landscape photo is also turned to portrait here.
			matrix.postRotate(90);
			scaleX = this.contentWidth / sourceBitmap.getHeight();
			scaleY = this.contentHeight / sourceBitmap.getWidth();
			this.rotated = true;
		} else {
			scaleX = this.contentWidth / sourceBitmap.getWidth();
			scaleY = this.contentHeight / sourceBitmap.getHeight();
		}

		// postScale after postRotate scales in the turned frame, so scaleX applies to the upright
		// width.
		matrix.postScale(scaleX, scaleY);
		Bitmap scaledBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0,
				sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
		// The full-size decode is released once the scaled copy exists.
		sourceBitmap.recycle();

		return scaledBitmap;

	}

	/**
	 * 裁減
	 *
	 * @param bitmap
	 * @return
	 */
	private Bitmap cropBitmap(Bitmap bitmap) {
		// The frame's view coordinates are mapped through the image view's position and display
		// matrix into pixel offsets in the scaled bitmap.
		// The crop is rejected, returning null, if the frame passes the right or bottom edge, or
		// its left or top edge.
		Bitmap out_bmp;

		// 旋轉圖片
		Matrix matrix = new Matrix();
		if (this.rotated) {
			matrix.postRotate(-90);
		}

		// cropFrame的值和原圖片的長寬作比較,如果大於原圖表示未在原圖上,那則不裁剪
		Matrix toBitmap = new Matrix();
		// The inverse of the image view's display matrix maps view content coordinates back to
		// drawable coordinates. The postScale then converts drawable-bounds units into bitmap
		// pixels.
		imageView.getImageMatrix().invert(toBitmap);
		Rect bounds = imageView.getDrawable().getBounds();
		toBitmap.postScale((float) bitmap.getWidth() / bounds.width(),
				(float) bitmap.getHeight() / bounds.height());
		// The frame position is taken relative to the image view's content origin, inside its
		// padding, where the display matrix starts. A frame at x 216 over an image view at 32.4
		// with no padding gives 183.6.
		float areaLeft = cropFrame.getX() - imageView.getX() - imageView.getPaddingLeft();
		float areaTop = cropFrame.getY() - imageView.getY() - imageView.getPaddingTop();
		RectF area = new RectF(areaLeft, areaTop, areaLeft + cropFrame.getWidth(),
				areaTop + cropFrame.getHeight());
		toBitmap.mapRect(area);

		boolean withinRightBorder, withinBottomBorder;
		withinRightBorder = area.right <= bitmap
				.getWidth();
		withinBottomBorder = area.bottom <= bitmap
				.getHeight();
		if (withinRightBorder && withinBottomBorder
				&& (area.left >= 0 && area.top >= 0)) {

			// Offsets and sizes are truncated to ints. The -90 matrix, when set, rotates the cut
			// piece, and false turns off filtering.
			out_bmp = Bitmap.createBitmap(bitmap, (int) (area.left),
					(int) (area.top), (int) area.width(),
					(int) area.height(), matrix, false);
			return out_bmp;
		} else {
			return null;
		}

	}

	/**
	 * Handles touches that no view consumed and drives the drag of activeHandle. Only pointer
	 * differences from the ACTION_DOWN point are used, so the origin of the event coordinates does
	 * not matter.
	 */
	@Override
	// 偵測虛線框的座標
	public boolean onTouchEvent(MotionEvent event) {
		// 處理拖動事件
		float pointerX = event.getX();
		float pointerY = event.getY();

		if (activeHandle != null) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Margins are read from RelativeLayout params, so the frame and each handle must
				// sit in a RelativeLayout.
				RelativeLayout.LayoutParams buttonParam = (RelativeLayout.LayoutParams) activeHandle
						.getLayoutParams();

				startLeftMargin = buttonParam.leftMargin;
				startTopMargin = buttonParam.topMargin;

				startWidth = cropFrame.getWidth();
				startHeight = cropFrame.getHeight();

				touchStartX = pointerX;
				touchStartY = pointerY;
				break;
			case MotionEvent.ACTION_MOVE:
				moveCropHandle(pointerX, pointerY);
				break;
			case MotionEvent.ACTION_UP:
				// The final position is applied once more on release before the drag ends.
				moveCropHandle(pointerX, pointerY);
				activeHandle = null;
				break;
			}
		}

		return true;
	}

	/**
	 * Sizes and places every view as fractions of the screen and sets contentWidth and
	 * contentHeight. It must run after screenWidth and screenHeight are set.
	 */
	private void initViews() {

		imageView = (ImageView) findViewById(R.id.imgView);
		okButton = (Button) findViewById(R.id.btnOK);
		cropFrame = findViewById(R.id.theView);
		topLeftHandle = findViewById(R.id.move_toplift);
		topRightHandle = findViewById(R.id.move_topright);
		bottomLeftHandle = findViewById(R.id.move_bottomlift);
		bottomRightHandle = findViewById(R.id.move_bottomright);

		CameraUtils.setViewSize(imageView, this.screenWidth * 1.0F,
				(float) (this.screenHeight * 0.93));
		CameraUtils.setViewSize(okButton, this.screenWidth * 1.0F,
				(float) (this.screenHeight * 0.07));

		this.contentWidth = this.screenWidth;
		this.contentHeight = (float) (this.screenHeight * 0.93);

		// The image view is sized and placed twice; the second pair, 94% by 96% at 3% and 2%,
		// comes last.
		CameraUtils.setViewSize(imageView, (float) (this.contentWidth * 0.94),
				(float) (this.contentHeight * 0.94));
		CameraUtils.setViewPosition(imageView, (float) (this.contentWidth * 0.03),
				(float) (this.contentHeight * 0.03));
		CameraUtils.setViewSize(imageView, (float) (this.contentWidth * 0.94),
				(float) (this.contentHeight * 0.96));
		CameraUtils.setViewPosition(imageView, (float) (this.contentWidth * 0.03),
				(float) (this.contentHeight * 0.02));
		CameraUtils.setViewSize(cropFrame,
				(float) (this.contentWidth * 0.6),
				(float) (this.contentHeight * 0.4));
		// Handles are square, 6% of content width on each side, which is 64.8 pixels at width
		// 1080.
		CameraUtils.setViewSize(topLeftHandle,
				(float) (this.contentWidth * 0.06),
				(float) (this.contentWidth * 0.06));
		CameraUtils.setViewSize(topRightHandle,
				(float) (this.contentWidth * 0.06),
				(float) (this.contentWidth * 0.06));
		CameraUtils.setViewSize(bottomLeftHandle,
				(float) (this.contentWidth * 0.06),
				(float) (this.contentWidth * 0.06));
		CameraUtils.setViewSize(bottomRightHandle,
				(float) (this.contentWidth * 0.06),
				(float) (this.contentWidth * 0.06));
		// 定位Frame的初始位置
		CameraUtils.setViewPosition(cropFrame, (float) (this.contentWidth
				* 0.2), (float) (this.contentHeight * 0.3));
		// Each handle is offset by 3% of width, half its own size, so its centre lies on a frame
		// corner: left 0.2 - 0.03 = 0.17 and right 0.2 + 0.6 - 0.03 = 0.77 of width. The vertical
		// 0.283 and 0.683 are fractions of height close to 0.3 and 0.7 less half a handle on a
		// tall screen.
		CameraUtils.setViewPosition(topLeftHandle, (float) (this.contentWidth
				* 0.17), (float) (this.contentHeight * 0.283));
		CameraUtils.setViewPosition(topRightHandle, (float) (this.contentWidth
				* 0.77), (float) (this.contentHeight * 0.283));
		CameraUtils.setViewPosition(bottomLeftHandle, (float) (this.contentWidth
				* 0.17), (float) (this.contentHeight * 0.683));
		CameraUtils.setViewPosition(bottomRightHandle, (float) (this.contentWidth
				* 0.77), (float) (this.contentHeight * 0.683));

		// The listener lets a touch on the frame or on a handle choose what to drag.
		topLeftHandle.setOnTouchListener(touchListener);
		topRightHandle.setOnTouchListener(touchListener);
		bottomLeftHandle.setOnTouchListener(touchListener);
		bottomRightHandle.setOnTouchListener(touchListener);
		cropFrame.setOnTouchListener(touchListener);

	}

	/**
	 * Turns the pointer offset into a new position for the active view, clamps it to the image
	 * view and enforces a minimum size. It then moves the frame and the handles that share an edge
	 * with the active one. Width and height start as a top-left drag would give them, so moving
	 * right or down shrinks the frame.
	 */
	private void moveCropHandle(float pointerX, float pointerY) {
		float left = this.startLeftMargin + (pointerX - this.touchStartX);
		float top = this.startTopMargin + (pointerY - this.touchStartY);
		float width = this.startWidth - (pointerX - this.touchStartX);
		float height = this.startHeight - (pointerY - this.touchStartY);

		// 控制點寬度的一半
		float space = (topLeftHandle.getWidth()) / 2;

		// Zero for a whole-frame drag and half a handle otherwise, so a handle is tested at its
		// centre rather than its corner.
		float imageFrameLeftPointGap = 0;

		if (!this.dragType.equals("typeTheView")) {
			imageFrameLeftPointGap = space;
		}

		// Only the first matching branch below runs, and corners are tested before single edges,
		// so a point past two limits is pinned on both. The right and bottom limits are 94% of
		// content width and 96% of content height, the image view's size, plus half a handle.
		float imgViewLeftPoint = imageView.getX();
		float imgViewTopPoint = imageView.getY();

		// The frame's right edge less half a handle, taken before anything moves; a top-left drag
		// puts the top-right handle here.
		float cropFrameRightPoint = this.cropFrame.getX()
				+ this.cropFrame.getWidth() - space;
		// cropFrame的值和原圖片的長寬作比較,讓cropFrame的值在原圖上
		if (left + imageFrameLeftPointGap < imgViewLeftPoint
				&& top + imageFrameLeftPointGap < imgViewTopPoint) // 左上
		{
			left = imgViewLeftPoint - imageFrameLeftPointGap;
			top = imgViewTopPoint - imageFrameLeftPointGap;
			width = topRightHandle.getWidth() - cropFrame.getWidth()
					- imageFrameLeftPointGap;
			height = bottomLeftHandle.getY() - cropFrame.getHeight()
					- imageFrameLeftPointGap;
		} else if ((left + activeHandle.getWidth() - imageFrameLeftPointGap >
		(this.contentWidth * 0.94 + space))
				&& top + imageFrameLeftPointGap < imgViewTopPoint)// 右上
		{
			// With content width 1080, a 64-pixel handle and space 32, a handle's left is held at
			// 1015.2 - 64 + 32 + 32 = 1015.2.
			left = (float) (this.contentWidth * 0.94) - activeHandle.getWidth()
					+ space + imageFrameLeftPointGap;
			height = bottomLeftHandle.getY() - cropFrame.getHeight()
					- imageFrameLeftPointGap;
			top = imgViewTopPoint - imageFrameLeftPointGap;
		} else if (left + imageFrameLeftPointGap < imgViewLeftPoint
				&& (top + activeHandle.getHeight() - imageFrameLeftPointGap >
				(this.contentHeight * 0.96 + space)))// 左下
		{
			left = imgViewLeftPoint - imageFrameLeftPointGap;
			top = (float) (this.contentHeight * 0.96) - activeHandle.getHeight()
					+ space + imageFrameLeftPointGap;
			width = topRightHandle.getWidth() - cropFrame.getWidth()
					- imageFrameLeftPointGap;
		} else if (left + activeHandle.getWidth() - imageFrameLeftPointGap >
		(this.contentWidth * 0.94 + space)
				&& (top + activeHandle.getHeight() - imageFrameLeftPointGap >
				(this.contentHeight * 0.96 + space)))// 右下
		{
			left = (float) (this.contentWidth * 0.94) - activeHandle.getWidth()
					+ space + imageFrameLeftPointGap;
			top = (float) (this.contentHeight * 0.96) - activeHandle.getHeight()
					+ space + imageFrameLeftPointGap;
		}

		else if (left + activeHandle.getWidth() - imageFrameLeftPointGap >
		(this.contentWidth * 0.94 + space)) {
			left = (float) (this.contentWidth * 0.94) - activeHandle.getWidth()
					+ space + imageFrameLeftPointGap;
		} else if (left + imageFrameLeftPointGap < imgViewLeftPoint) {
			width = topRightHandle.getWidth() - cropFrame.getWidth()
					- imageFrameLeftPointGap;
			left = imgViewLeftPoint - imageFrameLeftPointGap;
		} else if (top + activeHandle.getHeight() - imageFrameLeftPointGap >
		(this.contentHeight * 0.96 + space)) {
			top = (float) (this.contentHeight * 0.96) - activeHandle.getHeight()
					+ space + imageFrameLeftPointGap;
		} else if (top + imageFrameLeftPointGap < imgViewTopPoint) {
			height = bottomLeftHandle.getY() - cropFrame.getHeight()
					- imageFrameLeftPointGap;
			top = imgViewTopPoint - imageFrameLeftPointGap;
		}

		// 設置最小裁減大小(16:9),拖動後成為裁減框的寬與高
		float frameWidth = this.contentWidth / 2.0F / 16.0F * 9.0F;
		float frameHeight;
		if (this.rotated) {
			frameHeight = frameWidth;
		} else {
			frameHeight = frameWidth;
		}
		// Each corner drag keeps the frame's far edges fixed. If the new size would fall below the
		// minimum, the handle is held at the minimum distance; otherwise the size follows the
		// drag.
		if (!(this.dragType.equals("typeTheView"))) {
			// 如果拖動的是左上
			if (this.dragType.equals("typeTopLift")) {
				if ((cropFrame.getX() + cropFrame.getWidth()
						- left - space) < frameWidth) {

					left = topRightHandle.getX() - frameWidth;
				} else {
					frameWidth = width;
				}
				if ((cropFrame.getY() + cropFrame.getHeight()
						- top - space) < frameHeight) {
					top = bottomLeftHandle.getY() - frameHeight;
				} else {
					frameHeight = height;
				}
			}
			// 如果拖動的是右上
			else if (this.dragType.equals("typeTopRight")) {
				if (zoomMode == EZoomMode.Cube) {
					if (((left - cropFrame.getX() + space) < frameWidth)
							|| ((cropFrame.getY() + cropFrame.getHeight()
									- top - space) < frameHeight)) {
						left = cropFrame.getX() + frameWidth
								- space;
						top = bottomLeftHandle.getY() - frameHeight;
					} else {
						frameHeight = height;
						frameWidth = width;
					}
				} else {
					if ((left - cropFrame.getX() + space) < frameWidth) {
						left = cropFrame.getX() + frameWidth
								- space;
					} else {
						frameWidth = width;
					}
					if ((cropFrame.getY() + cropFrame.getHeight()
							- top - space) < frameHeight) {
						top = bottomLeftHandle.getY() - frameHeight;
					} else {
						frameHeight = height;
					}
				}
			}
			// 如果拖動的是左下
			else if (this.dragType.equals("typeBottomLift")) {
				if (zoomMode == EZoomMode.Cube) {
					// In Cube mode the vertical drag distance sets both sides, so the frame stays
					// square.
					float setHeight = (top - cropFrame.getY() + space);
					if (((cropFrame.getX() + cropFrame.getWidth()
							- left - space) < frameWidth)
							|| ((top - cropFrame.getY() + space) < frameHeight)) {
						left = topRightHandle.getX() - frameWidth;
						top = cropFrame.getY() + frameHeight
								- space;
					} else {
						// When the frame already touches the image view's left edge at 3% of
						// width, the current height is kept and the width is made equal to it,
						// instead of moving further left.
						if (cropFrame.getX() <= (float) (this.contentWidth * 0.03)) {
							left = (float) (this.contentWidth * 0.03);
							top = cropFrame.getY() + cropFrame.getHeight()
									- space;
							frameHeight = cropFrame.getHeight();
							frameWidth = frameHeight;
						} else {
							left = topRightHandle.getX() - setHeight;
							top = cropFrame.getY() + setHeight - space;
							frameHeight = setHeight;
							frameWidth = setHeight;
						}
					}
				} else {
					height = (top - cropFrame.getY() + space);
					if ((cropFrame.getX() + cropFrame.getWidth()
							- left - space) < frameWidth) {

						left = topRightHandle.getX() - frameWidth;
					} else {
						frameWidth = width;
					}
					if ((top - cropFrame.getY() + space) < frameHeight) {
						top = cropFrame.getY() + frameHeight
								- space;
					} else {
						frameHeight = height;
					}
				}
			}
			// 如果拖動的是右下
			else if (this.dragType.equals("typeBottomRight")) {

				if (zoomMode == EZoomMode.Cube) {
					// w is the horizontal distance from the frame's left edge to the handle
					// centre, and both sides become w. A frame at x 216, a handle left of 600 and
					// space 32 give w = 416, with the handle top at frame y + 384.
					float w = left - cropFrame.getX() + space;
					if (((left - cropFrame.getX() + space) < frameWidth)
							|| ((top - cropFrame.getY() + space) < frameHeight)) {
						left = cropFrame.getX() + frameWidth
								- space;
						top = cropFrame.getY() + frameHeight
								- space;
					} else {

						frameHeight = w;
						frameWidth = w;
						left = cropFrame.getX() + w - space;
						top = cropFrame.getY() + w - space;
					}
				} else {
					// Outside Cube mode each side follows its own axis and is checked against the
					// minimum separately.
					float w = left - cropFrame.getX() + space;
					float h = top - cropFrame.getY() + space;
					if (((left - cropFrame.getX() + space) < frameWidth)) {
						left = cropFrame.getX() + frameWidth
								- space;

					} else {
						frameWidth = w;
					}
					if ((top - cropFrame.getY() + space) < frameHeight) {
						top = cropFrame.getY() + frameHeight
								- space;
					} else {
						frameHeight = h;
					}
				}
			} else {
				// A drag type not matched above takes the offsets unchanged.
				frameHeight = height;
				frameWidth = width;
			}

		} else {
			frameHeight = height;
			frameWidth = width;
		}

		// The active view moves, the frame is moved and resized from the far corner, and the two
		// neighbouring handles take the shared x or y; the opposite handle stays put.
		if (this.dragType.equals("typeTopLift")) {
			CameraUtils.setViewPosition(activeHandle, left, top);
			CameraUtils.setViewPosition(this.cropFrame, left + space, top
					+ space);
			CameraUtils.setViewSize(this.cropFrame, frameWidth,
					frameHeight);
			CameraUtils.setViewPosition(topRightHandle, cropFrameRightPoint,
					top);
			CameraUtils.setViewPosition(bottomLeftHandle, left,
					bottomLeftHandle.getY());

		} else if (this.dragType.equals("typeTopRight")) {
			if (zoomMode == EZoomMode.Cube) {
				frameWidth = left - this.cropFrame.getX() + space;
			}
			CameraUtils.setViewPosition(activeHandle, left, top);
			CameraUtils.setViewPosition(this.cropFrame, this.cropFrame.getX(),
					top + space);
			CameraUtils.setViewSize(this.cropFrame, frameWidth,
					frameHeight);
			CameraUtils.setViewPosition(topLeftHandle, this.topLeftHandle.getX(),
					top);
			CameraUtils.setViewPosition(bottomRightHandle, left,
					this.bottomRightHandle.getY());

		} else if (this.dragType.equals("typeBottomLift")) {
			CameraUtils.setViewPosition(activeHandle, left, top);
			CameraUtils.setViewPosition(this.cropFrame, left + space,
					this.cropFrame.getY());
			CameraUtils.setViewSize(this.cropFrame, frameWidth,
					frameHeight);
			CameraUtils.setViewPosition(topLeftHandle, left,
					this.topLeftHandle.getY());
			CameraUtils.setViewPosition(bottomRightHandle, this.bottomRightHandle.getX(),
					top);

		} else if (this.dragType.equals("typeBottomRight")) {
			CameraUtils.setViewPosition(activeHandle, left, top);
			// The frame's origin is the fixed top-left corner here, so only its size changes.
			CameraUtils.setViewPosition(this.cropFrame, this.cropFrame.getX(),
					this.cropFrame.getY());
			CameraUtils.setViewSize(this.cropFrame, frameWidth,
					frameHeight);
			CameraUtils.setViewPosition(topRightHandle, left,
					this.topRightHandle.getY());
			CameraUtils.setViewPosition(bottomLeftHandle, this.bottomLeftHandle.getX(), top);

		} else if (this.dragType.equals("typeTheView")) {
			// In a whole-frame drag the frame moves without resizing, and all four handles are
			// re-centred on its corners, offset by half a handle.
			CameraUtils.setViewPosition(activeHandle, left, top);
			CameraUtils.setViewPosition(topLeftHandle,  left - space, top - space);
			CameraUtils.setViewPosition(topRightHandle,  left + activeHandle.getWidth() - space, top - space);
			CameraUtils.setViewPosition(bottomLeftHandle, left - space, top + activeHandle.getHeight() -space);
			CameraUtils.setViewPosition(bottomRightHandle, left+ activeHandle.getWidth() - space, top + activeHandle.getHeight() -space);

		}

	}

	// 儲存圖片
	public void saveBitmap(Context context, Bitmap bm, String crop_catch_path) {
		// PNG is lossless, so the quality value 100 has no effect. A failure prints a stack
		// trace and sets RESULT_CANCELED.
		try {
			@SuppressWarnings("resource")
			FileOutputStream out = new FileOutputStream(crop_catch_path);
			boolean written = bm.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
			// compress returns false when the bitmap could not be written.
			if (!written) {
				setResult(RESULT_CANCELED);
			}
		} catch (IOException e) {
			e.printStackTrace();
			setResult(RESULT_CANCELED);
		}
	}

}
