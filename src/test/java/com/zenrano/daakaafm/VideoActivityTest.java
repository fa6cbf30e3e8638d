/*
 * Robolectric tests that start VideoActivity_ with an intent carrying a page address under
 * "idyoutube", then drive the WebView's shadow clients. They check that the page loads with a
 * dialog showing and that the close button finishes the activity. They also check that only one
 * full-screen custom view is held at a time, and that stopping drops that view and pauses the
 * WebView while a restart resumes it.
 */
package com.zenrano.daakaafm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
	private static final String URL = "http://localhost:8089/video.html";

	private VideoActivity open() {
		return start().get();
	}

	/**
	 * setup() takes the activity through create, start and resume, so the WebView, its clients and
	 * the dialog exist before any check; the last test keeps the controller to stop and restart
	 * it.
	 */
	private ActivityController<VideoActivity_> start() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity_.class).putExtra("idyoutube", URL);
		return Robolectric.buildActivity(VideoActivity_.class, intent).setup();
	}

	@Test
	public void theScreenLoadsTheVideoPageAndClosesOnBoutonClose() {
		VideoActivity video = open();
		assertEquals(URL, shadowOf(video.mWebView).getLastLoadedUrl());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		video.findViewById(R.id.bouton_close).performClick();
		assertTrue(video.isFinishing());
	}

	@Test
	public void oneFullScreenViewAtATimeAndHidingItBringsTheContentBack() {
		VideoActivity video = open();
		shadowOf(video.mWebView).getWebViewClient().shouldOverrideUrlLoading(video.mWebView, URL);
		WebChromeClient chrome = shadowOf(video.mWebView).getWebChromeClient();
		List<String> hidden = new ArrayList<>();
		chrome.onShowCustomView(new View(video), () -> hidden.add("first"));
		assertEquals(View.GONE, video.mContentView.getVisibility());
		assertEquals(View.VISIBLE, video.mCustomViewContainer.getVisibility());

		// While one custom view is shown, a second is refused: its callback runs at once, so
		// hidden becomes ["second"] and the container keeps one child.
		chrome.onShowCustomView(new View(video), () -> hidden.add("second"));
		assertEquals(List.of("second"), hidden);
		assertEquals(1, video.mCustomViewContainer.getChildCount());

		// Hiding then ends the first view, so hidden reads ["second", "first"].
		chrome.onHideCustomView();
		assertEquals(List.of("second", "first"), hidden);
		assertEquals(View.VISIBLE, video.mContentView.getVisibility());
		assertEquals(View.GONE, video.mCustomViewContainer.getVisibility());
	}

	@Test
	public void stoppingInFullScreenBringsTheContentBackAndAReturnResumesThePage() {
		ActivityController<VideoActivity_> controller = start();
		VideoActivity video = controller.get();
		shadowOf(video.mWebView).getWebViewClient().shouldOverrideUrlLoading(video.mWebView, URL);
		WebChromeClient chrome = shadowOf(video.mWebView).getWebChromeClient();
		List<String> hidden = new ArrayList<>();
		chrome.onShowCustomView(new View(video), () -> hidden.add("first"));
		// Stopping hides the full-screen view: its callback runs once, the container empties and
		// the WebView is paused.
		controller.pause().stop();
		assertEquals(List.of("first"), hidden);
		assertEquals(0, video.mCustomViewContainer.getChildCount());
		assertEquals(View.VISIBLE, video.mContentView.getVisibility());
		assertTrue(shadowOf(video.mWebView).wasOnPauseCalled());

		controller.restart().resume();
		assertTrue(shadowOf(video.mWebView).wasOnResumeCalled());
		// A new view is accepted again after the restart, so the stop released the one held
		// before.
		chrome.onShowCustomView(new View(video), () -> hidden.add("second"));
		assertEquals(1, video.mCustomViewContainer.getChildCount());
	}
}
