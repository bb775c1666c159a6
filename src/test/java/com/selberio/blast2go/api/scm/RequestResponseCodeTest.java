/*
 * Checks RequestResponseCode.fromCode: 402 and 429 map to their own constants, while the test
 * expects other codes to fall back to their class, so 404 gives BAD_REQUEST, 503 gives
 * SERVER_ERROR, and 302, which is neither 4xx nor 5xx, gives UNKNOWN_CODE.
 */
package com.selberio.blast2go.api.scm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RequestResponseCodeTest {

    @Test
    public void fromCodeGivesListedCodeElseItsClass() {
        assertEquals(RequestResponseCode.PAYMENT_REQUIRED,
                RequestResponseCode.fromCode(402));
        assertEquals(RequestResponseCode.TOO_MANY_REQUESTS,
                RequestResponseCode.fromCode(429));
        assertEquals(RequestResponseCode.BAD_REQUEST,
                RequestResponseCode.fromCode(404));
        assertEquals(RequestResponseCode.SERVER_ERROR,
                RequestResponseCode.fromCode(503));
        assertEquals(RequestResponseCode.UNKNOWN_CODE,
                RequestResponseCode.fromCode(302));
    }

}
