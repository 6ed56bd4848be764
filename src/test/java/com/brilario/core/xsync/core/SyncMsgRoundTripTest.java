/*
 * Builds a SyncMsg with init data, a status carrying an error, and add, update and delete
 * commands. It writes the message with XSyncSerializerFacade, reads it back with XSyncParserFacade
 * in both XML and WBXML, and checks the fields that were set. A proxy XSyncProvider supplies the
 * synced classes and resolves Task references against the single task field, so a reference that
 * is read back is the same instance. Further tests cover WBXML string reuse after Cyrillic text, a
 * reference to an unknown id (which fails unless illegal references are skipped), and a wrong root
 * element.
 */
package com.brilario.core.xsync.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brilario.mt.entity.DeviceSetting;
import com.brilario.mt.entity.RetailTask;
import com.brilario.mt.entity.Task;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A sync message goes out through the serializer facade and comes back through the parser
 * facade, in XML and in WBXML: references travel as ids and are resolved through the provider,
 * binary fields as Base64 text (XML) or opaque data (WBXML).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SyncMsgRoundTripTest {

    /**
     * This is the only object findObject can return; roundTrip and refusesReferenceToUnknownObject
     * set its id to T-1 before use.
     */
    private final Task task = new Task();

    /** Knows the synced classes and finds the one stored Task by its id. */
    private final XSyncProvider provider = (XSyncProvider) Proxy.newProxyInstance(
            XSyncProvider.class.getClassLoader(), new Class[]{XSyncProvider.class}, (proxy, m, args) -> {
                // Dispatch is by method name, and any method other than these two throws, so a
                // facade that calls something else fails the test.
                switch (m.getName()) {
                    case "sequence":
                        return new Class[]{Task.class, RetailTask.class, DeviceSetting.class};
                    case "findObject":
                        // Only a Task whose id text equals the task's id resolves. Any other class
                        // or id gives null, which the strict parser turns into an error naming the
                        // id.
                        return args[0] == Task.class && args[1].toString().equals(task.getTaskId())
                                ? new XSyncItemImpl((XSyncItem.Uid) args[1], task) : null;
                    default:
                        throw new UnsupportedOperationException(m.getName());
                }
            });

    @Test
    public void xmlRoundTrip() throws Exception {
        roundTrip(false);
    }

    @Test
    public void wbxmlRoundTrip() throws Exception {
        roundTrip(true);
    }

    private void roundTrip(boolean wbxml) throws Exception {
        task.setTaskId("T-1");
        // Holds every byte value from 0 to 255 once, including values that are not valid as text.
        byte[] binary = new byte[256];
        for (int i = 0; i < binary.length; i++) {
            binary[i] = (byte) i;
        }

        SyncMsg msg = new SyncMsg();
        msg.setVersion("1.10");
        msg.setMsgId(3);
        Init init = new Init();
        init.setDevId("dev-7");
        init.setLastSync(1400000000000L);
        init.setSyncType(SyncType.FAST_UPDATE_CLIENT);
        init.setExpectedObjectsNumber(42);
        msg.setInit(init);

        Status status = new Status();
        status.setCmdId(2);
        status.setType(CmdType.UPDATE);
        status.setCode(StatusCode.SYNC_FAILED);
        status.setKey("K-2");
        status.setError(new Error());
        status.getError().setErrorCode(17);
        // Non-ASCII text plus the <, > and & characters that XML has to escape.
        status.getError().setDescription("Ошибка <записи> & ключа");
        msg.setStatuses(new LinkedList<Status>());
        msg.getStatuses().add(status);

        RetailTask retailTask = new RetailTask();
        retailTask.setRetailTaskId(5);
        // The reference goes out as the task's id T-1 and comes back through findObject, which is
        // why assertSame is used below.
        retailTask.setTask(task);
        DeviceSetting setting = new DeviceSetting();
        setting.setSalesAgentId("SA-1");
        setting.setXml(binary);
        msg.setCmds(new LinkedList<Cmd>());
        // ADD and UPDATE carry items; DELETE carries no item, only the key and the class name.
        msg.getCmds().add(cmd(1, CmdType.ADD, "K-1", new XSyncItemImpl(retailTask), null));
        msg.getCmds().add(cmd(2, CmdType.UPDATE, "K-2", new XSyncItemImpl(setting), null));
        msg.getCmds().add(cmd(3, CmdType.DELETE, "K-3", null, Task.class));
        msg.setFinalMsg(true);

        // Both facades get the same flag, so a message written as WBXML is read as WBXML.
        byte[] data = new XSyncSerializerFacade(provider).format(msg, wbxml);
        SyncMsg back = new XSyncParserFacade(provider).parse(data, wbxml);

        assertEquals("1.10", back.getVersion());
        assertEquals(3, back.getMsgId());
        assertTrue(back.isFinalMsg());
        // No message-level error was set, so none must appear after parsing.
        assertNull(back.getError());
        assertEquals("dev-7", back.getInit().getDevId());
        assertEquals(Long.valueOf(1400000000000L), back.getInit().getLastSync());
        assertEquals(SyncType.FAST_UPDATE_CLIENT, back.getInit().getSyncType());
        assertEquals(Integer.valueOf(42), back.getInit().getExpectedObjectsNumber());

        assertEquals(1, back.getStatuses().size());
        Status s = back.getStatuses().get(0);
        assertEquals(2, s.getCmdId());
        assertEquals(CmdType.UPDATE, s.getType());
        assertEquals(StatusCode.SYNC_FAILED, s.getCode());
        assertEquals("K-2", s.getKey());
        assertEquals(17, s.getError().getErrorCode());
        assertEquals("Ошибка <записи> & ключа", s.getError().getDescription());

        assertEquals(3, back.getCmds().size());
        Cmd add = back.getCmds().get(0);
        assertEquals(1, add.getCmdId());
        assertEquals(CmdType.ADD, add.getType());
        assertEquals("K-1", add.getKey());
        RetailTask rt = (RetailTask) add.getItem().content();
        assertEquals(5, rt.getRetailTaskId());
        // This must be the same instance, not an equal copy, because the id was resolved through
        // the provider.
        assertSame(task, rt.getTask());
        // Retail was never set, so it stays null and is not turned into an empty object.
        assertNull(rt.getRetail());

        Cmd update = back.getCmds().get(1);
        assertEquals(CmdType.UPDATE, update.getType());
        DeviceSetting ds = (DeviceSetting) update.getItem().content();
        assertEquals("SA-1", ds.getSalesAgentId());
        assertArrayEquals(binary, ds.getXml());

        Cmd delete = back.getCmds().get(2);
        assertEquals(CmdType.DELETE, delete.getType());
        assertEquals("K-3", delete.getKey());
        assertNull(delete.getItem());
        // The class name comes back as the Class object Task.
        assertEquals(Task.class, delete.getClassName());
    }

    /** WBXML string-table offsets count UTF-8 bytes: an id equal to the last word of Cyrillic text reads back. */
    @Test
    public void wbxmlReusesStringAfterCyrillicText() throws Exception {
        SyncMsg msg = new SyncMsg();
        msg.setMsgId(1);
        Status status = new Status();
        status.setCmdId(1);
        status.setType(CmdType.ADD);
        status.setCode(StatusCode.SYNC_FAILED);
        status.setError(new Error());
        // The text ends in "5", the same string as the cmd id of 5 below. Each Cyrillic letter
        // takes two UTF-8 bytes, so byte offsets and character offsets past this text differ.
        status.getError().setDescription("ул. Лесная, 5");
        msg.setStatuses(new LinkedList<Status>());
        msg.getStatuses().add(status);
        msg.setCmds(new LinkedList<Cmd>());
        msg.getCmds().add(cmd(5, CmdType.DELETE, "K-5", null, Task.class));

        // Only the WBXML form is exercised, since the string table exists only there.
        SyncMsg back = new XSyncParserFacade(provider).parse(new XSyncSerializerFacade(provider).format(msg, true), true);

        assertEquals("ул. Лесная, 5", back.getStatuses().get(0).getError().getDescription());
        assertEquals(5, back.getCmds().get(0).getCmdId());
    }

    /**
     * Builds a command from all five fields. The item may be null, as for DELETE, and className
     * may be null, as for ADD and UPDATE.
     */
    private static Cmd cmd(int id, CmdType type, String key, XSyncItem item, Class className) {
        Cmd cmd = new Cmd();
        cmd.setCmdId(id);
        cmd.setType(type);
        cmd.setKey(key);
        cmd.setItem(item);
        cmd.setClassName(className);
        return cmd;
    }

    @Test
    public void refusesReferenceToUnknownObject() throws Exception {
        task.setTaskId("T-1");
        // Hand-written XML whose RetailTask names Task T-404, an id that findObject does not know.
        String xml = "<SyncMsg><MsgId>1</MsgId><Cmds><Cmd cmdId=\"1\" type=\"ADD\"><Item><RetailTask>"
                + "<RetailTaskId>5</RetailTaskId><Task>T-404</Task></RetailTask></Item></Cmd></Cmds></SyncMsg>";
        try {
            // Without the skip flag, the parser must throw a RuntimeException whose message
            // contains the missing id.
            new XSyncParserFacade(provider).parse(xml.getBytes(StandardCharsets.UTF_8), false);
            fail("dangling reference accepted");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("with id=T-404"));
        }
        // with skipIllegalReference the same message parses and the reference stays empty
        SyncMsg msg = new XSyncParserFacade(provider, true).parse(xml);
        // The command still parses; only the unresolved reference is left null.
        assertNull(((RetailTask) msg.getCmds().get(0).getItem().content()).getTask());
    }

    @Test(expected = XmlPullParserException.class)
    public void refusesOtherRootElement() throws Exception {
        // The root element is Msg, not SyncMsg, so parsing must fail with XmlPullParserException.
        new XSyncParserFacade(provider).parse("<Msg><MsgId>1</MsgId></Msg>".getBytes(StandardCharsets.UTF_8), false);
    }
}
