package com.caltarex.sms.agent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.sms.DeliverMessage;
import com.caltarex.proxylet.sms.DeliverMessageProxylet;
import com.caltarex.proxylet.sms.DeliverReport;
import com.caltarex.proxylet.sms.DeliverReportProxylet;
import com.caltarex.proxylet.sms.DeliverResp;
import com.caltarex.proxylet.sms.SubmitMessage;
import com.caltarex.proxylet.sms.SubmitMessageProxylet;
import com.caltarex.proxylet.sms.SubmitMessageResp;
import com.caltarex.proxylet.sms.event.DeliverRespListener;
import com.caltarex.proxylet.sms.event.SubmitMessageRespListener;
import com.caltarex.sms.businessobjects.databeans.ShortMessage;

/** A proxylet of the tests: answers with the result the test sets and records what it sees. */
public class RecordingProxylet implements SubmitMessageProxylet, DeliverMessageProxylet, DeliverReportProxylet,
        SubmitMessageRespListener, DeliverRespListener {
    /**
     * What doMessage returns for a submit: in SmsAgentTest, 101 lets the submit reach the SMSC,
     * 0x80000000 has the agent answer it with status 0 and 0x40000008 gets status 8.
     */
    static volatile int submitResult = 101;
    /** accept's answer to submits: 100, or 101 to have doMessage run on a pool thread. */
    static volatile int submitAccept = 100;
    /** When set, doMessage holds each submit until it counts down. */
    static volatile CountDownLatch hold;
    /**
     * What doMessage returns for a plain deliver; SmsAgentTest sets 0x80000008 and sees status 8
     * in the deliver_sm_resp to the SMSC.
     */
    static volatile int deliverResult = 201;
    /**
     * What doMessage returns for a delivery report; 0x80000009 gives status 9 in the same way.
     */
    static volatile int reportResult = 301;
    /** Thrown once by the next response listener call. */
    static volatile RuntimeException failNextResp;
    /** Messages and responses, in the order they came. */
    static final BlockingQueue<Object> seen = new LinkedBlockingQueue<>();

    /**
     * Waits up to 10 s for each entry and drops every entry of another type on the way, so those
     * are lost to later calls; with queue [SubmitMessage, SubmitMessageResp],
     * next(SubmitMessageResp.class) discards the submit and returns the response.
     */
    static <T> T next(Class<T> type) throws InterruptedException {
        Object o;
        while ((o = seen.poll(10, TimeUnit.SECONDS)) != null) {
            if (type.isInstance(o)) {
                return type.cast(o);
            }
        }
        // Reached only when no entry came within 10 s.
        throw new AssertionError("no " + type.getSimpleName() + " seen");
    }

    public void init(ProxyletConfig config) {
    }

    public void destroy() {
    }

    public String getProxyletInfo() {
        return "RecordingProxylet";
    }

    public int accept(SubmitMessage m) {
        return submitAccept;
    }

    public int doMessage(SubmitMessage m) {
        // hold is read once, so a test setting it to null while this call runs cannot make the
        // later await fail.
        CountDownLatch h = hold;
        // Registered before the message is recorded, so by the time a test sees the submit, its
        // response will come back to this object.
        m.registerSubmitMessageRespListener(this);
        seen.add(m);
        try {
            if (h != null) {
                // The wait is bounded, so a latch that is never counted down holds the pool thread
                // at most 10 s; an interrupt is swallowed and the result is still returned.
                h.await(10, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
        }
        return submitResult;
    }

    public int accept(DeliverMessage m) {
        return 100;
    }

    public int doMessage(DeliverMessage m) {
        ((ShortMessage) m).registerDeliverRespListener(this);
        seen.add(m);
        return deliverResult;
    }

    public int accept(DeliverReport m) {
        return 100;
    }

    /**
     * Reports get no response listener; they are only recorded.
     */
    public int doMessage(DeliverReport m) {
        seen.add(m);
        return reportResult;
    }

    public void handleSubmitMessageResp(SubmitMessageResp resp) {
        resp(resp);
    }

    public void handleDeliverResp(DeliverResp resp) {
        resp(resp);
    }

    /**
     * Shared by both listener methods: the response is queued before any throw, and failNextResp
     * is cleared as it is read, so only one call fails and its response still shows up in seen.
     */
    private static void resp(Object resp) {
        seen.add(resp);
        RuntimeException e = failNextResp;
        failNextResp = null;
        if (e != null) {
            throw e;
        }
    }
}
