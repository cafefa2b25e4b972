package de.brabevia.android.downloader.response;

import org.json.JSONObject;

/**
 * Base of the webservice answers: {"success": bool, "error": {"code": int, "message": string}}.
 */
public abstract class IHttpResponse {

	private final boolean success;
	private final ResponseError error;

	public IHttpResponse(JSONObject json) {
		success = json.optBoolean("success", false);
		JSONObject err = json.optJSONObject("error");
		error = err == null ? new ResponseError(success ? 0 : -1, "")
				: new ResponseError(err.optInt("code", -1), err.optString("message", ""));
	}

	/**
	 * A successful response that was not read from the webservice, e.g. one rebuilt from the cache.
	 */
	protected IHttpResponse() {
		success = true;
		error = new ResponseError(0, "");
	}

	public boolean isSuccess() {
		return success;
	}

	public ResponseError getError() {
		return error;
	}

	public static class ResponseError {
		private final int code;
		private final String message;

		public ResponseError(int code, String message) {
			this.code = code;
			this.message = message;
		}

		public int getCode() {
			return code;
		}

		public String getMessage() {
			return message;
		}
	}
}
