/*
 * Collects the parts of an HTTP request: a URL with any query parameters, body parameters keyed by
 * name, and a BodyType. Callers start with create, add parameters, may call updateMethod to pick
 * EMPTY, ENCODED or MULTIPART from what was added, and then take the body either as a url-encoded
 * string from encodeParams or as a list of multipart pieces from buildBody. Parameters live in a
 * HashMap, so a second param with the same name replaces the first, and the body follows map
 * order, not insertion order.
 */
package com.torvazo.common.beans;

import android.net.Uri;

import com.torvazo.common.FileRef;
import com.torvazo.common.StorageUtils;
import com.torvazo.common.task.BodyType;
import com.torvazo.common.task.ConnectionConfigurer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestBuilder {

    private final Map<String, KeyValue> headers = new HashMap<String, KeyValue>();
    /**
     * One param per name; a later addParam with the same name replaces the earlier one.
     */
    private final Map<String, RequestParam> params = new HashMap<String, RequestParam>();

    private String url;
    private BodyType method;
    private ConnectionConfigurer response;

    private RequestBuilder(final String url, final BodyType method) {
        this.url = url;
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    public BodyType getMethod() {
        return method;
    }

    public ConnectionConfigurer getResponse() {
        return response;
    }

    public RequestBuilder addParam(final RequestParam param) {
        params.put(param.getName(), param);
        return this;
    }

    public RequestBuilder addQueryParam(final String key, final String value) {
        // Rebuilds the URL with the pair appended through Uri.Builder, which encodes it; repeated
        // calls keep adding, so a key added twice appears twice.
        Uri.Builder ub = Uri.parse(url).buildUpon();
        ub.appendQueryParameter(key, value);
        url = ub.build().toString();
        return this;
    }

    /**
     * Adds a query parameter named token whose value comes from StorageUtils.getToken.
     */
    public RequestBuilder addToken() {
        return addQueryParam("token", StorageUtils.getToken());
    }

    /**
     * Reads the current params, so it must run after they are added: any binary param gives
     * MULTIPART, primitives only give ENCODED, and none give EMPTY. Until it is called, the method
     * stays as given to create.
     */
    public RequestBuilder updateMethod() {
        if (hasParams()) {
            if (hasBinaryParams()) {
                method = BodyType.MULTIPART;
            } else {
                method = BodyType.ENCODED;
            }
        } else {
            method = BodyType.EMPTY;
        }
        return this;
    }

    public KeyValue[] getHeaders() {
        Collection<KeyValue> col = headers.values();
        return col.toArray(new KeyValue[col.size()]);
    }

    public boolean hasParams() {
        return !params.isEmpty();
    }

    /**
     * Stops at the first binary param found.
     */
    public boolean hasBinaryParams() {
        boolean res = false;
        for (RequestParam p : params.values()) {
            if (p.isBinary()) {
                res = true;
                break;
            }
        }
        return res;
    }

    public RequestParam[] getParams() {
        Collection<RequestParam> col = params.values();
        return col.toArray(new RequestParam[col.size()]);
    }

    /**
     * Returns null when there are no params, and throws IllegalArgumentException if any param is
     * binary.
     */
    public String encodeParams() throws UnsupportedEncodingException {
        return encodeQuery(getParams());
    }

    /**
     * Returns null when there are no params; otherwise listener must be non-null, since every
     * piece is reported to it as it is added.
     */
    public List buildBody(final Counter listener)
            throws UnsupportedEncodingException {
        return buildBody(getParams(), listener);
    }

    @Override
    public String toString() {
        // Headers are not included in this text.
        return method + ":\n" +
                "Spec:" + url + "\n" +
                "Params:" + Arrays.toString(getParams());
    }

    //-------- Static methods ----------------------------------------------

    public static RequestBuilder create(final String url, final BodyType endType) {
        return new RequestBuilder(url, endType);
    }

    /**
     * Starts with BodyType.NONE; call updateMethod to derive a body type from the params.
     */
    public static RequestBuilder create(final String url) {
        return create(url, BodyType.NONE);
    }

    /**
     * Joins name=value pairs with &, URL-encoding each value as UTF-8 from String.valueOf but
     * leaving names as they are. For example, a=1 and b="x y" give a=1&b=x+y, in array order. Null
     * or empty input gives null, not an empty string.
     */
    private static String encodeQuery(final RequestParam[] params)
            throws UnsupportedEncodingException {
        String res = null;
        if (params != null && params.length != 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < params.length; i++) {
                RequestParam p = params[i];
                // A single non-primitive param aborts the whole encoding.
                if (!p.isPrimitive()) {
                    throw new IllegalArgumentException("Invalid param (must be Primitive): " + p);
                }
                sb.append(p.getName());
                sb.append("=");
                sb.append(URLEncoder.encode(String.valueOf(p.getValue()), "UTF-8"));
                // No & follows the last pair.
                if (i < params.length - 1) {
                    sb.append("&");
                }
            }
            res = sb.toString();
        }
        return res;
    }

    /**
     * Builds a multipart body as a list of Strings, FileRefs and byte arrays framed by the fixed
     * boundary *****: first one part named params holding all primitive params url-encoded
     * together, then one part per binary param with its file name, then the closing boundary. For
     * an int param n=5 and a file f.txt the list is the boundary line, the params disposition, a
     * blank line, n=5 and CRLF, then the same framing around the file with filename f.txt, and
     * finally --*****--.
     */
    private static List buildBody(final RequestParam[] params, final Counter listener)
            throws UnsupportedEncodingException {
        List parts = null;
        if (params != null && params.length != 0) {
            List<RequestParam> d_param = new ArrayList<RequestParam>();
            List<RequestParam> b_param = new ArrayList<RequestParam>();
            for (RequestParam p : params) {
                if (p.isPrimitive()) {
                    d_param.add(p);
                } else if (p.isBinary()) {
                    b_param.add(p);
                } else {
                    throw new IllegalArgumentException("Invalid param " +
                            "(must be Primitive, FsFile or Binary): " + p);
                }
            }
            parts = new ArrayList();
            String data = encodeQuery(d_param.toArray(new RequestParam[d_param.size()]));
            // The params part is left out when there are no primitive params, since encodeQuery
            // then returns null.
            if (data != null) {
                addPart(parts, listener, "--*****\r\n");
                addPart(parts, listener, "Content-Disposition: form-data; name=\"params\"\r\n");
                addPart(parts, listener, "\r\n");
                addPart(parts, listener, data);
                addPart(parts, listener, "\r\n");
            }
            for (RequestParam p : b_param) {
                Object fname = null;
                Object body = p.getValue();
                // A FileRef is added as the file itself, named by its file name; otherwise the
                // value is cast to BinaryData, whose name and data are used.
                if (body instanceof FileRef) {
                    FileRef f = (FileRef) body;
                    body = f;
                    fname = f.getName();
                } else {
                    BinaryData d = (BinaryData) body;
                    fname = d.getName();
                    body = d.getData();
                }
                addPart(parts, listener, "--*****\r\n");
                addPart(parts, listener, "Content-Disposition: form-data; " +
                        "name=\"" + p.getName() + "\";filename=\"" + fname + "\"\r\n");
                addPart(parts, listener, "\r\n");
                addPart(parts, listener, body);
                addPart(parts, listener, "\r\n");
            }
            // The closing boundary is added even when only binary parts exist.
            addPart(parts, listener, "--*****--\r\n");
        }
        return parts;
    }

    /**
     * Strings are counted by getBytes in the platform default charset, FileRefs by their length
     * narrowed to int, and byte arrays by their length; a body of any other type adds nothing to
     * parts or to the count.
     */
    private static void addPart(final List parts, final Counter listener,
                                final Object body) {
        if (body instanceof String) {
            String s = (String) body;
            parts.add(s);
            listener.add(s.getBytes().length);
        } else if (body instanceof FileRef) {
            FileRef f = (FileRef) body;
            parts.add(f);
            listener.add((int) f.length());
        } else if (body instanceof byte[]) {
            byte[] b = (byte[]) body;
            parts.add(b);
            listener.add(b.length);
        }
    }
}
