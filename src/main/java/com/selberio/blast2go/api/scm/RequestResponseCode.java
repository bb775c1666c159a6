package com.selberio.blast2go.api.scm;

/**
 * Includes several Status codes that are used for requests made to the Service
 * Cloud.
 */
public enum RequestResponseCode {

    /**
     * Status OK (Code 200), the request was successful.
     */
    OK(200),
    /**
     * Status Accepted (Code 202), request was accepted for processing.
     */
    ACCEPTED(202),
    /**
     * Status Bad Request (Code 400), for unspecified request failures.
     */
    BAD_REQUEST(400),
    /**
     * Status Payment Required (Code 402), user does not have enough money.
     */
    PAYMENT_REQUIRED(402),
    /**
     * Status Too many requests (Code 429), request failed because user send too
     * many requests.
     */
    TOO_MANY_REQUESTS(429),
    /**
     * Status Header Fields too large (Code 431), request too big.
     */
    HEADER_FIELDS_TOO_LARGE(431),
    /**
     * Status Server Error (Code 500), unknown server problem.
     */
    SERVER_ERROR(500),
    /**
     * Unknown Error
     */
    UNKNOWN_CODE(0);

    private int responseCode;

    private RequestResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Returns a {@link RequestResponseCode} according to the given integer. If
     * the integer is not specified above and >= 400, and < 500
     * {@link RequestResponseCode#BAD_REQUEST} is returned. If the integer is
     * not specified above and >= 500, and < 600
     * {@link RequestResponseCode#SERVER_ERROR} is returned. Otherwise
     * {@link RequestResponseCode#UNKNOWN_CODE} is returned.
     * 
     * @param code as integer
     * @return {@link RequestResponseCode}
     */
    public static RequestResponseCode fromCode(int code) {
        // Exact matches win first, so listed codes such as 402 or 429 keep their own constant
        // instead of the range fallback.
        for (RequestResponseCode response : values()) {
            if (code == response.responseCode) {
                return response;
            }
        }
        // Integer division groups codes by hundred: 404 / 100 is 4 and gives BAD_REQUEST. A
        // negative code such as -404 gives -4 and falls through.
        if (code / 100 == 4) {
            return BAD_REQUEST;
        }
        if (code / 100 == 5) {
            return SERVER_ERROR;
        }
        // Reached by 1xx, unlisted 2xx and 3xx, and anything outside 100 to 599. For example, 201
        // gives UNKNOWN_CODE even though it is a success.
        return UNKNOWN_CODE;
    }

}
