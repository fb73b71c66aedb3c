package com.fenrerex.mediacentric.stubs.smtp;

import javax.mail.internet.MimeMessage;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Starter of the SMTP host the programs send their mails to (settings notification.mail.host,
 * dailyreport.smtp.uri): the served package GreenMail on localhost:{smtp.port} (3025 by default),
 * with the accounts given as arguments "login:password" (alerts:alerts and reports:reports by
 * default). Prints each mail it receives; runs until the process is stopped.
 */
public final class SmtpStarter {

    private SmtpStarter() {
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("smtp.port", 3025);
        GreenMail mail = new GreenMail(new ServerSetup(port, "localhost", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        for (String account : args.length > 0 ? args : new String[] { "alerts:alerts", "reports:reports" }) {
            String login = account.substring(0, account.indexOf(':'));
            mail.setUser(login + "@localhost", login, account.substring(account.indexOf(':') + 1));
        }
        Runtime.getRuntime().addShutdownHook(new Thread(mail::stop));
        System.out.println("SMTP (GreenMail) listening on localhost:" + port);
        for (int seen = 0;; Thread.sleep(500)) {
            MimeMessage[] received = mail.getReceivedMessages();
            for (; seen < received.length; seen++) {
                System.out.println("Mail to " + String.join(", ", received[seen].getHeader("To")) + ": "
                        + received[seen].getSubject() + "\n" + received[seen].getContent());
            }
        }
    }
}
