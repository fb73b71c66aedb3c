package com.fenrerex.mediacentric.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fenrerex.mediacentric.commons.country.CountryISOCodeFactory;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.http.URLUtils;
import com.fenrerex.mediacentric.commons.io.PathUtils;
import com.fenrerex.mediacentric.commons.language.LanguageISOCode;
import com.fenrerex.mediacentric.commons.language.LanguageISOCodeFactory;
import com.fenrerex.mediacentric.commons.proxy.ProxyProvider;
import com.fenrerex.mediacentric.commons.proxy.request.HeaderRequest;

class CodesAndUrlRulesTest {

    @TempDir
    Path dir;

    @Test
    void languageCodesAreFoundByAnyCodeOrNameAndUnknownOnesAreUndefined() {
        LanguageISOCodeFactory languages = new LanguageISOCodeFactory();
        LanguageISOCode french = languages.getLanguageIsoCodeByBigramm("fr-FR");
        assertEquals(List.of("fr", "fre", "fra"), List.of(french.getCode1(), french.getCode2b(), french.getCode2t()));
        assertEquals(french, languages.getLanguageIsoCodeByTrigramm("FRA"));
        assertEquals(french, languages.getLanguageIsoCodeByName("French"));
        assertEquals("allemand", languages.getLanguageIsoCodeByTrigramm("ger").getDesc("fr"));
        assertEquals("German", languages.getLanguageIsoCodeByTrigramm("deu").getEnglishDesc());
        assertSame(LanguageISOCode.UNDEFINED, languages.getLanguageIsoCodeByTrigramm("xyz"));
        assertSame(LanguageISOCode.UNDEFINED, languages.getLanguageIsoCodeByName("Klingon"));
        assertNull(languages.getLanguageByTrigramm("xyz"));

        CountryISOCodeFactory countries = new CountryISOCodeFactory();
        assertEquals("FRA", countries.getCountryIsoCodeByBigramm("fr").getIso3Code());
        assertEquals("Germany", countries.getCountryIsoCodeByTrigramm("DEU").getName());
        assertSame(countries.UNKNOWN, countries.getCountryIsoCodeByTrigramm("UNK"));
        assertEquals("ger", countries.getOneSpokenLanguageByBigram("DE").getCode2b());
        assertEquals("eng", countries.getOneSpokenLanguageByBigram("en").getCode2b());
    }

    @Test
    void localPathsAreExposedUnderTheRepositoryBaseAndDerivedFilesSitBesideTheMedia() throws Exception {
        Path settings = dir.resolve("osint.properties");
        Files.writeString(settings, "local.base.repository=" + dir + "/\nmodules.conf=" + dir + "/conf\n");
        ApplicationProperties.getInstance().setPropertiesManager(new PropertiesManager(List.of(settings.toString())));
        String media = dir + "/feeds/7/clip.mp4";
        assertEquals("feeds/7/clip.mp4", PathUtils.getExposedPath(media));
        assertEquals(media, PathUtils.getLocalPath("feeds/7/clip.mp4").getPath());
        assertEquals(media + ".asr.xml", PathUtils.getASRResultPath(media));
        assertEquals(media + ".ner.fre.html", PathUtils.getNERHtmlPath(media, "fre"));
        assertEquals(Path.of(dir + "/conf", "templates"), PathUtils.getTemplatesPath());
        assertEquals("Ete_a_Montreal_.txt", PathUtils.getNormalizedPath("Été à Montréal!.txt"));
    }

    @Test
    void urlsAreParsedCleanedAndNormalized() {
        assertEquals("dQw4w9WgXcQ", URLUtils.getYoutubeIdFromUrl("https://www.youtube.com/watch?feature=x&v=dQw4w9WgXcQ"));
        assertEquals("dQw4w9WgXcQ", URLUtils.getYoutubeIdFromUrl("https://youtu.be/dQw4w9WgXcQ?t=3"));
        assertEquals("x7tgad0", URLUtils.getDailymotionIdFromUrl("https://www.dailymotion.com/video/x7tgad0_some-title"));
        assertEquals("AbCd12", URLUtils.getIdFromUrl("https://pastebin.com/raw/AbCd12/"));
        assertEquals("https://site.org/a?id=3#top",
                URLUtils.cleanSponsoredLinks("https://www.google.com/url?q=https%3A%2F%2Fsite.org%2Fa%3Fid%3D3%26utm_source%3Dnews%23top"));
        assertEquals("http://abcdefghijklmnop.onion/x", URLUtils.normalizeHiddenUrl("hxxp://ABCDEFGHIJKLMNOP[.]onion/x"));
        assertEquals("http://example.org/", URLUtils.normalizeUrl("HTTP://Example.org:80"));
        assertEquals(Map.of("a", "1 2", "b", ""), URLUtils.getQueryMap("http://h/p?a=1+2&b#f"));
        assertEquals("https://site.org/a?p=50%&id=3", URLUtils.cleanSponsoredLinks("https://site.org/a?p=50%&id=3&utm_medium=x"));
        assertEquals("http://h/a%20b%C3%A9?q=%22x%22", URLUtils.basicUrlProtect("http://h/a bé?q=\"x\""));
        assertTrue(URLUtils.TOR_LINK_PATTERN.matcher("see abcdefghijklmnop.onion/page now").find());
        assertTrue(URLUtils.canSolve("https://t.co/abc"));
        assertFalse(URLUtils.canSolve("https://example.org/abc"));
    }

    @Test
    void publicationIdsQueriesAndSchedulesFollowThePlatformRules() {
        String id = MCUtils.getWebSitePublicationID("http://site.org/a");
        assertEquals(id, MCUtils.getWebSitePublicationID("http://site.org/a", null));
        assertTrue(MCUtils.getWebSitePublicationID("http://site.org/a", new Date(0)).startsWith(id + "_"));
        assertFalse(id.contains("_"));
        assertEquals(MCUtils.getTwitterPublicationID("alice", 42L), MCUtils.getTwitterPublicationID("12345", 42L));
        assertEquals(MCUtils.getComparableUrl("https://WWW.Site.org/a/"), MCUtils.getComparableUrl("http://site.org/a#x"));
        assertEquals("cats dogs OR birds", MCUtils.checkFactorizedBooleanQuery("cats AND dogs or birds"));
        assertNull(MCUtils.checkFactorizedBooleanQuery("cats AND (dogs OR birds)"));
        assertNull(MCUtils.checkAlertFilterValidity("title:\"a (b\" AND (c OR d)"));
        assertEquals("Unbalanced opening parenthesis", MCUtils.checkAlertFilterValidity("(a OR b"));
        assertEquals("Dangling boolean operator", MCUtils.checkAlertFilterValidity("a AND"));
        assertEquals("0 0/30 * * * ?", MCUtils.generateCronExpression("30m"));
        assertEquals("0 0 0/2 * * ?", MCUtils.generateCronExpression("2h"));
        assertThrows(IllegalArgumentException.class, () -> MCUtils.generateCronExpression("often"));
    }

    @Test
    void refreshRatesBeyondTheirCronFieldMoveToTheNextUnit() {
        assertEquals("0 0 0/1 * * ?", MCUtils.generateCronExpression("60"));
    }

    @Test
    void theProxyFollowsHiddenServicesThenModulesThenTheDefault() throws Exception {
        Path settings = dir.resolve("proxy.properties");
        Files.writeString(settings, "proxy.host=proxy.local\nproxy.port=3128\nproxy.nonProxyHosts=*.intra,localhost\n"
                + "proxy.tor.host=127.0.0.1\nproxy.tor.port=9050\nproxy.twitter.host=tw.local\nproxy.twitter.port=8080\n"
                + "proxy.twitter.user=me\nproxy.twitter.password=p@ss:w/rd\n");
        ApplicationProperties.getInstance().setPropertiesManager(new PropertiesManager(List.of(settings.toString())));
        ProxyProvider provider = ProxyProvider.getInstance();
        assertEquals("127.0.0.1:9050", provider.getProxyForUrl("http://abcdefghijklmnop.onion/").getProxyChain());
        assertEquals("proxy.local:3128", provider.getProxyForUrl("https://example.org/").getProxyChain());
        assertFalse(provider.getProxyForUrl("http://wiki.intra/page").isProxied());
        assertEquals("tw.local:8080", provider.getProxyByQuery(HeaderRequest.create(
                Map.of("mc_tech_module", "Twitter", "mc_doc_link", "https://twitter.com/x"), false)).getProxyChain());
        assertEquals("127.0.0.1:9050", provider.getProxyByQuery(HeaderRequest.create(
                Map.of("mc_tech_module", "Twitter", "mc_doc_link", "http://abcdefghijklmnop.onion"), false)).getProxyChain());
        assertEquals("http://proxy.local:3128", provider.getProxyByQuery(HeaderRequest.create(Map.of(), true)).getProxyChainPrefixed());
        assertEquals("http://me:p%40ss%3Aw%2Frd@tw.local:8080", provider.getProxyForTypeModule(MediacentricModule.TWITTER).getProxyChainPrefixed());
        assertSame(HttpProxy.NO_PROXY, provider.getProxyByQuery(HeaderRequest.create(Map.of(), false)));
    }
}
