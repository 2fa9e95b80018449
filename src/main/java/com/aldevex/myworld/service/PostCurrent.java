/*
 * Runs one upload round on the AsyncTask worker: the new block first, then saved database blocks
 * one at a time. Each saved block is deleted only after the server answers "ok". postingData stays
 * true from onPreExecute to onPostExecute, and netStatus checks it so rounds do not overlap.
 */
package com.aldevex.myworld.service;

import android.os.AsyncTask;

import com.aldevex.myworld.network.PostRequest;
import com.aldevex.myworld.util.Constants;
import com.aldevex.myworld.util.Login;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

/**
 * execute(int count, String block): posts the block of count locations, or keeps it in the database
 * when that fails. After a successful post the saved blocks follow. A null block only sends the saved
 * blocks.
 */
class PostCurrent extends AsyncTask<Object, Void, Void> {

	@Override
	protected void onPreExecute() {
		// Set on the calling thread, so a second submit before this one runs stores its block.
		GPSService.postingData = true;
	}

	@Override
	protected Void doInBackground(Object... params) {
		int count = (Integer) params[0];
		String block = (String) params[1];
		// A null block counts as already posted, so nothing is stored for it.
		boolean posted = block == null;

		if(GPSService.MAY_CONNECT && Login.check(GPSService.applicationContext)) {
			// With no new block, response starts as "ok" so the saved-block loop below still runs.
			String response = block == null ? "ok" : PostRequest.post(new Request.Builder().url(Constants.LOCOF_LOC_URL)
					.post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), "i=" + Login.idkey + "&" + block)).build());
			if(response.equals("ok")) {
				posted = true;
				// Stops at the first answer other than "ok" or when MAY_CONNECT clears. The failed
				// block stays in the database because delBlock only follows success.
				while(GPSService.savedLocs > 0 && GPSService.MAY_CONNECT
						&& (response = PostRequest.post(new Request.Builder().url(Constants.LOCOF_LOC_URL).post(GPSService.db.getBlock()).build())).equals("ok")) {
					GPSService.db.delBlock();
				}
			}
			// A stale session: the next post logs in again.
			if(response.equals("icr")) Login.idkey = "";
		}

		// Also reached when MAY_CONNECT is false or the login check fails, so a new block is kept
		// in the database whenever it was not posted.
		if(!posted) GPSService.db.addBlock(count, block);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		GPSService.postingData = false;
		// The cached/saved counts on the status screen.
		if(GPSService.statuslistener_enabled) GPSService.lb.sendBroadcast(GPSService.gpsupdateintent);
	}
}
