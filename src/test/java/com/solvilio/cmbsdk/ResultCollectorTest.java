package com.solvilio.cmbsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.result.ComplexResult;
import app.result.ResultCollector;
import app.result.SimpleResult;

import com.solvilio.cmbsdk.enums.DataManDeviceClass;
import com.solvilio.cmbsdk.enums.ResultType;
import com.solvilio.cmbsdk.enums.SystemConnectorState;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ResultCollector as a DataManSystem feeds it the results a reader sends. */
@RunWith(RobolectricTestRunner.class)
public class ResultCollectorTest {
    private final List<ComplexResult> delivered = new CopyOnWriteArrayList<>();
    private final List<SimpleResult> dropped = new CopyOnWriteArrayList<>();
    private final ResultCollector.ResultListener listener = new ResultCollector.ResultListener() {
        @Override public void onComplexResultArrived(ComplexResult result) { delivered.add(result); }
        @Override public void onSimpleResultDropped(SimpleResult result) { dropped.add(result); }
    };
    private DataManSystem system;
    private DataManSystemTest.QuietConnector connector;

    private ResultCollector collect(EnumSet<ResultType> types) throws InterruptedException {
        connector = new DataManSystemTest.QuietConnector();
        system = new DataManSystem(connector, DataManDeviceClass.Network);
        system.connect();
        while (system.getState() != SystemConnectorState.Open) {
            Thread.sleep(5);
        }
        ResultCollector collector = new ResultCollector(system, types, Runnable::run);
        collector.setListener(listener);
        return collector;
    }

    private void receive(String message) {
        connector.receive(message);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String xml(int id, String xml) {
        return "||::" + id + "[2]" + xml.length() + "\r\n" + xml;
    }

    private static String types(ComplexResult result) {
        StringBuilder sb = new StringBuilder();
        for (SimpleResult r : result.getSimpleResults()) {
            sb.append(sb.length() > 0 ? "," : "").append(r.getKey().getType()).append(r.getKey().getId());
        }
        return sb.toString();
    }

    @After
    public void disconnect() {
        system.disconnect();
    }

    @Test
    public void readStringAloneComesAtOnceAndUnconfiguredTypeIsDropped() throws Exception {
        collect(EnumSet.of(ResultType.READ_STRING));
        receive("||::5[1]ABC\r\n");
        assertEquals(1, delivered.size());
        assertEquals("ABC", delivered.get(0).getSimpleResults().get(0).getText());
        receive(xml(5, "<result id=\"5\"/>"));
        assertEquals(1, delivered.size());
        assertEquals(ResultType.READ_XML, dropped.get(0).getKey().getType());
    }

    @Test
    public void readStringAndXmlComeTogetherOnlyWithTheSameId() throws Exception {
        collect(EnumSet.of(ResultType.READ_STRING, ResultType.READ_XML));
        receive("||::5[1]ABC\r\n");
        receive(xml(6, "<result id=\"6\" image_id=\"6\"/>"));
        assertTrue(delivered.isEmpty());
        receive(xml(5, "<result id=\"5\" image_id=\"5\"/>"));
        assertEquals(1, delivered.size());
        String group = types(delivered.get(0));
        assertTrue(group, group.contains("READ_STRING5") && group.contains("READ_XML5") && !group.contains("6"));
    }

    @Test
    public void batchXmlWaitsForItsResultsImageButNotForTheBatchMarker() throws Exception {
        collect(EnumSet.of(ResultType.READ_XML, ResultType.IMAGE));
        receive(xml(7, "<result id=\"7\" image_id=\"-1\"><result id=\"6\" image_id=\"6\"/></result>"));
        assertTrue(delivered.isEmpty());
        receive("||::6[4]2\r\n\u0001\u0002");
        assertEquals(1, delivered.size());
        String group = types(delivered.get(0));
        assertTrue(group, group.contains("READ_XML7") && group.contains("IMAGE6"));
    }

    @Test
    public void shutdownEndsTheCollectorsTimer() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ResultCollector collector = collect(EnumSet.of(ResultType.READ_STRING, ResultType.READ_XML));
        List<Thread> timers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Timer")) {
                timers.add(thread);
            }
        }
        collector.shutdown();
        assertEquals(1, timers.size());
        timers.get(0).join(1000);
        assertFalse(timers.get(0).isAlive());
    }

    @Test
    public void incompleteGroupIsDroppedAfterItsExpiry() throws Exception {
        ResultCollector collector = collect(EnumSet.of(ResultType.READ_STRING, ResultType.READ_XML));
        for (String name : new String[] {"retentionMillis", "periodMillis"}) {
            Field field = ResultCollector.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setLong(collector, 50);
        }
        receive("||::9[1]ABC\r\n");
        long end = System.currentTimeMillis() + 3000;
        while (dropped.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(1, dropped.size());
        assertEquals(9, dropped.get(0).getKey().getId());
        assertTrue(delivered.isEmpty());
    }
}
