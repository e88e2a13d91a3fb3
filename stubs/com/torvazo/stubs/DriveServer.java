// Stand-in for the Google Drive v3 REST server (www.googleapis.com), which this host can't reach.
// A small working replacement on loopback for the calls the app makes through the served Drive
// client: about.get, files.get/list/create/update/copy/delete/emptyTrash/export, alt=media
// download, resumable upload in chunks, permissions create/delete (also in a multipart/mixed
// batch), and the thumbnailLink of image files. Files (metadata as Drive's File JSON, content
// beside it) live in the folder it is given, so every answer comes from what was stored.
//
// Accounts: each one is a bearer token (the token the sign-in stand-in hands out from the device's
// AccountManager) with an email address, a display name and a quota limit, kept in accounts.json.
// A request whose token is unknown gets 401. Each account has its own My Drive; files are shared
// between accounts through permissions. Stand-in simplifications: the star is one flag per file,
// sharedWithMeTime is the file's modifiedTime, notification emails go to outbox.json, and every
// answer carries the same fields (those the app reads) whatever "fields" asks for.
//
// Start: new DriveServer(folder, port).start(), addAccount(token, email, name, limit), then point
// the app at getUrl() through the system property "torvazo.drive.url".
package com.torvazo.stubs;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonString;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;
import com.google.api.services.drive.model.User;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

/**
 * Serves Drive v3 on 127.0.0.1 from a folder: start() it, point the client's root URL at getUrl().
 */
public class DriveServer implements HttpHandler {

    private static final String FOLDER_TYPE = "application/vnd.google-apps.folder";
    private static final String NATIVE_TYPE = "application/vnd.google-apps.";
    private static final int PAGE_SIZE = 100;
    private static final int THUMB_SIZE = 220;
    private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();
    private static final String[] ROLES = {"reader", "commenter", "writer", "owner"};

    private final java.io.File folder;
    private final java.io.File filesDir;
    private final java.io.File uploadsDir;
    private final HttpServer server;
    private final Map<String, File> files = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final AccountList accounts;

    /** Loads the store in folder (created if missing) and binds 127.0.0.1:port (0: a free port). */
    public DriveServer(java.io.File folder, int port) throws IOException {
        this.folder = folder;
        this.filesDir = new java.io.File(folder, "files");
        this.uploadsDir = new java.io.File(folder, "uploads");
        filesDir.mkdirs();
        uploadsDir.mkdirs();
        java.io.File[] stored = filesDir.listFiles();
        for (java.io.File json : stored) {
            if (json.getName().endsWith(".json")) {
                File file = read(json, File.class);
                files.put(file.getId(), file);
            }
        }
        java.io.File accountsFile = new java.io.File(folder, "accounts.json");
        accounts = accountsFile.exists() ? read(accountsFile, AccountList.class) : new AccountList();
        if (accounts.accounts == null) {
            accounts.accounts = new ArrayList<>();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The root URL for Drive.Builder.setRootUrl, e.g. "http://127.0.0.1:8766/". */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Adds (or updates) the account that the bearer token stands for; limit is its quota in bytes. */
    public synchronized void addAccount(String token, String emailAddress, String displayName, long limit)
            throws IOException {
        Account account = account(token);
        if (account == null) {
            account = new Account();
            account.token = token;
            accounts.accounts.add(account);
        }
        account.emailAddress = emailAddress;
        account.displayName = displayName;
        account.limit = limit;
        write(new java.io.File(folder, "accounts.json"), accounts);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> headers = new HashMap<>();
        for (String name : exchange.getRequestHeaders().keySet()) {
            headers.put(name.toLowerCase(Locale.US), exchange.getRequestHeaders().getFirst(name));
        }
        byte[] body = readAll(exchange.getRequestBody());
        Reply reply = dispatch(exchange.getRequestMethod(), exchange.getRequestURI(), headers, body);
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        if (reply.type != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.type);
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            exchange.getResponseBody().write(reply.body);
        }
        exchange.close();
    }

    // Routes one request; batch parts come back here.
    private Reply dispatch(String method, URI uri, Map<String, String> headers, byte[] body) throws IOException {
        try {
            if (headers.containsKey("x-http-method-override")) {
                method = headers.get("x-http-method-override");
            }
            if ("gzip".equals(headers.get("content-encoding"))) {
                body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
            }
            Map<String, String> query = parseQuery(uri.getRawQuery());
            // media downloads come to the same calls under "download/"
            String path = uri.getRawPath().replaceFirst("^/download/drive/", "/drive/");
            if (path.startsWith("/thumbnail/")) {
                return thumbnail(path.substring("/thumbnail/".length()));
            }
            if (path.startsWith("/upload/drive/v3/files") && query.containsKey("upload_id")) {
                return uploadChunk(query.get("upload_id"), headers.get("content-range"), body);
            }
            if (path.equals("/batch/drive/v3")) {
                // each part carries its own Authorization
                return batch(headers.get("content-type"), body);
            }
            Account account = authorize(headers.get("authorization"));
            if (path.equals("/upload/drive/v3/files") && "POST".equals(method)) {
                return startUpload(account, parse(body, File.class));
            }
            if (path.equals("/drive/v3/about") && "GET".equals(method)) {
                return json(200, about(account));
            }
            String[] parts = path.substring("/drive/v3/files".length()).split("/");
            String id = parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : null;
            String sub = parts.length > 2 ? parts[2] : null;
            if (id == null) {
                if ("GET".equals(method)) {
                    return json(200, list(account, query));
                } else if ("POST".equals(method)) {
                    return json(200, create(account, parse(body, File.class), null));
                }
            } else if (sub == null) {
                if ("trash".equals(id) && "DELETE".equals(method)) {
                    emptyTrash(account);
                    return new Reply(204, null, new byte[0]);
                } else if ("GET".equals(method)) {
                    File file = find(account, id, 1);
                    return "media".equals(query.get("alt")) ? media(file) : json(200, view(file, account));
                } else if ("PATCH".equals(method)) {
                    return json(200, update(account, id, parse(body, File.class), query));
                } else if ("DELETE".equals(method)) {
                    delete(account, id);
                    return new Reply(204, null, new byte[0]);
                }
            } else if ("copy".equals(sub) && "POST".equals(method)) {
                return json(200, copy(account, id, parse(body, File.class)));
            } else if ("export".equals(sub) && "GET".equals(method)) {
                return export(find(account, id, 1), query.get("mimeType"));
            } else if ("permissions".equals(sub) && parts.length == 3 && "POST".equals(method)) {
                return json(200, share(account, id, parse(body, Permission.class), query));
            } else if ("permissions".equals(sub) && parts.length == 4 && "DELETE".equals(method)) {
                unshare(account, id, URLDecoder.decode(parts[3], "UTF-8"));
                return new Reply(204, null, new byte[0]);
            }
            throw new DriveError(404, "notFound", "Not found: " + method + " " + path);
        } catch (DriveError e) {
            return error(e.status, e.reason, e.getMessage());
        }
    }

    private Account authorize(String authorization) {
        Account account = authorization != null && authorization.startsWith("Bearer ")
                ? account(authorization.substring("Bearer ".length())) : null;
        if (account == null) {
            throw new DriveError(401, "authError", "Invalid Credentials");
        }
        return account;
    }

    private Account account(String token) {
        for (Account account : accounts.accounts) {
            if (account.token.equals(token)) {
                return account;
            }
        }
        return null;
    }

    // --- files ---

    private About about(Account account) throws IOException {
        long usage = 0;
        for (File file : files.values()) {
            if (isOwner(file, account) && !isFolder(file)) {
                usage += content(file.getId()).length();
            }
        }
        About about = new About();
        about.setStorageQuota(new About.StorageQuota().setLimit(account.limit).setUsage(usage)
                .setUsageInDrive(usage));
        return about;
    }

    private FileList list(Account account, Map<String, String> query) throws IOException {
        List<Term> terms = parseTerms(query.containsKey("q") ? query.get("q") : "");
        List<File> found = new ArrayList<>();
        for (File file : files.values()) {
            // roots are never listed, and only files reached through a person's permission are
            if (file.getParents() != null && access(file, account, false) > 0) {
                File view = view(file, account);
                if (matches(view, terms)) {
                    found.add(view);
                }
            }
        }
        // This stub reads neither pageSize nor orderBy: every page holds up to PAGE_SIZE (100)
        // files, sorted by name ignoring case and then by id, and the page token is the plain
        // index where the next page starts. Drive honours pageSize from 1 to 1000 and sorts by
        // orderBy.
        Collections.sort(found, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int byName = a.getName().compareToIgnoreCase(b.getName());
                return byName != 0 ? byName : a.getId().compareTo(b.getId());
            }
        });
        int start = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        int end = Math.min(found.size(), start + PAGE_SIZE);
        FileList list = new FileList();
        list.setFiles(new ArrayList<>(found.subList(Math.min(start, end), end)));
        if (end < found.size()) {
            list.setNextPageToken(String.valueOf(end));
        }
        return list;
    }

    // A new file from the given metadata; content is null for an empty file or a folder.
    private File create(Account account, File metadata, java.io.File content) throws IOException {
        File file = new File();
        file.setId(newId());
        file.setName(metadata.getName());
        file.setMimeType(metadata.getMimeType());
        file.setDescription(metadata.getDescription());
        file.setStarred(Boolean.TRUE.equals(metadata.getStarred()));
        List<String> parents = new ArrayList<>();
        for (String parent : metadata.getParents() != null ? metadata.getParents()
                : Collections.singletonList("root")) {
            parents.add(find(account, parent, 3).getId());
        }
        file.setParents(parents);
        file.setModifiedTime(now());
        setOwner(file, account);
        if (!isFolder(file)) {
            if (content != null) {
                Files.move(content.toPath(), content(file.getId()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                content(file.getId()).createNewFile();
            }
        }
        save(file);
        return view(file, account);
    }

    private File update(Account account, String id, File patch, Map<String, String> query) throws IOException {
        File file = find(account, id, 3);
        if (patch.getTrashed() != null) {
            if (!isOwner(file, account)) {
                throw new DriveError(403, "insufficientFilePermissions", "Only the owner can trash " + id);
            }
            file.setExplicitlyTrashed(patch.getTrashed());
        }
        if (patch.getName() != null) {
            file.setName(patch.getName());
            file.setModifiedTime(now());
        }
        if (patch.getDescription() != null) {
            file.setDescription(patch.getDescription());
        }
        if (patch.getStarred() != null) {
            file.setStarred(patch.getStarred());
        }
        if (query.containsKey("addParents")) {
            List<String> parents = new ArrayList<>(file.getParents());
            for (String parent : split(query.get("removeParents"))) {
                parents.remove(parent);
            }
            File target = find(account, query.get("addParents"), 3);
            if (target == file || isAncestor(file, target)) {
                throw new DriveError(400, "invalidParent", "A folder can't move into itself: " + target.getId());
            }
            parents.add(target.getId());
            file.setParents(parents);
        }
        save(file);
        return view(file, account);
    }

    private File copy(Account account, String id, File metadata) throws IOException {
        File source = find(account, id, 1);
        File copy = metadata.clone();
        copy.setMimeType(source.getMimeType());
        copy.setDescription(source.getDescription());
        // the copy stays beside the source where the caller may add files, else in My Drive
        List<String> parents = new ArrayList<>();
        for (String parent : source.getParents()) {
            if (access(files.get(parent), account, false) >= 3) {
                parents.add(parent);
            }
        }
        copy.setParents(parents.isEmpty() ? null : parents);
        java.io.File content = new java.io.File(uploadsDir, newId());
        Files.copy(content(source.getId()).toPath(), content.toPath());
        return create(account, copy, content);
    }

    private void delete(Account account, String id) throws IOException {
        File file = find(account, id, 1);
        if (!isOwner(file, account)) {
            throw new DriveError(403, "insufficientFilePermissions", "Only the owner can delete " + id);
        }
        remove(file);
    }

    private void emptyTrash(Account account) {
        for (File file : new ArrayList<>(files.values())) {
            if (files.containsKey(file.getId()) && isOwner(file, account)
                    && Boolean.TRUE.equals(file.getExplicitlyTrashed())) {
                remove(file);
            }
        }
    }

    // Removes the file and everything under it.
    private void remove(File file) {
        for (File child : new ArrayList<>(files.values())) {
            if (child.getParents() != null && child.getParents().contains(file.getId())) {
                remove(child);
            }
        }
        files.remove(file.getId());
        new java.io.File(filesDir, file.getId() + ".json").delete();
        content(file.getId()).delete();
    }

    private Reply media(File file) throws IOException {
        if (file.getMimeType().startsWith(NATIVE_TYPE)) {
            throw new DriveError(403, "fileNotDownloadable", "Use export for " + file.getMimeType());
        }
        return new Reply(200, file.getMimeType(), Files.readAllBytes(content(file.getId()).toPath()));
    }

    /**
     * The stored bytes come back unchanged under whatever mimeType was asked for, and any file can
     * be exported. Drive exports only Google Workspace documents and converts them to the
     * requested format.
     */
    private Reply export(File file, String mimeType) throws IOException {
        return new Reply(200, mimeType, Files.readAllBytes(content(file.getId()).toPath()));
    }

    // A PNG of the image scaled to fit THUMB_SIZE; 404 when the content is no image.
    private Reply thumbnail(String id) throws IOException {
        File file = files.get(id);
        BufferedImage image = file != null ? ImageIO.read(content(id)) : null;
        if (image == null) {
            throw new DriveError(404, "notFound", "No thumbnail: " + id);
        }
        double scale = Math.min(1.0, (double) THUMB_SIZE / Math.max(image.getWidth(), image.getHeight()));
        int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = thumb.createGraphics();
        graphics.drawImage(image, 0, 0, width, height, null);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(thumb, "png", png);
        return new Reply(200, "image/png", png.toByteArray());
    }

    // --- resumable upload ---

    private Reply startUpload(Account account, File metadata) throws IOException {
        Upload upload = new Upload();
        upload.account = account;
        upload.metadata = metadata;
        upload.content = new java.io.File(uploadsDir, newId());
        upload.content.createNewFile();
        String uploadId = upload.content.getName();
        uploads.put(uploadId, upload);
        Reply reply = new Reply(200, null, new byte[0]);
        reply.headers.put("Location",
                getUrl() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
        return reply;
    }

    // Content-Range "bytes first-last/total", or "bytes */0" for an empty file.
    private Reply uploadChunk(String uploadId, String range, byte[] body) throws IOException {
        Upload upload = uploads.get(uploadId);
        String[] spans = range.substring("bytes ".length()).split("/");
        long received = upload.content.length();
        if (!spans[0].equals("*")) {
            long first = Long.parseLong(spans[0].substring(0, spans[0].indexOf('-')));
            try (RandomAccessFile out = new RandomAccessFile(upload.content, "rw")) {
                out.setLength(first);
                out.seek(first);
                out.write(body);
            }
            received = first + body.length;
        }
        if (received == Long.parseLong(spans[1])) {
            uploads.remove(uploadId);
            About quota = about(upload.account);
            if (quota.getStorageQuota().getUsage() + received > upload.account.limit) {
                upload.content.delete();
                throw new DriveError(403, "storageQuotaExceeded", "The user's storage quota has been exceeded.");
            }
            return json(200, create(upload.account, upload.metadata, upload.content));
        }
        Reply reply = new Reply(308, null, new byte[0]);
        reply.headers.put("Range", "bytes=0-" + (received - 1));
        return reply;
    }

    // --- permissions ---

    private Permission share(Account account, String id, Permission request, Map<String, String> query)
            throws IOException {
        File file = find(account, id, 3);
        String type = request.getType();
        String grantee = "domain".equals(type) ? request.getDomain() : request.getEmailAddress();
        Permission permission = null;
        for (Permission existing : file.getPermissions()) {
            if (type.equals(existing.getType()) && ("anyone".equals(type) || grantee.equalsIgnoreCase(
                    "domain".equals(type) ? existing.getDomain() : existing.getEmailAddress()))) {
                permission = existing;
            }
        }
        if (permission == null) {
            permission = new Permission().setId(newId()).setType(type);
            file.getPermissions().add(permission);
        }
        // A role of "owner" is stored as sent, without reading transferOwnership. The file's
        // owners list is left untouched, so isOwner still answers for the first owner. Drive
        // requires transferOwnership=true for this role and then moves ownership to the grantee.
        permission.setRole(request.getRole());
        if ("domain".equals(type)) {
            permission.setDomain(grantee).setDisplayName(grantee);
        } else if (!"anyone".equals(type)) {
            Account known = null;
            for (Account other : accounts.accounts) {
                known = other.emailAddress.equalsIgnoreCase(grantee) ? other : known;
            }
            permission.setEmailAddress(grantee).setDisplayName(known != null ? known.displayName : grantee);
        }
        if ("anyone".equals(type) || "domain".equals(type)) {
            permission.setAllowFileDiscovery(Boolean.TRUE.equals(request.getAllowFileDiscovery()));
        }
        save(file);
        boolean notify = !"false".equals(query.get("sendNotificationEmail"));
        if (notify && ("user".equals(type) || "group".equals(type))) {
            sendMail(account, grantee, file, permission.getRole(), query.get("emailMessage"));
        }
        return permission;
    }

    private void unshare(Account account, String id, String permissionId) throws IOException {
        File file = find(account, id, 3);
        // A permission id that matches nothing leaves the file unchanged, and the caller still
        // gets 204. Drive answers an unknown permission id with a 404 error.
        for (Permission permission : file.getPermissions()) {
            if (permission.getId().equals(permissionId)) {
                file.getPermissions().remove(permission);
                save(file);
                return;
            }
        }
    }

    // The notification Drive would email: appended to outbox.json.
    private void sendMail(Account from, String to, File file, String role, String message) throws IOException {
        java.io.File outboxFile = new java.io.File(folder, "outbox.json");
        Outbox outbox = outboxFile.exists() ? read(outboxFile, Outbox.class) : new Outbox();
        if (outbox.mails == null) {
            outbox.mails = new ArrayList<>();
        }
        Mail mail = new Mail();
        mail.from = from.emailAddress;
        mail.to = to;
        mail.fileId = file.getId();
        mail.fileName = file.getName();
        mail.role = role;
        mail.message = message;
        outbox.mails.add(mail);
        write(outboxFile, outbox);
    }

    // --- batch ---

    // Runs each application/http part of a multipart/mixed request and answers in the same order.
    private Reply batch(String contentType, byte[] body) throws IOException {
        // Only the headers inside each part are used, so every part needs its own Authorization.
        // In Google's batch format, the outer request's headers other than the Content- ones apply
        // to every part that does not override them.
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length())
                .replace("\"", "");
        String text = new String(body, StandardCharsets.UTF_8);
        String answerBoundary = "batch_" + newId();
        StringBuilder answer = new StringBuilder();
        String[] parts = text.split(java.util.regex.Pattern.quote(boundary));
        int contentId = 0;
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i];
            if (part.startsWith("--")) {
                break;
            }
            String request = part.substring(part.indexOf("\r\n\r\n") + 4);
            int headersEnd = request.indexOf("\r\n\r\n");
            String[] lines = request.substring(0, headersEnd).split("\r\n");
            String partBody = request.substring(headersEnd + 4);
            if (partBody.endsWith("\r\n")) {
                partBody = partBody.substring(0, partBody.length() - 2);
            }
            Map<String, String> partHeaders = new HashMap<>();
            for (int j = 1; j < lines.length; j++) {
                int colon = lines[j].indexOf(':');
                partHeaders.put(lines[j].substring(0, colon).trim().toLowerCase(Locale.US),
                        lines[j].substring(colon + 1).trim());
            }
            String[] requestLine = lines[0].split(" ");
            Reply reply = dispatch(requestLine[0], URI.create(requestLine[1]), partHeaders,
                    partBody.getBytes(StandardCharsets.UTF_8));
            // Answers are numbered response-1, response-2 and so on in request order, and any
            // Content-ID the request part sent is ignored. Google's batch replies echo each part's
            // own Content-ID with "response-" in front.
            answer.append("--").append(answerBoundary).append("\r\n")
                    .append("Content-Type: application/http\r\n")
                    .append("Content-ID: <response-").append(++contentId).append(">\r\n\r\n")
                    .append("HTTP/1.1 ").append(reply.status).append(reply.status < 300 ? " OK" : " Error")
                    .append("\r\n");
            if (reply.type != null) {
                answer.append("Content-Type: ").append(reply.type).append("\r\n");
            }
            answer.append("\r\n").append(new String(reply.body, StandardCharsets.UTF_8)).append("\r\n");
        }
        answer.append("--").append(answerBoundary).append("--\r\n");
        return new Reply(200, "multipart/mixed; boundary=" + answerBoundary,
                answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    // --- access and views ---

    // The file if the account reaches it with at least the given rank (1 reader .. 4 owner).
    private File find(Account account, String id, int rank) throws IOException {
        File file = files.get("root".equals(id) ? root(account).getId() : id);
        int access = file != null ? access(file, account, true) : 0;
        if (access == 0) {
            throw new DriveError(404, "notFound", "File not found: " + id + ".");
        }
        if (access < rank) {
            throw new DriveError(403, "insufficientFilePermissions",
                    "The user does not have sufficient permissions for this file.");
        }
        return file;
    }

    // The account's My Drive folder, made on first use.
    private File root(Account account) throws IOException {
        if (account.rootId == null) {
            File root = new File();
            root.setId(newId());
            root.setName("My Drive");
            root.setMimeType(FOLDER_TYPE);
            root.setModifiedTime(now());
            setOwner(root, account);
            save(root);
            account.rootId = root.getId();
            write(new java.io.File(folder, "accounts.json"), accounts);
        }
        return files.get(account.rootId);
    }

    // Highest rank a permission on the file or a folder above it gives the account; "anyone"
    // permissions count only when withLink (opening by id, not listing).
    private int access(File file, Account account, boolean withLink) {
        int best = 0;
        for (Permission permission : file.getPermissions()) {
            if (grants(permission, account) || withLink && "anyone".equals(permission.getType())) {
                best = Math.max(best, rank(permission.getRole()));
            }
        }
        if (file.getParents() != null) {
            for (String parent : file.getParents()) {
                best = Math.max(best, access(files.get(parent), account, withLink));
            }
        }
        return best;
    }

    private static boolean grants(Permission permission, Account account) {
        String type = permission.getType();
        return ("user".equals(type) || "group".equals(type))
                && account.emailAddress.equalsIgnoreCase(permission.getEmailAddress())
                || "domain".equals(type)
                && account.emailAddress.toLowerCase(Locale.US).endsWith("@" + permission.getDomain());
    }

    private static int rank(String role) {
        for (int i = 0; i < ROLES.length; i++) {
            if (ROLES[i].equals(role)) {
                return i + 1;
            }
        }
        return 0;
    }

    private boolean isOwner(File file, Account account) {
        return file.getOwners().get(0).getEmailAddress().equalsIgnoreCase(account.emailAddress);
    }

    private boolean isTrashed(File file) {
        if (Boolean.TRUE.equals(file.getExplicitlyTrashed())) {
            return true;
        }
        if (file.getParents() != null) {
            for (String parent : file.getParents()) {
                if (isTrashed(files.get(parent))) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isAncestor(File ancestor, File file) {
        if (file.getParents() != null) {
            for (String parent : file.getParents()) {
                if (parent.equals(ancestor.getId()) || isAncestor(ancestor, files.get(parent))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isFolder(File file) {
        return FOLDER_TYPE.equals(file.getMimeType());
    }

    // The stored file as the account sees it, with the derived fields filled in.
    private File view(File file, Account account) {
        File view = file.clone();
        boolean owner = isOwner(file, account);
        view.setTrashed(isTrashed(file));
        view.setShared(file.getPermissions().size() > 1);
        boolean direct = false;
        for (Permission permission : file.getPermissions()) {
            direct |= grants(permission, account);
        }
        if (!owner && direct) {
            view.setSharedWithMeTime(file.getModifiedTime());
        }
        if (!isFolder(file) && !file.getMimeType().startsWith(NATIVE_TYPE)) {
            view.setSize(content(file.getId()).length());
        }
        if (file.getMimeType().startsWith("image/")) {
            view.setThumbnailLink(getUrl() + "thumbnail/" + file.getId());
        }
        view.setWebViewLink(getUrl() + (isFolder(file) ? "drive/folders/" + file.getId()
                : "file/d/" + file.getId() + "/view"));
        view.setCapabilities(new File.Capabilities().setCanShare(access(file, account, true) >= 3));
        return view;
    }

    // --- queries: terms joined by "and", as the app sends them ---

    private static final class Term {
        String field;
        String op;
        String value;
    }

    // e.g. "'ID' in parents and trashed=false", "name contains 'x' and modifiedTime >= '2024-01-01T00:00:00'"
    private static List<Term> parseTerms(String q) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < q.length()) {
            char c = q.charAt(i);
            if (c == ' ') {
                i++;
            } else if (c == '\'') {
                StringBuilder value = new StringBuilder("'");
                for (i++; q.charAt(i) != '\''; i++) {
                    value.append(q.charAt(i) == '\\' ? q.charAt(++i) : q.charAt(i));
                }
                tokens.add(value.toString());
                i++;
            } else if ("=<>".indexOf(c) >= 0) {
                int end = i + 1 < q.length() && q.charAt(i + 1) == '=' ? i + 2 : i + 1;
                tokens.add(q.substring(i, end));
                i = end;
            } else {
                int end = i;
                while (end < q.length() && " '=<>".indexOf(q.charAt(end)) < 0) {
                    end++;
                }
                tokens.add(q.substring(i, end));
                i = end;
            }
        }
        // Only terms joined by "and" are understood, each made of exactly three tokens. Drive's
        // query language also has "or", "not" and parentheses, which this parser would split into
        // the wrong terms.
        List<Term> terms = new ArrayList<>();
        // each term takes three tokens, and "and" comes between terms
        for (int t = 0; t < tokens.size(); t += 4) {
            Term term = new Term();
            if ("in".equals(tokens.get(t + 1))) {
                term.field = tokens.get(t + 2);
                term.op = "in";
                term.value = tokens.get(t);
            } else {
                term.field = tokens.get(t);
                term.op = tokens.get(t + 1);
                term.value = tokens.get(t + 2);
            }
            terms.add(term);
        }
        return terms;
    }

    private boolean matches(File view, List<Term> terms) {
        for (Term term : terms) {
            String value = term.value.startsWith("'") ? term.value.substring(1) : term.value;
            int compared;
            if ("parents".equals(term.field) && "in".equals(term.op)) {
                compared = view.getParents().contains(value) ? 0 : 1;
            } else if ("name".equals(term.field) || "mimeType".equals(term.field)) {
                String actual = "name".equals(term.field) ? view.getName() : view.getMimeType();
                if ("contains".equals(term.op)) {
                    compared = actual.toLowerCase(Locale.US).contains(value.toLowerCase(Locale.US)) ? 0 : 1;
                } else {
                    compared = actual.compareTo(value);
                }
            } else if ("modifiedTime".equals(term.field)) {
                // Only a date-time with no offset parses here, such as '2024-01-01T00:00:00', and
                // it is read as UTC. Drive also accepts RFC 3339 values that carry a "Z" or an
                // offset such as "-08:00".
                long time = LocalDateTime.parse(value).toInstant(ZoneOffset.UTC).toEpochMilli();
                compared = Long.compare(view.getModifiedTime().getValue(), time);
            } else {
                // trashed, starred, explicitlyTrashed or sharedWithMe
                boolean actual = "sharedWithMe".equals(term.field) ? view.getSharedWithMeTime() != null
                        : Boolean.TRUE.equals(view.get(term.field));
                compared = String.valueOf(actual).equals(value) ? 0 : 1;
            }
            // "in", "contains" and "=" ask for a match; dates come with "<=" or ">="
            boolean ok = "<=".equals(term.op) ? compared <= 0 : ">=".equals(term.op) ? compared >= 0 : compared == 0;
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    // --- storage and wire helpers ---

    private void save(File file) throws IOException {
        files.put(file.getId(), file);
        write(new java.io.File(filesDir, file.getId() + ".json"), file);
    }

    private java.io.File content(String id) {
        return new java.io.File(filesDir, id + ".data");
    }

    // The account owns the file: its only owner and its owner permission.
    private static void setOwner(File file, Account account) {
        User owner = new User().setEmailAddress(account.emailAddress).setDisplayName(account.displayName);
        file.setOwners(new ArrayList<>(Collections.singletonList(owner)));
        file.setPermissions(new ArrayList<>(Collections.singletonList(new Permission().setId(newId())
                .setType("user").setRole("owner")
                .setEmailAddress(account.emailAddress).setDisplayName(account.displayName))));
    }

    private static DateTime now() {
        return new DateTime(false, System.currentTimeMillis(), 0);
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static List<String> split(String ids) {
        List<String> list = new ArrayList<>();
        if (ids != null) {
            for (String id : ids.split(",")) {
                if (!id.trim().isEmpty()) {
                    list.add(id.trim());
                }
            }
        }
        return list;
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static <T> T parse(byte[] body, Class<T> type) throws IOException {
        if (body.length == 0) {
            try {
                return type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IOException(e);
            }
        }
        return JSON.fromInputStream(new ByteArrayInputStream(body), StandardCharsets.UTF_8, type);
    }

    private static <T> T read(java.io.File file, Class<T> type) throws IOException {
        return parse(Files.readAllBytes(file.toPath()), type);
    }

    private static void write(java.io.File file, Object data) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(JSON.toPrettyString(data).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Reply json(int status, Object data) throws IOException {
        return new Reply(status, "application/json; charset=UTF-8", JSON.toByteArray(data));
    }

    private static Reply error(int status, String reason, String message) {
        String text = "{\"error\":{\"code\":" + status + ",\"message\":" + quote(message)
                + ",\"errors\":[{\"domain\":\"global\",\"reason\":\"" + reason + "\",\"message\":"
                + quote(message) + "}]}}";
        return new Reply(status, "application/json; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    /** An answer: status, content type (null for none), body and extra headers. */
    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** A failed call, answered with Drive's error JSON. */
    private static final class DriveError extends RuntimeException {
        final int status;
        final String reason;

        DriveError(int status, String reason, String message) {
            super(message);
            this.status = status;
            this.reason = reason;
        }
    }

    /** A resumable upload in progress: its metadata and the bytes received so far. */
    private static final class Upload {
        Account account;
        File metadata;
        java.io.File content;
    }

    /** One signed-in user: bearer token, identity, quota limit and My Drive folder id. */
    public static class Account extends GenericJson {
        @Key
        public String token;
        @Key
        public String emailAddress;
        @Key
        public String displayName;
        @Key
        @JsonString
        public Long limit;
        @Key
        public String rootId;
    }

    /** The content of accounts.json. */
    public static class AccountList extends GenericJson {
        @Key
        public List<Account> accounts;
    }

    /** A notification email Drive would send on sharing. */
    public static class Mail extends GenericJson {
        @Key
        public String from;
        @Key
        public String to;
        @Key
        public String fileId;
        @Key
        public String fileName;
        @Key
        public String role;
        @Key
        public String message;
    }

    /** The content of outbox.json. */
    public static class Outbox extends GenericJson {
        @Key
        public List<Mail> mails;
    }
}
