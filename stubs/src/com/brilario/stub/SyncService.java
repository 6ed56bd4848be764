package com.brilario.stub;

import com.brilario.android.persistence.annotation.Id;
import com.brilario.core.xsync.annotations.XSyncExclude;
import com.brilario.core.xsync.client.DefaultClient;
import com.brilario.core.xsync.core.Cmd;
import com.brilario.core.xsync.core.CmdType;
import com.brilario.core.xsync.core.Error;
import com.brilario.core.xsync.core.Init;
import com.brilario.core.xsync.core.Status;
import com.brilario.core.xsync.core.StatusCode;
import com.brilario.core.xsync.core.SyncMsg;
import com.brilario.core.xsync.core.SyncType;
import com.brilario.core.xsync.core.XSyncItem;
import com.brilario.core.xsync.core.XSyncItemImpl;
import com.brilario.core.xsync.core.XSyncParserFacade;
import com.brilario.core.xsync.core.XSyncProvider;
import com.brilario.core.xsync.core.XSyncSerializerFacade;
import com.brilario.core.xsync.util.ReflectionUtil;
import com.brilario.mt.entity.Image;
import com.brilario.mt.entity.InboxEntry;
import com.brilario.mt.entity.InboxJournalEntry;
import com.brilario.mt.sync.XSyncClientImpl;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.kxml.generator.annotation.KxmlExclude;
import org.w3c.dom.Element;

/**
 * Stand-in back office (stubs/): the xsync protocol of {@code /sync} as DefaultClient speaks it,
 * in XML or WBXML (the answer in the request's content type), one session per JSESSIONID cookie;
 * and the documents of {@code /doc}.
 * <p/>
 * A sync compares the back office's objects (the data files, the images, the inbox of the
 * documents received) with what the device holds: in a slow sync what it uploads, in a fast sync
 * what this server recorded at the end of its last sync (a device it has no record of is answered
 * with a slow sync). The differences go out as ADD and UPDATE commands in the class order of
 * XSyncClientImpl, then DELETEs in the reverse order, in pages of one class each (the device
 * resolves the references of a page before it stores any of it). The statuses tell which commands
 * the device carried out and under which key it keeps each added object; the record of the device
 * is replaced when it confirms the final page.
 */
final class SyncService {

    private static final Pattern SESSION = Pattern.compile("JSESSIONID=([^;,\\s]+)");

    private final DataFiles data;
    private final Class[] sequence = sequence();
    private final XSyncSerializerFacade canonical = new XSyncSerializerFacade(provider((type, id) -> null));
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private final Map<String, Map<Class, Map<String, Held>>> devices = new ConcurrentHashMap<String, Map<Class, Map<String, Held>>>();
    private final Map<Long, byte[]> documents = new ConcurrentHashMap<Long, byte[]>();
    private final List<Object> inbox = Collections.synchronizedList(new ArrayList<Object>());
    private final AtomicLong documentIds = new AtomicLong(System.currentTimeMillis());

    /** What a device holds of an object: its key there, and the object's form when it was sent. */
    private record Held(String key, String form) {
    }

    /** A command of a page and the object it carries, by class and key here. */
    private record Change(Class type, String key, Cmd cmd, String form) {
    }

    SyncService(DataFiles data) {
        this.data = data;
    }

    /** XSyncClientImpl keeps the class order of a sync in a private constant; it is read from there. */
    private static Class[] sequence() {
        try {
            Field f = XSyncClientImpl.class.getDeclaredField("sequence");
            f.setAccessible(true);
            return (Class[]) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The provider the app's parser and serializer ask for: the class order, and an object of a
     * class by its id when a reference is read.
     */
    private XSyncProvider provider(BiFunction<Class, String, Object> find) {
        return (XSyncProvider) Proxy.newProxyInstance(XSyncProvider.class.getClassLoader(), new Class[]{XSyncProvider.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sequence")) {
                        return sequence;
                    }
                    if (method.getName().equals("findObject")) {
                        Object o = find.apply((Class) args[0], args[1].toString());
                        return o == null ? null : new XSyncItemImpl((XSyncItem.Uid) args[1], o);
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    // ---------------------------------------------------------------------------------- /sync

    void sync(HttpExchange ex, String rest) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        boolean wbxml = XSyncClientImpl.CONTENT_TYPE_WBXML.equals(type);
        byte[] body = ex.getRequestBody().readAllBytes();
        SyncMsg answer = new SyncMsg();
        answer.setVersion(DefaultClient.VERSION);
        Session session = null;
        try {
            // A device's references are kept as bare objects with the id it names: they are only
            // compared, never stored.
            XSyncParserFacade parser = new XSyncParserFacade(provider(SyncService::bare));
            SyncMsg msg = wbxml ? parser.parse(body, true) : parser.parse(new String(body, StandardCharsets.UTF_8));
            answer.setMsgId(msg.getMsgId());
            if (msg.getInit() != null) {
                session = new Session(msg.getInit(), BackOffice.peer(ex));
                sessions.put(session.id, session);
                ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session.id + "; Path=/");
            } else {
                String id = sessionId(ex);
                session = id == null ? null : sessions.get(id);
                if (session == null) {
                    throw new IllegalStateException("No sync session");
                }
            }
            synchronized (session) {
                session.answer(msg, answer);
            }
        } catch (Exception e) {
            BackOffice.log("sync failed: " + e);
            if (session != null) {
                sessions.remove(session.id);
            }
            answer.setError(new Error());
            answer.getError().setErrorCode(500);
            answer.getError().setDescription(e.toString());
        }
        XSyncSerializerFacade serializer = new XSyncSerializerFacade(provider((t, id) -> null));
        BackOffice.reply(ex, 200, wbxml ? XSyncClientImpl.CONTENT_TYPE_WBXML : XSyncClientImpl.CONTENT_TYPE_XML,
                serializer.format(answer, wbxml));
    }

    /** Ends the syncs of the device that holds this certificate. */
    void cancel(HttpExchange ex, String rest) throws IOException {
        Certificate cert = BackOffice.peer(ex);
        sessions.values().removeIf(s -> cert.equals(s.cert));
        BackOffice.reply(ex, 200, BackOffice.TEXT, "OK\n");
    }

    private static String sessionId(HttpExchange ex) {
        for (String cookie : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            Matcher m = SESSION.matcher(cookie);
            if (m.find()) {
                return m.group(1);
            }
        }
        return null;
    }

    private final class Session {
        final String id = UUID.randomUUID().toString();
        final Certificate cert;
        final String device;
        final boolean slow;
        /** The back office's objects for this sync, read once at its start. */
        final Map<Class, Map<String, Object>> objects;
        /** In a slow sync, what the device uploads: class, key here, what it holds. */
        final Map<Class, Map<String, Held>> uploaded = new HashMap<Class, Map<String, Held>>();
        /** What the device will hold once it confirms the final page. */
        Map<Class, Map<String, Held>> holds;
        Deque<List<Change>> pages;
        List<Change> page = List.of();
        int total;
        boolean sentFinal;

        Session(Init init, Certificate cert) throws Exception {
            this.cert = cert;
            device = init.getDevId();
            slow = init.getSyncType() != SyncType.FAST_UPDATE_CLIENT || !devices.containsKey(device);
            objects = objects();
            objects.values().forEach(m -> total += m.size());
            BackOffice.log((slow ? "slow" : "fast") + " sync of device " + device);
        }

        void answer(SyncMsg msg, SyncMsg answer) throws Exception {
            if (msg.getError() != null) {
                BackOffice.log("device " + device + " ends its sync: " + msg.getError().getDescription());
                sessions.remove(id);
                return;
            }
            if (msg.getCmds() != null) {
                answer.setStatuses(new LinkedList<Status>());
                for (Cmd cmd : msg.getCmds()) {
                    Object o = cmd.getItem().content();
                    if (o instanceof Image) {
                        // the device fills the content itself from /images
                        ((Image) o).setContent(null);
                    }
                    uploaded.computeIfAbsent(o.getClass(), c -> new HashMap<String, Held>()).put(key(o), new Held(cmd.getKey(), form(o)));
                    Status status = new Status();
                    status.setCmdId(cmd.getCmdId());
                    status.setType(CmdType.ADD);
                    status.setCode(StatusCode.OK);
                    status.setKey(cmd.getKey());
                    answer.getStatuses().add(status);
                }
            }
            if (msg.getStatuses() != null) {
                record(msg.getStatuses());
            }
            if (msg.isFinalMsg() && sentFinal) {
                devices.put(device, holds);
                sessions.remove(id);
                BackOffice.log("device " + device + " holds what was sent");
                return;
            }
            // Commands go out in the answer to a fast init, to the device's last upload and to
            // each page's statuses; a slow sync first takes all the uploads.
            if (!slow || msg.isFinalMsg() || msg.getStatuses() != null) {
                nextPage(answer);
            }
            if (msg.getInit() != null) {
                Init init = new Init();
                init.setDevId(device);
                init.setSyncType(slow ? SyncType.SLOW_UPDATE_CLIENT : SyncType.FAST_UPDATE_CLIENT);
                init.setExpectedObjectsNumber(total);
                answer.setInit(init);
            }
        }

        private void nextPage(SyncMsg answer) throws Exception {
            if (pages == null) {
                pages = plan(slow ? uploaded : devices.get(device));
                total = 0;
                pages.forEach(p -> total += p.size());
            }
            page = pages.isEmpty() ? List.of() : pages.poll();
            if (!page.isEmpty()) {
                answer.setCmds(new LinkedList<Cmd>());
                for (Change c : page) {
                    c.cmd.setCmdId(answer.getCmds().size() + 1);
                    answer.getCmds().add(c.cmd);
                }
            }
            if (pages.isEmpty()) {
                answer.setFinalMsg(true);
                sentFinal = true;
            }
        }

        /** The commands that bring the device from base to the back office's objects, in pages. */
        private Deque<List<Change>> plan(Map<Class, Map<String, Held>> base) throws Exception {
            holds = new HashMap<Class, Map<String, Held>>();
            base.forEach((c, m) -> holds.put(c, new HashMap<String, Held>(m)));
            Deque<List<Change>> plan = new ArrayDeque<List<Change>>();
            for (Class type : sequence) {
                Map<String, Held> had = base.getOrDefault(type, Map.of());
                List<Change> changes = new ArrayList<Change>();
                for (Map.Entry<String, Object> e : objects.getOrDefault(type, Map.of()).entrySet()) {
                    String form = form(e.getValue());
                    Held h = had.get(e.getKey());
                    if (h == null || !h.form.equals(form)) {
                        Cmd cmd = new Cmd();
                        cmd.setType(h == null ? CmdType.ADD : CmdType.UPDATE);
                        cmd.setKey(h == null ? null : h.key);
                        cmd.setItem(new XSyncItemImpl(e.getValue()));
                        changes.add(new Change(type, e.getKey(), cmd, form));
                    }
                }
                paginate(plan, changes);
            }
            for (int i = sequence.length - 1; i >= 0; i--) {
                List<Change> changes = new ArrayList<Change>();
                Map<String, Object> now = objects.getOrDefault(sequence[i], Map.of());
                for (Map.Entry<String, Held> e : base.getOrDefault(sequence[i], Map.of()).entrySet()) {
                    if (!now.containsKey(e.getKey())) {
                        Cmd cmd = new Cmd();
                        cmd.setType(CmdType.DELETE);
                        cmd.setKey(e.getValue().key);
                        cmd.setClassName(sequence[i]);
                        changes.add(new Change(sequence[i], e.getKey(), cmd, null));
                    }
                }
                paginate(plan, changes);
            }
            return plan;
        }

        private static void paginate(Deque<List<Change>> plan, List<Change> changes) {
            for (int i = 0; i < changes.size(); i += DefaultClient.MAX_OBJECTS_SEND) {
                plan.add(changes.subList(i, Math.min(changes.size(), i + DefaultClient.MAX_OBJECTS_SEND)));
            }
        }

        /** Takes the statuses of the page last sent into what the device holds. */
        private void record(List<Status> statuses) {
            for (Status status : statuses) {
                if (status.getCode() != StatusCode.OK || status.getCmdId() < 1 || status.getCmdId() > page.size()) {
                    throw new IllegalStateException("Status " + status);
                }
                Change c = page.get(status.getCmdId() - 1);
                Map<String, Held> m = holds.computeIfAbsent(c.type, t -> new HashMap<String, Held>());
                if (c.cmd.getType() == CmdType.DELETE) {
                    m.remove(c.key);
                } else {
                    // an added object's key there comes with its status
                    String key = status.getKey() != null ? status.getKey() : c.cmd.getKey();
                    m.put(c.key, new Held(key != null ? key : c.key, c.form));
                }
            }
        }
    }

    // ------------------------------------------------------------------------------- objects

    /**
     * The back office's objects now, by class and key: the images, the data files' objects read by
     * the app's parser (a reference names an object read before it), and the inbox.
     */
    private Map<Class, Map<String, Object>> objects() throws Exception {
        Map<Class, Map<String, Object>> objects = new HashMap<Class, Map<String, Object>>();
        for (File f : data.files("images")) {
            BufferedImage picture = ImageIO.read(f);
            if (picture != null) {
                Image image = new Image();
                image.setImageId(f.getName().substring(0, f.getName().lastIndexOf('.')));
                image.setWidth(picture.getWidth());
                image.setHeight(picture.getHeight());
                image.setMd5(new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()))).toString(16));
                put(objects, image);
            }
        }
        XSyncParserFacade parser = new XSyncParserFacade(provider((type, id) -> objects.getOrDefault(type, Map.of()).get(id)));
        for (Element e : data.objects()) {
            SyncMsg one = parser.parse("<SyncMsg><Cmds><Cmd><Item>" + DataFiles.wire(e) + "</Item></Cmd></Cmds></SyncMsg>");
            if (one.getCmds() == null || one.getCmds().get(0).getItem().content() == null) {
                throw new IOException("Not a synced object: " + e.getTagName());
            }
            put(objects, one.getCmds().get(0).getItem().content());
        }
        synchronized (inbox) {
            for (Object o : inbox) {
                put(objects, o);
            }
        }
        return objects;
    }

    private void put(Map<Class, Map<String, Object>> objects, Object o) throws Exception {
        objects.computeIfAbsent(o.getClass(), c -> new LinkedHashMap<String, Object>()).put(key(o), o);
    }

    /** An object's key here: its id, or its form where the id does not travel. */
    private String key(Object o) throws ReflectiveOperationException, IOException {
        Field id = idField(o.getClass());
        return id.getAnnotation(KxmlExclude.class) != null ? form(o) : String.valueOf(id.get(o));
    }

    private static Field idField(Class type) {
        Field id = (Field) ReflectionUtil.fieldsWithAnnotation(type, Id.class).get(0);
        id.setAccessible(true);
        return id;
    }

    /** An object of type with only its id set, for a reference the device sends. */
    private static Object bare(Class type, String id) {
        try {
            Object o = type.getDeclaredConstructor().newInstance();
            Field f = idField(type);
            f.set(o, f.getType() == long.class ? (Object) Long.parseLong(id) : id);
            return o;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The object as the app's serializer writes it, less the fields marked XSyncExclude, which are
     * the device's own: equal forms, equal objects.
     */
    private synchronized String form(Object o) throws IOException, ReflectiveOperationException {
        List<Field> own = ReflectionUtil.fieldsWithAnnotation(o.getClass(), XSyncExclude.class);
        Object[] kept = new Object[own.size()];
        for (int i = 0; i < kept.length; i++) {
            Field f = own.get(i);
            f.setAccessible(true);
            kept[i] = f.get(o);
            if (!f.getType().isPrimitive()) {
                f.set(o, null);
            }
        }
        try {
            SyncMsg msg = new SyncMsg();
            Cmd cmd = new Cmd();
            cmd.setItem(new XSyncItemImpl(o));
            msg.setCmds(List.of(cmd));
            return canonical.format(msg);
        } finally {
            for (int i = 0; i < kept.length; i++) {
                own.get(i).set(o, kept[i]);
            }
        }
    }

    // ----------------------------------------------------------------------------------- /doc

    /**
     * POST: a document the device sends (BindDocument XML with its attachments), kept under a new
     * id, which is the answer; its InboxEntry and InboxJournalEntry go to the next sync. GET ?id=:
     * the document kept under that id.
     */
    void doc(HttpExchange ex, String rest) throws Exception {
        if ("GET".equals(ex.getRequestMethod())) {
            String query = ex.getRequestURI().getRawQuery();
            byte[] doc = query != null && query.matches("id=\\d+") ? documents.get(Long.parseLong(query.substring(3))) : null;
            if (doc == null) {
                BackOffice.reply(ex, 404, BackOffice.TEXT, "No document " + query + "\n");
            } else {
                BackOffice.reply(ex, 200, "text/xml; charset=UTF-8", doc);
            }
            return;
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        Element root = DataFiles.xml(body).getDocumentElement();
        long id = documentIds.incrementAndGet();
        boolean cancelled = Boolean.parseBoolean(root.getAttribute("cancelled"));
        long now = System.currentTimeMillis();
        InboxEntry entry = new InboxEntry();
        entry.setDocumentId(id);
        entry.setDocType(root.getAttribute("docType"));
        entry.setStatusDatetime(now);
        entry.setStatusIcon(cancelled ? 0 : 1);
        entry.setStatusTextColor(cancelled ? "#B71C1C" : "#1B5E20");
        entry.setStatusTitle(cancelled ? "Отменён" : "Принят");
        InboxJournalEntry journal = new InboxJournalEntry();
        journal.setInboxJournalEntryId(id);
        journal.setDocumentId(id);
        journal.setDatetime(now);
        journal.setIcon(entry.getStatusIcon());
        journal.setTextColor(entry.getStatusTextColor());
        journal.setTitle(entry.getStatusTitle());
        journal.setDescription(cancelled ? "Отмена документа получена" : "Документ получен офисом");
        documents.put(id, body);
        inbox.add(entry);
        inbox.add(journal);
        BackOffice.log("document " + id + " (" + entry.getDocType() + (cancelled ? ", cancelled" : "") + ") kept");
        BackOffice.reply(ex, 200, BackOffice.TEXT, Long.toString(id));
    }
}
