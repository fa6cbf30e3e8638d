/*
 * Robolectric tests of the article screen. Each test opens it through the ActusDetailsActivity_
 * intent builder with fixed header extras and an item map it fills first. The tests cover the full
 * article with every medium, the hiding of absent media, stream and tab choice through the
 * drawers, and closing with back.
 */
package com.zenrano.daakaafm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class ActusDetailsActivityTest extends WithWebservice {
	private final Map<String, Object> item = new HashMap<>();

	@Before
	public void storeTheConfiguration() throws Exception {
		// Every data source gets a duration of 180000 ms and no preparation delay, which is why
		// total_time is expected to read "3:00".
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		storeExample();
		item.put("title", "Un concert ce soir");
	}

	private ActusDetailsActivity open() {
		Intent intent = ActusDetailsActivity_.intent(app).item(item).rssContenu("<p>Le concert</p>").dateFormatted("12/12/2026")
				.headerText("Actualités").headerColor("#37474F").headerTextColor("#FFFFFF").get();
		// setup() takes the activity through create, start and resume, so initActivity has already
		// run when it is returned.
		return Robolectric.buildActivity(ActusDetailsActivity_.class, intent).setup().get();
	}

	@Test
	public void theArticleShowsWithItsPhotoPodcastVideoAndLink() throws Exception {
		item.put("author", "La rédaction");
		item.put("image", "http://localhost:8089/logo.png");
		item.put("podcast", "http://localhost:8089/podcast.mp3");
		item.put("video", "http://localhost:8089/video.mp4");
		item.put("link", "http://localhost:8089/article.html");
		ActusDetailsActivity actus = open();
		assertEquals("Actualités", actus.titre_header.getText().toString());
		assertEquals("Un concert ce soir", actus.titleArticle.getText().toString());
		assertEquals("12/12/2026 - La rédaction", actus.date_auteur.getText().toString());
		assertEquals("<p>Le concert</p>", shadowOf(actus.content).getLastLoadDataWithBaseURL().data);
		assertEquals("http://localhost:8089/video.mp4", shadowOf(actus.video).getVideoURIString());
		assertEquals("Daakaa FM", actus.nomflux.getText().toString());
		for (View view : new View[] {actus.image_layout, actus.player_podcast, actus.video, actus.show_article})
			assertEquals(View.VISIBLE, view.getVisibility());
		// The photo is decoded on a background thread, so the test polls until the drawable
		// arrives.
		waitFor(() -> actus.photo.getDrawable() != null);
		assertNotNull(actus.photo.getDrawable());

		actus.play.performClick();
		// prepareAsync finishes later, so the test waits for the shadow player to reach STARTED.
		waitFor(() -> actus.mediaPlayer != null && shadowOf(actus.mediaPlayer).getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals("3:00", actus.total_time.getText().toString());
		assertEquals(View.VISIBLE, actus.pause.getVisibility());
		actus.pause.performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(actus.mediaPlayer).getState());

		actus.show_article.performClick();
		Intent browser = shadowOf(actus).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://localhost:8089/article.html", browser.getDataString());
	}

	@Test
	public void anItemWithoutMediaOrLinkHidesThem() throws Exception {
		ActusDetailsActivity actus = open();
		assertEquals("12/12/2026", actus.date_auteur.getText().toString());
		for (View view : new View[] {actus.image_layout, actus.player_podcast, actus.video, actus.show_article})
			assertEquals(View.GONE, view.getVisibility());
	}

	@Test
	public void choosingAStreamKeepsItAndChoosingATabOpensIt() throws Exception {
		ActusDetailsActivity actus = open();
		// The drawer slides open over several frames; 50 steps of 16 ms with computeScroll drive
		// its scroller until it reports open.
		actus.findViewById(R.id.btn_flux).performClick();
		for (int frame = 0; frame < 50; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			actus.drawer_layout.computeScroll();
		}
		assertTrue(actus.drawer_layout.isDrawerOpen(actus.right_view));
		// Row 1 is the second stream, so index 1 is stored and its name replaces the label.
		actus.flux_liste.performItemClick(null, 1, 1);
		assertEquals(1, app.getSharedPreferences("flux_info", 0).getInt("id_flux", 0));
		assertEquals("Daakaa FM Musique", actus.nomflux.getText().toString());

		// Tab row 1 of the example configuration is the "Actualités" tab of type rss; launchOnglet
		// starts Lecture_ with its titre and type as extras.
		actus.menu_liste.performItemClick(null, 1, 1);
		Intent tab = shadowOf(actus).getNextStartedActivity();
		assertEquals(Lecture_.class.getName(), tab.getComponent().getClassName());
		assertEquals("Actualités", tab.getStringExtra("titre"));
		assertEquals("rss", tab.getStringExtra("type"));
	}

	@Test
	public void backClosesTheArticle() throws Exception {
		ActusDetailsActivity actus = open();
		actus.btn_retour.performClick();
		assertTrue(actus.isFinishing());
	}
}
