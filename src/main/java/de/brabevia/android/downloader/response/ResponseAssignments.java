/*
 * Parses the four arrays jops, workers, assignments and lastNext of the assignment download into
 * model lists, after IHttpResponse has read success and error. The lists are filled once in the
 * constructor and handed out directly by the getters.
 */
package de.brabevia.android.downloader.response;

import de.brabevia.android.custom_layout.model.ModelLastNextSchedule;
import de.brabevia.android.models.ModelJop;
import de.brabevia.android.models.ModelScheduleAssignment;
import de.brabevia.android.models.ModelWorker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of the assignment download: jobs, workers, assignments with their breaks and the
 * last/next schedule of each worker.
 */
public class ResponseAssignments extends IHttpResponse {

	private final List<ModelJop> jops = new ArrayList<>();
	private final List<ModelWorker> workers = new ArrayList<>();
	private final List<ModelScheduleAssignment> assignments = new ArrayList<>();
	private final List<ModelLastNextSchedule> assignmentsOffline = new ArrayList<>();

	public ResponseAssignments(JSONObject json) throws JSONException {
		super(json);
		JSONArray a = json.optJSONArray("jops");
		// A missing array leaves its list empty, since the loop condition checks a for null; an
		// element that is not an object makes getJSONObject throw, and the whole response fails to
		// parse.
		for (int i = 0; a != null && i < a.length(); i++) {
			jops.add(new ModelJop(a.getJSONObject(i)));
		}
		a = json.optJSONArray("workers");
		for (int i = 0; a != null && i < a.length(); i++) {
			workers.add(new ModelWorker(a.getJSONObject(i)));
		}
		a = json.optJSONArray("assignments");
		// Each assignment parses its own breaks, so they are reached through the assignment
		// models, not through a list here.
		for (int i = 0; a != null && i < a.length(); i++) {
			assignments.add(new ModelScheduleAssignment(a.getJSONObject(i)));
		}
		a = json.optJSONArray("lastNext");
		for (int i = 0; a != null && i < a.length(); i++) {
			assignmentsOffline.add(new ModelLastNextSchedule(a.getJSONObject(i)));
		}
	}

	public List<ModelJop> getJops() {
		return jops;
	}

	public List<ModelWorker> getWorkers() {
		return workers;
	}

	public List<ModelScheduleAssignment> getAssignments() {
		return assignments;
	}

	public List<ModelLastNextSchedule> getAssignmentsOffline() {
		return assignmentsOffline;
	}
}
