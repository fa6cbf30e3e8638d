/*
 * Plays the page given by the idyoutube extra in a WebView, with a progress dialog that is
 * cancelled when the page finishes or fails. When the page asks for full screen, the chrome client
 * moves the video view into mCustomViewContainer and hides mContentView, and the reverse happens
 * on hide or when the activity stops. The WebView is paused in onStop and resumed in onStart
 * through reflection. Back and the close button both finish the activity.
 */
package com.zenrano.daakaafm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_video)
public class VideoActivity extends Activity {

	private View mCustomView;
	@Extra protected String idyoutube;
	@ViewById protected WebView mWebView;
	@ViewById protected FrameLayout mCustomViewContainer;
	@ViewById protected LinearLayout mContentView;
	/**
	 * Callback the WebView gave with the current full-screen view; calling it tells the WebView
	 * that view is gone.
	 */
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private WebChromeClient mWebChromeClient;
	protected ProgressDialog dialog;

	/**
	 * Layout for the full-screen video view: its own size, centred in the container.
	 */
	FrameLayout.LayoutParams COVER_SCREEN_GRAVITY_CENTER = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT,
			Gravity.CENTER); 


	@AfterViews protected void init() {
		// The dialog can be cancelled by the user, and the page callbacks cancel it too.
		dialog= ProgressDialog.show(this, "", "Chargement de la vid\u00e9o...", true);
		dialog.setCancelable(true);
		dialog.show();
		mWebChromeClient = new WebChromeClient() {
			public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
				// Only one full-screen view at a time: a second request is refused at once by
				// telling its callback it is hidden.
				if (mCustomView != null) {
					callback.onCustomViewHidden();
				} else {
					mCustomViewContainer.addView(view,COVER_SCREEN_GRAVITY_CENTER ); 
					mCustomView = view;
					mCustomViewCallback = callback;
					mContentView.setVisibility(View.GONE);
					mCustomViewContainer.setVisibility(View.VISIBLE);
					mCustomViewContainer.bringToFront();
				}
			}

			public void onHideCustomView() {
				if (mCustomView != null) {
					try{
						// WebView.onPause is called by name through reflection, and any failure is
						// ignored so the hide still runs.
						Class.forName("android.webkit.WebView").getMethod("onPause").invoke(mWebView, (Object[])null);
					}
					catch(Exception e) {}
					try{
						mCustomView.setVisibility(View.GONE);
						mCustomViewContainer.removeView(mCustomView);
						mCustomView = null;
						mCustomViewContainer.setVisibility(View.GONE);
						// The callback runs after the view is removed and before the content comes
						// back; a failure in these steps is swallowed.
						mCustomViewCallback.onCustomViewHidden();
						mContentView.setVisibility(View.VISIBLE);
					} catch (Exception e) {}
				}
			}
		};
		WebSettings webSettings = mWebView.getSettings();
		// Plugins, JavaScript, a wide viewport and overview mode are enabled for the loaded page.
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings. setLoadWithOverviewMode(true);
		mWebView.setWebViewClient(new HelloWebViewClient());
		mWebView.loadUrl(idyoutube);
	}

	/**
	 * Resumes the WebView that onStop paused, when the activity is shown again.
	 */
	protected void onStart() {
		super.onStart();
		try {
			Class.forName("android.webkit.WebView").getMethod("onResume").invoke(mWebView, (Object[])null);
		}catch(Exception e) {}
	}

	/**
	 * Pauses the WebView and releases any full-screen view, bringing the content back, so playback
	 * does not continue after the activity is hidden.
	 */
	protected void onStop() {
		super.onStop();
		try {
			Class.forName("android.webkit.WebView").getMethod("onPause").invoke(mWebView, (Object[])null);
		}catch(Exception e) {}
		if (mCustomView != null) {
			if (mCustomViewCallback != null)
				mCustomViewCallback.onCustomViewHidden();
			mCustomViewContainer.removeView(mCustomView);
			mCustomView = null;
			mCustomViewContainer.setVisibility(View.GONE);
			mContentView.setVisibility(View.VISIBLE);
		}
	}

	private class HelloWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView webview, String url) {
			// The full-screen chrome client is installed only once a link is followed inside the
			// page, and the link is loaded in this same WebView instead of another app.
			webview.setWebChromeClient(mWebChromeClient);
			webview.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Both a finished load and an error close the loading dialog; an error does not finish
			// the activity.
			dialog.cancel();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			dialog.cancel();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity directly instead of stepping back through the WebView's
		// history.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Click
	protected void bouton_close() {
		finish();
	}

	// The generated subclass implements AndroidAnnotations 3's HasViews, whose findViewById returns a
	// View; since API 26 the framework's is generic, so this override keeps the View form.
	@Override
	public View findViewById(int id) {
		return super.findViewById(id);
	}
}
