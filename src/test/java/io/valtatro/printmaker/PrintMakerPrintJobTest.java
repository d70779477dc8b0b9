/*
 * Feeds PrintMakerPrintJob three chunks of one job. Each chunk's JSON carries the same jobId, two
 * copies, a JPEG image type and a chunk count of 3. spoolJobChunk returns the running chunk count,
 * complete turns true only at the third chunk, and encoded holds the texts joined in arrival
 * order.
 */
package io.valtatro.printmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/**
 * PrintMakerPrintJob joining the chunks of one image as spoolImageChunk receives them.
 */
public class PrintMakerPrintJobTest {

    @Test
    public void chunksJoinInOrderUpToTheExpectedCount() throws Exception {
        PrintMakerPrintJob job = new PrintMakerPrintJob(chunk("AB"));
        assertFalse(job.complete);
        assertEquals(2, job.spoolJobChunk(chunk("CD")));
        assertFalse(job.complete);
        assertEquals(3, job.spoolJobChunk(chunk("EF")));
        assertTrue(job.complete);
        assertEquals("ABCDEF", job.encoded);
        assertEquals(2, job.copies);
        assertTrue(job.isJPEG());

        // A chunk beyond the expected count of 3 is refused with -1.
        assertEquals(-1, job.spoolJobChunk(chunk("GH")));
    }

    private static JSONObject chunk(String encoded) throws Exception {
        return new JSONObject().put("jobId", "job-1").put("encoded", encoded).put("copies", 2)
                .put("imageType", "image/jpeg").put("chunks", 3).put("directionString", "up");
    }
}
