/*
 * AdView is a banner that fetches an ad on a background thread and shows it on the UI thread. The
 * UI thread reports window visibility, test-mode changes and clicks to the worker as messages.
 * While the view is visible, the worker asks the ad server for ad info, downloads the image and
 * posts a Bundle back. The UI thread then decodes and shows that Bundle and keeps it for clicks. A
 * handshake message from the worker makes the UI thread resend visibility and test mode, because
 * changes made before the worker's handler existed were dropped. All access to workHandler and
 * workThread across threads is synchronized on the AdView instance.
 */
package net.renvifen.hamiapps.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

import net.renvifen.hamiapps.sdk.ad.AdImageView;
import net.renvifen.hamiapps.sdk.ad.AdInfoParser;
import net.renvifen.hamiapps.sdk.ad.AdTextView;
import net.renvifen.hamiapps.sdk.ad.AdsManager;
import net.renvifen.hamiapps.sdk.util.AppLog;
import net.renvifen.hamiapps.sdk.util.DeviceInfo;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * A view that displays an ad.
 *
 */

public class AdView extends LinearLayout {
	
	private static final String LOG_TAG = "AdView";
	
	/**
	 * Keys of the Bundle the worker builds for each ad and the UI handler stores as adBundle.
	 */
	private static final String IMAGE_KEY = "IMAGE";
	private static final String TARGET_URL_KEY = "TARGET_URL";
	private static final String FEEDBACK_URL_KEY = "FEEDBACK_URL";
	
	/**
	 * Message codes handled by workHandler. Values only need to be distinct within one handler,
	 * because the UI codes below are read by uiHandler alone.
	 */
	private static final int M_UNKNOWN_EVENT = 0;
	private static final int M_VISIBLE_EVENT = 5001;
	private static final int M_INVISIBLE_EVENT = 5002;
	private static final int M_UPDATE_DATA_EVENT = 5003;
	private static final int M_CLICK_EVENT = 5004;
	private static final int M_TEST_MODE_EVENT = 5005;
	private static final int M_SIZE_CHANGE_EVENT = 5006;
	/**
	 * Codes handled by uiHandler. They share numbers with worker codes without conflict, since
	 * each handler sees only its own messages.
	 */
	private static final int M_UPDATE_UI = 5002;
	private static final int M_WORK_THREAD_RUNNING = 5003;
	
	/**
	 * A context for the application.
	 */
	private final Context appContext;
	
	private View.OnClickListener clickListener;
	/**
	 * Handler bound to the worker thread's Looper. It is null until WorkThread.run builds it and
	 * again after detach, so every use checks for null under the AdView lock.
	 */
	private Handler workHandler;
	private Handler uiHandler;
	private AdImageView adImageView;
	private TextView loadingTextView;
	/**
	 * Last ad shown: image bytes, target URL and an optional feedback URL. It stays null until the
	 * first ad arrives, and the UI handler uses that null to swap the loading text for the image
	 * once.
	 */
	private Bundle adBundle;
	private Bitmap adBitmap;
	private boolean testMode;
	/**
	 * Last window visibility seen. It starts as GONE, so a handshake reply before any visibility
	 * callback reports invisible.
	 */
	private int visibility;
	/**
	 * Current worker thread. WorkThread.run compares itself to this field and exits if it has been
	 * replaced or cleared.
	 */
	private WorkThread workThread;

	
	/*
	 * (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (SdkConstants.debugLogging)
			AppLog.debug(LOG_TAG, "onDraw()");
	}
	

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The layout result comes entirely from LinearLayout; the rest only logs the decoded
		// specs.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);	
		
		if (SdkConstants.debugLogging) {
			AppLog.debug(LOG_TAG, "onMeasure()");
		
			// parsing width
			int widthSize = MeasureSpec.getSize(widthMeasureSpec);
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			
			// parsing height
			int heightSize = MeasureSpec.getSize(heightMeasureSpec);
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			
			if (widthMode == MeasureSpec.EXACTLY) {
				AppLog.debug(LOG_TAG, "wMode=EXACTLY, width=" + widthSize);
			} else if (widthMode == MeasureSpec.AT_MOST) {
				AppLog.debug(LOG_TAG, "wMode=AT_MOST, width=" + widthSize);
			} else if (widthMode == MeasureSpec.UNSPECIFIED) {
				AppLog.debug(LOG_TAG, "wMode=UNSPECIFIED, width=" + widthSize);
			}
			
			if (heightMode == MeasureSpec.EXACTLY) {
				AppLog.debug(LOG_TAG, "hMode=EXACTLY, height=" + heightSize);
			} else if (heightMode == MeasureSpec.AT_MOST) {
				AppLog.debug(LOG_TAG, "hMode=AT_MOST, height=" + heightSize);
			} else if (heightMode == MeasureSpec.UNSPECIFIED) {
				AppLog.debug(LOG_TAG, "hMode=UNSPECIFIED, height=" + heightSize);
			}
		}
			
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see android.view.View#onWindowVisibilityChanged(int)
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		
		if (SdkConstants.debugLogging) {
			if (visibility == View.GONE)
				AppLog.debug(LOG_TAG, "onWindowVisibilityChanged(), visibility=GONE");
			else if (visibility == View.INVISIBLE)
				AppLog.debug(LOG_TAG, "onWindowVisibilityChanged(), visibility=INVISIBLE");
			else if (visibility == View.VISIBLE)
				AppLog.debug(LOG_TAG, "onWindowVisibilityChanged(), visibility=VISIBLE");
			else
				AppLog.debug(LOG_TAG, "onWindowVisibilityChanged(), visibility=" + visibility);
		}
		
		// Stored so the handshake reply from uiHandler can resend the state if the worker is not
		// running yet.
		this.visibility = visibility;
		
		synchronized (this) {
			
			// Before the worker's handler exists nothing is sent; the M_WORK_THREAD_RUNNING
			// handshake resends the stored visibility later.
			if ( (workHandler != null) ) {
				
				Message msg = new Message();
				msg.what = M_UNKNOWN_EVENT;
				
				if (this.visibility == View.VISIBLE) {
					
					msg.what = M_VISIBLE_EVENT;
				} else if (this.visibility == View.INVISIBLE) {
					
					msg.what = M_INVISIBLE_EVENT;
				} else if (this.visibility == View.GONE) {
					// GONE is treated like INVISIBLE: the worker only tracks visible versus not
					// visible.
					msg.what = M_INVISIBLE_EVENT;
				}
				
				if (msg.what != M_UNKNOWN_EVENT) {
					// No obj is attached, so the worker's copy of test mode stays unchanged for
					// these messages.
					workHandler.sendMessage(msg);
				}
			}
		} 
	}
	
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		if (SdkConstants.debugLogging) {
			AppLog.debug(LOG_TAG, "onSizeChanged(), w=" + w + ", h=" + h + ", oldw=" + oldw + ", oldh=" + oldh);
			AppLog.debug(LOG_TAG, "width=" + this.getWidth() + ", height=" + this.getHeight());
		}
		
	}
	
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		synchronized (this) {
			// The constructor already starts a worker, so this only starts a new one after
			// onDetachedFromWindow has cleared the field.
			if (workThread == null) {
				workThread = new WorkThread();
				workThread.start();
			}
		}
	}
	
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		synchronized (this) {
			if (workHandler != null) {
				// Quitting the Looper makes Looper.loop in WorkThread.run return, which ends the
				// thread. Pending messages, including a scheduled refetch, are discarded.
				workHandler.getLooper().quit();
				workHandler = null;
			}
			// Clearing the field lets the next attach start a fresh worker.
			workThread = null;
		}
	}
	
	
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (SdkConstants.debugLogging)
			AppLog.debug(LOG_TAG, "ADView()");
		
		// The application context is kept for starting the browser from the click listener.
		// Because it is not an Activity, the intent needs FLAG_ACTIVITY_NEW_TASK.
		appContext = context.getApplicationContext();
		testMode = false;
		adBundle = null;
		visibility = View.GONE;
		
		// A Handler made with no Looper argument binds to the Looper of the thread running this
		// constructor, normally the UI thread, so widget updates happen there.
		uiHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				
				if (SdkConstants.debugLogging) {
					if (msg.what == M_UPDATE_UI) {
						AppLog.debug(LOG_TAG, "handleMessage(), msg.what=M_UPDATE_UI");
					} else if (msg.what == M_WORK_THREAD_RUNNING) {
						AppLog.debug(LOG_TAG, "handleMessage(), msg.what=M_WORK_THREAD_RUNNING");
					} else {
						AppLog.debug(LOG_TAG, "handleMessage(), msg.what=M_UNKNOWN_EVENT");
					}
				}
				
				switch (msg.what) {
				case M_UPDATE_UI:
					
					Bundle bundle = (Bundle) msg.obj;
					if (bundle != null) {
						// Only for the first ad: hides the loading text and shows the image view.
						// Later ads just replace the bitmap.
						if (adBundle == null) {
							loadingTextView.setVisibility(View.GONE);
							adImageView.setVisibility(View.VISIBLE);
						}
						
						adBundle = bundle;
						
						// The old bitmap is recycled before decoding the new one, so two ad
						// bitmaps are not held in memory at once.
						if (adBitmap != null) {
							adBitmap.recycle();
							System.gc();
							adBitmap = null;
						}
						
						byte[] imageArray = adBundle.getByteArray(IMAGE_KEY);
						adBitmap = BitmapFactory.decodeByteArray(imageArray, 0, imageArray.length);
						adImageView.setImageBitmap(adBitmap);
					}
					break;
				case M_WORK_THREAD_RUNNING:
					// Handshake reply. It sends the current visibility and test mode now that the
					// worker can receive messages. For example, a view already VISIBLE with test
					// mode on sends M_VISIBLE_EVENT carrying true, which starts the first fetch.
					if (workHandler != null) {
						Message vmsg = new Message();
						vmsg.what = M_UNKNOWN_EVENT;
						
						if (visibility == View.VISIBLE) {
							
							vmsg.what = M_VISIBLE_EVENT;
						} else if (visibility == View.INVISIBLE) {
							
							vmsg.what = M_INVISIBLE_EVENT;
						} else if (visibility == View.GONE) {
							vmsg.what = M_INVISIBLE_EVENT;
						}
						
						if (vmsg.what != M_UNKNOWN_EVENT) {
							vmsg.obj = new Boolean(testMode);
							workHandler.sendMessage(vmsg);
						}
					}
					break;
				default:
				    super.handleMessage(msg);
		        }
			}
			
		};
		
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.BLACK);
		
		// One listener serves the image view. It sends a feedback request through the worker and
		// opens the target URL in a browser.
		clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if (SdkConstants.debugLogging)
					AppLog.debug(LOG_TAG, "ImageView.onClick()");
				
				if (adBundle != null) {
					
					String feedbackUrl = adBundle.getString(FEEDBACK_URL_KEY);
					if (SdkConstants.debugLogging)
						AppLog.debug(LOG_TAG, "feedbackURL=" + feedbackUrl);
					
					// The feedback URL is present only when the worker built one, which it does
					// when the ad has a target URL.
					if ( (feedbackUrl != null) && (feedbackUrl.length() > 0) ) {
						
						synchronized (AdView.this) {
							
							if (workHandler != null) {
								String ctid = new String(feedbackUrl);
								Message msg = new Message();
								msg.what = M_CLICK_EVENT;
								msg.obj = ctid;
								// The network request runs on the worker thread, because
								// M_CLICK_EVENT makes the worker call sendFeedback with this URL.
								workHandler.sendMessage(msg);
							}
						}
					}
			
					String targetURL = adBundle.getString(TARGET_URL_KEY);
					if (SdkConstants.debugLogging)
						AppLog.debug(LOG_TAG, "targetURL=" + targetURL);
					
					if ( (targetURL != null) && (targetURL.length() > 0) ) {
						try {
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.addCategory(Intent.CATEGORY_BROWSABLE);
				            Uri url = Uri.parse(targetURL);
				            // Required because the intent is started from the application context,
				            // not from an Activity.
				            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				            i.setData(url);
				            appContext.startActivity(i);
						} catch (Exception e) {
							if (SdkConstants.errorLogging)
								AppLog.error(LOG_TAG, e.toString());
						}
					}
				}
			}
			
		};
		
		
		if (SdkConstants.debugLogging)
			AppLog.debug(LOG_TAG, "ADView()-- 25");
		// The image view stays GONE until the first ad Bundle arrives. Both children fill the
		// layout, so only one is visible at a time.
		adImageView = new AdImageView(context);
		adImageView.setClickable(false);
		adImageView.setOnClickListener(clickListener);
		adImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		adImageView.setAdjustViewBounds(true);
		adImageView.setVisibility(View.GONE);
		addView(adImageView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		loadingTextView = new AdTextView(context);
		loadingTextView.setTextColor(Color.WHITE);
		loadingTextView.setGravity(Gravity.CENTER);
		loadingTextView.setText("Ad Loading...");
		addView(loadingTextView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		// The worker starts here, before the view is attached. Its handshake may reach uiHandler
		// before any window visibility is known.
		workThread = new WorkThread();
		workThread.start();
	}
	
	
	/**
	 * Set this flag to true to turn on test mode.
	 * 
	 * @param testing
	 *            Whether to use test mode
	 */
 	public void setTestMode(boolean testing) {
 		
 		if (SdkConstants.debugLogging)
			AppLog.debug(LOG_TAG, "setTestMode()");
 		
 		// Only a real change is forwarded. The worker also gets the value with each handshake
 		// reply.
 		if (testing != this.testMode) {
 			this.testMode = testing;
 			
 			synchronized (this) {
				if (workHandler != null) {
					Message msg = new Message();
					msg.what = M_TEST_MODE_EVENT;
					msg.obj = new Boolean(testing);
					workHandler.sendMessage(msg);
				}
			}
 		}
	}
	
	// Worker thread
	private class WorkThread extends Thread {
		
		private static final String LOG_TAG = "ADView::WorkThread";
		// 0 = not yet known, 1 = visible, 2 = invisible
		private int state;
		/**
		 * The worker's own copy of test mode. It changes only through message objs, and each
		 * change resets nextFetchTime so the next fetch happens at once.
		 */
		private boolean testMode;
		private String packageName;
		private String imsi;
		private String cellId;
		private String lac;
		/**
		 * elapsedRealtime deadline before which M_UPDATE_DATA_EVENT does nothing. Zero means fetch
		 * at the next update.
		 */
		private long nextFetchTime;
		
		
		public WorkThread() {
			if (SdkConstants.debugLogging)
				AppLog.debug(LOG_TAG, "WorkThread()");
			this.state = 0;
			this.testMode = false;
			this.nextFetchTime = 0;
		}
		
		
		/**
		 * Sends a GET to the feedback URL and logs the body. The result is not used, and network
		 * or protocol errors are only logged.
		 */
		private void sendFeedback(String url) {
			if (SdkConstants.debugLogging)
				AppLog.debug(LOG_TAG, "sendAdFeedback()");
			
			if ( (url != null) && (url.length() > 0) ) {
				
				if (SdkConstants.debugLogging)
					AppLog.debug(LOG_TAG, "URL=" + url);
				
				HttpClient httpclient = null;
				try {
					
					BasicHttpParams httpParams = new BasicHttpParams();
					// Connection and read timeouts of 10 seconds each bound how long the worker
					// thread can block on one request.
					HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
					HttpConnectionParams.setConnectionTimeout(httpParams, (10 * 1000));
					HttpConnectionParams.setSoTimeout(httpParams, (10 * 1000));
					httpclient = new DefaultHttpClient(httpParams); 
					
					HttpGet httpget = null;
					
					httpget = new HttpGet(url);
				
					HttpResponse response = httpclient.execute(httpget);
					
			        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			        	
			        	HttpEntity entity = response.getEntity();
			        	String responseData = EntityUtils.toString(entity);
			        	if (SdkConstants.debugLogging)
							AppLog.debug(LOG_TAG, "responseData=" + responseData);
					}
			     
				} catch (ClientProtocolException e1) {
					if (SdkConstants.errorLogging)
						AppLog.debug(LOG_TAG, e1.toString());
				} catch (IOException e2) {
					if (SdkConstants.errorLogging)
						AppLog.debug(LOG_TAG, e2.toString());
				} finally {
			    
					// The client is created per request and its connection manager is shut down
					// whether or not the request succeeded.
					if (httpclient != null)
		            	httpclient.getConnectionManager().shutdown();
		        }
			}
			
		}
		
		
		/**
		 * Downloads the ad image. It returns null for an empty URL, a non-200 status, an empty
		 * body or an I/O error, and the caller treats null as no ad.
		 */
		private byte[] fetchImage(String url) {
			byte []imageBytes = null;
			if (SdkConstants.debugLogging)
				AppLog.debug(LOG_TAG, "getRemoteImage()");
			
			if ( (url != null) && (url.length() > 0) ) {
				
				HttpClient httpclient = null;
				try {
					
					BasicHttpParams httpParams = new BasicHttpParams();
					HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
					HttpConnectionParams.setConnectionTimeout(httpParams, (10 * 1000));
					HttpConnectionParams.setSoTimeout(httpParams, (10 * 1000));
					httpclient = new DefaultHttpClient(httpParams);
					
					HttpGet httpget = null;
					httpget = new HttpGet(url);
				
					HttpResponse response = httpclient.execute(httpget);
			     
			        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			        	HttpEntity entity = response.getEntity();
			        	
			        	byte[] respByteArray = EntityUtils.toByteArray(entity);
			        	
			        	if ( (respByteArray != null) && (respByteArray.length > 0) ) {
			        		imageBytes = respByteArray;
			        	}
			        }
			     
				} catch (ClientProtocolException e1) {
					if (SdkConstants.errorLogging)
						AppLog.debug(LOG_TAG, e1.toString());
				} catch (IOException e2) {
					if (SdkConstants.errorLogging)
						AppLog.debug(LOG_TAG, e2.toString());
				} finally {
			    
					if (httpclient != null)
		            	httpclient.getConnectionManager().shutdown();
		        }
			}
			
			return imageBytes;
		}
			
			
		/**
		 * Queries the ad server for the next ad. It returns a parsed AdInfoParser, or null on any
		 * non-200 status, empty body, invalid parse result or I/O error.
		 */
		private AdInfoParser fetchAdInfo() {
			
			AdInfoParser parser = null;
			if (SdkConstants.debugLogging)
				AppLog.debug(LOG_TAG, "getAdInfo()");
			
			StringBuilder builder = new StringBuilder();
			// Query parameters appended below: appname, version, pid (left empty when no publisher
			// id is set), optional imsi, lac and cellid, then testmode as 1 or 0.
			builder.append("https://ads.example/AdaClient/AdControlForAP?");
			builder.append("appname").append("=").append(packageName);	
			builder.append("&").append("version").append("=").append("android-");
			builder.append(SdkConstants.sdkVersion);
			
			String pid2 = AdsManager.getPublisherId();
			builder.append("&").append("pid").append("=");
			if ( (pid2 != null) && (pid2.length() > 0) ) {
				builder.append(pid2);
			}
			
			if ( (imsi != null) && (imsi.length() > 0) ) {
				builder.append("&").append("imsi").append("=").append(imsi);
			}
			
			if ( (lac != null) && (lac.length() > 0) ) {
				builder.append("&").append("lac").append("=").append(lac);
			}
			
			if ( (cellId != null) && (cellId.length() > 0) ) {
				builder.append("&").append("cellid").append("=").append(cellId);
			}
			
			if (testMode) {
				builder.append("&").append("testmode").append("=1");
			} else {
				builder.append("&").append("testmode").append("=0");
			}
			
			if (SdkConstants.debugLogging)
				AppLog.debug(LOG_TAG, "URL=" + builder.toString());
			
			HttpClient httpclient = null;
			try {
				
				BasicHttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
				HttpConnectionParams.setConnectionTimeout(httpParams, (10 * 1000));
				HttpConnectionParams.setSoTimeout(httpParams, (10 * 1000));
				httpclient = new DefaultHttpClient(httpParams); 
				
				HttpGet httpget = null;
				
				httpget = new HttpGet(builder.toString());
			
				HttpResponse response = httpclient.execute(httpget);
			     
		        
		        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
		        	
		        	HttpEntity entity = response.getEntity();
		        	String responseData = EntityUtils.toString(entity);
		        	if (SdkConstants.debugLogging)
						AppLog.debug(LOG_TAG, "responseData=" + responseData);
		        	
		        	if ( (responseData != null) && (responseData.length() > 0) ) {
		        		parser = new AdInfoParser();
		        		parser.parse(responseData);
		        		if (SdkConstants.debugLogging) {
		        			AppLog.debug(LOG_TAG, "AdUrl=" + parser.getAdUrl());
		        			AppLog.debug(LOG_TAG, "FwdUrl=" + parser.getFwdUrl());
		        			AppLog.debug(LOG_TAG, "CtId=" + parser.getCtId());
		        			AppLog.debug(LOG_TAG, "ChId=" + parser.getChId());
		        			AppLog.debug(LOG_TAG, "Interval=" + parser.getInterval());
		        		}
		        		
		        		// Rejecting invalid results here means the caller only checks for null
		        		// before reading the ad URL and interval.
		        		if (!parser.isValid()) {
		        			parser = null;
		        		}
		        	}
				}
			     
			} catch (ClientProtocolException e1) {
				if (SdkConstants.errorLogging)
					AppLog.debug(LOG_TAG, e1.toString());
			} catch (IOException e2) {
				if (SdkConstants.errorLogging)
					AppLog.debug(LOG_TAG, e2.toString());
			} finally {
		    
				if (httpclient != null)
	            	httpclient.getConnectionManager().shutdown();
	        }
			
			return parser;
		}
	
		
		@Override
		public void run() {
			if (SdkConstants.debugLogging)
				AppLog.debug(LOG_TAG, "run()");
			
			// Looper.prepare must run before the Handler below is created, so that the Handler
			// binds to this thread's queue.
			Looper.prepare();
			
			synchronized (AdView.this) {
				
				// A worker that was detached or replaced before reaching this point exits without
				// building a handler or looping.
				if (workThread != WorkThread.this) {
					return;
				}
				
				workHandler = new Handler() {
					
					@Override
					public void handleMessage(Message msg) {
						
						if (SdkConstants.debugLogging) {
							if (msg.what == M_VISIBLE_EVENT) {
								AppLog.debug(LOG_TAG, "handleMessage(), msg.what=M_VISIBLE_EVENT");
							} else if (msg.what == M_INVISIBLE_EVENT) {
								AppLog.debug(LOG_TAG, "handleMessage(), msg.what=M_INVISIBLE_EVENT");
							} else if (msg.what == M_UPDATE_DATA_EVENT) {
								AppLog.debug(LOG_TAG, "handleMessage(), msg.what=M_UPDATE_DATA_EVENT");
							} else if (msg.what == M_CLICK_EVENT) {
								AppLog.debug(LOG_TAG, "handleMessage(), msg.what=M_CLICK_EVENT");
							} else if (msg.what == M_SIZE_CHANGE_EVENT) {
								AppLog.debug(LOG_TAG, "handleMessage(), msg.what=M_SIZE_CHANGE_EVENT");
							} else {
								AppLog.debug(LOG_TAG, "handleMessage(), msg.what=M_UNKNOWN_EVENT");
							}
						}
						
						switch (msg.what) {
						case M_VISIBLE_EVENT:
							
							// Marks the view visible and queues an update. The update still
							// fetches only if nextFetchTime has passed.
							state = 1;
							Boolean temp = (Boolean) msg.obj;
							// obj is null for messages from onWindowVisibilityChanged, so only
							// handshake replies can change test mode here.
							if ( (temp != null) && (testMode != temp.booleanValue()) ) {
								testMode = temp;
								// Resetting the deadline makes the next update fetch immediately,
								// so the ad matches the new mode.
								nextFetchTime = 0;
							}
							
							synchronized (AdView.this) {
								if (workHandler != null) {
									Message umsg = new Message();
									umsg.what = M_UPDATE_DATA_EVENT;
									workHandler.sendMessage(umsg);
								}
							}

							break;
						case M_INVISIBLE_EVENT:
							state = 2;
							
							temp = (Boolean) msg.obj;
							if ( (temp != null) && (testMode != temp.booleanValue()) ) {
								testMode = temp;
								nextFetchTime = 0;
							}
							
							break;
						case M_TEST_MODE_EVENT:
							temp = (Boolean) msg.obj;
							// Unlike visibility messages, a real test-mode change also queues an
							// update at once.
							if ( (temp != null) && (testMode != temp.booleanValue()) ) {
								testMode = temp;
								nextFetchTime = 0;
							
								synchronized (AdView.this) {
									if (workHandler != null) {
										Message umsg = new Message();
										umsg.what = M_UPDATE_DATA_EVENT;
										workHandler.sendMessage(umsg);
									}
								}
							}
							break;
						case M_UPDATE_DATA_EVENT:
							
							// An update arriving while invisible, or before the deadline, is
							// dropped without scheduling another one.
							if ( (state == 1) && (SystemClock.elapsedRealtime() >= nextFetchTime) ) {
								
								//boolean, true for adimage is available
								boolean isAvailable = false;
								byte[] imageBytes = null;
								
								//step2: Get ad info from the ad info server
								AdInfoParser parser = fetchAdInfo();
								
								if (parser != null) {
									
									//step3: download image from the url which got before
									imageBytes = fetchImage(parser.getAdUrl());
									if (imageBytes != null) {
										isAvailable = true;
									}
								}
								
								//step4: Update GUI
								synchronized (AdView.this) {
									
									// The UI is posted only when both the ad info and the image
									// were obtained; otherwise the previous ad stays on screen.
									if ( (uiHandler != null) && (isAvailable) ) {
										
										String targetUrl = parser.getFwdUrl();
										String ctidString = parser.getCtId();
										String chidString = parser.getChId();
										
										Bundle bundle = new Bundle();
										bundle.putByteArray(IMAGE_KEY, imageBytes);
										bundle.putString(TARGET_URL_KEY, targetUrl);
										
										// The click-reporting URL is built only when the ad has a
										// target URL. It carries appname, pid, version, the ad's
										// ctid and chid, and imsi.
										if ( (targetUrl != null) && (targetUrl.length() > 0) ) {
											StringBuilder builder = new StringBuilder();
											
											builder.append("https://ads.example/AdaClient/apbn_click?");
											builder.append("appname").append("=").append(packageName);
											
											String pid2 = AdsManager.getPublisherId();
											builder.append("&").append("pid").append("=");
											if ( (pid2 != null) && (pid2.length() > 0) ) {
												builder.append(pid2);
											}
											
											builder.append("&").append("version").append("=").append("android-");
											builder.append(SdkConstants.sdkVersion);
											builder.append("&").append("ctid").append("=").append(ctidString);
											builder.append("&").append("chid").append("=").append(chidString);
											
											if ( (imsi != null) && (imsi.length() >= 0) ) {
												builder.append("&").append("imsi").append("=").append(imsi);
											}
											
											bundle.putString(FEEDBACK_URL_KEY, builder.toString());
										}
										
										Message umsg = new Message();
										umsg.what = M_UPDATE_UI;
										umsg.obj = bundle;
										uiHandler.sendMessage(umsg);
									}
									
									// Schedules the next fetch. For example, a successful ad with
									// interval 30 gives 30000 ms; any failure retries after 20000
									// ms. nextFetchTime is set to the same moment the delayed
									// message is due.
									if (workHandler != null) {
										Message nextMsg = new Message();
										nextMsg.what = M_UPDATE_DATA_EVENT;
										long time = 0;
										if (isAvailable) {
											time = parser.getInterval() * 1000;
										} else {
											time = 20000L;
										}
										
										nextFetchTime = SystemClock.elapsedRealtime() + time;
										workHandler.sendMessageDelayed(nextMsg, time);
									}
								}
							}
							break;
						case M_CLICK_EVENT:
							// obj is the feedback URL the click listener sent, which sendFeedback
							// requests with a GET.
							String ctid = (String) msg.obj;
							if ( (ctid != null) && (ctid.length() > 0) ) {
								sendFeedback(ctid);
							}
							break;
						default:
						    super.handleMessage(msg);
				        }
					}
					
				};
				
				// Tells the UI thread the worker can now receive messages, starting the handshake
				// described in uiHandler.
				if (uiHandler != null) {
					Message uiMsg = new Message();
					uiMsg.what = M_WORK_THREAD_RUNNING;
					uiHandler.sendMessage(uiMsg);
				}
			}
			
			// Lowers this thread's scheduling priority below the default so network work competes
			// less with the UI thread.
			android.os.Process.setThreadPriority(10);
			// Device values are read after the handler is published but before Looper.loop, so
			// every message handled later sees them.
			packageName = appContext.getPackageName();
			imsi = DeviceInfo.getImsi(appContext);
			cellId = DeviceInfo.getCellId(appContext);
			lac = DeviceInfo.getLac(appContext);
			if (SdkConstants.debugLogging) {
				AppLog.debug(LOG_TAG, "packageName=" + packageName);
				AppLog.debug(LOG_TAG, "IMSI=" + imsi);
				AppLog.debug(LOG_TAG, "CID=" + cellId);
				AppLog.debug(LOG_TAG, "LAC=" + lac);
			}
			
			// Blocks, handling messages, until onDetachedFromWindow quits this Looper.
			Looper.loop();
			
		}
	}
	
}
