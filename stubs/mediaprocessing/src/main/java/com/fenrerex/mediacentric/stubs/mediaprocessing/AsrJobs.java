/*
 * Part of the stand-ins for the MSF (MediaSpeech) speech-recognition services that 005's
 * MsfRemoteAsr (v5) and MsfRemoteAsrV6 call (not a real recogniser): the transcription jobs both
 * versions share. A job reads the audio file it was given (WAV/AIFF/AU PCM, as the project's
 * avconv step writes) and computes its "transcript" from the signal: every half second louder
 * than the silence floor is a word, runs of such words are speech segments, each word being the
 * musical note nearest the half second's zero-crossing frequency (with a margin against noise) and its confidence the
 * half second's loudness relative to the loudest. Segments of low pitch are given to speaker S1
 * (gender 1), the others to S2 (gender 2). The result is the XML the project's
 * VecsysASRResultParser reads (Channel spdur/tconf, Speaker spkid/gender/lang, SpeechSegment
 * ch/spkid/stime/etime with Word stime/conf), one element a line.
 */
package com.fenrerex.mediacentric.stubs.mediaprocessing;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

final class AsrJobs {

    private static final String[] NOTES = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
    private static final double WINDOW = 0.5;
    /** RMS (of full scale 1.0) under which a half second is silence. */
    private static final double SILENCE = 0.01;
    private static final double LOW_PITCH_HZ = 165;

    /** A job: its file, language, owner and the result computed in the background. */
    static final class Job {
        final int id;
        final File file;
        final String fileName;
        final String owner;
        final CompletableFuture<String> result;

        Job(int id, File file, String owner, CompletableFuture<String> result) {
            this.id = id;
            this.file = file;
            this.fileName = file.getName();
            this.owner = owner;
            this.result = result;
        }

        boolean ended() {
            return result.isDone();
        }

        boolean failed() {
            return result.isCompletedExceptionally();
        }

        /** The result XML (waiting for it); an exception with the cause for a failed job. */
        String await() throws IOException {
            try {
                return result.get();
            } catch (ExecutionException e) {
                throw new IOException(e.getCause().getMessage(), e.getCause());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("interrupted", e);
            }
        }
    }

    private final AtomicInteger ids = new AtomicInteger(1000);
    private final Map<Integer, Job> jobs = new LinkedHashMap<>();
    private final ExecutorService workers = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "asr-stand-in");
        t.setDaemon(true);
        return t;
    });

    /** Queues the transcription of the file; lang is the 3-letter code asked ("unk": unknown). */
    synchronized Job submit(File audio, String lang, String owner) {
        int id = ids.incrementAndGet();
        CompletableFuture<String> result = CompletableFuture.supplyAsync(() -> {
            try {
                return transcribe(audio, lang);
            } catch (IOException | UnsupportedAudioFileException e) {
                throw new IllegalStateException("cannot read the audio of " + audio.getName() + ": " + e.getMessage(), e);
            }
        }, workers);
        Job job = new Job(id, audio, owner, result);
        jobs.put(id, job);
        return job;
    }

    synchronized Job get(String id) {
        try {
            return jobs.get(Integer.valueOf(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    synchronized List<Job> of(String owner) {
        List<Job> list = new ArrayList<>();
        jobs.values().stream().filter(j -> j.owner.equals(owner)).forEach(list::add);
        return list;
    }

    synchronized Job remove(String id) {
        Job job = get(id);
        return job == null ? null : jobs.remove(job.id);
    }

    static String transcribe(File audio, String lang) throws IOException, UnsupportedAudioFileException {
        double[] samples;
        float rate;
        try (AudioInputStream in = pcm(AudioSystem.getAudioInputStream(audio))) {
            AudioFormat format = in.getFormat();
            rate = format.getSampleRate();
            samples = mono(in.readAllBytes(), format);
        }
        int size = (int) (rate * WINDOW);
        int windows = size == 0 ? 0 : samples.length / size;
        double[] rms = new double[windows];
        double[] pitch = new double[windows];
        double loudest = 0;
        for (int w = 0; w < windows; w++) {
            double sum = 0;
            for (int i = w * size; i < (w + 1) * size; i++) {
                sum += samples[i] * samples[i];
            }
            rms[w] = Math.sqrt(sum / size);
            // zero crossings counted with a margin of half the RMS, so that noise does not count
            int crossings = 0;
            int sign = 0;
            for (int i = w * size; i < (w + 1) * size; i++) {
                int s = samples[i] > rms[w] / 2 ? 1 : samples[i] < -rms[w] / 2 ? -1 : 0;
                if (s != 0 && s != sign) {
                    crossings += sign == 0 ? 0 : 1;
                    sign = s;
                }
            }
            pitch[w] = crossings / (2 * WINDOW);
            loudest = Math.max(loudest, rms[w]);
        }
        StringBuilder segments = new StringBuilder();
        Map<String, String> speakers = new LinkedHashMap<>();
        double speech = 0;
        double confidence = 0;
        int w = 0;
        while (w < windows) {
            if (rms[w] < SILENCE) {
                w++;
                continue;
            }
            int first = w;
            double pitchSum = 0;
            StringBuilder words = new StringBuilder();
            for (; w < windows && rms[w] >= SILENCE; w++) {
                double conf = rms[w] / loudest;
                confidence += conf;
                pitchSum += pitch[w];
                words.append(String.format(Locale.ROOT, "<Word stime=\"%.2f\" dur=\"%.2f\" conf=\"%.2f\">%s</Word>%n",
                        w * WINDOW, WINDOW, conf, note(pitch[w])));
            }
            speech += (w - first) * WINDOW;
            boolean low = pitchSum / (w - first) < LOW_PITCH_HZ;
            String speaker = low ? "S1" : "S2";
            speakers.put(speaker, low ? "1" : "2");
            segments.append(String.format(Locale.ROOT, "<SpeechSegment ch=\"1\" spkid=\"%s\" stime=\"%.2f\" etime=\"%.2f\">%n",
                    speaker, first * WINDOW, w * WINDOW)).append(words).append("</SpeechSegment>\n");
        }
        int words = (int) Math.round(speech / WINDOW);
        String langAttr = lang == null || lang.isEmpty() || "unk".equals(lang) ? "" : " lang=\"" + lang + "\"";
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append(String.format(Locale.ROOT, "<AudioDoc name=\"%s\" duration=\"%.2f\">%n", escape(audio.getName()), samples.length / rate));
        xml.append(String.format(Locale.ROOT, "<ChannelList>%n<Channel num=\"1\" spdur=\"%.2f\"%s/>%n</ChannelList>%n", speech,
                words == 0 ? "" : String.format(Locale.ROOT, " tconf=\"%.2f\"", confidence / words)));
        xml.append("<SpeakerList>\n");
        speakers.forEach((id, gender) -> xml.append("<Speaker spkid=\"").append(id).append("\" gender=\"").append(gender)
                .append('"').append(langAttr).append("/>\n"));
        xml.append("</SpeakerList>\n<SegmentList>\n").append(segments).append("</SegmentList>\n</AudioDoc>\n");
        return xml.toString();
    }

    /** Note name and octave nearest the frequency ("A4" for 440 Hz), "+B+" (noise, in the stop list of the result readers) for none. */
    static String note(double hz) {
        if (hz < 16) {
            return "+B+";
        }
        int midi = (int) Math.round(69 + 12 * Math.log(hz / 440) / Math.log(2));
        return NOTES[Math.floorMod(midi, 12)] + (midi / 12 - 1);
    }

    private static AudioInputStream pcm(AudioInputStream in) {
        AudioFormat f = in.getFormat();
        if (AudioFormat.Encoding.PCM_SIGNED.equals(f.getEncoding()) && f.getSampleSizeInBits() == 16) {
            return in;
        }
        AudioFormat target = new AudioFormat(f.getSampleRate(), 16, f.getChannels(), true, false);
        return AudioSystem.getAudioInputStream(target, in);
    }

    /** 16-bit signed frames mixed down to one channel in [-1, 1]. */
    private static double[] mono(byte[] data, AudioFormat format) {
        int channels = format.getChannels();
        int frames = data.length / (2 * channels);
        double[] out = new double[frames];
        for (int f = 0; f < frames; f++) {
            double sum = 0;
            for (int c = 0; c < channels; c++) {
                int i = (f * channels + c) * 2;
                int v = format.isBigEndian() ? (data[i] << 8) | (data[i + 1] & 0xff) : (data[i + 1] << 8) | (data[i] & 0xff);
                sum += v / 32768.0;
            }
            out[f] = sum / channels;
        }
        return out;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
