package com.fenrerex.mediacentric.stubs.socialmedia;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

/**
 * Starts the stand-ins of this module on this machine (127.0.0.1), ports from system properties:
 * twitter.port (9091: REST base http://127.0.0.1:9091/1.1/, streaming base
 * http://127.0.0.1:9091/stream/1.1/), vk.port (9092: http://127.0.0.1:9092/method/),
 * scraper.port (9093: http://127.0.0.1:9093/), docker.port (2375: Docker Engine API,
 * tcp://127.0.0.1:2375). Their data is read from the JSON files named by twitter.data (shared by
 * the Twitter API and the scraper) and vk.data, when set; more can be added while they run
 * (POST /admin/data). The news server is Debian's inn2, run for real.
 */
public final class SocialMediaStandIns {

    private SocialMediaStandIns() {
    }

    public static void main(String[] args) throws IOException {
        TwitterStore twitter = new TwitterStore();
        JsonNode twitterData = Http.dataFile("twitter.data");
        if (twitterData != null) {
            twitter.load(twitterData);
        }
        VkStandIn vk = new VkStandIn(Integer.getInteger("vk.port", 9092));
        JsonNode vkData = Http.dataFile("vk.data");
        if (vkData != null) {
            vk.load(vkData);
        }
        new TwitterStandIn(twitter, Integer.getInteger("twitter.port", 9091)).start();
        new TwitterScraperStandIn(twitter, Integer.getInteger("scraper.port", 9093)).start();
        vk.start();
        new DockerEngineStandIn(Integer.getInteger("docker.port", 2375)).start();
        System.out.println("Twitter, VK, Twitter scraper and Docker Engine stand-ins listening on 127.0.0.1:"
                + Integer.getInteger("twitter.port", 9091) + ", " + Integer.getInteger("vk.port", 9092) + ", "
                + Integer.getInteger("scraper.port", 9093) + ", " + Integer.getInteger("docker.port", 2375));
    }
}
