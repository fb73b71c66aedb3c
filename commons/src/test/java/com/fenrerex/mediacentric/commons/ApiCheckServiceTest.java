/*
 * Loads spring/apicheck-context.xml with one stub checker registered as a bean, then calls
 * /apicheck over HTTP on the port the service bean reports and reads the JSON report. The report
 * keeps the order of the checker's results, and each API gets the worst status of its keys.
 */
package com.fenrerex.mediacentric.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenrerex.mediacentric.commons.rest.apicheck.AbstractApiCheckProcessor;
import com.fenrerex.mediacentric.commons.rest.apicheck.ApiCheckRestService;
import com.fenrerex.mediacentric.commons.rest.apicheck.ApiCheckResultItem;

/** The API-key check service started by spring/apicheck-context.xml reports the checks of the program's checkers. */
class ApiCheckServiceTest {

    public static class Checker extends AbstractApiCheckProcessor {
        @Override
        public List<ApiCheckResultItem> checkApiKeys() {
            ApiCheckResultItem twitter = new ApiCheckResultItem("twitter");
            twitter.add("key-1", OK, "-");
            // getFinalStatus(WARNING, NOT_CHECKED) is max(1, -1) = 1, so key-2 is reported as a
            // warning.
            twitter.add("key-2", getFinalStatus(WARNING, NOT_CHECKED), "expires soon");
            // "vk" has no keys, so its status is ERROR (2).
            return List.of(twitter, new ApiCheckResultItem("vk"));
        }
    }

    @Test
    void theServiceAnswersWithTheWorstStatusPerApi() throws IOException {
        // Set before the context loads and cleared in finally, so other tests never see it; the
        // real port is read back from the bean.
        System.setProperty("apicheck.rest.port", "0");
        try (GenericXmlApplicationContext context = new GenericXmlApplicationContext()) {
            context.load("classpath:spring/apicheck-context.xml");
            // Registered before refresh so the checker is a bean when the context starts.
            context.registerBean(Checker.class);
            context.refresh();
            int port = context.getBean(ApiCheckRestService.class).getPort();
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/apicheck").openConnection();
            assertEquals(200, connection.getResponseCode());
            JsonNode report = new ObjectMapper().readTree(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            assertEquals("twitter", report.get(0).get("api").asText());
            // twitter's keys are OK (0) and WARNING (1), and their maximum is 1.
            assertEquals(1, report.get(0).get("status").asInt());
            assertEquals("key-2", report.get(0).get("keys").get(1).get("key").asText());
            assertEquals(2, report.get(1).get("status").asInt());
        } finally {
            System.clearProperty("apicheck.rest.port");
        }
    }
}
