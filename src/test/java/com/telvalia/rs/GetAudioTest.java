/*
 * Checks that GetAudio reads a stored AMR recording through t_files and answers with MP3 data, and
 * that an unknown name gives 404. The test writes a synthetic AMR file, registers it, and then
 * reads both answers from mock servlet responses.
 */
package com.telvalia.rs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvalia.ContextTest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.ServletOutputStream;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.DelegatingServletOutputStream;
import org.springframework.mock.web.MockHttpServletResponse;

public class GetAudioTest extends ContextTest {

    @Autowired
    private GetAudio getAudio;

    @Test
    public void sendsTheAmrRecordingAsMp3() throws Exception {
        // AMR-NB file: header, then one second of 12.2 kbit/s frames (frame header 0x3C and 31 payload bytes)
        ByteArrayOutputStream amr = new ByteArrayOutputStream();
        amr.write("#!AMR\n".getBytes());
        for (int i = 0; i < 50; i++) {
            amr.write(0x3C);
            for (int j = 0; j < 31; j++) {
                // Payload bytes vary with i and j and stay in 0..250. The 6 header bytes plus 50
                // frames of 32 bytes make a 1606-byte file.
                amr.write((i * 31 + j) % 251);
            }
        }
        Path file = Files.createTempFile("record", ".amr");
        Files.write(file, amr.toByteArray());
        // t_files is emptied first, so record2 is certain to be missing.
        sql("delete from t_files", "insert into t_files (f_filename, f_realpath) values ('record1', '" + file + "')");

        MockHttpServletResponse response = new MockHttpServletResponse();
        getAudio.getAudio(response, "record1");
        // Closing the stream commits the response, as the servlet container does, so Jersey cannot turn the 404 into 204.
        MockHttpServletResponse unknown = new MockHttpServletResponse() {
            @Override
            public ServletOutputStream getOutputStream() {
                return new DelegatingServletOutputStream(super.getOutputStream()) {
                    @Override
                    public void close() throws IOException {
                        super.close();
                        setCommitted(true);
                    }
                };
            }
        };
        getAudio.getAudio(unknown, "record2");

        assertEquals(200, response.getStatus());
        assertEquals("audio/mpeg", response.getContentType());
        byte[] mp3 = response.getContentAsByteArray();
        // An MP3 starts with an ID3 tag or with the frame sync byte 0xFF. More than 1000 bytes
        // shows that frames were encoded, not just a header.
        assertTrue(mp3.length > 1000 && (new String(mp3, 0, 3).equals("ID3") || (mp3[0] & 0xFF) == 0xFF));
        assertEquals(404, unknown.getStatus());
        // The 404 must have been committed through the closed stream.
        assertTrue(unknown.isCommitted());
    }
}
