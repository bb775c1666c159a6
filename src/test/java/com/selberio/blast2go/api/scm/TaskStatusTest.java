/*
 * Checks TaskStatus.parseResponseJson: STATUS_ID picks the constant, MESSAGE fills the optional
 * message, and a body that is not JSON gives null.
 */
package com.selberio.blast2go.api.scm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TaskStatusTest {

    @Test
    public void parseResponseJsonReadsStatusId() {
        assertEquals(TaskStatus.RESULTS_AVAILABLE,
                TaskStatus.parseResponseJson("{\"STATUS_ID\": 5}"));
        assertEquals(TaskStatus.AGENT_ERROR_EXIT_CODE,
                TaskStatus.parseResponseJson("{\"STATUS_ID\": 101}"));
        assertEquals("Input file a.fasta is empty", TaskStatus.parseResponseJson(
                "{\"STATUS_ID\": 101, \"MESSAGE\": \"Input file a.fasta is empty\"}").message.get());
        assertNull(TaskStatus.parseResponseJson("Not Found"));
    }

    /**
     * A message parsed on one thread must keep its text after another thread parses a different
     * one.
     */
    @Test
    public void messageIsNotChangedByAnotherThreadsParse() throws Exception {
        TaskStatus status = TaskStatus.parseResponseJson(
                "{\"STATUS_ID\": 101, \"MESSAGE\": \"a.fasta is empty\"}");
        Thread other = new Thread(() -> TaskStatus.parseResponseJson(
                "{\"STATUS_ID\": 101, \"MESSAGE\": \"b.fasta is empty\"}"));
        other.start();
        other.join();
        assertEquals("a.fasta is empty", status.message.get());
    }

}
