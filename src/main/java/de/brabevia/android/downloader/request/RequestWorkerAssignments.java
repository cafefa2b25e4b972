/*
 * Fetches assignments for one worker through the getForWorker endpoint and reuses the parent's
 * insert helpers to store them. The assignment and break merges are scoped to that worker's id.
 * Unlike the parent, it leaves the last/next schedule table untouched.
 */
package de.brabevia.android.downloader.request;

import de.brabevia.android.downloader.response.ResponseAssignments;
import de.brabevia.android.models.ModelWorker;
import de.brabevia.android.schedule.database.ProviderAssignment;
import de.brabevia.android.schedule.database.ProviderAssignmentBreak;
import de.brabevia.zlog.ZLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Loads schedule assignments for a single worker, identified by userIdentification,
 * instead of the bulk-download of all workers' assignments.
 */
public class RequestWorkerAssignments extends RequestAssignments {

	private final String userIdentification;

	public RequestWorkerAssignments(final String userIdentification) {
		this.userIdentification = userIdentification;
	}

	@Override
	public HttpRequestBase createRequest() {
		// Set here because the parent's createRequest is replaced, and writeResponseToCache passes
		// this value on as request_time.
		requestTime = System.currentTimeMillis();
		String httpurl = HOST + "AssignmentService.svc/getForWorker?identification=";
		try {
			httpurl += URLEncoder.encode(userIdentification, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		HttpGet r = new HttpGet(httpurl);
		addHeaders(r);
		return r;
	}

	@Override
	public void writeResponseToCache(final ResponseAssignments response) {
		final List<ModelWorker> workers = response.getWorkers();
		// Anything other than exactly one worker, including an empty list, aborts before any
		// insert, so no jobs or workers are written either.
		if (workers.size() != 1) {
			ZLog.w("RequestWorkerAssignments|expected exactly one worker but got " + workers.size() + ", skipping cache write");
			return;
		}
		final String userId = String.valueOf(workers.get(0).getId());
		insertJops(response.getJops());
		insertWorkers(workers);
		// user_id is added on top of the request_time that insertAssignments appends to both URIs.
		insertAssignments(response.getAssignments(),
				ProviderAssignment.CONTENT_URI_MERGE_DOWNLOAD.buildUpon()
						.appendQueryParameter("user_id", userId).build(),
				ProviderAssignmentBreak.CONTENT_URI_MERGE_DOWNLOAD.buildUpon()
						.appendQueryParameter("user_id", userId).build());
	}
}
