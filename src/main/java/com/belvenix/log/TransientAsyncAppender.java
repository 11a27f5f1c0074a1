package com.belvenix.log;

import com.belvenix.collections.RingBuffer;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.AsyncAppender;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

/**
 * The TransientAsyncAppender is an AsyncAppender (see parent class)
 * which keeps a buffer of recent log entries.
 * Events at or above the passthrough threshold are dispatched right away.
 * Events below the dump threshold are held in the buffer; an event at or
 * above the dump threshold (fatal by default) causes the buffer to be
 * dumped to the attached appenders.
 *
 */
public class TransientAsyncAppender extends AsyncAppender {

    protected int transientBufferSize;
    protected RingBuffer transientBuffer;
    protected Level transientBufferDumpThreshold;
    protected Level passthroughThreshold;

    public TransientAsyncAppender() {
        super();
        transientBufferSize = 50;
        transientBufferDumpThreshold = Level.FATAL;
        passthroughThreshold = Level.INFO;
        // setTransientBufferSize() replaces this buffer with one of the new size.
        transientBuffer = new RingBuffer(transientBufferSize);
    }

    public void setTransientBufferSize(int size) {
        this.transientBufferSize = size;
        RingBuffer resized = new RingBuffer(size);
        for (Iterator i = transientBuffer.toList().iterator(); i.hasNext(); ) resized.append(i.next());
        transientBuffer = resized;
    }

    public void setTransientBufferDumpThreshold(String level) {
        this.transientBufferDumpThreshold = Level.toLevel(level);
    }

    public void setPassthroughThreshold(String level) {
        this.passthroughThreshold = Level.toLevel(level);
    }

    private void dumpBuffer() {
        // The markers use the dump level, so they reach the same appenders as the event that
        // triggered the dump.
        super.append(new LoggingEvent("",
                                      org.apache.log4j.Logger.getLogger(this.getClass().getName()),
                                      this.transientBufferDumpThreshold,
                                      "------TRANSIENT BUFFER DUMP FOLLOWS------",
                                      null));
        List bufferContents = transientBuffer.toList();
        Iterator bufferIter = bufferContents.iterator();
        while (bufferIter.hasNext()) {
            super.append((LoggingEvent)bufferIter.next());
        }
        super.append(new LoggingEvent("",
                                      org.apache.log4j.Logger.getLogger(this.getClass().getName()),
                                      this.transientBufferDumpThreshold,
                                      "------END TRANSIENT BUFFER DUMP------",
                                      null));
    }

    public void append(LoggingEvent event) {
        Level eventLevel = event.getLevel();
        // Passthrough and buffering are independent. With the defaults, an INFO to ERROR event is
        // sent now and also buffered, so it appears again in a dump.
        if (eventLevel.isGreaterOrEqual(this.passthroughThreshold)) super.append(event);
        if (eventLevel.isGreaterOrEqual(this.transientBufferDumpThreshold)) {
            // The triggering event is never buffered. When it meets the passthrough threshold it
            // is sent before the dump's start marker.
            dumpBuffer();
        } else {
            // add to the transient buffer, with the logging thread's name, NDC and MDC taken now
            // (as AsyncAppender does before it queues an event), not at the dump
            event.getNDC();
            event.getThreadName();
            event.getMDCCopy();
            transientBuffer.append(event);
        }
    }
    
}
