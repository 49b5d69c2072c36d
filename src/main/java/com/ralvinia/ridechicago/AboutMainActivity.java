/*
 * Shows a portrait about screen. Its text views open web pages, a store listing or a prefilled
 * support email, and its two buttons clear cached preferences or set up the Pace database after a
 * YES/NO confirmation. onCreate wires the control groups in a fixed order. loadAppStatusControls
 * must run after setContentView, because it looks up both buttons and at once calls checkPaceData,
 * which sets the Pace button's text, colour and enabled state from the database. showAlert passes
 * the confirmed choice, keyed by an integer id, to the preference helpers or to createPaceData,
 * which calls checkPaceData again to refresh the button.
 */
package com.ralvinia.ridechicago;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class AboutMainActivity extends Activity {

	private String TAG = "ABOUT_MAIN";
	private Button button_clear_cache;
	/**
	 * Kept as a field because checkPaceData rewrites its text, colour and enabled state both at
	 * startup and after an import attempt.
	 */
	private Button button_pace_database;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any exception here is logged and swallowed, so the screen still opens. Because the
		// loaders run in sequence, a failure in an earlier group, for example a missing view in
		// the support controls, leaves every later group unwired.
		try {
			super.onCreate(savedInstanceState);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.about_main);
			this.loadSupportControls();
			this.loadCTAControls();
			this.loadMetraControls();
			this.loadProControls();
			this.loadAppStatusControls();
		} catch (Exception e) {
			Log.e(TAG, "Error: " + e.getMessage());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	// app status controls

	private void loadAppStatusControls() {
		button_clear_cache = (Button) findViewById(R.id.button_clear_cache);
		button_pace_database = (Button) findViewById(R.id.button_pace_database);
		this.checkPaceData();
		button_clear_cache.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// Id 1 selects the cache-clearing branch of the YES handler in showAlert.
					showAlert(1, "Clear Cache!",
							"Are you sure want to clear app cache?");
				} catch (Exception e) {
					Log.v(TAG, "Error: " + e.getMessage());
				}
			}
		});

		button_pace_database.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// Id 2 selects the Pace import branch of the YES handler in showAlert.
					showAlert(2, "Import Pace Data!",
							"Are you sure want to import pace data?");
				} catch (Exception e) {
					Log.v(TAG, "Error: " + e.getMessage());
				}
			}
		});
	}

	private void showAlert(final int id, String title, String message) {
		try {
			// The dialog is built on the grandparent activity, not on this one. If either
			// getParent call returns null, the exception is caught below and no dialog appears.
			final AlertDialog.Builder alertDialog = new AlertDialog.Builder(
					getParent().getParent());
			alertDialog.setTitle(title);
			alertDialog.setMessage(message);
			alertDialog.setPositiveButton("YES",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// id is final so the anonymous listener can read it. Any id other than
							// 1 or 2 makes YES do nothing.
							if (id == 1) {
								// Both stores are cleared in this order through the application
								// context, so the work does not depend on this activity's
								// lifetime.
								PreferenceHelper
										.clear(getApplicationContext());
								PreferenceManager
										.ClearCache(getApplicationContext());
							} else if (id == 2) {
								createPaceData();
							}
						}
					});
			alertDialog.setNegativeButton("NO",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// NO only cancels the dialog and leaves all data untouched.
							dialog.cancel();
						}
					});
			alertDialog.show();
		} catch (Exception e) {
			Log.v(TAG, "Error:" + e.getMessage());
		}
	}

	private void createPaceData() {
		try {
			// The data source is constructed and then discarded. checkPaceData opens its own
			// instance to report whether the database now exists and to update the button.
			PaceDataSource datasource = new PaceDataSource(
					getApplicationContext());
			checkPaceData();
		} catch (Exception e) {
			// A failure in either step shows a long toast asking the user to contact support, and
			// the message is logged.
			Toast.makeText(
					getApplicationContext(),
					"Pace data import FAILED, please contact us via email support@transitapp.example",
					Toast.LENGTH_LONG).show();
			Log.v(TAG, "" + e.getMessage());
		}
	}

	/**
	 * Returns true only when the data source opens and reports that the database exists. Open or
	 * query errors show a toast and leave status false, so the button gets the red, enabled
	 * install state.
	 */
	private boolean checkPaceData() {
		boolean status = false;
		PaceDataSource datasource = null;
		try {
			try {
				datasource = new PaceDataSource(getApplicationContext());
				datasource.open();
				status = datasource.isDatabaseExists();
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(),
						"Error :" + e.getMessage(), Toast.LENGTH_LONG).show();
				Log.v(TAG, "Error: " + e.getMessage());
			} finally {
				// Closing in finally releases the handle whether or not isDatabaseExists threw.
				// datasource is still null only when the constructor itself failed.
				if (datasource != null) {
					datasource.close();
				}
			}
			// Installed data makes the button green and disabled, so the import cannot be
			// triggered twice. Missing data makes it red and clickable again.
			if (status) {
				button_pace_database.setText("Pace Data Installed");
				button_pace_database.setEnabled(false);
				button_pace_database.setBackgroundResource(R.color.green1);
			} else {
				button_pace_database.setText("Pace Data Missing, Install It.");
				button_pace_database.setEnabled(true);
				button_pace_database.setBackgroundResource(R.color.red);
			}
		} catch (Exception e) {
			// This catches failures while updating the button, for example when it has not been
			// looked up yet. The status computed so far is still returned.
			Log.v(TAG, "" + e.getMessage());
		}

		return status;
	}

	// pro controls
	private void loadProControls() {
		TextView text_pro_buy = (TextView) findViewById(R.id.text_pro_buy);
		text_pro_buy.setClickable(true);
		text_pro_buy.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					// The store address comes from a string resource. If no app can handle it,
					// startActivity throws and the error is only logged.
					Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(getString(R.string.pro_market_url)));
					startActivity(marketIntent);
				} catch (Exception e) {
					Log.e(TAG, "Error:" + e.getMessage());
				}
			}
		});
	}

	// support controls
	private void loadSupportControls() {
		// website
		TextView text_support_website = (TextView) findViewById(R.id.text_support_website);
		text_support_website.setClickable(true);
		text_support_website.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
							.parse("http://www.transitapp.example"));
					startActivity(browserIntent);
				} catch (Exception e) {
					Log.e(TAG, "Error:" + e.getMessage());
				}
			}
		});

		// review
		TextView text_support_review = (TextView) findViewById(R.id.text_support_review);
		text_support_review.setClickable(true);
		text_support_review.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					// The URI is built from this app's own package name, so the review link
					// follows the package id without a fixed value.
					Uri uri = Uri.parse("market://details?id="
							+ getPackageName());
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(browserIntent);
				} catch (Exception e) {
					Log.e(TAG, "Error:" + e.getMessage());
				}
			}
		});

		// email
		TextView text_support_email = (TextView) findViewById(R.id.text_support_email);
		text_support_email.setClickable(true);
		text_support_email.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					// The version string feeds both the subject and the footer. For example,
					// version 2.1 gives the subject "<app name> - V2.1 - Android App".
					String version = getResources().getString(
							R.string.app_version);
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.putExtra(Intent.EXTRA_EMAIL,
							new String[] { "support@transitapp.example" });
					emailIntent
							.putExtra(
									Intent.EXTRA_SUBJECT,
									""
											+ getResources().getString(
													R.string.app_name)
											+ " - V" + version + " - Android App");
					// Leading blank lines leave room for the user's message above a footer with
					// the app version, SDK level, manufacturer, model and device.
					StringBuilder builder = new StringBuilder();
					builder.append("\n\n\n----------------------\n");
					builder.append("APP VERSION : " + version);
					builder.append("\n");
					builder.append("ANDROID VERSION : "
							+ android.os.Build.VERSION.SDK_INT);
					builder.append("\n--- DEVICE DETAILS ---\n");
					builder.append("ManuFacturer: "
							+ android.os.Build.MANUFACTURER);
					builder.append("\n");
					builder.append("Model: " + android.os.Build.MODEL);
					builder.append("\n");
					builder.append("Device: " + android.os.Build.DEVICE);
					emailIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
					// These values only go to the log. Board and display never reach the email
					// body.
					Log.i("ManuFacturer :", android.os.Build.MANUFACTURER);
					Log.i("Board : ", android.os.Build.BOARD);
					Log.i("Diaply : ", android.os.Build.DISPLAY);
					// This MIME type decides which apps can receive the intent. No chooser is
					// used, so startActivity fails and only logs if none match.
					emailIntent.setType("plain/text");
					startActivity(emailIntent);
				} catch (Exception e) {
					Log.e(TAG, "Error:" + e.getMessage());
				}
			}
		});
	}

	// cta controls
	private void loadCTAControls() {
		TextView text_cta_website = (TextView) findViewById(R.id.text_cta_website);
		text_cta_website.setClickable(true);
		text_cta_website.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					// Each link handler catches its own exception, so a device without a browser
					// only logs an error and leaves the screen usable.
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
							.parse("http://www.transitchicago.com"));
					startActivity(browserIntent);
				} catch (Exception e) {
					Log.e(TAG, "Error:" + e.getMessage());
				}
			}
		});

		TextView text_cta_trainmap = (TextView) findViewById(R.id.text_cta_trainmap);
		text_cta_trainmap.setClickable(true);
		text_cta_trainmap.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					Intent browserIntent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://www.transitchicago.com/assets/1/maps/ctatrainmap_mobile.png"));
					startActivity(browserIntent);
				} catch (Exception e) {
					Log.e(TAG, "Error:" + e.getMessage());
				}
			}
		});
	}

	// metra controls
	private void loadMetraControls() {
		TextView text_metra_website = (TextView) findViewById(R.id.text_metra_website);
		text_metra_website.setClickable(true);
		text_metra_website.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://metrarail.com/"));
					startActivity(browserIntent);
				} catch (Exception e) {
					Log.e(TAG, "Error:" + e.getMessage());
				}
			}
		});

		TextView text_metra_map = (TextView) findViewById(R.id.text_metra_map);
		text_metra_map.setClickable(true);
		text_metra_map.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					// Opens the system map page in the browser, with the same log-only failure
					// handling as the other links.
					Intent browserIntent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://metrarail.com/content/metra/en/home/maps_schedules/metra_system_map.html"));
					startActivity(browserIntent);
				} catch (Exception e) {
					Log.e(TAG, "Error:" + e.getMessage());
				}
			}
		});
	}
}
