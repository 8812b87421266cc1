/*
 * Loads the song list once read access to external storage is granted, and relays the
 * application's scan events to a single callback that subclasses set. The first load runs once,
 * from whichever comes first: the service connecting, or a resume after the initialized preference
 * is set. waitingForLoad and hasData record where the scan stands, so a callback set late still
 * gets its start and any result. Listeners added in onCreate are removed in onDestroy using the
 * ids they returned.
 */
package it.developing.ico2k2.luckyplayer;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;

public class PermissionActivity extends PlayerActivity
{
	private int scanListenerId;
	private int serviceListenerId;
	private LuckyPlayer.ScanListener callback;
	private boolean firstResume = true;
	private boolean waitingForLoad = false;
	private boolean hasData = false;

	/**
	 * Replays the current state to a new callback: with data it gets onStart and then the songs
	 * the application holds, while a pending request gives only onStart. A null callback stops
	 * further relaying.
	 */
	protected void setCallback(LuckyPlayer.ScanListener callback)
	{
		this.callback = callback;

		if(this.callback != null)
		{
			if(hasData)
			{
				this.callback.onStart();
				this.callback.onResult(getLuckyPlayer().getSongs());
			}
			else if(waitingForLoad)
				this.callback.onStart();
		}
	}

	/**
	 * From Jelly Bean on, the permission is checked at run time; when it is missing, a request
	 * with code 1 goes out and false is returned without asking for songs, and
	 * onRequestPermissionsResult loads them later. On older versions granted stays true.
	 */
	protected boolean loadSongs(boolean forceReload)
	{
		boolean granted = true;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			int result = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
			granted = result == PackageManager.PERMISSION_GRANTED;

			if(!granted)
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 1);
		}

		if(granted)
		{
			getLuckyPlayer().requestSongs(forceReload);
			waitingForLoad = true;
		}

		return granted;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The returned ids are kept so onDestroy can remove exactly these listeners.
		scanListenerId = getLuckyPlayer().addScanListener(new LuckyPlayer.ScanListener()
		{
			@Override
			public void onStart()
			{
				if(callback != null)
					callback.onStart();
			}
			@Override
			public void onResult(Object result)
			{
				waitingForLoad = false;
				hasData = true;

				if(callback != null)
					callback.onResult(result);
			}
		});
		serviceListenerId = getLuckyPlayer().addServiceListener(new LuckyPlayer.ServiceListener()
		{
			@Override
			public void onConnected()
			{
				// message code sent once the service is connected
				postMessage(118);

				// firstResume is shared with onResume, so only one of the two paths does the
				// initial, non-forced load.
				if(firstResume)
				{
					loadSongs(false);
					firstResume = false;
				}
			}
			@Override
			public void onDisconnected()
			{
				
			}
		});
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		getLuckyPlayer().removeScanListener(scanListenerId);
		getLuckyPlayer().removeServiceListener(serviceListenerId);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;

		switch(item.getItemId())
		{
			// The refresh item forces a reload rather than reusing songs already loaded.
			case R.id.menuRefreshList:
				loadSongs(true);
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			// Code 1 matches the request made in loadSongs; once granted, the load is forced.
			case 1:
				// an interrupted request delivers empty results
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					loadSongs(true);

				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The initialized preference defaults to false, so until it is set only a service
		// connection triggers the first load.
		if(getLuckyPlayer().getPrefs().getBoolean(getString(R.string.initializedKey), false) && firstResume)
		{
			loadSongs(false);
			firstResume = false;
		}
	}
}
