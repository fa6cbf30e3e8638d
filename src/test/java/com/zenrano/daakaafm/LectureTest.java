/*
 * Plays the current stream in both player layouts, Lecture_ and LectureTheme2_. The tests check
 * the header, the stream name, the logo drawable, the data source handed to the player and the
 * play/pause button swap.
 */
package com.zenrano.daakaafm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class LectureTest extends WithWebservice {

	@Before
	public void everyStreamPlays() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		storeExample();
	}

	private Lecture open(Class<? extends Lecture> player) {
		// The extra names match Lecture's @Extra fields, titre and icon.
		Intent intent = new Intent(app, player).putExtra("titre", "Direct").putExtra("icon", "logo");
		return Robolectric.buildActivity(player, intent).setup().get();
	}

	@Test
	public void playPlaysTheCurrentStreamAndPausePausesIt() throws Exception {
		Lecture lecture = open(Lecture_.class);
		assertEquals("Direct", lecture.titre_header.getText().toString());
		assertEquals("Daakaa FM", lecture.nomflux.getText().toString());
		// The logo must be the very drawable object held in config.images under the icon key.
		assertEquals(AppConfig.getInstance(app).images.get("logo"), lecture.logo.getDrawable());

		lecture.play.performClick();
		// Preparation is asynchronous, so the test waits for STARTED before it reads the data
		// source.
		waitFor(() -> shadowOf(lecture.mediaPlayer).getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(DataSource.toDataSource("http://localhost:8089/direct.mp3"), shadowOf(lecture.mediaPlayer).getDataSource());
		assertEquals(View.GONE, lecture.play.getVisibility());
		assertEquals(View.VISIBLE, lecture.pause.getVisibility());

		lecture.pause.performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(lecture.mediaPlayer).getState());
		assertEquals(View.VISIBLE, lecture.play.getVisibility());
		assertEquals(View.GONE, lecture.pause.getVisibility());
	}

	@Test
	public void aStoredStreamIndexPlaysThatStream() throws Exception {
		// Index 1 chooses the second stream; LectureTheme2 inherits Lecture, so the same choice
		// applies to it.
		app.getSharedPreferences("flux_info", 0).edit().putInt("id_flux", 1).commit();
		Lecture lecture = open(LectureTheme2_.class);
		assertEquals("Daakaa FM Musique", lecture.nomflux.getText().toString());
		lecture.play.performClick();
		waitFor(() -> shadowOf(lecture.mediaPlayer).getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(DataSource.toDataSource("http://localhost:8089/musique.mp3"), shadowOf(lecture.mediaPlayer).getDataSource());
	}
}
