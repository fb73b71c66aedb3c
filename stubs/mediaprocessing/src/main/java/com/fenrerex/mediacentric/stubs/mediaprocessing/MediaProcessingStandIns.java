/*
 * Starts every HTTP stand-in for the outside services of 005_mediaprocessing, on localhost, each on
 * the port of its system property (default in brackets):
 *   asr.v5.port [8601]  MSF speech recognition v5 (MsfAsrV5StandIn), its FTP server on asr.ftp.port [21]
 *   asr.v6.port [8602]  MSF speech recognition v6 (MsfAsrV6StandIn)
 *     both accept the credentials asr.username / asr.password [mediacentric / mediacentric]
 *   translation.soap.port [10000]  Ralrozo v7 SOAP (stubs/translation-soap's TranslationSoapStandIn)
 *   translation.rest.port [8603]   Ralrozo v8 REST (RalrozoRestStandIn, handing words on to the v7 one)
 *   ner.ami.port [8604], ner.bti.port [8605]  AMI and BTI named-entity services (NerStandIn)
 *   geocoder.port [8606]  LocationIQ geocoder (GeocoderStandIn), geocoder.maxPerDay [5000]
 * Start: mvn -q -pl stubs/mediaprocessing exec:java [-Dasr.v5.port=...]
 */
package com.fenrerex.mediacentric.stubs.mediaprocessing;

import com.fenrerex.mediacentric.stubs.translationsoap.TranslationSoapStandIn;

import java.net.URI;

public final class MediaProcessingStandIns {

    private MediaProcessingStandIns() {
    }

    public static void main(String[] args) throws Exception {
        String user = System.getProperty("asr.username", "mediacentric");
        String password = System.getProperty("asr.password", "mediacentric");
        MsfAsrV5StandIn v5 = MsfAsrV5StandIn.start(Integer.getInteger("asr.v5.port", 8601), Integer.getInteger("asr.ftp.port", 21),
                user, password);
        MsfAsrV6StandIn v6 = MsfAsrV6StandIn.start(Integer.getInteger("asr.v6.port", 8602), user, password);
        TranslationSoapStandIn soap = TranslationSoapStandIn.start(Integer.getInteger("translation.soap.port", 10000));
        RalrozoRestStandIn rest = RalrozoRestStandIn.start(Integer.getInteger("translation.rest.port", 8603),
                URI.create("http://localhost:" + soap.getPort() + "/ws"));
        NerStandIn ami = NerStandIn.startAmi(Integer.getInteger("ner.ami.port", 8604));
        NerStandIn bti = NerStandIn.startBti(Integer.getInteger("ner.bti.port", 8605));
        GeocoderStandIn geocoder = GeocoderStandIn.start(Integer.getInteger("geocoder.port", 8606),
                Integer.getInteger("geocoder.maxPerDay", 5000));
        System.out.println("ASR v5 http://localhost:" + v5.getPort() + "/msf (FTP on port " + Integer.getInteger("asr.ftp.port", 21)
                + "), ASR v6 http://localhost:" + v6.getPort() + ", translation SOAP http://localhost:" + soap.getPort()
                + "/ws, REST http://localhost:" + rest.getPort() + ", NER AMI http://localhost:" + ami.getPort()
                + "/ner, BTI http://localhost:" + bti.getPort() + "/flair, geocoder http://localhost:" + geocoder.getPort()
                + "/v1/search.php");
        Thread.currentThread().join();
    }
}
