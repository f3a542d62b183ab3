/*
 * Shows a scrollable list of news items and opens the chosen item's link in WebViewController in
 * News mode. onCreate wires the back and row listeners and starts NewsLoadTask. That task shows a
 * progress dialog and fetches the JSON feed at main.dataUrl off the main thread through
 * fetchContent. It then hands the text to parseNews, which refills five parallel lists that
 * NewsAdapter reads row by row. If the launching intent carries a "URL" extra, that link is opened
 * in another app at once. With no network the screen shows a toast and closes.
 */
package valneria.viewcontroller;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lib.valneria.R;
import com.lib.valneria.main;

import valneria.helper.MemberHelper;
import valneria.helper.analytics.AnalyticsTracker;
import valneria.utils.http.ImageLoader;
import valneria.utils.AppUtils;
import valneria.view.Marker;
import valneria.view.SizeListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsView extends Activity{

	/**
	 * Launching intent, handed back with RESULT_CANCELED when the user leaves through the back
	 * button or by cancelling the loading dialog.
	 */
	Intent intent;
	
	private ListView listView;
	private Button backButton;
	private NewsAdapter adapter;
	private ProgressDialog progressDialog;
	private NewsLoadTask task;
	/**
	 * When true, parseNews puts a blank entry at position 0 of every list, and getView draws that
	 * row as a WebView showing the news page instead of a text row.
	 */
	private boolean showWebHeader = false;
    public ImageLoader imageLoader;
    
    private final String newsUrl = "https://www.moneynet.com.tw/twn-mobile.html";
    
    /**
     * Parallel lists: index i of each one describes the same row. getCount reads only indexes
     * while getView reads titles, dates and imageUrls at the same position, so all five must stay
     * the same length.
     */
    private List<Integer> indexes = new ArrayList<>();
    private List<String> titles = new ArrayList<>();
    private List<String> imageUrls = new ArrayList<>();
    private List<String> links = new ArrayList<>();
    private List<String> dates = new ArrayList<>();    
    /**
     * Vibrates first if the app setting allows it, then closes with RESULT_CANCELED.
     */
    private View.OnClickListener backListener = new View.OnClickListener() {
    	@Override
        public void onClick(View v) {
            // Vibrate
            if (main.vibrateEnabled) {
            	Vibrator vibrator = (Vibrator) NewsView.this.getSystemService(Context.VIBRATOR_SERVICE);
	            vibrator.vibrate(main.vibrateDuration);
			}
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    };
	
    /**
     * The row position indexes straight into titles and links, which works because the adapter
     * shows rows in list order.
     */
    private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener(){		
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {  		
	         // Vibrate
	         if (main.vibrateEnabled) {
	         	Vibrator vibrator = (Vibrator) NewsView.this.getSystemService(Context.VIBRATOR_SERVICE);
	         	vibrator.vibrate(main.vibrateDuration);
	         }
	         // Track analytics
	         AnalyticsTracker.trackGeneral(NewsView.this, "理財區-前往文章(" + titles.get(position)+")");
	         
	         Intent newsWeb = new Intent();
	         newsWeb.setClass(NewsView.this, WebViewController.class);
	         newsWeb.putExtra("KEYS_URL", links.get(position));
	         newsWeb.putExtra("KEYS_MODE", WebViewController.WebMode.News);
	         startActivity(newsWeb);
		}
	};
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 隱藏標題列
        try {
            // The platform requires requestWindowFeature before setContentView. The catch keeps
            // the screen usable if the request fails.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        main.setLocale(NewsView.this, main.languageCode);       
        setContentView(R.layout.newsview); 
        setTitle(getResources().getString(R.string.app_name));
        
        if (this.getPackageName().equalsIgnoreCase("com.lib.valneria")) {
        	if (!MemberHelper.hasPro(this)) {
        	}
        }
        
        backButton = (Button) this.findViewById(R.id.mBtnBack_news);
		backButton.setOnClickListener(backListener);
		// Empties the lists before loading so that getCount is 0 until parseNews has filled them.
		indexes.clear();
    	links.clear();
    	titles.clear();
    	dates.clear();
    	imageUrls.clear();
    	intent = getIntent();    
        imageLoader = new ImageLoader(this);
        imageLoader.clearCache();  
        listView = new ListView(NewsView.this);
        listView = (ListView)this.findViewById(R.id.newslist);   
        listView.setDivider(null);
		listView.setOnItemClickListener(itemListener);
		
		// Track analytics
		AnalyticsTracker.trackScreen(NewsView.this, "理財頁面");
		
		// 載入新聞內容
		task = new NewsLoadTask();
		// The load starts before the connectivity check below. If the device is offline, finish()
		// leads to onDestroy, which cancels this task and dismisses its dialog.
		task.execute();
		
		// 自動打開傳入的連結
		String linkLink = getIntent().getStringExtra("URL");
		// A "URL" extra is opened with ACTION_VIEW, so whichever installed app handles that link
		// shows it. The news list still loads behind it.
		if (linkLink != null) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(linkLink));
			startActivity(i);			
		}
		
		// 是否有網路連接
		if (!AppUtils.isNetworkAvailable(NewsView.this)) {
			main.showToast(NewsView.this, getString(R.string.msg_err_openlink));
			finish();
		}
    }
    
    /** WebView Setting */
    private void configureWebView(WebView w) {
      // Called from getView each time the header row is bound, so the page is loaded again on
      // every rebind of position 0.
      w.loadUrl(newsUrl);
      WebSettings setting = w.getSettings();
      setting.setJavaScriptEnabled(true);
      setting.setJavaScriptCanOpenWindowsAutomatically(true);
      setting.setDomStorageEnabled(true);
      setting.setSupportMultipleWindows(false);
    }  
    
    @Override
    public void onDestroy() {
    	// cancel(true) stops onPostExecute from running on a destroyed activity. Dismissing a
    	// still-showing dialog keeps its window from outliving the activity.
    	if (task != null) {
    		task.cancel(true);
    	}
    	if (progressDialog != null && progressDialog.isShowing()) {
    		progressDialog.dismiss();
    	}
    	super.onDestroy();    	
    }
    
    /** Fetches content over HTTP */
    public String fetchContent(String url) {
        // The empty string is the failure value: any IOException leaves it unchanged, and showNews
        // treats "" as "show an error toast".
        String response = "";
        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(url).build();
            // execute() is a blocking call. Android forbids network I/O on the main thread, so
            // this method is only called from doInBackground.
            response = client.newCall(request).execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }
    
    /** Parses JSON News */   
    public void parseNews(String response) {
        try {
        	// Expects an object whose "contents" value is read as text and parsed as an array of
        	// items, each with title, img, link and pubDate.
        	JSONObject jsonObject =  new JSONObject(response);
        	String NEWS = jsonObject.getString("contents"); //新聞資訊
	        JSONArray ja = new JSONArray(NEWS);
	        // The clearing happens only after the top-level parse succeeds, so a response that is
	        // not a JSON object keeps the previous rows.
	        indexes.clear();
	    	links.clear();
	    	titles.clear();
	    	dates.clear();
	    	imageUrls.clear();
	    	
	    	// Example: two items with the header on give indexes [0,0,1] and titles ["",t0,t1];
	    	// with the header off they give [0,1] and [t0,t1].
	    	if (showWebHeader) {
	    		indexes.add(0);
	    		titles.add("");
	    		imageUrls.add("");
	    		links.add("");
	    		dates.add("");
	    	}
	
	        for(int i=0; i<ja.length(); i++){        	
	        	titles.add(ja.getJSONObject(i).getString("title"));
	        	imageUrls.add(ja.getJSONObject(i).getString("img"));
	        	links.add(ja.getJSONObject(i).getString("link"));
	        	dates.add(ja.getJSONObject(i).getString("pubDate"));
	        	indexes.add(i);
	        }
	        
        } catch (JSONException e) {
            e.printStackTrace();
            // Runs on the UI thread, because parseNews is only called from onPostExecute, so
            // showing a toast here is allowed.
            main.showToast(NewsView.this, getString(R.string.msg_err_openlink));
        }    
    }    
    
    class NewsLinkClient extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url){			
			// Pages under the news page address load inside the header WebView and return true.
			// Any other link opens in WebViewController, and returning false lets this WebView go
			// on loading it too.
			if(url.indexOf("https://www.moneynet.com.tw/twn-mobile.html") >= 0 ){
				view.loadUrl(url);
				return true;
			}else{
				Intent newsWeb = new Intent();
				newsWeb.setClass(NewsView.this, WebViewController.class);
		        newsWeb.putExtra("KEYS_URL", url);
		        newsWeb.putExtra("KEYS_MODE", WebViewController.WebMode.News);
		        startActivity(newsWeb);
				return false;
			}        			
		}
	}
    
    /**
     * Builds rows from the parallel lists. The SizeListener and Marker callbacks do nothing here.
     */
    public class NewsAdapter extends BaseAdapter implements SizeListener, Marker{
    	private LayoutInflater inflater;

    	public NewsAdapter(Context context) {
			inflater = (LayoutInflater.from(context));
		}

		@Override
		public int getCount() {
			return indexes.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the stored item index rather than the row data. getItemId is just the
			// position.
			return indexes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RowHolder holder = null;	        
			// A new row inflates the layout once and caches its child views in a RowHolder on the
			// tag. A recycled row reuses them through getTag.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.news_rowlayout, null);				
				holder = new RowHolder();
	        	holder.groupLayout = (LinearLayout)convertView.findViewById(R.id.group);
	        	holder.titleView = (TextView)convertView.findViewById(R.id.newsTitle);
	            holder.dateView = (TextView)convertView.findViewById(R.id.newsDate);
	            holder.imageView = (ImageView)convertView.findViewById(R.id.newsPic);
	            holder.webView = (WebView) convertView.findViewById(R.id.webView);
	            holder.webView.setWebViewClient(new NewsLinkClient());
	            holder.webView.setWebChromeClient(new WebChromeClient());
	            convertView.setTag(holder);									        					
			}else{
				holder = (RowHolder) convertView.getTag();
			}	
			// Rows are recycled, so each branch sets both the WebView and the text group
			// visibility. Otherwise a reused header row could show stale content.
			if (position == 0 && showWebHeader) {
				holder.webView.setVisibility(View.VISIBLE);
				configureWebView(holder.webView);
				holder.groupLayout.setVisibility(View.GONE);
			} else {
				holder.webView.setVisibility(View.GONE);
				holder.groupLayout.setVisibility(View.VISIBLE);
				holder.titleView.setText(titles.get(position));
	            holder.dateView.setText(dates.get(position));  
	            try{
	            	// Image errors are only logged, so one bad URL does not stop the row from
	            	// showing its title and date.
	            	imageLoader.display(imageUrls.get(position), holder.imageView);
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
			}
            
	        return convertView;
		}
        
        @Override
		public void onSizeChanged(int w, int h) {
		}
		
		private class RowHolder
		{
			WebView webView;
			LinearLayout groupLayout;
			TextView titleView;
			TextView dateView;
			ImageView imageView;
		}
    }
    
    /**
     * Runs fetchContent on a background thread and parses and binds the result on the UI thread.
     * onPostExecute is skipped once the task is cancelled.
     */
    private class NewsLoadTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(NewsView.this, "", "Loading. Please wait...", true);
			progressDialog.setCancelable(true);
			// Cancelling the dialog, for example with back, stops the task and closes the whole
			// screen with RESULT_CANCELED instead of showing an empty list.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {			
				@Override
				public void onCancel(DialogInterface dialog) {		
	               cancel(true);
	               progressDialog.dismiss();
	               setResult(RESULT_CANCELED, intent);
	   			   finish();
				}
			});
		}

		@Override
		protected String doInBackground(String... params) {
			return fetchNews(params);
		}

		@Override
		protected void onPostExecute(String result) {
			showNews(result);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			onProgress(values);
		}
		
		protected String fetchNews(String... params) {
			// The execute arguments are ignored; the address always comes from main.dataUrl.
			return fetchContent(main.dataUrl);
		}
    
		protected void showNews(String result) {
			// A fresh adapter is set after parsing so the list reads the refilled arrays. The
			// dialog is dismissed on both paths.
			if (!result.equalsIgnoreCase("")) {
				parseNews(result);	
				adapter = new NewsAdapter(NewsView.this);
				listView.setAdapter(adapter);
				progressDialog.dismiss();
		
			} else {
				progressDialog.dismiss();
				main.showToast(NewsView.this, getString(R.string.msg_err_openlink));
			}
		}

		protected void onProgress(Void... values) {
		}
	 
    }
}
