package com.belvenix.test;

import com.belvenix.base.Config;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * An SMTP server on loopback (a free port) that the mail settings point at while it runs: start
 * sets mail.system.mail.smtp.port in the global settings (which the server's request threads and
 * Quartz's read too), stop puts the old value back.
 */
public class LoopbackSmtp extends GreenMail {

    private static final String PORT_SETTING = "mail.system.mail.smtp.port";

    private final int port;
    private Object oldPort;

    public LoopbackSmtp() throws IOException {
        this(freePort());
    }

    private LoopbackSmtp(int port) {
        super(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        this.port = port;
    }

    @Override
    public synchronized void start() {
        super.start();
        oldPort = Config.getGlobal().put(PORT_SETTING, String.valueOf(port));
    }

    @Override
    public synchronized void stop() {
        super.stop();
        Config.getGlobal().put(PORT_SETTING, oldPort);
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
