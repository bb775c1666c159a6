/*
 * Submits request packs to a remote ServiceCloud and collects their results on a background
 * thread. sendRequestPack checks that the pack's files exist, polls canSend until the service
 * answers YES, then posts the pack with retries, and each accepted request id (RID) goes into
 * requestQueue. The first successful send starts one receive thread. That thread repeatedly drains
 * the queue, polls each RID's status, hands finished results to the IResultFSHandler set via
 * setPackResultHandler, and requeues unfinished ones. It runs until the queue is empty and
 * stillSending is false, or until the instance is canceled; waitForTermination clears stillSending
 * and blocks on the thread's monitor, while terminate cancels, interrupts the thread and stops
 * each queued RID.
 */
package com.selberio.blast2go.api.scm;

import com.selberio.blast2go.api.context.B2GContextService;
import com.selberio.blast2go.api.user.IUserInfo;
import com.selberio.blast2go.subscription.SubscriptionSystemRemote;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleServiceCloudImpl implements IServiceCloud {
	private static final Logger log = LoggerFactory
			.getLogger(SimpleServiceCloudImpl.class);

	/**
	 * Caps both the TOO_MANY_REQUESTS rejections and the null-response retries in send; with
	 * one-minute waits, rejections alone can hold a single send for about 1000 minutes.
	 */
	private static final int REJECTED_RETRY_TIMES = 1000;
	private static final int REJECTED_RETRY_WAIT_TIME_MINUTES = 1;
	private static final long WAIT_BETWEEN_EACH_WAITANDRECEIVE_MILLISECONDS = 250;

	/**
	 * Shared between the sending thread, which adds accepted RIDs, and the receive thread, which
	 * drains and requeues them; the blocking queue makes those adds and drains thread-safe.
	 */
	final BlockingQueue<RID> requestQueue = new LinkedBlockingQueue<RID>();

	/**
	 * Durations of fetched results, added in waitAndReceive; their average sets the delay before
	 * each polling pass.
	 */
	private LimitedQueue<Long> avgRidList;
	private IResultFSHandler packResultHandler;
	private Thread resultsThread;

	/**
	 * Sent in every request header so the service can group this instance's requests.
	 */
	private int B2G_JOB_SESSION_ID;
	private boolean CAN_SEND = true;
	/**
	 * While true, the receive thread keeps polling even when the queue is momentarily empty.
	 */
	final AtomicBoolean stillSending = new AtomicBoolean(true);
	private boolean canceled;

	/**
	 * Bounds for the polling delay computed in waitAndReceive.
	 */
	private long MIN_WAIT_TIME_MS = 2000;
	private long MAX_WAIT_TIME_MS = 30000;

	private IServiceCloudParameters scParameters;

	private String parametersString;

	public SimpleServiceCloudImpl() {
		// Math.random() is below 1, so after truncation the id runs from 100000 to 999998.
		B2G_JOB_SESSION_ID = (int) (1e5 + (Math.random() * 899999.0));
		avgRidList = new LimitedQueue<Long>(10);
	}

	@Override
	public void setPackResultHandler(IResultFSHandler handler) {
		packResultHandler = handler;
	}

	/**
	 * Builds the identifying headers in insertion order: the host element string, the subscription
	 * key only when an IUserInfo is registered in the context, and the session id.
	 */
	private Map<String, String> getRequestDataHeader() {
		Map<String, String> data = new LinkedHashMap<String, String>();
		String hes = SubscriptionSystemRemote.getHostElementString();
		data.put(RequestHeader.HES.getKey(), hes);
		if (B2GContextService.INSTANCE.contains(IUserInfo.class)) {
			IUserInfo userInfo = B2GContextService.INSTANCE.get(IUserInfo.class);
			String key = userInfo.getSubscriptionKey();
			data.put(RequestHeader.SKEY.getKey(), key);
		}
		data.put(RequestHeader.SESSION_ID.getKey(),
				"" + B2G_JOB_SESSION_ID);
		return data;
	}

	@Override
	public boolean sendRequestPack(RequestPack packToSend)
			throws InterruptedException {
		// The header map is kept apart because waitToSend needs identification only, while the
		// posted data also carries the parameters.
		Map<String, String> clientIdentifyHeader = getRequestDataHeader();
		Map<String, String> data = new LinkedHashMap<String, String>(
				clientIdentifyHeader);
		data.put(RequestHeader.PARAMETERS.getKey(), packToSend.getParameters());
		// Fails fast, before any network call, if a listed file is missing.
		for (String path : packToSend.filePaths) {
			File f = new File(path);
			if (!f.exists()) {
				log.error("The specified file path does not exist: " + path);
				throw new IllegalStateException(
						"The specified file path does not exist: " + path);
			}
		}
		// Blocks until the service allows a send; a BAD_REQUEST answer arrives wrapped as
		// IllegalStateException, which cancels this instance and surfaces as InterruptedException.
		try {
			waitToSend(packToSend.serviceName, clientIdentifyHeader);
		} catch (RuntimeException e) {
			if (e.getCause() instanceof IllegalStateException) {
				log.warn("Illegal state in ServiceCloud. : ", e);
				setCanceled();
				throw new InterruptedException();
			}
		}
		boolean sentOk = send(packToSend.serviceName, data,
				packToSend.filePaths);
		if (sentOk) {
			// Only the first accepted pack starts the receive thread; later packs reuse it.
			if (resultsThread == null) {
				resultsThread = createReceiveThread();
			}
		}
		return sentOk;
	}

	/**
	 * Polls canSend until an OK response whose content is exactly YES; every other outcome, a null
	 * response included, sleeps and retries without limit. The sleep is 5 seconds unless
	 * TOO_MANY_REQUESTS carries a retry-after value, which is slept as seconds, e.g. 30 waits 30
	 * s.
	 */
	private boolean waitToSend(String serviceName,
			Map<String, String> keyValueContent) throws InterruptedException {
		do {
			int waitTime = 5;// Wait 5 seconds by default.
			ServiceCloudResponse canSendResponse = ServiceCloudConnection
					.canSend(serviceName, keyValueContent);
			if (canSendResponse != null) {
				int responseCode = canSendResponse.getResponseCode();
				switch (RequestResponseCode.fromCode(responseCode)) {
				case OK:
					String responseContent = canSendResponse
							.getResponseContent();
					if ("YES".equals(responseContent)) {
						return true;// YES can send.
					}
					break;
				case BAD_REQUEST:
					throw new RuntimeException(new IllegalStateException(
							"Bad request. Content: "
									+ canSendResponse.getResponseContent()));
				case TOO_MANY_REQUESTS:
					if (canSendResponse.retryAfterIsSet()) {
						waitTime = canSendResponse.getRetryAfter();
					}
					break;
				default:
				}
			}
			TimeUnit.SECONDS.sleep(waitTime);
		} while (true);
	}

	/**
	 * Posts the pack, looping only while the last response is absent or TOO_MANY_REQUESTS. A
	 * handled code that merely breaks out of the switch (PAYMENT_REQUIRED, BAD_REQUEST,
	 * UNKNOWN_CODE) ends the loop on the next pass through the first guard; e.g. PAYMENT_REQUIRED
	 * logs, clears CAN_SEND, then the next iteration returns false.
	 */
	private boolean send(String serviceName, Map<String, String> data,
			List<String> filePaths) {
		ServiceCloudResponse rStatus = null;
		int rejectedTimes = 0;
		int responseRetries = REJECTED_RETRY_TIMES;

		do {

			if (!(rStatus == null
					|| rStatus.getResponseCode() == RequestResponseCode.TOO_MANY_REQUESTS
							.getResponseCode())) {
				return false;
			} else if (rejectedTimes >= REJECTED_RETRY_TIMES || isCanceled()) {
				return false;
			} else if (responseRetries <= 0) {
				return false;
			}

			ServiceCloudResponse response = null;
			try {
				response = ServiceCloudConnection.createNew(serviceName, data,
						filePaths);
			} catch (Exception e) {
				log.error("", e);
			}
			// A null response, including one after a caught exception, counts against
			// responseRetries rather than rejectedTimes and leaves rStatus unchanged, so the loop
			// continues.
			if (response == null) {
				log.error("Problem in getting response. Generally this is caused by a bad connection. Retry in 20s");
				try {
					TimeUnit.SECONDS.sleep(20);
				} catch (InterruptedException e) {
					log.warn(e.getLocalizedMessage(), e);
				}
				responseRetries--;
				continue;
			}
			rStatus = response;
			int responseCode = response.getResponseCode();
			switch (RequestResponseCode.fromCode(responseCode)) {
			case ACCEPTED:
				// The response body is the RID; an empty body still counts as accepted but queues
				// nothing to poll.
				String rid = response.getResponseContent();
				if (rid != null && rid.length() > 0) {
					requestQueue.add(new RID(rid));
				}
				return true;
			case PAYMENT_REQUIRED:
				log.warn("Payment Required : "
						+ response.getResponseContent());
				messageNegativeBalance(response.getResponseContent());
				setSendingNotAllowed();
				break;
			case BAD_REQUEST:
				log.error("Request Error: "
						+ response.getResponseContent());
				errorMessageStopSending(response.getResponseContent());
				setSendingNotAllowed();
				break;
			case TOO_MANY_REQUESTS:
				log.warn("Send rejected, too many requests: "
						+ response.getResponseContent() + "\nTry again in: "
						+ REJECTED_RETRY_WAIT_TIME_MINUTES + " min.");
				try {
					// An interruption during this wait is logged and the retry proceeds; the
					// rejection is counted either way.
					TimeUnit.MINUTES.sleep(REJECTED_RETRY_WAIT_TIME_MINUTES);
				} catch (InterruptedException e) {
					log.warn(e.getLocalizedMessage(), e);
				}
				rejectedTimes++;
				break;
			case HEADER_FIELDS_TOO_LARGE:
				log.warn("Request Warning: Header fields too large. Skipping package.");
				return false;
			case UNKNOWN_CODE:
				log.error("Unknown ServiceCloud Response code received: "
						+ response.getResponseCode());
				break;
			}
		} while (true);// Retry.
	}

	private void messageNegativeBalance(String message) {
		log.info(message);
	}

	private void errorMessageStopSending(String errorMessage) {
		log.error(errorMessage);
	}

	private boolean sendingIsAllowed() {
		return CAN_SEND;
	}

	private void setSendingNotAllowed() {
		CAN_SEND = false;
	}

	/**
	 * Returns a copy so callers can iterate while the receive thread drains and requeues the live
	 * queue.
	 */
	public List<RID> getRIDs() {
		List<RID> ridList = new ArrayList<RID>();
		for (RID rid : requestQueue) {
			ridList.add(rid);
		}
		return ridList;
	}

	/**
	 * Asks the service to delete a RID's data; only the outcome is logged, and a null response is
	 * ignored.
	 */
	public void removeData(String rid) {
		ServiceCloudResponse removeDataResponse = ServiceCloudConnection
				.removeData(rid);
		if (removeDataResponse != null) {
			if (RequestResponseCode.fromCode(
					removeDataResponse.getResponseCode()).equals(
					RequestResponseCode.OK)) {
				log.debug("Deleted RID: " + rid + " Response: "
						+ removeDataResponse.getResponseContent());
			} else {
				log.debug("Not deleted RID: "
						+ rid
						+ "Response code: "
						+ removeDataResponse.getResponseCode()
						+ " Content: "
						+ removeDataResponse
								.getResponseContent());
			}
		}
	}

	/**
	 * Each pass calls waitAndReceive. The thread exits on cancel, on interrupt (including one
	 * raised from a sleep), or once the queue is empty and stillSending is false. On exit it
	 * notifies every thread waiting on resultsThread's monitor, which is what wakes
	 * waitForTermination.
	 */
	private synchronized Thread createReceiveThread() {
		Thread receiveThread = new Thread(new Runnable() {

			@Override
			public void run() {
				while (!isCanceled() && !Thread.interrupted()) {
					if (requestQueue.size() > 0
							|| stillSending.get()) {
						try {
							waitAndReceive(requestQueue);
						} catch (InterruptedException e) {
							break;
						}
					} else {
						break;
					}
				}
				log.debug("Receive thread done.");
				synchronized (resultsThread) {
					resultsThread.notifyAll();
				}
			}
		});
		receiveThread.start();
		return receiveThread;
	}

	/**
	 * Cancels, interrupts and wakes the receive thread, then sends a stop for each RID still in
	 * the queue.
	 */
	@Override
	public void terminate() {
		setCanceled();
		stillSending.set(false);
		if (resultsThread != null) {// null until a pack was sent
			resultsThread.interrupt();
			synchronized (resultsThread) {
				resultsThread.notifyAll();
			}
		}
		List<RID> ridList = getRIDs();
		for (RID rid : ridList) {
			ServiceCloudConnection.stop(rid.getID());
			log.debug("Stop task " + rid.getID());
		}
	}

	/**
	 * Clears stillSending so the receive thread can finish once the queue empties, then waits on
	 * its monitor until it dies or is interrupted; being interrupted here escalates to terminate.
	 */
	@Override
	public void waitForTermination() {
		stillSending.set(false);
		while (resultsThread != null && resultsThread.isAlive()
				&& !resultsThread.isInterrupted()) {
			try {
				synchronized (resultsThread) {
					resultsThread.wait();
				}
			} catch (InterruptedException e) {
				log.warn("Termination notified.");
				terminate();
			}
		}
	}

	private void setCanceled() {
		this.canceled = true;
		log.warn("Canceled ServiceCloud instance.");
	}

	/**
	 * Sleeps for one tenth of the average recorded result duration, clamped to 2000–30000 ms; e.g.
	 * an average of 50000 ms gives 5000 ms, and 400000 ms gives 30000 ms. It then drains the whole
	 * queue into a local batch and checks each RID, pausing 250 ms between them.
	 */
	private int waitAndReceive(BlockingQueue<RID> requestQueue)
			throws InterruptedException {
		int received = 0;
		long avg = avgRidList.getAvg();
		avg = avg / 10;

		if (avg < MIN_WAIT_TIME_MS) {
			avg = MIN_WAIT_TIME_MS;
		} else if (avg > this.MAX_WAIT_TIME_MS) {
			avg = this.MAX_WAIT_TIME_MS;
		}
		log.debug("Waiting " + avg + " ms");

		TimeUnit.MILLISECONDS.sleep(avg);

		log.debug("BlastCloud: waiting for finished RIDs or free slots...");

		List<RID> actualRequest = new ArrayList<RID>();
		// Draining first means RIDs requeued in this pass wait for the next call instead of being
		// polled again within this loop.
		requestQueue.drainTo(actualRequest);

		for (RID rid : actualRequest) {
			if (isCanceled()) {
				return -1;
			}
			TaskStatus status = getStatus(rid.getID());
			if (status == null) {
				log.error("Error occurred while getting status. Continue and try again later.");
				requestQueue.put(rid);
				continue;
			}

			log.debug("Status of rid: " + rid + " is: " + status.toString());

			// Finished results record their age for the delay average before download; error-exit
			// and canceled tasks are dropped, and every other status is put back for a later pass.
			if (status.equals(TaskStatus.RESULTS_AVAILABLE)) {
				log.info("Getting result for " + rid);
				avgRidList.add(rid.getDurationUntilNow());
				getAndHandleResult(rid.getID());
			} else if (status.equals(TaskStatus.AGENT_ERROR_EXIT_CODE)) {
				// The message was set by parseResponseJson on this same thread, which is why the
				// thread-local value is visible here.
				log.info("ERROR on rid: " + rid + "\nMessage: "
						+ status.message.get());
			} else if (status.equals(TaskStatus.CANCELED)) {
				log.info("Result already canceled. " + rid);
			} else {
				requestQueue.put(rid);
			}
			TimeUnit.MILLISECONDS
					.sleep(WAIT_BETWEEN_EACH_WAITANDRECEIVE_MILLISECONDS);
		}
		if (isCanceled()) {
			log.debug("Interrupted while waiting");
		}

		return received;
	}

	/**
	 * Downloads the result, opens it as a FileSystem, passes that to the handler and closes it
	 * afterwards. Without a handler it throws IllegalStateException. The finally block deletes the
	 * downloaded file in every case, so a handler must finish with the FileSystem before
	 * returning.
	 */
	private void getAndHandleResult(String rid) {
		final Path resultPath = ServiceCloudConnection.downloadResult(rid);
		try {
			FileSystem resultFs = null;
			try {
				// Casting null to ClassLoader selects the overload that takes a class loader, so
				// only installed providers are searched.
				resultFs = resultPath == null ? null // download failed
						: FileSystems.newFileSystem(resultPath, (ClassLoader) null);
			} catch (IOException e1) {
				log.error("Could not create result File System. ", e1);
			} catch (FileSystemNotFoundException e) {
				log.error("Could not create result File System. ", e);
			}
			if (packResultHandler == null) {
				throw new IllegalStateException(
						"No pack result handler defined.");
			} else if (resultFs != null) {
				packResultHandler.handleResult(resultFs);
				try {
					resultFs.close();
				} catch (IOException e) {
					log.warn("Could not close the Zip FS : ", e);
				}
			} else {
				log.error("No result FileSystem");
			}
		} finally {
			if (resultPath != null) {
				try {
					boolean deleted = java.nio.file.Files
							.deleteIfExists(resultPath);
					if (deleted)
						log.debug("Deleted file: " + resultPath.toString());
					else
						log.debug("Could not delete because it did not exist: "
								+ resultPath.toString());
				} catch (IOException e) {
					log.error("No resultPath to remove. ", e);
				} catch (Exception e) {
					log.error("Exception while trying to remove file: ", e);
				}
			}
		}
	}

	/**
	 * Returns null for a missing response, a non-OK code or content parseResponseJson cannot map;
	 * callers treat null as "retry later".
	 */
	private TaskStatus getStatus(String rid) {
		ServiceCloudResponse statusResponse = ServiceCloudConnection
				.getStatus(rid);
		if (statusResponse != null) {
			if (RequestResponseCode.OK
					.equals(RequestResponseCode.fromCode(statusResponse
							.getResponseCode()))) {
				return TaskStatus.parseResponseJson(statusResponse
						.getResponseContent());
			}
		}
		return null;
	}

	public boolean isCanceled() {
		return canceled;
	}
}
