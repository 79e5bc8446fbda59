/*
 * Serves a stored recording as MP3 over HTTP. getAudio looks up the file's real path by name in
 * t_files, opens it, and hands the stream to convertAmrToMp3. That method spools the input to a
 * temporary file, transcodes it with the JAVE encoder and copies the result straight into the
 * servlet output stream. A missing row or file ends as an empty 404 response. A conversion failure
 * becomes a 500 only while the response is still uncommitted. Failures while closing streams are
 * logged rather than thrown.
 */
package com.telvalia.rs;

import com.telvalia.sql.SqlServer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.transaction.Transactional;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.json.JSONArray;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import ws.schild.jave.Encoder;
import ws.schild.jave.MultimediaObject;
import ws.schild.jave.encode.AudioAttributes;
import ws.schild.jave.encode.EncodingAttributes;

@Path("audio")
@Scope("prototype")
@Component
@Transactional
public class GetAudio {

    static Logger log = Logger.getLogger(GetAudio.class);

    @Autowired
    private SqlServer sqlServer;

    @Autowired
    private SessionFactory sessionFactory;

    @GET
    @Path("getAudio/{name}")
    public void getAudio(@Context HttpServletResponse resp, @PathParam("name") String name) {
        InputStream amrStream = null;
        OutputStream mp3Output = null;
        log.error("获取录音，文件名+"+name);
        try {
            resp.setContentType("audio/mpeg");
            // The name goes into the header as-is with .mp3 appended, so the name rec01 gives the
            // filename "rec01.mp3". The inline disposition asks the client to play the file rather
            // than save it.
            resp.setHeader("Content-Disposition", "inline; filename=\"" + name + ".mp3\"");
            mp3Output = resp.getOutputStream();

            // 从数据库获取真实路径
            String filePath = getFilePathFromDatabase(name);
            log.error("真实路径+"+filePath);
            // A null path covers both cases: no matching row, or a row whose f_realpath column is
            // null.
            if (filePath == null) {
                resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            File amrFile = new File(filePath);
            // The stored path is checked on local disk, so a row that points at a removed file
            // also yields a 404 rather than an encoder error.
            if (!amrFile.exists()) {
                resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            log.error("文件流获取完毕");
            amrStream = Files.newInputStream(amrFile.toPath());

            // Bytes reach the response only after the whole encode has finished. A failure during
            // encoding therefore finds the response uncommitted and takes the 500 branch. Only a
            // failure while copying the MP3 out can find the response already committed.
            convertAmrToMp3(amrStream, mp3Output);
            log.error("mp3转换完成");
        } catch (Exception e) {
            log.error("音频转换失败: " + name, e);
            if (resp.isCommitted()) {
                // 已发出部分音频，状态改不了：不正常结束响应，让连接中断，客户端不会当作完整的音频
                mp3Output = null;
                throw new IllegalStateException("音频转换失败: " + name, e);
            }
            // Reached only when nothing has been flushed yet, so the client gets a bare 500 with
            // an empty body.
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } finally {
            closeQuietly(amrStream);
            // Closing the servlet output stream ends the response body, so this runs on every
            // path, including the 404 returns, but not after a failure once the response is committed.
            closeQuietly(mp3Output);
        }
    }

    /**
     * Returns the first f_realpath for filename, or null when there is no row or the column is null;
     * a failing query is thrown on, so getAudio answers 500. With duplicate filenames, the first row
     * in database order wins, since there is no ORDER BY.
     */
    private String getFilePathFromDatabase(String filename) {
        try {
            // The filename is bound as a named parameter rather than concatenated into the SQL
            // text.
            String sql = "select f_realpath from t_files where f_filename = :filename";
            List<?> rows = sessionFactory.getCurrentSession()
                    .createSQLQuery(sql)
                    .setParameter("filename", filename)
                    .list();
            if (!rows.isEmpty()) {
                // A single-column native query returns each row as the bare column value, not as
                // an Object[], so this element is the path itself.
                Object realPath = rows.get(0);
                return realPath == null ? null : realPath.toString();
            }
        } catch (Exception e) {
            log.error("查询文件路径失败: " + filename, e);
            throw e;
        }
        return null;
    }

    /**
     * Transcodes through temporary files because MultimediaObject is built from a File. The input
     * is copied to an .amr temp file, then encoded into an .mp3 temp file as mono audio at 128
     * kbit/s and 44.1 kHz. The MP3 is then streamed to mp3Output in 4 KB chunks. Any failure is
     * wrapped in a RuntimeException. The caller keeps ownership of both streams and closes them.
     */
    private void convertAmrToMp3(InputStream amrInput, OutputStream mp3Output) {
        File tempAmrFile = null;
        File tempMp3File = null;

        try {
            // 创建临时文件
            tempAmrFile = File.createTempFile("audio_", ".amr");
            tempMp3File = File.createTempFile("audio_", ".mp3");

            // 写入AMR数据到临时文件
            try (FileOutputStream fos = new FileOutputStream(tempAmrFile)) {
                byte[] buffer = new byte[4096];
                int bytesRead;
                // read returns -1 only at end of stream, and a short read writes just bytesRead
                // bytes.
                while ((bytesRead = amrInput.read(buffer)) != -1) {
                    fos.write(buffer, 0, bytesRead);
                }
            }

            // 配置音频属性
            AudioAttributes audio = new AudioAttributes();
            audio.setCodec("libmp3lame");
            audio.setBitRate(128000);
            // One channel downmixes to mono. The bit rate is in bits per second, so 128000 means
            // 128 kbit/s.
            audio.setChannels(1);
            audio.setSamplingRate(44100);

            // 配置编码属性
            EncodingAttributes attrs = new EncodingAttributes();
            attrs.setOutputFormat("mp3");
            attrs.setAudioAttributes(audio);

            // 执行转换
            Encoder encoder = new Encoder();
            // Blocks until encoding finishes, so tempMp3File is complete before it is read below.
            encoder.encode(new MultimediaObject(tempAmrFile), tempMp3File, attrs);

            // 将转换后的数据写入输出流
            try (FileInputStream fis = new FileInputStream(tempMp3File)) {
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = fis.read(buffer)) != -1) {
                    mp3Output.write(buffer, 0, bytesRead);
                }
            }
        } catch (Exception e) {
            // Checked and unchecked errors alike become one RuntimeException. getAudio catches it
            // and turns it into either a 500 or an aborted response.
            throw new RuntimeException("音频转换失败", e);
        } finally {
            // 删除临时文件
            deleteQuietly(tempAmrFile);
            deleteQuietly(tempMp3File);
        }
    }

    /**
     * Skips null, so getAudio's finally block can pass streams that were never opened. Only
     * IOException is caught, and it is logged without the exception itself.
     */
    private void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                log.error("关闭流失败");
            }
        }
    }

    /**
     * Skips null and nonexistent files, such as a temp file whose creation failed before
     * assignment.
     */
    private void deleteQuietly(File file) {
        if (file != null && file.exists()) {
            try {
                file.delete();
            } catch (Exception e) {
                log.error("删除临时文件失败: " + file.getAbsolutePath());
            }
        }
    }
}
