/*
 * STAND-IN for the browser's proxy server, which is a rendering server that cannot be had here.
 * It serves on 127.0.0.1: HTTP (POST) on <port> and a plain socket on <port> + 1. It reads the
 * client's request (header byte 0 and 16 IV bytes, then UTF url, UTF referrer, UTF form data,
 * u16 width, u16 height, i32 n and n bytes of upload) and answers with the page stream the
 * client reads: a byte, tag '2' with the page id, then raw DEFLATE of the header, the tags and
 * 'Q'. It renders a tiny subset of HTML from the files in <pages folder>: text, b/h1, a href and
 * a name, br/p, hr, img, form, input text/password/checkbox/radio/submit/hidden/file,
 * select/option, details/summary (a fold). A form submission is answered with the fields it
 * carried, an address with no file with a page that names it. Each request is logged on stdout.
 * Run: java stubs/ProxyServer.java 8080 stubs/pages
 */
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.Deflater;

public class ProxyServer {
    static Path pages;
    static int pageId;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        pages = Paths.get(args.length > 1 ? args[1] : "stubs/pages");
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", ex -> {
            byte[] reply = answer(ex.getRequestBody());
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        http.start();
        ServerSocket socket = new ServerSocket(port + 1, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("proxy on http://127.0.0.1:" + port + "/ and socket://127.0.0.1:" + (port + 1));
        while (true) {
            try (Socket s = socket.accept()) {
                s.getOutputStream().write(answer(s.getInputStream()));
            } catch (IOException e) {
                System.out.println("error " + e);
            }
        }
    }

    static byte[] answer(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        if (in.readUnsignedByte() != 0) throw new IOException("only plain requests");
        in.readFully(new byte[16]);
        String url = in.readUTF(), referrer = in.readUTF(), form = in.readUTF();
        int width = in.readUnsignedShort(), height = in.readUnsignedShort();
        byte[] upload = new byte[in.readInt()];
        in.readFully(upload);
        System.out.println("request " + url + " referrer=" + referrer + " form=" + form + " upload=" + upload.length);
        System.out.flush();
        Page page = new Page(url, Math.max(10, (width - 14) / 6));
        String name = url.replaceFirst("^[a-z]+://[^/]*", "").replaceFirst("[?#].*", "").replaceFirst("^/", "").replaceFirst("\\.html$", "");
        Path file = pages.resolve((name.isEmpty() ? "start" : name) + ".html");
        if (!form.isEmpty() || upload.length > 0) {
            page.html("<h1>Form received</h1><p>Sent to " + esc(url));
            for (String pair : form.split("&"))
                if (!pair.isEmpty()) page.html("<br>" + esc(dec(pair.replaceFirst("=", " = "))));
            if (upload.length > 0) page.html("<br>upload: " + upload.length + " bytes");
        } else if (!name.contains("..") && Files.isRegularFile(file)) {
            page.html(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        } else {
            page.html("<h1>Not found</h1><p>There is no page at " + esc(url) + "<p><a href=\"start.html\">Start page</a>");
        }
        return page.stream(width, height);
    }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;"); }

    static String dec(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    /** Lays out HTML into rows of tags. */
    static class Page {
        final String url;
        final int columns;
        final List<ByteArrayOutputStream> rows = new ArrayList<>();
        DataOutputStream row;
        int column, font, links, items, images, openLink = -1;
        boolean bold, inLink;
        String form = null;

        Page(String url, int columns) {
            this.url = url;
            this.columns = columns;
            newRow();
        }

        void newRow() {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            rows.add(b);
            row = new DataOutputStream(b);
            column = 0;
            try { row.writeByte('S'); row.writeByte(2); row.writeInt(0); row.writeByte(0); }
            catch (IOException e) { throw new UncheckedIOException(e); }
            font = -1;
        }

        void breakRow() { if (column > 0) newRow(); }

        void write(int tag, Object... operands) {
            try {
                row.writeByte(tag);
                for (Object o : operands) {
                    if (o instanceof String) row.writeUTF((String) o);
                    else if (tag == 'R' || tag == 'D') row.writeInt((Integer) o);
                    else if (o instanceof Short) row.writeShort((Short) o);
                    else if (o instanceof Boolean) row.writeByte((Boolean) o ? 1 : 0);
                    else row.writeByte((Integer) o);
                }
            } catch (IOException e) { throw new UncheckedIOException(e); }
        }

        void setFont() {
            int f = inLink ? 2 : bold ? 1 : 0;
            if (f != font) write('Y', font = f);
        }

        void words(String text) {
            for (String word : text.split("(?<=\\s)")) {
                String w = word.replaceAll("\\s+", " ");
                if (w.trim().isEmpty() && column == 0) continue;
                if (column + w.trim().length() > columns && column > 0) {
                    newRow();
                    w = w.replaceFirst("^ ", "");
                }
                setFont();
                write('T', w);
                column += w.length();
            }
        }

        String linkUrl;

        void item(int width) {
            if (column + width > columns && column > 0) newRow();
            column += width;
        }

        String resolve(String href) {
            if (href.startsWith("#") || href.contains(":")) return href;
            return url.replaceFirst("[^/]*$", "") + href;
        }

        void html(String html) {
            Matcher m = Pattern.compile("<(/?)(\\w+)([^>]*)>|([^<]+)").matcher(html);
            Deque<int[]> folds = new ArrayDeque<>();
            String[] select = null;
            List<String[]> options = new ArrayList<>();
            while (m.find()) {
                if (m.group(4) != null) {
                    String text = m.group(4).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
                    if (select != null) { if (!options.isEmpty()) options.get(options.size() - 1)[1] += text.trim(); }
                    else if (!text.isBlank() || column > 0) words(text);
                    continue;
                }
                boolean end = !m.group(1).isEmpty();
                String tag = m.group(2).toLowerCase();
                Map<String, String> a = attributes(m.group(3));
                switch (end ? "/" + tag : tag) {
                    case "br": newRow(); break;
                    case "p": case "/p": case "/h1": case "div": case "/div": case "/form": breakRow();
                        if (tag.equals("h1")) { bold = false; } break;
                    case "b": bold = true; break;
                    case "/b": bold = false; break;
                    case "h1": breakRow(); bold = true; break;
                    case "hr": breakRow(); write('R', 0x888888); newRow(); break;
                    case "a":
                        if (a.containsKey("name")) write('N', a.get("name"));
                        if (a.containsKey("href")) {
                            linkUrl = resolve(a.get("href"));
                            inLink = true;
                            setFont();
                            links++;
                            String rest = html.substring(m.end());
                            Matcher img = Pattern.compile("^\\s*<img([^>]*)>").matcher(rest);
                            if (img.find()) write('Z', attributes(img.group(1)).getOrDefault("alt", "") + "\0" + linkUrl);
                            else write('L', linkUrl);
                        }
                        break;
                    case "/a": if (inLink) { write('E'); inLink = false; } break;
                    case "img": {
                        int w = Integer.parseInt(a.getOrDefault("width", "16")), h = Integer.parseInt(a.getOrDefault("height", "16"));
                        item(w / 6 + 1);
                        write('K', (short) w, (short) h, (short) images++);
                        break;
                    }
                    case "form":
                        breakRow();
                        write('F', resolve(a.getOrDefault("action", url)), "post".equalsIgnoreCase(a.get("method")) ? 1 : 0, "");
                        break;
                    case "input": {
                        String type = a.getOrDefault("type", "text"), name = a.getOrDefault("name", ""), value = a.getOrDefault("value", "");
                        items++;
                        switch (type) {
                            case "password": item(17); write('p', name, value); links++; break;
                            case "checkbox": case "radio": item(3); write(type.charAt(0), name, value, a.containsKey("checked")); links++; break;
                            case "submit": item(value.length() + 2); write('u', name, value); links++; break;
                            case "hidden": write('h', name, value); break;
                            case "file": item(17); write('U', name); links++; break;
                            default: item(17); write('x', 0, name, value); links++;
                        }
                        break;
                    }
                    case "select": select = new String[] { a.getOrDefault("name", ""), a.containsKey("multiple") ? "1" : "0" }; options.clear(); break;
                    case "option": options.add(new String[] { a.get("value"), "", a.containsKey("selected") ? "1" : "0" }); break;
                    case "/select":
                        item(17);
                        write('s', select[0], Integer.parseInt(select[1]), (short) options.size());
                        for (String[] o : options) write('o', o[0] == null ? o[1] : o[0], o[1], o[2].equals("1"));
                        items++;
                        links++;
                        select = null;
                        break;
                    case "details": breakRow(); folds.push(new int[] { rows.size() - 1, 0 }); break;
                    case "summary":
                        write('X', 0, 0, (short) 0);
                        folds.peek()[1] = row.size() - 2;
                        inLink = true;
                        setFont();
                        write('L', "0/togglefold:" + (foldCount++));
                        links++;
                        break;
                    case "/summary": write('E'); inLink = false; newRow(); break;
                    case "/details": {
                        breakRow();
                        int[] f = folds.pop();
                        byte[] header = rows.get(f[0]).toByteArray();
                        int n = rows.size() - 1 - f[0] - 1;
                        header[f[1]] = (byte) (n >> 8);
                        header[f[1] + 1] = (byte) n;
                        rows.get(f[0]).reset();
                        rows.get(f[0]).write(header, 0, header.length);
                        break;
                    }
                }
            }
        }

        int foldCount;

        static Map<String, String> attributes(String s) {
            Map<String, String> a = new HashMap<>();
            Matcher m = Pattern.compile("(\\w+)(?:=\"([^\"]*)\")?").matcher(s);
            while (m.find()) a.put(m.group(1).toLowerCase(), m.group(2) == null ? "" : m.group(2));
            return a;
        }

        byte[] stream(int width, int height) throws IOException {
            newRow();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(body);
            int size = 0;
            for (ByteArrayOutputStream r : rows) size += r.size();
            out.writeInt(size * 2);
            out.writeShort(width); out.writeShort(0); out.writeShort(height);
            out.writeShort(rows.size()); out.writeShort(0); out.writeInt(0);
            out.writeShort(links); out.writeShort(images); out.writeShort(items);
            out.writeShort(0); out.writeShort(items); out.writeShort(0); out.writeByte(0);
            out.writeShort(0); out.writeShort(0);
            out.writeUTF(url);
            for (ByteArrayOutputStream r : rows) r.writeTo(out);
            out.writeByte('Q');
            Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
            deflater.setInput(body.toByteArray());
            deflater.finish();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            DataOutputStream head = new DataOutputStream(reply);
            head.writeByte(0);
            head.writeByte('2');
            head.writeInt(++pageId);
            byte[] buf = new byte[4096];
            while (!deflater.finished()) reply.write(buf, 0, deflater.deflate(buf));
            return reply.toByteArray();
        }
    }
}
