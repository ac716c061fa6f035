/*
 * Builds a multipart/form-data request body from the text parameters inherited from RequestParams
 * plus files added by field name. getData writes each text entry as a part, then streams each file
 * into its own part, and ends with the closing boundary. addMultipartHeader writes the matching
 * Content-Type with the same boundary, so the header and the body must come from the same
 * instance. Order within each group follows HashMap iteration and is not fixed.
 */
package de.miralor.gamr.network;

import de.miralor.gamr.utils.MyLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class MultipartRequestParams extends RequestParams {

    /**
     * Maps field name to file; adding a second file with the same name replaces the earlier one.
     */
    private final Map<String, File> multipartData;
    private final String boundary;

    private static final String LINE_END = "\r\n";
    private static final String TWO_HYPHENS = "--";

    public MultipartRequestParams() {
        multipartData = new HashMap<>();
        // The boundary is the binary digits of the nanosecond clock, e.g. nanoTime 5 gives "101",
        // so it holds only 0 and 1 and is at most 64 characters long.
        boundary = Long.toBinaryString(System.nanoTime());
    }

    public void add(String index, File file) {
        multipartData.put(index, file);
    }

    public void addMultipartHeader(Headers headers) {
        if(headers != null) {
            headers.put("Content-Type", "multipart/form-data; boundary=" + this.boundary);
        }
    }

    @Override
    public byte[] getData() {
        FileInputStream fin;
        int read;
        byte[] buffer;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        Map<String, String> data = getList();
        if(data.isEmpty() == false){
            for(Map.Entry<String, String> entry : data.entrySet()) {
                // For each text part
                StringBuilder dataEntry = new StringBuilder();
                // For a key name with value Bob and boundary B, this writes --B, then
                // Content-Disposition: form-data; name="name", then the UTF-8 text/plain type, an
                // empty line and Bob, each line ended by CRLF.
                dataEntry.append(TWO_HYPHENS).append(this.boundary).append(LINE_END);
                dataEntry.append("Content-Disposition: ").append("form-data; name=\"").append(entry.getKey()).append("\"").append(LINE_END);
                dataEntry.append("Content-Type: text/plain; charset=").append("UTF-8").append(LINE_END);
                dataEntry.append(LINE_END).append(entry.getValue()).append(LINE_END);
                write(baos, dataEntry.toString());
            }
        }

        if (multipartData.isEmpty() == false) {
            for (Map.Entry<String, File> entry : multipartData.entrySet()) {
                // For each file part
                StringBuilder fileEntry = new StringBuilder();
                File file = entry.getValue();

                // Part describer part1
                fileEntry.append(TWO_HYPHENS).append(this.boundary).append(LINE_END);
                fileEntry.append("Content-Disposition: form-data; ").append("name=\"").append(entry.getKey()).append("\"; filename=\"").append(file.getName()).append("\"").append(LINE_END);
                fileEntry.append("Content-Type: ").append(URLConnection.guessContentTypeFromName(file.getName())).append(LINE_END);
                fileEntry.append(LINE_END);
                write(baos, fileEntry.toString());

                // Write binary data part2
                fin = null;
                try {
                    fin = new FileInputStream(entry.getValue());
                    // Copies the file in 1024-byte chunks straight into the body. read returns -1
                    // at end of file, and the CRLF written after the bytes ends the part before
                    // the next boundary.
                    buffer = new byte[1024];
                    while ((read = fin.read(buffer)) != -1) {
                        baos.write(buffer, 0, read);
                    }
                    write(baos, LINE_END);
                } catch (IOException e) {
                    // The part header is already written at this point, so no body is returned: the
                    // caller's request fails instead of sending an empty or cut file.
                    MyLog.error("Could not append file " + file + " to MultipartRequestParams: ", e);
                    throw new IllegalStateException("Could not append file " + file, e);
                } finally{
                    if(fin != null){
                        try {
                            fin.close();
                        } catch (IOException e) {
                            MyLog.error("Could not close input stream from file " + file, e);
                        }
                    }
                }
            }
        }
        // The closing delimiter --boundary-- ends the body; with no text and no file parts, the
        // body is only this line.
        write(baos, TWO_HYPHENS + this.boundary + TWO_HYPHENS + LINE_END);
        return baos.toByteArray();
    }

    private void write(ByteArrayOutputStream baos, String toWrite){
        try {
            // Every Java platform must support UTF-8, so the catch is not expected to run; if it
            // did, the string would be left out of the body with only a log entry.
            byte[] data = toWrite.getBytes("UTF-8");
            baos.write(data, 0, data.length);
        } catch (UnsupportedEncodingException e) {
            MyLog.error("Could not write content with charset UTF-8 to byte stream: " , e);
        }
    }
}
