/*
 * Enumerates the task states the service reports and turns a JSON status response into one of
 * them. parseResponseJson reads the integer STATUS_ID, maps it through valueOf(int) and stores the
 * optional MESSAGE on the matching constant. Because constants are shared singletons, their fields
 * are shared by every use of a status, and the ThreadLocal keeps one thread's message apart from
 * another's.
 */
package com.selberio.blast2go.api.scm;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum TaskStatus {
	CREATED(1, "CREATED"), SCHEDULED(2, "SCHEDULED"), AGENT_RUNNING(3,
			"AGENT_RUNNING"), AGENT_DONE(4, "AGENT_DONE"), RESULTS_AVAILABLE(5,
			"RESULTS_AVAILABLE"), FETCHED(6, "FETCHED"), FILES_REMOVED(7,
			"FILES_REMOVED"), CANCELED(8, "CANCELED"), REJECTED(9, "REJECTED"), AGENT_ERROR_EXIT_CODE(
			101, "AGENT_ERROR_EXIT_CODE");

	private int statusId;
	private String statusName;
	/**
	 * The message stays set until the next parse of the same status on the same thread.
	 */
	final ThreadLocal<String> message = new ThreadLocal<String>();// of the last response parsed on this thread
	int freeSlots = 0;
	String resultUrl;
	private static String STATUS_ID = "STATUS_ID";
	private static String MESSAGE = "MESSAGE";
	private static final Logger log = LoggerFactory
			.getLogger(TaskStatus.class);

	private TaskStatus(int status_id, String statusName) {
		this.statusId = status_id;
		this.statusName = statusName;
	}

	public int getStatusId() {
		return statusId;
	}

	public String getStatusName() {
		return statusName;
	}

	/**
	 * Overloads the generated valueOf(String) with a lookup by numeric id; e.g. 101 gives
	 * AGENT_ERROR_EXIT_CODE, while an id with no constant, such as 10, gives null.
	 */
	public static TaskStatus valueOf(int statusId) {
		// reidentify status
		if (statusId == CREATED.getStatusId()) {
			return CREATED;
		} else if (statusId == SCHEDULED.getStatusId()) {
			return SCHEDULED;
		} else if (statusId == AGENT_RUNNING.getStatusId()) {
			return AGENT_RUNNING;
		} else if (statusId == AGENT_DONE.getStatusId()) {
			return AGENT_DONE;
		} else if (statusId == RESULTS_AVAILABLE.getStatusId()) {
			return RESULTS_AVAILABLE;
		} else if (statusId == FETCHED.getStatusId()) {
			return FETCHED;
		} else if (statusId == FILES_REMOVED.getStatusId()) {
			return FILES_REMOVED;
		} else if (statusId == CANCELED.getStatusId()) {
			return CANCELED;
		} else if (statusId == REJECTED.getStatusId()) {
			return REJECTED;
		} else if (statusId == AGENT_ERROR_EXIT_CODE.getStatusId()) {
			return AGENT_ERROR_EXIT_CODE;
		}
		return null;
	}

	/**
	 * Returns null for malformed JSON, a missing or non-integer STATUS_ID (both raise
	 * JSONException), or an unknown id. A missing MESSAGE stores null, so an earlier message on
	 * that thread is cleared rather than kept.
	 */
	public static TaskStatus parseResponseJson(String responseContent) {
		try {
			JSONObject jObject = new JSONObject(responseContent);
			int taskStatusId = jObject.getInt(STATUS_ID);
			TaskStatus status = valueOf(taskStatusId);
			if (status != null) {
				status.message.set(jObject.optString(MESSAGE, null));
			}
			return status;
		} catch (JSONException e) {
			log.error("Could not parse the response as a JSON object.", e);
			return null;
		}
	}
}
