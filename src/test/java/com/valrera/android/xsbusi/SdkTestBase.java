/*
 * Sets up every subclass test on Robolectric with a new GameServerStub and a newly initialised
 * SDK. Events are collected in events and server requests in server.collected, and tests wait on
 * either with await, which also runs the tasks that the SDK posts to the main looper.
 */
package com.valrera.android.xsbusi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valrera.android.xsbusi.server.GameServerStub;
import com.valrera.android.xsbusi.service.BaseService;
import com.valrera.android.xsbusi.service.InitConfigService;
import com.valrera.android.xsbusi.service.WithdrawServiceV5;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import core.sdk.base.support.ServiceLocator;
import core.sdk.base.support.event.EventDispatcher;

/**
 * Starts the game-server stand-in, points the SDK at it and inits the SDK as a host app does,
 * with a fresh service registry, collecting every event.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected GameServerStub server;
    /**
     * Each entry is {name, data}. The dispatcher listener adds to the list while await polls it,
     * hence the copy-on-write list.
     */
    protected final List<String[]> events = new CopyOnWriteArrayList<>();

    @Before
    public void startSdk() throws Exception {
        server = new GameServerStub();
        // Game calls use the server's own address, while the proxy settings send every other plain
        // HTTP URL to the same port. The server records those absolute-form requests as reports
        // and does not treat them as game calls.
        System.setProperty(BaseService.SERVER_PROPERTY, server.address());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // ServiceLocator keeps its services in a static map, so the map is cleared through
        // reflection; otherwise a test would get service instances, with their state, from the
        // test before.
        Field services = ServiceLocator.class.getDeclaredField("SERVICES");
        services.setAccessible(true);
        ((Map<?, ?>) services.get(null)).clear();
        // This flag is static as well and would otherwise carry the previous test's value.
        WithdrawServiceV5.isExpired = true;
        EventDispatcher.getInstance().setListener((name, data) -> events.add(new String[]{name, data}));
        // Init loads the init config in the background; tests begin only once InitConfigService is
        // no longer expired, so server.initConfig is in force.
        XSBusiSdk.init(RuntimeEnvironment.getApplication());
        await(() -> !ServiceLocator.getService(InitConfigService.class).isExpired());
    }

    @After
    public void stopServer() {
        // System properties are shared by the whole JVM and outlive the test, so they are cleared
        // here.
        server.stop();
        System.clearProperty(BaseService.SERVER_PROPERTY);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Runs the main looper until the condition holds; fails after 10 seconds. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Main-looper tasks run only when the test idles the looper, so each poll runs them
            // and then sleeps 5 ms to let the network threads progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * Collects the data of every event with that name, in the order posted. A new list is built on
     * each call, so callers must query again to see later events.
     */
    protected List<String> eventData(String name) {
        List<String> found = new ArrayList<>();
        for (String[] event : events) {
            if (event[0].equals(name)) {
                found.add(event[1]);
            }
        }
        return found;
    }

    /** Waits until the collectors received a request that contains the text. */
    protected void awaitReport(String text) throws InterruptedException {
        await(() -> server.collected.stream().anyMatch(request -> request.contains(text)));
    }

    /** Waits for the first event of that name and returns its data. */
    protected String awaitEvent(String name) throws InterruptedException {
        await(() -> !eventData(name).isEmpty());
        return eventData(name).get(0);
    }
}
