package de.brabevia.android.downloader.response;

import de.brabevia.android.models.ModelWorker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of the worker lookup, or a worker found in the local cache.
 */
public class ResponseFindWorker extends IHttpResponse {

	private ModelWorker worker;

	public ResponseFindWorker(JSONObject json) throws JSONException {
		super(json);
		if (json.has("worker")) {
			worker = new ModelWorker(json.getJSONObject("worker"));
		}
	}

	public ResponseFindWorker(ModelWorker worker) {
		this.worker = worker;
	}

	public ModelWorker getWorker() {
		return worker;
	}
}
