/*
 * Part of the TTTalk backend stand-in (see TTTalkServer): multipart uploads, kept in the store and
 * served back (app.http.ServerApis upload* methods through MultipartUploader).
 */
package server;

import static server.TTTalkServer.obj;

import org.json.JSONObject;

final class FileApi {

    private FileApi() {
    }

    static void register(TTTalkServer s) {
        s.route("POST", "/rest/file", 0, FileApi::upload);
        s.route("POST", "/rest/file/chat", 0, FileApi::uploadChat);
        // Open: images are loaded by URL without the app's headers.
        s.route("GET", "/files/{fileId}/{name}", TTTalkServer.OPEN, FileApi::serve);
    }

    /** Keeps the "file" part (and "thumbFile", whose URL becomes thumbUrl; images are their own thumb). */
    private static Store.Upload keep(Request r, String fileKey, int fileSeq) {
        Request.Part file = r.file("file");
        if (file == null) throw new TTTalkServer.ApiError(400, 40000, "no file part");
        if (file.data.length == 0) throw new TTTalkServer.ApiError(400, 40000, "empty file");
        int contentType = r.intParam("contentType", 10);
        Store.Upload upload = r.store.addUpload(r.session.userId, fileKey, fileSeq, contentType, file,
                r.param("uploadFileName"), r.origin());
        upload.width = r.intParam("width", 0);
        upload.height = r.intParam("height", 0);
        Request.Part thumb = r.file("thumbFile");
        if (thumb != null) {
            upload.thumbUrl = r.store.addUpload(r.session.userId, null, fileSeq, 20, thumb, null, r.origin()).webUrl;
        } else if (contentType == 20 || contentType == 50) {
            upload.thumbUrl = upload.webUrl;
        }
        return upload;
    }

    /**
     * POST /rest/file (multipart userId, fileKey, fileSeq, contentType, thumbType, width, height,
     * uploadFileName, file[, thumbFile]): the file is kept under fileKey/fileSeq for the entity posted
     * next with that key. Answers both FeedAttachmentResponse {fileKey, fileSeq, thumbUrl, webUrl} and
     * ChatUploadResponse {contentType, orgFileName, fileSize, webUrl}.
     */
    static Object upload(Request r) throws Exception {
        String fileKey = r.param("fileKey");
        if (fileKey == null || fileKey.isEmpty()) throw new TTTalkServer.ApiError(400, 40000, "no fileKey");
        Store.Upload u = keep(r, fileKey, r.intParam("fileSeq", 0));
        return obj("fileKey", u.fileKey, "fileSeq", u.fileSeq, "fileId", u.fileId,
                "contentType", u.contentType, "orgFileName", u.fileName, "fileName", u.fileName,
                "fileSize", u.data.length, "width", r.intParam("width", 0), "height", r.intParam("height", 0),
                "webUrl", u.webUrl, "thumbUrl", u.thumbUrl != null ? u.thumbUrl : "");
    }

    /** POST /rest/file/chat: a chat file; UploadResponse {contentType, addThumbFile, fileName, fileExt, webUrl}. */
    static Object uploadChat(Request r) throws Exception {
        Store.Upload u = keep(r, null, 0);
        int dot = u.fileName.lastIndexOf('.');
        JSONObject json = obj("contentType", u.contentType, "fileId", u.fileId,
                "fileName", u.fileName, "fileExt", dot < 0 ? "" : u.fileName.substring(dot + 1),
                "fileSize", u.data.length, "webUrl", u.webUrl);
        if (u.thumbUrl != null) json.put("addThumbFile", obj("thumbUrl", u.thumbUrl));
        return json;
    }

    /** GET /files/{fileId}/{name}: the bytes as uploaded. */
    static Object serve(Request r) {
        Store.Upload u = r.store.uploads.get(r.var("fileId"));
        if (u == null) throw new TTTalkServer.ApiError(404, 40400, "no such file: " + r.var("fileId"));
        return new TTTalkServer.Reply(u.mimeType, u.data);
    }
}
