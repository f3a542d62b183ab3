/*
 * Lets the user pick a map point and returns it to the caller as latitude and longitude extras.
 * onCreate reads a preset point from the intent. When either coordinate is zero, it picks GPS or
 * network and feeds fixes into updateLocation, which moves a single marker until the user taps the
 * map. Taps go to onMapClick, which takes over the selection for good. The Done button sends
 * selectedLatLng back, and onStop and onDestroy detach the location and GPS status listeners.
 */
package valneria.viewcontroller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lib.valneria.R;
import com.lib.valneria.main;

import valneria.utils.AppUtils;
import valneria.utils.ThemeLib;

/**
 * Serves both as the map tap listener and as the second getMapAsync callback, which places the
 * camera.
 */
public class CashMap extends Activity implements GoogleMap.OnMapClickListener, OnMapReadyCallback
{
	public enum EMapMode
	{
		New, Edit
	}

	private GoogleMap map;
	private Button btnBack, btnDone;

	private LocationManager locationManager;
	private String provider; // gps 或 network
	/**
	 * (0, 0) means nothing is chosen yet: onCreate and onMapReady treat a zero latitude or
	 * longitude as unset.
	 */
	private LatLng selectedLatLng = new LatLng(0, 0);
	private ButtonClickListener clickListener = new ButtonClickListener();
	/**
	 * Set by the first tap and never cleared, so later location fixes no longer replace the user's
	 * choice.
	 */
	private boolean pointTapped = false;

	private double lastLatitude = 0.0, lastLongitude = 0.0;
	private String pendingKey = null;

	private EMapMode mode = EMapMode.New;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		setContentView(R.layout.map_view);

		initViews();

		main.setLocale(this, main.languageCode);

		// Missing extras default to 0, which leaves the point unset for the check below.
		Intent intent = getIntent();
		if (intent != null)
		{
			this.mode = EMapMode.Edit;

			double latitude = intent.getDoubleExtra("Bundle_GPS_Lat", 0);
			double longitude = intent.getDoubleExtra("Bundle_GPS_Lon", 0);
			selectedLatLng = new LatLng(latitude, longitude);
		}

		main.showToast(this, getString(R.string.msg_click_map));

		// Must follow initViews, since it sets text colours on btnBack and btnDone.
		applyTheme();

		// A point such as (25.0, 0.0) also counts as unset here, so the device location is used
		// instead; with no enabled provider, only a toast is shown.
		if (selectedLatLng.latitude == 0 || selectedLatLng.longitude == 0)
		{
			if (isProviderAvailable())
			{
				// 啟動更新
				startLocationUpdates();
			}
			else
				main.showToast(this, getString(R.string.msg_plz_open_gps));
		}
	}

	/**
	 * Updates are requested only from onCreate, so once stopped this instance gets no further
	 * fixes.
	 */
	@Override
	protected void onStop()
	{
		// 停止定位更新
		if (locationManager != null)
			locationManager.removeUpdates(locationListener);

		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		if (locationManager != null)
		{
			// An exception from removal is printed and swallowed so that super.onDestroy still
			// runs.
			try
			{
				locationManager.removeGpsStatusListener(gpsStatusListener);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		super.onDestroy();
	}

	/**
	 * Requests the map twice. The first callback stores it in map and installs the tap listener,
	 * or shows a toast when no map is returned; the second, onMapReady, places the camera.
	 * onMapClick and updateLocation use the field set by the first.
	 */
	private void initViews()
	{
		((MapFragment) this.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback()
				{
					@Override
					public void onMapReady(GoogleMap googleMap)
					{
						map = googleMap;

						if (map != null)
						{
							map.setOnMapClickListener(CashMap.this);
						}
						else
							main.showToast(CashMap.this, getString(R.string.msg_plz_download_gservice));
					}
				});

		((MapFragment) this.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);

		btnBack = (Button) findViewById(R.id.mBtnBack);
		btnDone = (Button) findViewById(R.id.mBtnDone);

		btnBack.setOnClickListener(clickListener);
		btnDone.setOnClickListener(clickListener);
	}

	@Override
	public  void onMapReady(GoogleMap googleMap) {
		try
		{
			// If this throws, for example a SecurityException without location permission, the
			// catch also skips the camera move below.
			googleMap.setMyLocationEnabled(true);

			if ((selectedLatLng != null) && (selectedLatLng.latitude != 0) && (selectedLatLng.longitude != 0))
			{
				// With a preset point, the view zooms to level 13 and marks that point.
				googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedLatLng, 13));
				googleMap.addMarker(new MarkerOptions().position(selectedLatLng));
			}
			else
			{
				// With no point, a fixed overview is shown at zoom 7.5 with no marker.
				LatLng defaultLatLng = new LatLng(23.69781, 120.9605149);
				googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultLatLng, 7.5f));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/** 選取地圖上的位置 **/
	@Override
	public void onMapClick(LatLng point)
	{
		// 先清除
		map.clear();

		// 步驟一：移動地圖
		map.setMyLocationEnabled(true);
		// Recenters without changing the zoom; the clear above keeps only this one marker on the
		// map.
		map.moveCamera(CameraUpdateFactory.newLatLng(point));
		// 步驟二：新增座標
		map.addMarker(new MarkerOptions().position(point));

		selectedLatLng = new LatLng(point.latitude, point.longitude);
		// Stops updateLocation from overwriting the tapped point.
		pointTapped = true;
	}

	/**
	 * Back finishes with no result set. Done returns selectedLatLng under the same keys onCreate
	 * reads, so a caller can pass the result back in to edit it. With no tap and no fix, Done
	 * returns (0, 0).
	 */
	private class ButtonClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.mBtnBack:
					finish();
					break;

				case R.id.mBtnDone:
					Intent intent = new Intent();
					Bundle b = new Bundle();
					b.putDouble("Bundle_GPS_Lat", selectedLatLng.latitude);
					b.putDouble("Bundle_GPS_Lon", selectedLatLng.longitude);
					intent.putExtras(b);
					setResult(Activity.RESULT_OK, intent);
					finish();
					break;
			}
		}
	}

	/**
	 * Also stores locationManager and provider, which startLocationUpdates reads, so it must run
	 * first. GPS wins when both are enabled; returns false when neither is enabled or the service
	 * is missing.
	 */
	private boolean isProviderAvailable()
	{
		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager != null)
		{
			// 優先使用GPS定位
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			{
				provider = LocationManager.GPS_PROVIDER;
				return true;
			}

			// 取得網路定位資訊
			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			{
				provider = LocationManager.NETWORK_PROVIDER;
				return true;
			}
		}

		return false;
	}

	private void startLocationUpdates()
	{
		if (locationManager != null)
		{
			try
			{
				// Shows the last known fix at once; a null result is ignored by updateLocation.
				Location location = locationManager.getLastKnownLocation(provider);
				updateLocation(location);

				// Further fixes arrive no more often than every 5000 ms and only after 5 m of
				// movement.
				locationManager.requestLocationUpdates(provider, 5000, 5, locationListener);
				locationManager.addGpsStatusListener(gpsStatusListener);
			}
			catch (Exception e)
			{
				// Failures such as missing permission are printed and ignored; no updates are
				// registered in that case.
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * Null input keeps the current selection. Each non-null fix replaces selectedLatLng, unless
	 * the user has tapped a point. If the map is not ready yet, onMapReady draws the marker from
	 * selectedLatLng.
	 */
	private void updateLocation(Location loc)
	{
		if (loc != null && !pointTapped)
		{
			double longitude = loc.getLongitude();
			double latitude = loc.getLatitude();
			selectedLatLng = new LatLng(latitude, longitude);

			// 地圖尚未就緒時，由 onMapReady 標示位置
			if (map != null)
			{
				map.clear();
				map.setMyLocationEnabled(true);
				map.moveCamera(CameraUpdateFactory.newLatLng(selectedLatLng));
				map.addMarker(new MarkerOptions().position(selectedLatLng));
			}
		}
	}

	/**
	 * Forwards each fix to updateLocation; a disabled provider passes null, which leaves the
	 * selection unchanged.
	 */
	LocationListener locationListener = new LocationListener()
	{

		public void onLocationChanged(final Location location)
		{
			updateLocation(location);
		}

		public void onProviderDisabled(String provider)
		{
			updateLocation(null);
		}

		public void onProviderEnabled(String provider)
		{

		}

		public void onStatusChanged(String provider, int status, Bundle extras)
		{
			switch (status)
			{
				case LocationProvider.OUT_OF_SERVICE:
					break;

				case LocationProvider.TEMPORARILY_UNAVAILABLE:
					break;

				case LocationProvider.AVAILABLE:
					break;
			}
		}
	};

	GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener()
	{
		public void onGpsStatusChanged(int event)
		{
			switch (event)
			{
				case GpsStatus.GPS_EVENT_FIRST_FIX:
					break;
				case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
					break;
				case GpsStatus.GPS_EVENT_STARTED:
					break;
				case GpsStatus.GPS_EVENT_STOPPED:
					break;
			}
		}
	};

	private void applyTheme()
	{
		final ThemeLib themeLib = new ThemeLib(this);

		((RelativeLayout) findViewById(R.id.listHeader)).setBackgroundResource(themeLib.getBgResource(ThemeLib.EBgMode.HeaderBG));
		((LinearLayout) findViewById(R.id.bg)).setBackgroundResource(themeLib.getBgResource(ThemeLib.EBgMode.BG));

		((TextView) findViewById(R.id.mBtnBack)).setTextColor(ContextCompat.getColorStateList(CashMap.this, themeLib.getBgResource(ThemeLib.EBgMode.BtnBackColor)));
		btnBack.setTextColor(ContextCompat.getColorStateList(CashMap.this, themeLib.getBgResource(ThemeLib.EBgMode.BtnBackColor)));
		btnDone.setTextColor(ContextCompat.getColorStateList(CashMap.this, themeLib.getBgResource(ThemeLib.EBgMode.BtnBackColor)));
	}
}
