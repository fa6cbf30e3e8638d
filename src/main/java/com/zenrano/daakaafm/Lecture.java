package com.zenrano.daakaafm;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/*
 * Lecteur radio de l'onglet : joue le flux courant (id_flux) du premier onglet de la configuration.
 */
@EActivity(R.layout.activity_lecture)
public class Lecture extends Activity {

	@Extra protected String titre;
	@Extra protected String icon;
	@ViewById protected TextView titre_header;
	@ViewById protected ImageView logo;
	@ViewById protected TextView nomflux;
	@ViewById protected ImageButton play;
	@ViewById protected ImageButton pause;
	protected Map<String, String> flux;
	protected MediaPlayer mediaPlayer;

	/**
	 * Runs after the views are bound. A missing or unknown icon leaves the layout's own logo.
	 */
	@AfterViews protected void init() {
		AppConfig config = AppConfig.getInstance(this);
		titre_header.setText(titre);
		if (config.images != null && config.images.get(icon) != null)
			logo.setImageDrawable(config.images.get(icon));
		// The stream is read once here, so a stream chosen elsewhere only plays here once this
		// activity is created again.
		flux = config.getFluxCourant();
		nomflux.setText(flux.get("nom"));
	}

	/**
	 * The stream is prepared off the main thread and starts once prepared; after a pause the same
	 * player goes on.
	 */
	@Click
	protected void play() {
		// The first tap creates the player and prepares it from the stream's "url", and later taps
		// resume it. If setDataSource throws, the buttons stay as they are.
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			try {
				mediaPlayer.setDataSource(flux.get("url"));
				mediaPlayer.prepareAsync();
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		} else {
			mediaPlayer.start();
		}
		play.setVisibility(View.GONE);
		pause.setVisibility(View.VISIBLE);
	}

	@Click
	protected void pause() {
		mediaPlayer.pause();
		pause.setVisibility(View.GONE);
		play.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		// Release frees the player, so playback ends with the activity.
		if (mediaPlayer != null)
			mediaPlayer.release();
		super.onDestroy();
	}

	// The generated subclass implements AndroidAnnotations 3's HasViews, whose findViewById returns a
	// View; since API 26 the framework's is generic, so this override keeps the View form.
	@Override
	public View findViewById(int id) {
		return super.findViewById(id);
	}
}
