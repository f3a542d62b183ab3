/*
 * Frame layout that wraps a VideoView to play a video ad and turns taps on it into click reporting
 * and an outgoing intent. playAd wires the listener, loads the URL, looks up the ad unit's
 * AdParams in AdStore and starts playback. The tap handler then reports the click and hands the
 * stored click URL to ClickHandler on the view's message queue. It also opens its own clickUrl,
 * dialing for tel: links and viewing otherwise.
 */
package com.ixvinix.pt.adp.view.ads;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.ixvinix.pt.adp.view.AccountActions;
import com.ixvinix.pt.adp.view.DatabaseSource;
import com.ixvinix.pt.util.Logger;

import java.lang.ref.WeakReference;

public class AdVideoView extends FrameLayout {
	private VideoView videoView = null;
	/**
	 * Held weakly, and dereferenced each time it is used below.
	 */
	private WeakReference contextRef = null;
	private boolean fullscreen = false;
	
	public void setVideoURI(Uri uri) {
		Logger.debug("TWMVideoView", "setVideoURI(" + uri.getPath() +") invoked!!");
		this.videoView.setVideoURI(uri);		
	}
	
	public AdVideoView(Context context) {
		this(context, false);
	}
	
	public AdVideoView(Context context, boolean fullscreen) {
		super(context);
		this.fullscreen = fullscreen;
		contextRef = new WeakReference(context);
		setup();
	}
	
	private void initVideoView() {
		videoView = new VideoView((Context) contextRef.get());
		if(!fullscreen) {
			// Fills the frame in both directions and centers the video.
			android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(-1, -1, Gravity.CENTER);
			addView(videoView, params);
		} else {
			addView(videoView);
		}
	}
	
	public void play() {
		if(!videoView.isPlaying()) {
			videoView.start();
		}
	}

	private void setup() {
		// Both branches hide the view, so it starts invisible in either mode.
		if(fullscreen) {
			setVisibility(View.INVISIBLE);
		} else {
			setVisibility(View.INVISIBLE);
		}
		
		setBackgroundColor(Color.TRANSPARENT);
		initVideoView();
	}
	
	public void setTriListener(VideoListener listener) {
		Logger.debug("TWMVideoView", "setTriListener invoked!!");
		// One listener object receives the prepared, completion and error events.
		videoView.setOnPreparedListener(listener);
		videoView.setOnCompletionListener(listener);
		videoView.setOnErrorListener(listener);
	}
	public void pause() {
		if(videoView.isPlaying()) {
			videoView.pause();
		}
	}	

	public boolean isPlaying() {
		return videoView.isPlaying();
	}
	public void playAd(String videoUrl, final String clickUrl, final String adUnitId, VideoListener listener) {
		videoView.setOnCompletionListener(listener);
		videoView.setOnPreparedListener(listener);
		videoView.setVideoURI(Uri.parse(videoUrl));
		// Read once here. Taps use this snapshot, and if no params were stored for the unit, a tap
		// does nothing.
		final AdStore.AdParams params = (AdStore.AdParams) AdStore.getInstance().get(adUnitId);
		setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				Logger.debug("TWMVideoView", "onClick!!!!!!!!!>>>>>>>>>");
				if(params != null) {
					AccountActions adListener = (AccountActions) params.get("adListener");
					DatabaseSource ad = (DatabaseSource) params.get("ad");
					if(adListener != null && ad != null) {
					    adListener.b(ad);
					}
					final String adClickUrl = (String) params.get("clickUrl");
					// Posted so that ClickHandler runs after this handler returns. It uses the
					// click URL from the stored params, not clickUrl.
					post(new Runnable() {
                      @Override
                      public void run() {
                    	  ClickHandler.handleClick((Context) contextRef.get(), adClickUrl, adUnitId, "TWMAdView", null, null);
                      }					
				    });
					
					
					Intent intent = new Intent();
					if(clickUrl.startsWith("tel:")) {
						Logger.debug("TWMVideoView", "displayByType invoked with url("+clickUrl + ")");
						Intent dialIntent = new Intent("android.intent.action.DIAL", Uri.parse(clickUrl));
						dialIntent.setFlags(268435456);
						((Context) contextRef.get()).startActivity(dialIntent);
						
					} else {
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(clickUrl));				
						((Context) contextRef.get()).startActivity(intent);
						
						if(adListener != null && ad != null) {
							adListener.d(ad);
							// Only the non-tel branch sets "lam" and writes the params back under
							// the ad unit id; a tel: link leaves them as they were.
							params.put("lam", true);
							AdStore.getInstance().put(adUnitId, params);
						}
					}
				}
			}
		});
		
	    // A failure to start is logged and swallowed, so callers get no exception.
	    try {
	    	videoView.start();
	    } catch(Exception e){
	    	Logger.error("TWMVideoView", e.getMessage());
	    }

	}
}
