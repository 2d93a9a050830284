/*
 * Obtains one position fix from the GPS and network providers, saves latitude, longitude and a
 * Unix-seconds timestamp as text in the spsSettings preferences, then stops listening.
 * getLocationOnce checks fine-location permission, records whether any provider is enabled and
 * registers one shared listener on each enabled provider; the first fix from either unregisters
 * both. If setGetMoreLocationData(true) was called, that fix is also reverse-geocoded into address
 * fields in the same preferences, with geocoder errors sent to the LocationGPSListener.
 */
package com.dorrovio.sps.Util;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.io.IOException;
import java.util.List;

public class LocationGPS {
	
	private interface LocationGPSListenerOrig{
		void onError(String pError);
	}

	public static class LocationGPSListener implements LocationGPSListenerOrig{
		public void onError(String pError) {}
	}

	
	//Variables privadas
	private LocationGPSListener lGPSListener;
	/**
	 * Must be non-null: it supplies the preferences, the location service and the Geocoder.
	 */
	private Context contexto=null;
	/**
	 * Non-null only while updates are registered; cleared by the first fix, by locationStop, or
	 * when no provider is enabled.
	 */
	private LocationManager locMgr=null;
	private boolean moreLocationData=false;
	
	public LocationGPS(Context pContexto){
		contexto=pContexto;
	}
	
	// Listener compartido por los proveedores GPS y de red; se desregistra con la primera posición
	LocationListener cambioLocalizazion = new LocationListener(){

		public void onLocationChanged(Location location) {
			// %f gives six decimals in the default locale, so a comma-decimal locale yields
			// 40,416775, which the replace turns into 40.416775.
			String latitudActual=String.format("%f",location.getLatitude()).replace(',','.');
			String longitudActual=String.format("%f",location.getLongitude()).replace(',','.');
				
			SharedPreferences prefs = contexto.getSharedPreferences("spsSettings", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("dorrovio_latitude", latitudActual);
			editor.putString("dorrovio_longitude", longitudActual);
			// Whole seconds since the epoch: 1700000000999 milliseconds is stored as 1700000000.
			editor.putString("dorrovio_location_date", ""+(System.currentTimeMillis()/1000));
			editor.putString("dorrovio_location", "S");
			editor.commit();
			
			if (locMgr!=null) {
				locMgr.removeUpdates(cambioLocalizazion);
				locMgr=null;
			}
			
			// Geocoding runs synchronously inside this callback, on the thread that delivers
			// location updates.
			if (moreLocationData) {
				getMoreLocationData(location.getLatitude(), location.getLongitude());
			}
				
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		
	};
	
	private void getMoreLocationData(Double latitud, Double longitud){
		Geocoder objDireccion;
		objDireccion = new Geocoder(contexto);
		try {
			// Asks for at most four addresses; street, city and country come from the first, the
			// others are searched only for a postal code.
			List<Address> listaDirecciones = objDireccion.getFromLocation(latitud,longitud, 4 );
			
			// A null or empty result stores nothing, leaving earlier address values in place.
			if(listaDirecciones!=null && listaDirecciones.size()>0){
	
				String calle_num=listaDirecciones.get(0).getAddressLine(0);
				String ciudad=listaDirecciones.get(0).getLocality();
				String pais=listaDirecciones.get(0).getCountryName();
				String countryCode=listaDirecciones.get(0).getCountryCode();
				//Muchas veces no hay getPostalcode, por lo que hay que parar
				//en el primer lugar que haya postalCode (empezando por 0)
				String zip=listaDirecciones.get(0).getPostalCode();

				String thoroughfare=listaDirecciones.get(0).getThoroughfare();
				String subThoroughfare=listaDirecciones.get(0).getSubThoroughfare();

				String subAdminArea=listaDirecciones.get(0).getSubAdminArea();

				//Si nadie dice lo contrario, el zip code está en el primero por defecto
				int iLugarZip=0;
				if (zip==null){
					//Búsqueda del zip code en el resto de direcciones
					while (zip==null && iLugarZip<listaDirecciones.size()){
						zip=listaDirecciones.get(iLugarZip).getPostalCode();iLugarZip++;
					}
				}

				SharedPreferences prefs = contexto.getSharedPreferences("spsSettings", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("dorrovio_city", ciudad);
				editor.putString("dorrovio_country", pais);
				editor.putString("dorrovio_countryCode", countryCode);
				editor.putString("dorrovio_state", pais);
				editor.putString("dorrovio_street", calle_num);
				editor.putString("dorrovio_zip", zip);
				editor.putString("dorrovio_thoroughfare", thoroughfare);
				// Example: Main St 12, 10001, Springfield, County, Country.
				editor.putString("dorrovio_formattedAddressLines",
						thoroughfare+" "+subThoroughfare+", "+zip+", "+ciudad+", "+subAdminArea+", "+pais);
				editor.putString("dorrovio_subThoroughfare", subThoroughfare);
				editor.putString("dorrovio_subAdministrativeArea", subAdminArea);
				editor.putString("dorrovio_moreLocation", "S");
				editor.commit();
	
			}
		} catch (IOException |IndexOutOfBoundsException e) {
			e.printStackTrace();
			if (lGPSListener!=null) {
				lGPSListener.onError("Error with geocoder");
			}
		}

	}
	
	
	public void getLocationOnce(){
		// Without fine-location permission the call does nothing: no preference is written and no
		// error is reported.
		if (Functions.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, contexto)) {
			SharedPreferences prefs = contexto.getSharedPreferences("spsSettings", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			
			locMgr = (LocationManager)contexto.getSystemService(Context.LOCATION_SERVICE);

			// With both providers off, gpsActivo becomes no and locMgr is cleared, so locationStop
			// has nothing to remove.
			if (!locMgr.isProviderEnabled( LocationManager.GPS_PROVIDER ) && !locMgr.isProviderEnabled( LocationManager.NETWORK_PROVIDER )){
				//Añadimos en las preferencias que no hay GPS
				editor.putString("gpsActivo", "no");editor.commit();
				locMgr=null;
			} else {
				//GPS sin intervalo mínimo y la red (wifi+datos) cada 45 segundos
				if (locMgr.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
					// A minimum distance of 0 means updates arrive without movement; this overload
					// needs the calling thread to have a Looper.
					locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0,
							0, cambioLocalizazion);
				}
				if (locMgr.isProviderEnabled( LocationManager.NETWORK_PROVIDER )) {
					locMgr.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER, 45000, 0, cambioLocalizazion);
				}
				// si only means a provider was enabled; a fix may still never arrive.
				editor.putString("gpsActivo", "si");editor.commit();
			}

		}
	}

	public void locationStop(){
		if (locMgr!=null){
			locMgr.removeUpdates(cambioLocalizazion);
			locMgr=null;
		}
	}
	
	public void setLocationGPSListener(LocationGPSListener pListener){
		lGPSListener=pListener;
	}
	
	/**
	 * Read when the fix arrives, so it must be set before then to trigger geocoding.
	 */
	public void setGetMoreLocationData(boolean pValor){
		moreLocationData=pValor;
	}

}
