/*
 * Assembles a print job that arrives as a series of JSON chunks. The constructor reads the first
 * chunk, which carries the job metadata and counts as chunk one. Each later chunk's encoded text
 * is appended by spoolJobChunk until the received count equals chunksExpected.
 */
package io.valtatro.printmaker;

import org.json.JSONObject;

public class PrintMakerPrintJob {
    public String jobId;
    public String encoded;
    public int copies;
    public int chunksReceived;
    public String imageType;
    public int chunksExpected;
    public boolean complete;
    public String directionString;

    public boolean isJPEG() {
        return this.imageType.equals("image/jpeg");
    }

    public boolean isPNG() {
        return this.imageType.equals("image/png");
    }

    /**
     * Fields are read in order. A missing key or a wrong type is only printed, leaving the
     * remaining fields at null, 0 or false. A chunks value of 1 marks the job complete at once.
     */
    public PrintMakerPrintJob(JSONObject chunk) {
        try {
            this.jobId = chunk.get("jobId").toString();
            this.encoded = chunk.get("encoded").toString();
            // The cast needs the JSON value to be an Integer; a string or Long throws
            // ClassCastException, which the catch below prints.
            this.copies = (int) chunk.get("copies");
            this.chunksReceived = 1;
            this.imageType = chunk.get("imageType").toString();
            this.chunksExpected = (int) chunk.get("chunks");
            this.complete = checkIsComplete();
            this.directionString = chunk.get("directionString").toString();
        } catch (Exception e) {
            System.out.println("An error occurred while reading PrintMakerPrintJob JSON object");
            System.out.println(e.toString());
        }

    }

    /**
     * Returns the new received count, or -1 on failure. For a surplus chunk, the text is appended
     * and the count raised before checkIsComplete throws, so complete keeps its earlier value.
     */
    public int spoolJobChunk(JSONObject chunk) {
        try {
            this.encoded += chunk.get("encoded").toString();
            this.chunksReceived++;
            this.complete = checkIsComplete();
            return this.chunksReceived;
        } catch (Exception e) {
            System.out.println("An error occurred while spooling a part of a print job");
            System.out.println("Last chunk received: " + chunk.toString());
            System.out.println(e.toString());
            return -1;
        }
    }

    /**
     * With chunksExpected 3: two received gives false and three gives true. Four received prints
     * the counts and throws.
     */
    public boolean checkIsComplete() throws Exception {
        if(this.chunksExpected == this.chunksReceived) {
            return true;
        } else if(this.chunksExpected > this.chunksReceived) {
            return false;
        } else {
            System.out.print("Received " + this.chunksReceived + " chunks; expected " + this.chunksExpected + "; ");
            throw new Exception("Received too many print job chunks!");
        }
    }


}
