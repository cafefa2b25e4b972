/*
 * Looks up a single worker by an identification string, online through WorkerService and offline
 * through the local worker provider. A value of the form stf:<digits> is resolved by row id;
 * anything else is matched as a substring of the identification column. A successful online
 * response is stored only when no row with that worker id exists yet.
 */
package de.brabevia.android.downloader.request;

import android.content.ContentResolver;
import android.database.Cursor;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.downloader.response.ResponseFindWorker;
import de.brabevia.android.models.ModelWorker;
import de.brabevia.android.qr.database.ProviderWorker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class RequestFindWorker extends IHttpRequest<ResponseFindWorker> {
	
	/** Matches the generic user format "stf:123". */
	private static final Pattern STAFF_ID_PATTERN = Pattern.compile("^stf:(\\d+)$");
	
	private String userIdentification;
	
	public RequestFindWorker(String userIdentification) {
		super();
		this.userIdentification = userIdentification;
	}
	
	@Override
	public HttpRequestBase createRequest() {
		String httpurl = HOST + "WorkerService.svc/get?identification=";
		try {
			// The identification is URL-encoded as UTF-8, so "stf:123" is sent as "stf%3A123".
			httpurl += URLEncoder.encode(userIdentification, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		HttpGet r = new HttpGet(httpurl);
		addHeaders(r);
		return r;
	}

	@Override
	public IHttpResponse getResponseFromCache() {
		// Determine lookup strategy: if userIdentification contains the generic "stf:" prefix,
		// look up by the numeric ID instead of using LIKE.
		final Matcher staffIdMatcher = STAFF_ID_PATTERN.matcher(userIdentification);
		final String selection;
		final String[] selectionArgs;
		// For example, "stf:123" selects _id=? with "123". "stf:12a" fails the pattern and
		// searches identification LIKE "%stf:12a%".
		if (staffIdMatcher.matches()) {
			selectionArgs = new String[]{staffIdMatcher.group(1)};
			selection = "_id=?";
		} else {
			selectionArgs = new String[]{"%" + userIdentification + "%"};
			selection = "identification LIKE?";
		}
		final Cursor c = BrabeviaApplication.getContext().getContentResolver().query(
				ProviderWorker.CONTENT_URI,
				ProviderWorker.available,
				selection,
				selectionArgs,
				null);
		try {
			final int indexId = c.getColumnIndex("_id");
			final int indexName = c.getColumnIndex("name");
			final int indexForename = c.getColumnIndex("first_name");
			final int indexNumber = c.getColumnIndex("number");
			final int indexIdentification = c.getColumnIndex("identification");
			final int indexHasImage = c.getColumnIndex("has_image");
			
			// Only the first matching row is turned into a response. With no rows the loop falls
			// through and the method returns null.
			while(c.moveToNext()){
				return new ResponseFindWorker(new ModelWorker(
						c.getInt(indexId), 
						c.getString(indexNumber), 
						c.getString(indexName), 
						c.getString(indexForename),
						c.getString(indexIdentification),
						c.getInt(indexHasImage) == 1));
			}
		} finally {
			c.close();
		}
		return null;
	}

	@Override
	public void writeResponseToCache(ResponseFindWorker response) {
		if(!response.isSuccess()) return;
		
		//TODO pruefe auf existenz und ersetze bei abweichung
		final ContentResolver contentResolver = BrabeviaApplication.getContext().getContentResolver();
		// Existence is checked by the worker's id alone. An existing row is left unchanged even if
		// the downloaded data differs.
		final Cursor existingCursor = contentResolver.query(ProviderWorker.CONTENT_URI, new String[]{"_id"}, "_id=?", new String[]{String.valueOf(response.getWorker().getId())}, null);
		if(existingCursor != null){
			// The finally block still closes the cursor when the early return below is taken.
			try {
				if(existingCursor.moveToFirst()){
					//object already exists
					//TODO update the changes
					return;
				}
			}finally {
				existingCursor.close();
			}
		}
		// Reached when no row matched or the query returned no cursor.
		contentResolver.insert(ProviderWorker.CONTENT_URI, response.getWorker().getContentValues());
	}

	@Override
	public boolean writeToCache() {
		return false;
	}
}
