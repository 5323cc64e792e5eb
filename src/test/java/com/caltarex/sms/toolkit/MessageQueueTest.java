/*
 * Checks MessageQueue's consumer thread. When an interrupt wakes it while the queue is empty, it
 * must hand nothing to its handler and go back to waiting, and it must then deliver the next
 * queued message exactly once.
 */
package com.caltarex.sms.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import com.caltarex.proxylet.sms.ShortMessage;
import com.caltarex.sms.Rig;
import com.caltarex.sms.businessobjects.databeans.SMSSubmit;

public class MessageQueueTest {
    @Test
    public void aWakeUpWithNothingQueuedHandsNothingOnAndLosesNoMessage() throws Exception {
        List<Object> handed = new CopyOnWriteArrayList<>();
        MessageQueue queue = new MessageQueue("queue", 4, false);
        // A null handoff is recorded as the string "null", so a spurious null would show up in
        // handed.
        queue.addSmsHandler(m -> handed.add(m == null ? "null" : m));
        queue.setDaemon(true);
        queue.start();
        // WAITING shows the consumer is blocked on the empty queue before the interrupt is sent.
        Rig.await("the consumer waits", () -> queue.getState() == Thread.State.WAITING);
        queue.interrupt();
        // The interrupt flag must be clear and the thread waiting again, which shows the wake-up
        // was consumed without ending the thread.
        Rig.await("the consumer waits again", () -> !queue.isInterrupted() && queue.getState() == Thread.State.WAITING);
        ShortMessage m = new SMSSubmit();
        queue.handleMessage(m);
        Rig.await("the message handed on", () -> !handed.isEmpty() && handed.get(handed.size() - 1) == m);
        // Exactly one entry, the message itself, so the interrupt produced no handoff.
        assertEquals(1, handed.size());
        assertSame(m, handed.get(0));
    }
}
