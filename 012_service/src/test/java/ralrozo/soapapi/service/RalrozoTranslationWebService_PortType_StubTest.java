/*
 * Tests the translate operation end to end: each call builds a stub from the generated service,
 * points it at a local TranslationSoapStandIn started once for the class, sends a Request of four
 * options and reads the Response. Success is checked by decoding the returned file data; a service
 * fault is checked as a thrown Error.
 */
package ralrozo.soapapi.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrerex.mediacentric.stubs.translationsoap.TranslationSoapStandIn;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.rpc.Stub;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Calls translate through the generated stub, as 005's RalrozoTranslatorV7 does, against the
 * translation SOAP stand-in on localhost.
 */
class RalrozoTranslationWebService_PortType_StubTest {
    private static TranslationSoapStandIn standIn;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = TranslationSoapStandIn.start(0);
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop();
    }

    private static Response translate(String lp, String text) throws Exception {
        RalrozoTranslationWebService_PortType_Stub stub = (RalrozoTranslationWebService_PortType_Stub)
            new RalrozoTranslationWebService_Service_Impl().getRalrozoTranslationWebService();
        // The endpoint must be set before translate, and the port is read from the running server
        // each time, not fixed.
        stub._setProperty(Stub.ENDPOINT_ADDRESS_PROPERTY, "http://localhost:" + standIn.getPort() + "/ws");
        Request request = new Request();
        request.setOption(new Option[] {
            new Option("lp", lp),
            new Option("input_file_data", Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8))),
            new Option("translate_source", "file_data"),
            new Option("wait_for_complete", "60000")});
        return stub.translate(request);
    }

    @Test
    void translateSendsTheOptionsAndReadsTheTranslatedFileData() throws Exception {
        Response response = translate("en_fr", "Hello world|the black cat is small|Zorglub!|");

        assertEquals(1, response.getOption().length);
        Option output = response.getOption()[0];
        assertEquals("output_file_data", output.getName());
        // Each '|' segment comes back word by word, e.g. "the black cat is small" gives "le noir
        // chat est petit", while the unknown "Zorglub!" stays unchanged.
        assertEquals("Bonjour monde|le noir chat est petit|Zorglub!|",
            new String(Base64.getDecoder().decode(output.getValue()), StandardCharsets.UTF_8));
    }

    @Test
    void serviceFaultReachesTheCallerAsError() {
        // xx_yy is not a supported pair, so the fault's error detail string surfaces as an Error.
        Error error = assertThrows(Error.class, () -> translate("xx_yy", "hello"));

        assertTrue(error.getError().contains("unsupported language pair: xx_yy"), error.getError());
    }
}
