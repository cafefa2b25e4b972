/*
 * Downloads the full assignment data set and stores it in the local content providers.
 * createRequest stamps requestTime and builds the GET with session headers. writeResponseToCache
 * then bulk-inserts jobs, workers, assignments with their breaks, and the last/next schedule, in
 * that order. requestTime is shared state sent as a request_time query parameter on the assignment
 * and break merge URIs, so createRequest must run before writeResponseToCache. Reading from the
 * cache is not supported, and writeToCache reports false.
 */
package de.brabevia.android.downloader.request;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.custom_layout.model.ModelLastNextSchedule;
import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.downloader.response.ResponseAssignments;
import de.brabevia.android.models.ModelJop;
import de.brabevia.android.models.ModelScheduleAssignment;
import de.brabevia.android.models.ModelScheduleAssignmentBreak;
import de.brabevia.android.models.ModelWorker;
import de.brabevia.android.qr.database.ProviderWorker;
import de.brabevia.android.schedule.database.ProviderAssignment;
import de.brabevia.android.schedule.database.ProviderAssignmentBreak;
import de.brabevia.android.schedule.database.ProviderAssignmentLastNext;
import de.brabevia.android.schedule.database.ProviderJop;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class RequestAssignments extends IHttpRequest<ResponseAssignments> {
	
	/**
	 * Stays at Long.MAX_VALUE until createRequest records the send time. That value is what the
	 * merge inserts receive as request_time.
	 */
	protected long requestTime = Long.MAX_VALUE;
	
	@Override
	public HttpRequestBase createRequest() {
		requestTime = System.currentTimeMillis();
		HttpGet r = new HttpGet(HOST + "AssignmentService.svc/get?increment=0");
		addHeaders(r);
		return r;
	}

	@Override
	public void writeResponseToCache(ResponseAssignments response) {
		//write into DB
		insertJops(response.getJops());
		insertWorkers(response.getWorkers());
		insertAssignments(response.getAssignments());
		insertAssignmentsLastNext(response.getAssignmentsOffline());
	}

	/**
	 * Protected so subclasses can reuse it. Each model's ContentValues becomes one row in a single
	 * bulkInsert, and an empty list yields an empty array.
	 */
	protected void insertJops(List<ModelJop> list){
		final int size = list.size();
		ContentValues[] values = new ContentValues[size];
		for(int i = 0; i < size; ++i){
			values[i] = list.get(i).getContentValues();
		}
		BrabeviaApplication.getContext().getContentResolver().bulkInsert(ProviderJop.CONTENT_URI, values);
	}
	
	protected void insertWorkers(List<ModelWorker> list){
		final int size = list.size();
		ContentValues[] values = new ContentValues[size];
		for(int i = 0; i < size; ++i){
			values[i] = list.get(i).getContentValues();
		}
		BrabeviaApplication.getContext().getContentResolver().bulkInsert(ProviderWorker.CONTENT_URI, values);
	}
	
	private void insertAssignments(List<ModelScheduleAssignment> list){
		insertAssignments(list, ProviderAssignment.CONTENT_URI_MERGE_DOWNLOAD, ProviderAssignmentBreak.CONTENT_URI_MERGE_DOWNLOAD);
	}
	
	/**
	 * Breaks from every assignment are flattened into one list. For example, two assignments with
	 * three and zero breaks give two assignment rows and three break rows. Assignments are
	 * inserted before breaks.
	 */
	protected void insertAssignments(final List<ModelScheduleAssignment> list, final Uri assignmentUri, final Uri breakUri){
		final int size = list.size();
		ContentValues[] values = new ContentValues[size];
		final List<ContentValues> breaks = new LinkedList<ContentValues>();
		for(int i = 0; i < size; ++i){
			values[i] = list.get(i).getContentValues();
			for(final ModelScheduleAssignmentBreak scheduleAssignmentBreak : list.get(i).getBreaks()){
				breaks.add(scheduleAssignmentBreak.getContentValues());
			}
		}
		final ContentResolver contentResolver = BrabeviaApplication.getContext().getContentResolver();
		// buildUpon keeps any query parameters already on the given URI, such as user_id, and adds
		// request_time alongside them.
		contentResolver.bulkInsert(assignmentUri.buildUpon().appendQueryParameter("request_time", String.valueOf(requestTime)).build(), values);
		contentResolver.bulkInsert(breakUri.buildUpon().appendQueryParameter("request_time", String.valueOf(requestTime)).build(), breaks.toArray(new ContentValues[breaks.size()]));
	}
	
	private void insertAssignmentsLastNext(List<ModelLastNextSchedule> list) {
		final int size = list.size();
		ContentValues[] values = new ContentValues[size];
		for(int i = 0; i < size; ++i){
			values[i] = list.get(i).getContentValues();
		}
		ContentResolver contentResolver = BrabeviaApplication.getContext().getContentResolver();
		// Deleting every row first makes this a full replacement: afterwards the table holds only
		// the rows from this response.
		contentResolver.delete(ProviderAssignmentLastNext.CONTENT_URI, null, null);
		contentResolver.bulkInsert(ProviderAssignmentLastNext.CONTENT_URI, values);
	}
	
	@Override
	public IHttpResponse getResponseFromCache() {
		return null;
	}

	@Override
	public boolean writeToCache() {
		return false;
	}

}
