/*
 * Shows one feed item passed in as a map extra: title, date and author, a header image or a
 * placeholder, and a body either rendered from its "content" HTML or loaded from its "url" in a
 * WebView. A "video" entry gets an ExoPlayer bound to the PlayerView. Otherwise an "audio" entry
 * gets a MediaPlayer that DownloadFilesTask prepares off the UI thread, and its onPostExecute then
 * wires the play, pause and seekbar controls. While audio plays, a ticker thread posts
 * setProgressText to the UI thread every second, and pause, completion and btn_retour interrupt
 * it. Rotating to landscape hides the header and text and stretches the image area to the display
 * height, and portrait restores them.
 */
package com.zenrano.airshow;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.koushikdutta.ion.Ion;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

import java.io.IOException;
import java.util.HashMap;

@EActivity(R.layout.activity_actus_details)
public class ActusDetailsActivity extends BaseOtherActivity implements View.OnTouchListener {

	@ViewById
	protected RelativeLayout image_layout;
	@ViewById
	protected ImageView photo;
	@Extra
	protected HashMap<String, Object> item;
	@Extra
	protected String dateFormatted;
	@ViewById
	protected FrameLayout header_full;
	@ViewById
	protected LinearLayout textArticle;
	@ViewById
	protected WebView content;
	@ViewById
	protected TextView titleArticle;
	@ViewById
	protected Button show_article;
	@ViewById
	protected TextView date_auteur;
	@ViewById
	protected LinearLayout player_podcast;
	@ViewById
	protected TextView run_time, total_time;
	@ViewById
	protected SeekBar media_seekbar;
	@Extra
	protected String rssContenu;
	@Extra
	protected String partage;
	@Extra
	protected String headerColor, headerTextColor, headerText;
	@ViewById
	protected ImageView pause, play;
	/**
	 * Height of image_layout saved on switching to landscape and put back on portrait; it stays 0
	 * if the first change seen is to portrait.
	 */
	private int imageHeight;
	private SharedPreferences prefs;
	private MediaPlayer mp;
	/**
	 * Progress ticker thread, replaced by a new one on each play tap because a Java Thread can be
	 * started only once.
	 */
	private Thread t;
	private ProgressDialog dialog;
	private String shareMessage;
	private String nomradio;
	/**
	 * Last seek position as a whole percent of the duration, set when the seekbar is released and
	 * added to the buffering percent for the secondary progress.
	 */
	private int seekToPercent = 0;

	private SimpleExoPlayer mExoPlayer;
	@ViewById
	PlayerView video;

	@Override
	protected void init() {

		super.initHeader(headerColor, headerTextColor, headerText, true);
		super.addShareButton();

		prefs = getSharedPreferences("flux_info", Context.MODE_PRIVATE);

		SharedPreferences.Editor editeur = prefs.edit();
		// Resets the play flag each time the screen opens; onTouch sets it to 1 when play is
		// pressed.
		editeur.putInt("RSSPlay", 0);
		editeur.commit();

		((ImageButton)findViewById(R.id.btn_share)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				partage();
			}
		});

		nomradio = (String) AppConfig.getInstance(this).properties
				.get("nomRadio");

		// The share text is built once from the title and the radio name; partage appends the item
		// URL to it.
		shareMessage = String.format(
				getString(R.string.share_article),
				item.get("title").toString(), nomradio);

		  content.setBackgroundColor(Color.TRANSPARENT);

        Typeface bold = Typeface.createFromAsset(getAssets(), "fonts/helvetica-neue-bold.ttf");
        Typeface light = Typeface.createFromAsset(getAssets(), "fonts/helvetica-neue-light.otf");

        titleArticle.setText(item.get("title").toString());
        titleArticle.setTypeface(bold);

        date_auteur.setText(dateFormatted);
        if(item.get("author") != null)
        	date_auteur.append(" - " + item.get("author"));
        date_auteur.setTypeface(light);

        // Image choice order: a remote "image" loaded by Ion with a placeholder, then default
        // video or audio drawables, and with no media at all the area is collapsed.
        if(item.get("image") != null) {

			Ion.with(photo)
				.centerCrop()
				.placeholder(getResources().getDrawable(R.drawable.rss_default))
				.load(item.get("image").toString());
        } else if (item.get("video") != null){
        	photo.setImageDrawable(getResources().getDrawable(R.drawable.rss_default_video));
		} else if (item.get("audio") != null){
			photo.setImageDrawable(getResources().getDrawable(R.drawable.rss_default_audio));
		}	else {
            //pas de média : on masque la zone image
            try{
                // The params object is changed in place, so requestLayout is needed for the zero
                // height to take effect.
                image_layout.getLayoutParams().height = 0;
                image_layout.requestLayout();
            } catch (Exception e){
                e.printStackTrace();
            }

        }

        if (item.get("video") != null) {
			MediaItem mediaItem = new MediaItem.Builder().setUri(item.get("video").toString()).build();
			mExoPlayer = new SimpleExoPlayer.Builder(this).build();
			mExoPlayer.setMediaItem(mediaItem);

			// Binding to the PlayerView lets its controls drive this player; btn_retour releases
			// it under the same "video" check.
			video.setPlayer(mExoPlayer);
			video.setVisibility(View.VISIBLE);
		} else if (item.get("audio") != null) {

        	player_podcast.setVisibility(View.VISIBLE);
        	mp = new MediaPlayer();
			// prepare blocks while the stream is fetched, so the task runs it in the background;
			// controls are only wired after it succeeds.
			new DownloadFilesTask().execute();



			t = new Thread() {
				public void run() {
				try {
					while (!isInterrupted()) {
						Thread.sleep(1000);
						runOnUiThread(new Runnable() {  // UI thread
							@Override
							public void run() {
								setProgressText();
							}
						});
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				}
			};

			mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					setProgressText();
					// Example: a duration of 125500 ms gives 125 s, so 2 minutes, 120 s taken off,
					// 5 seconds, shown as "02:05".
					int duration = mp.getDuration();
					int minutos = (duration / 1000) / 60;
					int multipo = minutos * 60;
					int segundos = (duration / 1000) - multipo;
					total_time.setText(String.format("%02d:%02d", minutos, segundos));
					// The seekbar max is in milliseconds, so its progress can be passed straight
					// to seekTo.
					media_seekbar.setMax(duration);
				}
			});

			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					play.setVisibility(View.VISIBLE);
					pause.setVisibility(View.GONE);
					// Stops the ticker at the end of playback; the next play tap builds a fresh
					// thread.
					t.interrupt();
				}
			});

        }
        
	    content.getSettings().setJavaScriptEnabled(true);
		content.getSettings().setLoadWithOverviewMode(true);
		content.getSettings().setBuiltInZoomControls(true);

		if (item.get("content") != null) {
			// The item's HTML is wrapped by getHtmlPresentationForItem and loaded with no base
			// URL.
			content.loadDataWithBaseURL(null, getHtmlPresentationForItem(),
					"text/html", "UTF-8", null);

			//Inject JavaScript
			content.loadUrl("javascript:(function () {"
					+ "document.getElementsByTagName('body')[0].style.marginBottom = '0'" + "})()");

			content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		} else {

			//ouvrir dans la WebView
			dialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
			dialog.setCancelable(true);
			dialog.show();

			content.setWebViewClient(new WebViewClient() {

				public void onPageFinished(WebView view, String url) {

					dialog.cancel();
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					dialog.cancel();
				}

			});

			// This branch calls toString on the "url" entry, so an item without "content" must
			// carry a non-null "url".
			content.loadUrl(item.get("url").toString());
		}
		
		show_article.setTypeface(light);
	    
	}  
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the press itself sets the flag; returning false leaves the event to the play
		// button's click listener.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
		    SharedPreferences.Editor editeur = prefs.edit();
		    editeur.putInt("RSSPlay",1);
		    editeur.commit(); }
		return false;
	}

	/**
	 * Touches views, so it must run on the UI thread: the ticker posts it with runOnUiThread and
	 * onPrepared calls it there. Example: a position of 61999 ms is 61 s, shown as "01:01".
	 */
	protected void setProgressText() {

		int duration = mp.getDuration();
		int currentPosition = mp.getCurrentPosition();

		String totaltime = "";
		String progresstime = "";

		int minutos = (duration / 1000) / 60;
		int multipo = minutos * 60;
		int segundos = (duration / 1000) - multipo;
		totaltime = String.format("%02d:%02d", minutos, segundos);

		total_time.setText(totaltime);

		int minutos2 = (currentPosition / 1000) / 60;
		int multipo2 = minutos2 * 60;
		int segundos2 = (currentPosition / 1000) - multipo2;
		progresstime = String.format("%02d:%02d", minutos2, segundos2);

		run_time.setText(progresstime);

		media_seekbar.setProgress(currentPosition);
	}

	/**
	 * Wraps the item HTML unescaped in a page with a fixed-scale viewport, images and iframes
	 * capped at the page width, and dark grey Helvetica text.
	 */
	private String getHtmlPresentationForItem() {
		return "<html><meta name=\"viewport\" content=\"initial-scale=1.0, user-scalable=no\"/><style>img, iframe{display: inline;height: auto;max-width: 100%;}</style><body p " +
		        "style='color:rgb(51,51,51); font-family:helvetica;' face=\"Helvetica\" ><div style=\"width:95%; padding: 0 15px 0 5px; \">"+
		item.get("content").toString() + "</div></body></html>";
	}
	
	@Click
	public void show_article(){
		// Opens the item's URL in whatever app handles ACTION_VIEW for it.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.get("url").toString())));
	}
	
	/**
	 * Players are released before the parent's back handling; mp and t are null-checked because
	 * audio setup may not have reached them.
	 */
	public void btn_retour(){
		if (item.get("video") != null)
			mExoPlayer.release();

		if (item.get("audio") != null) {
			if (t != null)
				t.interrupt();
			if (mp != null)
				mp.release();
		}
		
		super.btn_retour();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);

	    // Checks the orientation of the screen
	    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    	
	    	Display display = getWindowManager().getDefaultDisplay(); 
	    	
			// Captured before the next line overwrites the height, so portrait can restore it.
			this.imageHeight = image_layout.getHeight();
	    	     	 
	    	image_layout.getLayoutParams().height = display.getHeight();	         	
	         
        	header_full.setVisibility(View.GONE);
        	
             getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
 		            WindowManager.LayoutParams.FLAG_FULLSCREEN);  

	         // Zero height hides the article text so the image area fills the landscape screen.
	         textArticle.getLayoutParams().height = 0;
	         
	    } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
	        
	         getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
	         header_full.setVisibility(View.VISIBLE);
	         // Portrait clears the fullscreen flag and restores the header, the text height and
	         // the saved image height.
	         textArticle.getLayoutParams().height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
	         image_layout.getLayoutParams().height = this.imageHeight;
	    }
	  
	}
	
	private void partage(){
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		// The shared text is the prepared message, one space, then the item URL.
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage + " " + Uri.parse(item.get("url").toString()));
		shareIntent.setType("text/plain");
		startActivity(Intent.createChooser(shareIntent, getString(R.string.share_with)));
	}

	private class DownloadFilesTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

		try {
			mp.setDataSource(item.get("audio").toString());
			mp.prepare();
		} catch (IOException e) {
			e.printStackTrace();
			// An unprepared player must not get the play button: onPostExecute is skipped.
			cancel(false);
		}

    	return null;
    	}

    	protected void onPostExecute(Void result) {

			// Sets the "RSSPlay" flag through onTouch when play is pressed.
			play.setOnTouchListener(ActusDetailsActivity.this);
			play.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mp.start();

					play.setVisibility(View.GONE);
					pause.setVisibility(View.VISIBLE);

					// Each tap builds a new ticker; pause and completion interrupt the current
					// one.
					t = new Thread() {
						public void run() {
							try {
								while (!isInterrupted()) {
									Thread.sleep(1000);
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											setProgressText();
										}
									});
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					};

					t.start();

				}
			});

			pause.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mp.pause();

					play.setVisibility(View.VISIBLE);
					pause.setVisibility(View.GONE);

					t.interrupt();
				}
			});


			
			media_seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

					// Example: releasing at 30000 ms of a 120000 ms track gives a proportion of
					// 0.25 and seekToPercent 25.
					int progress = seekBar.getProgress();
					mp.seekTo(progress);
					// Calculate percentage
					float proportion = (float)progress / (float)mp.getDuration();
	                seekToPercent = Math.round(proportion * 100); 
					
				}

			});

			mp.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {

				@Override
				public void onBufferingUpdate(MediaPlayer mp, int percent) {
					// Example: a duration of 120000, a percent of 40 and a seekToPercent of 25
					// give 120000 * 65 / 100.0 = 78000 ms of secondary progress.
					int valueBuffer = (int) ( (mp.getDuration()) * (percent + ActusDetailsActivity.this.seekToPercent) / 100.0);
					media_seekbar.setSecondaryProgress(valueBuffer);
				}
			});

    	}
    }
	
}
