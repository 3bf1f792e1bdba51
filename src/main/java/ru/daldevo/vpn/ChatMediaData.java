package ru.daldevo.vpn;

import java.io.IOException;
import java.util.Arrays;

/** An attachment held in memory; `erase` zeroes it once it is no longer needed. */
final class ChatMediaData {
    final byte[] bytes;
    final String mime;
    final String name;
    /** Set after a successful upload, so a retried send does not upload again. */
    String uploadedId = "";

    ChatMediaData(byte[] bytes, String mime, String name) {
        this.bytes = bytes;
        this.mime = mime;
        this.name = name;
    }

    static boolean supported(String mime) {
        return Arrays.asList("image/jpeg", "image/png", "video/mp4", "audio/mpeg", "audio/mp4",
                "audio/ogg").contains(mime);
    }

    /** Images up to 10 MiB, audio and video up to 20 MiB. */
    void validate() throws IOException {
        if (bytes == null || bytes.length == 0) throw new IOException("Файл пустой");
        if (!supported(mime)) throw new IOException("Этот формат не поддерживается");
        if (bytes.length > (mime.startsWith("image/") ? 10 : 20) * 1024 * 1024)
            throw new IOException("Фото — до 10 МБ, аудио и видео — до 20 МБ");
    }

    void erase() {
        if (bytes != null) Arrays.fill(bytes, (byte) 0);
    }

    /** ASCII letters, digits, dot, dash and underscore only, so it fits the multipart header. */
    String uploadName() {
        String clean = (name == null ? "" : name).replaceAll("[^A-Za-z0-9._-]+", "_");
        int dot = clean.lastIndexOf('.');
        // "Фото.jpg" has no ASCII base and becomes "file.jpg".
        if (!(dot < 0 ? clean : clean.substring(0, dot)).matches(".*[A-Za-z0-9].*"))
            clean = "file" + (dot < 0 ? "" : clean.substring(dot));
        return clean.length() > 100 ? clean.substring(clean.length() - 100) : clean;
    }
}
