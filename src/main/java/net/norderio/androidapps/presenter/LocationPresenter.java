/*
 * Gets the device's last known coarse location for a LocationCallback. requestLocation stores the
 * callback and asks for ACCESS_COARSE_LOCATION under request code 749. fetchLocation then reads
 * the fused provider's last location, or calls onError when permission is absent or no location is
 * cached. Both paths of fetchLocation use the stored callback, so requestLocation must run first.
 */
package net.norderio.androidapps.presenter;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import net.norderio.androidapps.AppApplication;

public class LocationPresenter{
	private final FragmentActivity activity;
	private LocationCallback callback;

	public LocationPresenter(FragmentActivity activity){
		this.activity=activity;
	}

	/**
	 * Checks only coarse location, the same permission fetchLocation needs.
	 */
	public static boolean hasLocationPermission(FragmentActivity activity){
		return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Fetches nothing itself; the result for code 749 is delivered to the activity's permission
	 * callback.
	 */
	public void requestLocation(LocationCallback callback){
		this.callback=callback;
		//Build permission request
		ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 749);
	}

	public void fetchLocation(){
		if(ContextCompat.checkSelfPermission(AppApplication.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED){
			FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
			mFusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>(){
				@Override
				public void onSuccess(Location location){
					// The last known location can be null when the provider has no cached fix;
					// that case is reported as onError.
					if(location!=null){
						callback.onLocation(location);
					}else callback.onError();
				}
			});
		}else{
			callback.onError();
		}
	}

	public interface LocationCallback{
		void onLocation(Location loc);

		void onError();
	}
}
