/*
 * Stand-in for the JCVideoPlayer library's video view (stubs/, see README): the framework's
 * VideoView, set up on a URL with the framework's media controls.
 */
package fm.jiecao.jcvideoplayer_lib;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.MediaController;
import android.widget.VideoView;

public class JCVideoPlayerStandard extends VideoView {

	public JCVideoPlayerStandard(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setUp(String url) {
		setMediaController(new MediaController(getContext()));
		setVideoURI(Uri.parse(url));
	}
}
