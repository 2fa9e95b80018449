/*
 * Static helpers that add or remove a relation with another username. promptAdd and promptRemove
 * show dialogs, then add and remove post a form to Constants.LOCOF_MRL_URL on a new thread. The
 * JSON reply is read into a message, a success flag and a username. Back on the UI thread a result
 * dialog is shown and the activity is notified through any listener interfaces it implements. The
 * context passed in must be an AppCompatActivity, because add and remove cast it.
 */
package com.aldevex.myworld.relations;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.stream.JsonReader;
import com.aldevex.myworld.R;
import com.aldevex.myworld.network.PostRequest;
import com.aldevex.myworld.util.Constants;
import com.aldevex.myworld.util.Login;
import com.aldevex.myworld.util.TextWatcher;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.io.Reader;
import java.lang.ref.WeakReference;

public class Manager
{
	/** This class manages Add/Remove/Invite requests. */

	public static void promptAdd(final Context context)
	{
		// The show listener runs after the dialog's EditText exists, so the input type, watcher
		// and filter are attached there.
		new MaterialDialog.Builder(context).showListener
				(
						new DialogInterface.OnShowListener()
						{
							// when this dialog is shown, restrict input
							@Override
							public void onShow(DialogInterface dialog)
							{
								final MaterialDialog inputDialog = (MaterialDialog) dialog;
								final EditText text = inputDialog.getInputEditText();
								text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.
										TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
								text.addTextChangedListener(new TextWatcher()
								{
									@Override
									public void onTextChanged(CharSequence s, int start, int before,
																						int count)
									{
										// The dialog can be dismissed by back or an outside tap
										// only while fewer than 4 characters are typed.
										inputDialog.setCancelable(text.getText().toString().length() <
												4);
									}
								});
								text.setFilters(new InputFilter[]{
										new InputFilter()
										{
											@Override
											public CharSequence filter(CharSequence src, int start,
																								 int end, Spanned dst, int dstart,
																								 int dend)
											{
												// Each inserted chunk is kept only if all of its
												// characters are letters, digits, hyphen or
												// underscore, so pasting "ab!" inserts nothing. An
												// empty source passes, which lets deletions through.
												if (src.equals("") || src.toString().matches
														("[a-zA-Z0-9-_]+"))
													return src;
												return "";
											}
										}
								});
							}
						})
				.title("Add Relation")
				.content("Enter the username of the device to add.\n\nHint: Ask friends, family " +
						"or co-workers who have this app for their username.")
				.positiveText(R.string.word_ok)
				.inputRangeRes(4, 24, R.color.colorHintRed)
				.input("Username", "", new MaterialDialog.InputCallback()
				{
					@Override
					public void onInput(MaterialDialog dialog, CharSequence input)
					{
						// The library keeps the input to 4..24 characters, shown in colorHintRed
						// when outside that range.
						dialog.dismiss();
						add(context, input.toString());
					}
				})
				.negativeText(R.string.word_cancel)
				.show();
	}

	public static void promptRemove(final Context context, final String username)
	{
		// confirmation dialog for removing a relation
		new MaterialDialog.Builder(context)
				.title(username)
				.content("Do you wish to remove your relation with " + username + "?\n\n" +
						"You will no longer be able to see " + username + " on your " +
						"map, and " + username + " will no longer be able to see " + "you.")
				.positiveText(R.string.word_yes)
				.onPositive(new MaterialDialog.SingleButtonCallback()
				{
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which)
					{
						remove(context, username);
					}
				})
				.negativeText(R.string.word_no)
				.show();
	}

	/**
	 * Sends u (own stored username), k (Login.idkey), n (target) and add=1. The own username also
	 * goes in the User-Agent header.
	 */
	static void add(Context context, final String user)
	{
		// grab the username
		final String username = PreferenceManager.getDefaultSharedPreferences(context).
				getString("user", "");
		// use the username in the User-Agent header
		final Headers requestHeaders = new Headers.Builder().add("User-Agent", username).build();
		// hold the activity weakly while the request runs
		final WeakReference<AppCompatActivity> ref = new WeakReference<>((AppCompatActivity) context);
		final Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				JsonReader stream = null;
				Reader rdr = null;
				try
				{
					String resultText = "";
					String friend = user;
					boolean ok = false;
					rdr = PostRequest.postAndReturnCharStream(new Request.Builder()
							.url(Constants.LOCOF_MRL_URL)
							.post(
									new FormEncodingBuilder()
											.add("u", username)
											.add("k", Login.idkey)
											.add("n", user)
											.add("add", "1")
											.build())
							.headers(requestHeaders)
							.build());
					stream = new JsonReader(rdr);
					stream.beginObject();
					String name;
					while (stream.hasNext())
					{
						name = stream.nextName();
						// "error" with value "icr" clears Login.idkey and leaves the message
						// empty. Any other error string becomes the message.
						if (name.equals("error"))
						{
							name = stream.nextString();
							if (name.equals("icr")) Login.idkey = "";
							else resultText = name;
						}
						else if (name.equals("ok"))
						{
							resultText = stream.nextString();
							ok = true;
						}
						else if (name.equals("u"))
						{
							friend = stream.nextString();
						}
						else stream.skipValue();
					}
					stream.endObject();
					final String message = resultText;
					final AppCompatActivity act = ref.get();
					final String theUser = friend;
					final boolean isOkay = ok;

					// if we can still interact with the activity
					if (act != null)
						act.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									// onFriendAdded runs before the dialog; friendRequestCompleted
									// runs only when OK is pressed, because the dialog cannot be
									// cancelled.
									if (isOkay && act instanceof onAddFriendListener)
									{
										((onAddFriendListener) act).onFriendAdded(theUser);
									}
									final MaterialDialog.Builder b =
											new MaterialDialog.Builder(act)
													.content(message)
													.positiveText(R.string.word_ok)
													.onPositive(new MaterialDialog
															.SingleButtonCallback()
													{
														@Override
														public void onClick(MaterialDialog dialog, DialogAction which)
														{

															dialog.dismiss();
															if (act instanceof
																	onFriendRequestCompletedListener)
															{
																((onFriendRequestCompletedListener)
																		act).friendRequestCompleted
																		(theUser);
															}
														}
													})
													.cancelable(false);
									// on failure, offer an invite unless the request was for
									// the current user
									if (!isOkay)
									{
										// The own username is read again from the activity's
										// preferences. The invite button is skipped when the reply
										// names the current user.
										String username = PreferenceManager.
												getDefaultSharedPreferences(act).
												getString("user", "");
										if (theUser == null || !theUser.equals(username))
											b.negativeText("Invite " + (theUser != null ? theUser :
													" someone"))
													.onNegative(new MaterialDialog
															.SingleButtonCallback()
													{
														@Override
														public void onClick(MaterialDialog dialog,
																								DialogAction which)
														{
															// Opens a share chooser carrying the app's Play
															// Store link built from the package name.
															act.startActivity(
																	Intent.createChooser
																			(
																					new Intent(Intent.ACTION_SEND)
																							.setType("text/plain")
																							.putExtra(Intent.EXTRA_SUBJECT, act.getString(R.string.app_name) +
																									" (Open in Google Play Store to Download the Application)")
																							.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + act.getPackageName())
																							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET),
																					"Share App"
																			));
														}
													});
									}
									// The title is set only when a username is known; the server's
									// "u" value wins over the name that was typed.
									if (theUser != null) b.title(theUser);
									b.show();
								} catch (Exception e)
								{
								}
							}
						});
				} catch (Exception e)
				{
				} finally
				{
					// drain and close the response stream
					if (rdr != null)
					{
						try
						{
							// Reads to the end of the stream in 2048-char chunks before closing,
							// so the whole reply body is consumed.
							final char[] buffer = new char[2048];
							int read;
							do
							{
								read = rdr.read(buffer);
							} while (read != -1);
							rdr.close();
						} catch (IOException e)
						{
						}
					}
					// The JsonReader is closed separately, after the underlying reader.
					if (stream != null)
					{
						try
						{
							stream.close();
						} catch (IOException e)
						{
						}
					}
				}
			}
		});
		thread.start();
	}

	/**
	 * Mirrors add, but sends rem=1, notifies onRemoveFriendListener on success and offers no
	 * invite.
	 */
	static void remove(Context context, final String user)
	{
		// same request as add, but removes the relation
		final String username = PreferenceManager.getDefaultSharedPreferences(context).
				getString("user", "");
		final Headers requestHeaders = new Headers.Builder().add("User-Agent", username).build();
		final WeakReference<AppCompatActivity> ref = new WeakReference<>((AppCompatActivity)
				context);
		final Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				JsonReader stream = null;
				Reader rdr = null;
				try
				{
					String resultText = "";
					String friend = user;
					boolean ok = false;
					rdr = PostRequest.postAndReturnCharStream(new Request.Builder()
							.url(Constants.LOCOF_MRL_URL)
							.post(
									new FormEncodingBuilder()
											.add("u", username)
											.add("k", Login.idkey)
											.add("n", user)
											.add("rem", "1")
											.build())
							.headers(requestHeaders)
							.build());
					stream = new JsonReader(rdr);
					stream.beginObject();
					String name;
					while (stream.hasNext())
					{
						name = stream.nextName();
						if (name.equals("error"))
						{
							name = stream.nextString();
							if (name.equals("icr")) Login.idkey = "";
							else resultText = name;
						}
						else if (name.equals("ok"))
						{
							resultText = stream.nextString();
							ok = true;
						}
						else if (name.equals("u"))
						{
							friend = stream.nextString();
						}
						else stream.skipValue();
					}
					stream.endObject();
					final String message = resultText;
					final AppCompatActivity act = ref.get();
					final String theUser = friend;
					final boolean isOkay = ok;

					// A null activity means it was collected while the request ran, so the result
					// is dropped.
					if (act != null)
						act.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									if (isOkay && act instanceof onRemoveFriendListener)
									{
										((onRemoveFriendListener) act).onFriendRemoved(theUser);
									}
									// Same non-cancelable result dialog as add;
									// friendRequestCompleted fires only from OK.
									MaterialDialog.Builder b = new MaterialDialog.Builder(act)
											.content(message)
											.positiveText(R.string.word_ok)
											.onPositive(new MaterialDialog.SingleButtonCallback()
											{
												@Override
												public void onClick(MaterialDialog dialog, DialogAction which)
												{
													dialog.dismiss();
													if (act instanceof onFriendRequestCompletedListener)
													{
														((onFriendRequestCompletedListener) act).
																friendRequestCompleted(theUser);
													}
												}
											})
											.cancelable(false);
									if (theUser != null) b.title(theUser);
									b.show();
								} catch (Exception e) { }
							}
						});
				} catch (Exception e){} finally
				{
					// Consumes the rest of the reply before closing, as in add.
					if (rdr != null)
					{
						try
						{
							final char[] buffer = new char[2048];
							int read;
							do
							{
								read = rdr.read(buffer);
							} while (read != -1);
							rdr.close();
						} catch (IOException e) {}
					}
					if (stream != null)
					{
						try
						{
							stream.close();
						} catch (IOException e) {}
					}
				}
			}
		});
		thread.start();
	}
}
