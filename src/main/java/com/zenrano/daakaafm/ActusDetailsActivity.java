/*
 * Shows one article held in the item map: a coloured header, the title, the date with an optional
 * author, and the HTML body. A photo, podcast player, video and link button each appear only when
 * their key is in the map. It also fills a right drawer with the configured streams and a left
 * drawer with the tabs. Picking a stream stores its index in the "flux_info" preferences, and
 * picking a tab goes to SplashScreenActivity.launchOnglet. The podcast MediaPlayer is shared by
 * the play, pause and seek listeners and by a polling Runnable, and onDestroy stops the polling
 * before it releases the player.
 */
package com.zenrano.daakaafm;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
 * Détail d'un article (titre, date, auteur, photo, podcast, vidéo, contenu) avec le menu des onglets
 * et la liste des flux. ActusDetailsActivity_ lit les extras, lie les vues puis appelle initActivity.
 */
public class ActusDetailsActivity extends Activity {

	/**
	 * The HTML body, loaded into the content web view as UTF-8 text/html with no base URL.
	 */
	protected String rssContenu;
	protected String partage;
	protected String headerTextColor;
	/**
	 * Keys read are title, author, image, podcast, video and link, and each value is cast to
	 * String, so a value of another type throws ClassCastException.
	 */
	protected Map<String, Object> item;
	protected String dateFormatted;
	/**
	 * Goes through Color.parseColor, so it must be a colour string such as "#37474F"; an unknown
	 * string makes initActivity throw IllegalArgumentException.
	 */
	protected String headerColor;
	protected String headerText;
	protected NotificationManager notificationManager;

	protected TextView titre_header;
	protected ImageView logo;
	protected ImageView logo_menu;
	protected FrameLayout right_view;
	protected TextView nomflux;
	protected FrameLayout left_view;
	protected LinearLayout header_bg;
	protected FrameLayout header_container;
	protected ImageButton btn_retour;
	protected FrameLayout content_frame;
	protected RelativeLayout background_image_flux;
	protected ImageButton btn_slidingmenu;
	protected ListView flux_liste;
	protected RelativeLayout background_image_menu;
	protected ListView menu_liste;
	protected DrawerLayout drawer_layout;
	protected TextView titleArticle;
	protected ImageView photo;
	protected TextView date_auteur;
	protected Button show_article;
	protected TextView run_time;
	protected LinearLayout textArticle;
	protected SeekBar media_seekbar;
	protected LinearLayout player_podcast;
	protected WebView content;
	protected RelativeLayout image_layout;
	protected FrameLayout header_full;
	protected ImageView play;
	protected TextView total_time;
	protected ImageView pause;
	protected JCVideoPlayerStandard video;

	/**
	 * Stays null until the first play click; play, pause, the seek bar, suiviPosition and
	 * onDestroy all use this one player.
	 */
	protected MediaPlayer mediaPlayer;
	/**
	 * Built with the activity, on the main thread, so suiviPosition runs on the UI thread and may
	 * touch the views.
	 */
	private Handler handler = new Handler();

	/**
	 * Needs every view and extra field set first; a missing header colour or a missing "onglets"
	 * list throws before the drawers are filled.
	 */
	protected void initActivity() {
		header_bg.setBackgroundColor(Color.parseColor(headerColor));
		titre_header.setText(headerText);
		titre_header.setTextColor(Color.parseColor(headerTextColor));
		titleArticle.setText((String) item.get("title"));
		String author = (String) item.get("author");
		// With author "A" this reads dateFormatted + " - A"; without an author it is the date
		// alone.
		date_auteur.setText(author != null ? dateFormatted + " - " + author : dateFormatted);
		content.loadDataWithBaseURL(null, rssContenu, "text/html", "UTF-8", null);

		final String image = (String) item.get("image");
		if (image != null) {
			// The download runs on its own thread because Android refuses network access on the
			// main thread; the bitmap comes back through runOnUiThread because views may only
			// change there.
			new Thread(new Runnable() {
				public void run() {
					try {
						InputStream is = new URL(image).openStream();
						// decodeStream returns null for data that is not an image, and
						// setImageBitmap(null) then leaves the photo empty.
						final Bitmap bitmap = BitmapFactory.decodeStream(is);
						is.close();
						runOnUiThread(new Runnable() {
							public void run() {
								photo.setImageBitmap(bitmap);
							}
						});
					} catch (Exception e) {
						// A bad URL or a network failure is only logged, so image_layout stays
						// visible with no picture in it.
						e.printStackTrace();
					}
				}
			}).start();
		} else {
			image_layout.setVisibility(View.GONE);
		}
		// initPodcast only wires the listeners; nothing is fetched until play is clicked.
		if (item.get("podcast") != null) {
			initPodcast((String) item.get("podcast"));
		} else {
			player_podcast.setVisibility(View.GONE);
		}
		if (item.get("video") != null) {
			video.setUp((String) item.get("video"));
		} else {
			video.setVisibility(View.GONE);
		}
		// show_article() reads "link" without checking it, which relies on the button showing only
		// when the key is set.
		show_article.setVisibility(item.get("link") != null ? View.VISIBLE : View.GONE);

		// Captured as final so that both drawer listeners below read the same config.
		final AppConfig config = AppConfig.getInstance(this);
		nomflux.setText(config.getFluxCourant().get("nom"));
		List<String> noms = new ArrayList<String>();
		for (Map<String, String> flux : config.getFlux())
			noms.add(flux.get("nom"));
		flux_liste.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, noms));
		flux_liste.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// commit() writes synchronously, so the name read on the next line already follows
				// the new index. The position matches config.getFlux() because the rows were built
				// from that list in the same order.
				getSharedPreferences("flux_info", Context.MODE_PRIVATE).edit().putInt("id_flux", position).commit();
				nomflux.setText(config.getFluxCourant().get("nom"));
				drawer_layout.closeDrawer(right_view);
			}
		});
		List<String> titres = new ArrayList<String>();
		// Unchecked cast; the rows follow the order of the onglets list, and that row position is
		// what getOnglet receives on a click.
		for (Map<String, Object> onglet : (List<Map<String, Object>>) config.properties.get("onglets"))
			titres.add((String) onglet.get("titre"));
		menu_liste.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titres));
		menu_liste.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SplashScreenActivity.launchOnglet(ActusDetailsActivity.this, config.getOnglet(position));
			}
		});
	}

	/**
	 * The podcast is prepared off the main thread and starts once prepared; the seek bar follows
	 * its position every second and seeks when moved.
	 */
	private void initPodcast(final String podcast) {
		play.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the first click builds and prepares a player; later clicks resume the same
				// one.
				if (mediaPlayer == null) {
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						public void onPrepared(MediaPlayer mp) {
							// The seek bar's maximum is the duration in ms, so progress, seekTo
							// and suiviPosition all use milliseconds; 180000 ms shows as "3:00".
							media_seekbar.setMax(mp.getDuration());
							total_time.setText(temps(mp.getDuration()));
							mp.start();
							// Polling starts only after preparation, because getCurrentPosition on
							// an unprepared player is not valid.
							handler.post(suiviPosition);
						}
					});
					try {
						mediaPlayer.setDataSource(podcast);
						mediaPlayer.prepareAsync();
					} catch (Exception e) {
						e.printStackTrace();
						// Returns before the buttons are swapped, so play stays visible when the
						// data source is refused.
						return;
					}
				} else {
					mediaPlayer.start();
				}
				play.setVisibility(View.GONE);
				pause.setVisibility(View.VISIBLE);
			}
		});
		pause.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The pause button only shows after a play click got past setDataSource, so
				// mediaPlayer is set by then.
				mediaPlayer.pause();
				pause.setVisibility(View.GONE);
				play.setVisibility(View.VISIBLE);
			}
		});
		media_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// fromUser leaves out the setProgress calls made by suiviPosition; without it each
				// poll would seek the player back onto its own position.
				if (fromUser && mediaPlayer != null)
					mediaPlayer.seekTo(progress);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	/**
	 * Reposts itself every 1000 ms, and it keeps running while the player is paused; only
	 * removeCallbacks in onDestroy stops it.
	 */
	private Runnable suiviPosition = new Runnable() {
		public void run() {
			media_seekbar.setProgress(mediaPlayer.getCurrentPosition());
			run_time.setText(temps(mediaPlayer.getCurrentPosition()));
			handler.postDelayed(this, 1000);
		}
	};

	// Durée en minutes et secondes, m:ss
	static String temps(int millisecondes) {
		// Integer division drops the milliseconds: 65999 gives 65 s, shown as "1:05".
		int secondes = millisecondes / 1000;
		// Minutes do not roll over into hours, so 3725000 ms reads "62:05".
		return String.format("%d:%02d", secondes / 60, secondes % 60);
	}

	@Override
	protected void onDestroy() {
		// The callbacks are removed before release, otherwise a pending poll would call
		// getCurrentPosition on a released player.
		handler.removeCallbacks(suiviPosition);
		if (mediaPlayer != null)
			mediaPlayer.release();
		super.onDestroy();
	}

	/**
	 * Both flux buttons toggle the right drawer, which holds the stream list; btn_menu toggles the
	 * left drawer, which holds the tabs.
	 */
	protected void btn_flux_mini() {
		basculer(right_view);
	}

	protected void btn_menu() {
		basculer(left_view);
	}

	protected void btn_flux() {
		basculer(right_view);
	}

	/**
	 * Opens the given drawer if it is closed and closes it if it is open.
	 */
	private void basculer(View tiroir) {
		if (drawer_layout.isDrawerOpen(tiroir))
			drawer_layout.closeDrawer(tiroir);
		else
			drawer_layout.openDrawer(tiroir);
	}

	protected void btn_retour() {
		finish();
	}

	/**
	 * Hands the link to whichever app handles ACTION_VIEW for that URI.
	 */
	protected void show_article() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) item.get("link"))));
	}

	// The generated subclass implements AndroidAnnotations 3's HasViews, whose findViewById returns a
	// View; since API 26 the framework's is generic, so this override keeps the View form.
	@Override
	public View findViewById(int id) {
		return super.findViewById(id);
	}
}
