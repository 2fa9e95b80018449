/*
 * Shows the user an address where others can see their location, and lets them send editable text
 * with it through any app that takes plain-text shares. onCreate restores saved state and calls
 * layout(), which either fills the screen from a reply already handled or starts get(). get() asks
 * the server for the share mode and key on a background thread, stores them in fields, then posts
 * layout() back to the main thread. Separately, once the share button has been laid out, getApps()
 * collects the share targets, and imageRotate() and onAnimationEnd() take turns cycling their
 * icons beside the button.
 */
package com.aldevex.myworld;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevex.myworld.network.PostRequest;
import com.aldevex.myworld.service.GPSService;
import com.aldevex.myworld.service.Helpers;
import com.aldevex.myworld.util.Constants;
import com.aldevex.myworld.util.Login;
import com.aldevex.myworld.util.Typefaces;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ShareMapActivity extends AppCompatActivity implements Animation.AnimationListener {
	Handler handler;
	String shareText;
	/**
	 * checked becomes true once a server reply has been handled, and layout() uses it to choose
	 * between showing the link and fetching again; isPrivate chooses the per-key address over the
	 * public per-user one.
	 */
	boolean checked = false, isPrivate = false;
	String accessKey = "";
	/**
	 * Expiry of the private key in seconds: it is multiplied by 1000 before formatting, so 3600
	 * becomes 3,600,000 ms after the epoch.
	 */
	long lifeTime = 0;
	private List<String> launchables;
	/**
	 * currentSlide is the index in launchables of the next icon to show; currentState is 0 while
	 * an icon fades in and 1 while it fades out, and it is not saved across a recreate.
	 */
	private int currentSlide = 0, currentState = 0;
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("checked", checked);
		outState.putBoolean("isPrivate", isPrivate);
		outState.putString("accessKey", accessKey);
		outState.putLong("lifeTime", lifeTime);
		// The text is read from the field rather than from shareText, so edits the user made
		// survive a recreate; layout() puts it back once checked is true.
		outState.putString("shareText", ((EditText) findViewById(R.id.shareText)).getText().toString());
		outState.putInt("currentSlide", currentSlide);
	}
	
	private void get() {
		(new Thread(new Runnable() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {				
						findViewById(R.id.progress_spinner).setVisibility(View.VISIBLE);		
					}
				});
				try {
					// Uses the cached id key when there is one, and otherwise needs Login.check to
					// succeed; if neither holds, the activity finishes.
					if (Login.idkey.length() > 0 || Login.check(getApplicationContext())) {
						// A network failure, or a body that is not JSON, throws into the catch
						// below, which finishes the activity.
						JSONObject reply = new JSONObject(PostRequest.post(new Request.Builder().url(Constants.LOCOF_FTC_URL).post(new FormEncodingBuilder()
							.add("i", Login.idkey)
							.add("r", "1")
							.build()).build()));
						
						if (reply.optString("c").equals("ok")) {
							// k holds a nested JSON string whose c is the access key and t the
							// expiry; a t that is not a number makes Long.valueOf throw, which
							// also finishes.
							if (reply.optString("k").length() > 0) {
								JSONObject kdata = new JSONObject(reply.optString("k"));
								accessKey = kdata.optString("c");
								lifeTime = Long.valueOf(kdata.optString("t"));
							}
							
							// shareText changes only when the reply includes p, and otherwise
							// keeps its earlier value.
							if (reply.optString("p").length() > 0) {
								isPrivate = reply.optString("p").equals("1");
								if (isPrivate) {
									shareText = "To see where I am, go to http://mapshare.example/xs/"+accessKey+"/ on your computer. This link is valid until "+Helpers.getFastDateFormat(ShareMapActivity.this).format(lifeTime*1000)+".";
								} else {
									shareText = "To see where I am, go to http://mapshare.example/"+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("user", "").toLowerCase(Locale.US)+"/map/ on your computer.";
								}
							}
						} else {
							// An icr reply clears the cached key, so the next attempt must log in
							// again through Login.check.
							if (reply.optString("c").equals("icr")) {
								Login.idkey = "";
							}
							handler.post(new Runnable() {
								@Override
								public void run() {
									finish();
								}
							});
						}
						
						// This is also set after a non-ok reply, but there the queued finish()
						// runs before the final post, so isFinishing() skips layout().
						checked = true;
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								finish();
							}
						});
					}
				} catch (Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					});
				}
				// This runs on every outcome. Unless a failure above has finished the activity,
				// layout() shows the link if checked is set, and otherwise calls get() again.
				handler.post(new Runnable() {
					@Override
					public void run() {
						findViewById(R.id.progress_spinner).setVisibility(View.GONE);
						if (!isFinishing()) layout();
					}
				});
			}
		})).start();
	}
	
	void getApps() {
		launchables = new ArrayList<String>();
		PackageManager packageManager = getPackageManager();
		List<ResolveInfo> apps = packageManager.queryIntentActivities(new Intent(Intent.ACTION_SEND)
				.setType("text/plain").putExtra(Intent.EXTRA_TEXT, ""), 0);
		// Keeps one entry per package, so an app with several share activities shows up once.
		for (ResolveInfo ri : apps) {
			String pn = ri.activityInfo.applicationInfo.packageName;
		    if (!launchables.contains(pn)) {
		        launchables.add(pn);
		    }
		}
		// With zero or one target the container stays hidden and no icons rotate.
		if (launchables.size() > 1) {
			Collections.shuffle(launchables);
			findViewById(R.id.fillMethod).setVisibility(View.VISIBLE);
			imageRotate();
		}
	}
	
	public void imageRotate() {
		try {
			ImageView v = (ImageView) findViewById(R.id.shareImageView);
			// If the package can't be found, the previous icon stays, but the index still
			// advances.
			v.setImageDrawable(getPackageManager().getApplicationIcon(launchables.get(currentSlide)));
		} catch (PackageManager.NameNotFoundException e) {}
		// Wraps around: with 3 packages the index goes 2, then 3, then back to 0.
		currentSlide++;
		if (currentSlide >= launchables.size()) {
			currentSlide = 0;
		}
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		// With this activity as the listener, onAnimationEnd runs the next step of the cycle.
		anim.setAnimationListener(this);
		findViewById(R.id.shareImageView).startAnimation(anim);
	}
	
	void layout() {
		if (checked) {
			findViewById(R.id.textLoading).setVisibility(View.GONE);
			String shareAddr = "";
			findViewById(R.id.topDivider).setVisibility(View.GONE);
			
			// Builds the same address that get() used for shareText.
			if (isPrivate) {
				shareAddr = "http://mapshare.example/xs/"+accessKey+"/";
			} else {
				shareAddr = "http://mapshare.example/"+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("user", "").toLowerCase(Locale.US)+"/map/";
			}
			
			((TextView) findViewById(R.id.explainText)).setText("To show where you are, send others the address of your webpage.\n\n"+shareAddr+(isPrivate ? "\n\nThis link is valid until "+Helpers.getFastDateFormat(this).format(lifeTime*1000) : ""));
			((EditText) findViewById(R.id.shareText)).setText(shareText);
			findViewById(R.id.shareTextContainer).setVisibility(View.VISIBLE);
			findViewById(R.id.btnShare).setEnabled(true);
		} else {
			// When the service may not connect, the offline notice shows, nothing is fetched and
			// the share button stays disabled.
			if (GPSService.MAY_CONNECT) {
				findViewById(R.id.textLoading).setVisibility(View.VISIBLE);
				get();
			} else {
				findViewById(R.id.textOffline).setVisibility(View.VISIBLE);
				findViewById(R.id.textOfflineExplain).setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.sharemapactivity);
	    
	    Typeface faceRoman = Typefaces.get(getApplicationContext(), "Delicious-Roman");
	    ((EditText) findViewById(R.id.shareText)).setTypeface(faceRoman);
	    
		// Restoring before layout() means a recreate after a handled reply skips the fetch.
		if (savedInstanceState != null) {
			checked = savedInstanceState.getBoolean("checked");
			isPrivate = savedInstanceState.getBoolean("isPrivate");
			accessKey = savedInstanceState.getString("accessKey");
			lifeTime = savedInstanceState.getLong("lifeTime");
			shareText = savedInstanceState.getString("shareText");
			currentSlide = savedInstanceState.getInt("currentSlide");
		}
		
		// Must be created before layout(), because get() posts all its UI work through it.
		handler = new Handler(Looper.getMainLooper());
		Typeface faceBold = Typefaces.get(getApplicationContext(), "Delicious-Bold");
	    final Button btnShare = (Button) findViewById(R.id.btnShare);
	    btnShare.setTypeface(faceBold);
	    
	    btnShare.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("InlinedApi")
			@Override
			public void onClick(View v) {											
				// Sends the field's current text, so the user's edits are what goes out.
				startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
					.putExtra(Intent.EXTRA_TEXT, ((EditText) findViewById(R.id.shareText)).getText().toString())
					.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
					,
					getString(R.string.screen_sharemap)				
				));
			}
		});
	    
	    // Only layout() enables it, once a reply has been handled.
	    btnShare.setEnabled(false);
	    btnShare.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {			
			@Override
			public void onGlobalLayout() {
				// The listener removes itself first, so the sizing and getApps() run only once.
				btnShare.getViewTreeObserver().removeGlobalOnLayoutListener(this);				
				// The icon is square and 6dp shorter than the button: a 48px button at density 2
				// gives 48 - 12 = 36px.
				int size = btnShare.getHeight() - (int)(getResources().getDisplayMetrics().density * 6);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
				lp.gravity = Gravity.CENTER_VERTICAL;
				findViewById(R.id.shareImageView).setLayoutParams(lp);
				getApps();
			}
		});
	    
	    layout();
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		// State 0 means a fade-in has ended: the icon is held for one second and then faded out.
		if (currentState == 0) {
			findViewById(R.id.shareImageView).setVisibility(View.VISIBLE);
			currentState = 1;

			handler.postAtTime(new Runnable() {
				@Override
				public void run() {
					Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
					anim.setAnimationListener(ShareMapActivity.this);
					findViewById(R.id.shareImageView).startAnimation(anim);
				}
			}, SystemClock.uptimeMillis() + 1000);
		} else {
			// A fade-out has ended: hide the icon, load the next one and fade it in.
			findViewById(R.id.shareImageView).setVisibility(View.INVISIBLE);
			imageRotate();
			currentState = 0;
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
