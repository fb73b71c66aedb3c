package com.restshodan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.restshodan.client.Connection;
import com.restshodan.client.exception.ShodanApiException;
import com.restshodan.client.exception.ShodanNetworkException;
import com.restshodan.client.type.api.host.ip.HostIpResponse;
import com.restshodan.client.type.api.host.search.HostSearchResponse;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ApiShodanServiceTest {

    private HttpServer server;
    private final List<String> queries = new ArrayList<>();

    @BeforeEach
    void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/shodan/host/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            queries.add(query);
            int status = 200;
            String body;
            if (!query.contains("key=good")) {
                status = 401;
                body = "{\"error\":\"Invalid API key\"}";
            } else if (exchange.getRequestURI().getPath().endsWith("/search")) {
                // three matches in all, two on page 1 and one on page 2
                body = query.contains("page=1")
                        ? "{\"total\":3,\"matches\":[{\"ip\":1,\"port\":80,\"_shodan\":{\"module\":\"http\"}},{\"ip\":2,\"port\":22}]}"
                        : "{\"total\":3,\"matches\":[{\"ip\":3,\"port\":443,\"location\":{\"area_code\":7,\"country_code3\":\"FRA\"}}]}";
            } else {
                body = "{\"ip_str\":\"10.1.2.3\",\"area_code\":12,\"ports\":[80],\"data\":[{\"ip\":167838211,\"port\":80,"
                        + "\"data\":\"HTTP/1.1 200 OK\",\"location\":{\"city\":\"Lyon\"}}]}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty(ApiShodanService.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @AfterEach
    void stop() {
        server.stop(0);
        System.clearProperty(ApiShodanService.BASE_URL_PROPERTY);
    }

    @Test
    void searchWalksPagesUntilTotalIsReached() {
        Connection<HostSearchResponse> connection = new ApiShodanService("good").hostSearchByConnection("apache city:\"Lyon\"", null);
        List<Long> ips = new ArrayList<>();
        while (connection.hasNext()) {
            connection.next().getMatches().forEach(m -> ips.add(m.getIp()));
        }
        assertEquals(List.of(1L, 2L, 3L), ips);
        assertEquals(2, queries.size());
        assertTrue(queries.get(0).contains("query=apache+city%3A%22Lyon%22"), queries.get(0));
        assertFalse(connection.hasNext());
    }

    @Test
    void hostLookupMapsSnakeCaseAndBanner() {
        HostIpResponse host = new ApiShodanService("good").hostIp(null, "10.1.2.3");
        assertEquals("10.1.2.3", host.getIpStr());
        assertEquals(12, host.getAreaCode());
        assertEquals("HTTP/1.1 200 OK", host.getData().get(0).getBanner());
        assertEquals("Lyon", host.getData().get(0).getLocation().getCity());
    }

    @Test
    void errorsCarryStatusOrNetworkCause() {
        ShodanApiException refused = assertThrows(ShodanApiException.class,
                () -> new ApiShodanService("bad").hostIp(null, "0.0.0.0"));
        assertEquals("401: Invalid API key", refused.getMessage());
        server.stop(0);
        assertThrows(ShodanNetworkException.class, () -> new ApiShodanService("good").hostIp(null, "0.0.0.0"));
    }
}
