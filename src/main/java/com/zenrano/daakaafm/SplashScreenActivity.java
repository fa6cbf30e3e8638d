/*
 * Shows the splash screen while the app's configuration is checked and loaded from a web service,
 * then opens the first tab. init wipes stored files and preferences on the first run, then either
 * asks for a connection or runs checkStatus in the background, which compares the server's
 * last-modified date with the stored one and downloads the configuration when it is newer. Every
 * path ends in launchApplication on the UI thread, which may show an interstitial ad first,
 * retries a download when the configuration lacks required keys, and hands off to launchActivity.
 * The fields infos, alreadyLoad and the retry counter carry state between these steps.
 */
package com.zenrano.daakaafm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.zenrano.daakaafm.notifications.RegistrationIntentService;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;

/*
 * Activité sous-jacente à l'activité principale présentant le logo de l'application. Cette activité charge la fiche application .plist
 */
@EActivity(R.layout.activity_splash_screen)
public class SplashScreenActivity extends Activity {

	private Handler mHandler = new Handler();
	/**
	 * Application id read in init; getStatus and getPlist both use it, so init must run before
	 * checkStatus or a download.
	 */
	protected String idapplications;
	/**
	 * Counts downloads started by launchApplication because the configuration lacked required
	 * keys; once it passes 2 the error dialog is shown instead.
	 */
	private int test_telechargerApplication=0;
	/**
	 * Status map from the last checkStatus, or null when that request failed;
	 * telechargerApplication reads its date.
	 */
	private Map<String,String> infos;
	private InterstitialAd interstitial;
	/**
	 * Set once an ad closes or fails to load, so the listener relaunches only once and the next
	 * launchApplication skips the ad.
	 */
	private boolean alreadyLoad;
	private static final String PREFS_NAME = "radiokingpreferences";

	@AfterViews
	protected void init() {
		Intent intent = new Intent(this, RegistrationIntentService.class);
		startService(intent);

		infos = null;
		alreadyLoad = false;

		// The first-run flag lives in its own preferences file, so clearing radiokingpreferences
		// below does not reset it.
		SharedPreferences prefs = getSharedPreferences("com.zenrano.radiokingappv4", Context.MODE_PRIVATE);
		if (prefs.getBoolean("firstrunv4", true)) {
			prefs.edit().putBoolean("firstrunv4", false).commit();
			File folder = this.getFilesDir();
			File[] listOfFiles = folder.listFiles();
			// Deletes each top-level entry of the app's internal files directory, and together
			// with the cleared settings below, drops what earlier installs stored.
			for (int i = 0; i < listOfFiles.length; i++) {
				File f = listOfFiles[i];
				f.delete();
			}
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			settings.edit().clear().commit();
		}
		try {
			// Identifiant de l'application utilisé pour interroger le webservice
			idapplications = AppConfig.readIdApplications(this);
			SharedPreferences settings_check_maj = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String dateDerniereMajStored = settings_check_maj.getString("date_derniere_maj_phone", null);
			// The stored stream index is reset to 0 on every launch.
			int id_flux = 0;
			SharedPreferences settings_pro = getSharedPreferences("flux_info", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor_pro = settings_pro.edit();
			editor_pro.putInt("id_flux", id_flux);
			editor_pro.commit();
			// Without a stored update date no configuration has been saved yet, so an offline
			// start asks the user to retry; otherwise checkStatus runs, and offline it falls
			// through to the stored configuration.
			if (dateDerniereMajStored==null && !isNetworkOnline()) {
				alertePremierLancement();
			} else {
				checkStatus();
			}
		} catch (Exception e) {
		}
	}


	@UiThread
	protected void launchApplication() {
		AppConfig config = AppConfig.getInstance(this);
		//On vérifie que les informations de configuration existent
		if (config.properties!=null && config.properties.get("idapplications")!=null && config.properties.get("onglets")!=null) {
			if (config.properties.get("pubOption").equals("YES") && config.properties.get("pubProvider").equals("admob")){
				if (!alreadyLoad) {
					if (config.properties.get("admobId")!=null) {
						interstitial = new InterstitialAd(this);
						interstitial.setAdUnitId((String) config.properties.get("admobId"));

						// Set the AdListener.
						interstitial.setAdListener(new AdListener() {
							// Closing or failing to load both mark the ad as done and re-enter
							// launchApplication, which then goes straight to launchActivity.
							public void onAdClosed() {
								if (!alreadyLoad) {
									alreadyLoad = true;
									launchApplication();
								}
							}

							public void onAdFailedToLoad(int errorCode) {
								if (!alreadyLoad) {
									alreadyLoad = true;
									launchApplication();
								}
							}

							public void onAdLeftApplication() {
							}

							public void onAdOpened() {
							}

							public void onAdLoaded() {
								// The ad is shown as soon as it loads; the tab opens only after it
								// is closed.
								if (interstitial.isLoaded()) {
									interstitial.show();
								}
							}
						});

						AdRequest adRequest = new AdRequest.Builder().build();

						// Load the interstitial ad.
						interstitial.loadAd(adRequest);
					} else {
						launchActivity();		
					}
				} else {
					launchActivity();
				}
			} else {
				launchActivity();
			}
		} else if (test_telechargerApplication>2){
			errorDownload();
		} else {
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// Forgetting the stored date means a later offline start asks for a connection again
			// until a download is stored.
			editor.remove("date_derniere_maj_phone");
			editor.commit();
			telechargerApplication(true);
			// The counter rises on the UI thread right after the background download is queued,
			// not when it ends.
			test_telechargerApplication++;
		}
	}

	@UiThread
	protected void errorDownload() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Shown when no usable configuration could be obtained; closing it ends the whole process
		// with System.exit.
		builder.setMessage(getString(R.string.missing_config))
		.setTitle(getString(R.string.error));
		builder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				System.exit(0);
			}
		});

		AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// Focus is moved to the close button when the dialog appears, so a key press can
				// reach it without touching the screen.
				Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				positive.setFocusable(true);
				positive.requestFocus();
			}
		});
		dialog.show();
	}

	@UiThread
	protected void launchActivity() {
		AppConfig config = AppConfig.getInstance(this);
		MenuItem onglet = config.getFirstOnglet();
		launchOnglet(this, onglet);
		// The splash finishes so Back from the tab does not return to it.
		finish();
	}

	/**
	 * Opens a tab's activity with the tab's settings as extras; the splash opens the first tab,
	 * an article's menu the chosen one.
	 */
	static void launchOnglet(Activity activity, MenuItem onglet) {
		AppConfig config = AppConfig.getInstance(activity);
		String themeGeneral = config.properties.get("themeGeneral").toString();
		//Check Langue selected of application 
		String lang = config.properties.get("lang").toString();
		// The language from the configuration replaces the base context's locale and the JVM
		// default before the tab's activity starts, so that activity is built in that language.
		Locale locale = new Locale(lang); 
		Configuration con = new Configuration();
		con.locale = locale;
		activity.getBaseContext().getResources().updateConfiguration(
				con,
				activity.getBaseContext().getResources().getDisplayMetrics());
		Locale.setDefault(locale);
		Intent intent = new Intent(activity, Lecture_.class);
		// Lecture_ is the default target; only a radio tab with themeGeneral 2 opens
		// LectureTheme2_.
		if (onglet.getType().equals("radio") && themeGeneral.equals("2")) {
			intent = new Intent(activity, LectureTheme2_.class);
		}
		Map<String, String> parametres = onglet.getConfig();
		//Passage des paramètres de l'onglet à l'activité lancée
		for (Map.Entry<String, String> entry : parametres.entrySet()) {
			String cle = entry.getKey();
			String valeur = entry.getValue();
			// A value that is the text null is passed on as a real null extra.
			if (entry.equals(null) || "null".equals(entry.getValue()))
				valeur = null;
			intent.putExtra(cle,valeur);
		}
		activity.startActivity(intent);
	}

	//Récupération de la fiche application
	@Background
	protected void telechargerApplication(boolean first) {
		// Runs in the background; getPlist returns null on any network error.
		String plist = Webservices.getPlist(idapplications, getApplicationContext());
		AppConfig config = AppConfig.getInstance(this);
		
		//Si echec recuperation de la fiche :
		if (!config.storePlist(plist) && first) {
			errorDownload();
		} else {
			//Sinon on store la plist
			if (config.storePlist(plist)) {
				// infos is the status map filled by checkStatus; when that call failed there is no
				// date, and none is stored.
				String dateDerniereMaj = infos != null ? infos.get("dateDerniereMaj") : null;
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				// The server date is stored only after the new configuration is kept, so a failed
				// download leaves the next check comparing against the old date.
				editor.putString("date_derniere_maj_phone", dateDerniereMaj);
				editor.commit();
			}
			launchApplication();
			}		
	}

	//Message d'alerte si l'application est actuellement désactivées
	@UiThread
	protected void alerteAppDesactivee() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.str_app_disabled)).setTitle(getString(R.string.app_disabled));
		builder.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Retry repeats the status request.
				checkStatus();
			}
		});
		builder.show();
	}
	//Message d'erreur affiche si c'est le premier lancement de l'application
	@UiThread
	protected void alertePremierLancement() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.need_connected)).setTitle(getString(R.string.first_launch));
		builder.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Retry reruns all of init, first-run check and connection test included.
				init();
			}
		});
		builder.show();
	}

	@Background
	protected void checkStatus() {
		// Runs in the background; a null map means the status could not be fetched.
		infos = Webservices.getStatus(idapplications, getApplicationContext());
		if (infos!=null && infos.get("status").equals("desactivee")) {
			alerteAppDesactivee();
		} else if (infos!=null) {
			String dateStr = infos.get("dateDerniereMaj");
			// The pattern ends in the literal text +00:00, so only dates written with that exact
			// suffix parse; any other gives a null date and the app launches with what it has.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+00:00");

			Date dateMaj=null;
			try {
				dateMaj = sdf.parse(dateStr);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			Date dateStored=null;
			// A missing stored date falls back to a fixed old default, so a fetched date later
			// than it starts a download; a stored text that does not parse leaves dateStored null,
			// and the download then runs with first set.
			String date_derniere_maj_phone = settings.getString("date_derniere_maj_phone", "2001-01-01T15:45:29+00:00");
			if (date_derniere_maj_phone!=null)
				try {
					try {
						dateStored = sdf.parse(date_derniere_maj_phone);
					} catch (ParseException e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
				}
			if (dateMaj!=null) {
				// Trace: a server date later than the stored one downloads again; an equal or
				// earlier one keeps the stored configuration.
				if (dateStored==null || dateMaj.after(dateStored)) {
					telechargerApplication(dateStored==null);
				} else {
					launchApplication();
				}
			} else {
				launchApplication();
			}
		} else {
			//En cas d'erreur de récupération du status, on tente tout de même de charger l'activité
			launchApplication();
		}
	}

	/**
	 * Checks only the mobile and Wi-Fi networks and reports true when either is connected; any
	 * exception reads as offline.
	 */
	public boolean isNetworkOnline()  {
		boolean status=false;
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (netInfo != null && netInfo.getState()==NetworkInfo.State.CONNECTED) {
				status=true;
			} else {
				netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (netInfo != null && netInfo.getState()==NetworkInfo.State.CONNECTED)
					status=true;
			} 
		} catch (Exception e) {}
		return status;
	}

	// The generated subclass implements AndroidAnnotations 3's HasViews, whose findViewById returns a
	// View; since API 26 the framework's is generic, so this override keeps the View form.
	@Override
	public View findViewById(int id) {
		return super.findViewById(id);
	}
}
