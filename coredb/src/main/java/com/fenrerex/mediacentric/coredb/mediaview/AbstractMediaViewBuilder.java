package com.fenrerex.mediacentric.coredb.mediaview;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

import com.fenrerex.mediacentric.commons.io.PathUtils;
import com.fenrerex.mediacentric.commons.language.LanguageISOCode;
import com.fenrerex.mediacentric.commons.language.LanguageISOCodeFactory;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyMessageWrapper;
import com.fenrerex.mediacentric.coredb.data.UserDAO;
import com.fenrerex.mediacentric.coredb.db.User;

/**
 * Builds the media view of the audio or video document of the message (mc_doc_* headers): the
 * subclass calls {@link #process} first (it reads the message), then {@link #constructMediaView()}
 * and the setters of the sections it wants, and writes {@link #mMediaView}.
 */
public abstract class AbstractMediaViewBuilder extends AbstractMediacentricProcessor {

    protected final LanguageISOCodeFactory languageISOCodeFactory;

    protected final UserDAO userDAO;

    /** The message of the document. */
    protected ReadOnlyMessageWrapper mMessage;

    /** "audio" or "video" (mc_doc_media_type, video by default). */
    protected String mMediaType;

    protected MediaView mMediaView;

    private String mediaLocalPath;

    protected AbstractMediaViewBuilder(LanguageISOCodeFactory languageISOCodeFactory, UserDAO userDAO) {
        this.languageISOCodeFactory = languageISOCodeFactory;
        this.userDAO = userDAO;
    }

    /** Reads the document's message; the view starts empty, with the document uid. */
    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
        mMessage = exchange.getIn();
        mMediaType = mMessage.getHeader("mc_doc_media_type", "video", String.class);
        mediaLocalPath = mMessage.getHeader("mc_doc_media_local_path", "", String.class);
        mMediaView = new MediaView(mMessage.getHeader("mc_doc_uid", "", String.class));
    }

    private String header(String name) {
        String value = mMessage.getHeader(name, "", String.class);
        return value == null || value.isBlank() ? null : value;
    }

    /**
     * Fills the view with the document's description (title, description, language, owner,
     * publication date, media URL); returns the media file, or null when the document has none on
     * disk (no view is built then).
     */
    protected File constructMediaView() {
        File media = mediaLocalPath == null || mediaLocalPath.isBlank() ? null : new File(mediaLocalPath);
        if (media == null || !media.isFile()) {
            return null;
        }
        mMediaView.setMediaType(mMediaType);
        mMediaView.setTitle(header("mc_doc_title"));
        mMediaView.setDescription(header("mc_doc_description"));
        mMediaView.setPublicationDate(header("mc_doc_publication_date"));
        mMediaView.setMediaUrl(PathUtils.getExposedPath(media));
        String lang = header("mc_doc_lang") != null ? header("mc_doc_lang") : header("mc_doc_lang_hint");
        LanguageISOCode language = lang == null ? null : languageISOCodeFactory.getLanguageByTrigramm(lang);
        if (language != null) {
            mMediaView.setLanguage(language.getCode2b());
            mMediaView.setLanguageName(new Locale(language.getCode1()).getDisplayLanguage(Locale.ENGLISH));
        }
        String owner = header("mc_tech_user_id");
        User user = owner != null && owner.matches("\\d+") ? userDAO.find(Integer.valueOf(owner)) : null;
        if (user != null) {
            mMediaView.setOwner(user.getLogin());
        }
        return media;
    }

    /** Adds the speech transcript (the translated one when asked and there is one). */
    protected void setSpeech(boolean translated) throws IOException {
        File text = new File(translated ? PathUtils.getASRTxtTranslatedPath(mediaLocalPath)
                : PathUtils.getASRTxtPath(mediaLocalPath));
        if (translated && !text.isFile()) {
            text = new File(PathUtils.getASRTxtPath(mediaLocalPath));
            translated = false;
        }
        if (text.isFile()) {
            mMediaView.setSpeech(Files.readString(text.toPath(), StandardCharsets.UTF_8));
            mMediaView.setSpeechTranslated(translated);
        }
    }

    /** Adds the video overview (summary) and the faces found in the video, when they were made. */
    protected void setOverviewAndFaces() {
        File summary = new File(PathUtils.getVideoSummaryPath(mediaLocalPath));
        File overlay = new File(PathUtils.getOverlayHtmlPath(mediaLocalPath));
        File overview = summary.isFile() ? summary : overlay;
        if (overview.isFile()) {
            mMediaView.setOverview(PathUtils.getExposedPath(overview));
        }
        File faces = new File(FilenameUtils.removeExtension(mediaLocalPath) + ".scrollfaces.xhtml");
        if (faces.isFile()) {
            mMediaView.setFaces(PathUtils.getExposedPath(faces));
        }
    }

    /** Adds the audio waveform image, when it was made. */
    protected void setWaveframe() {
        File waveform = new File(FilenameUtils.removeExtension(mediaLocalPath) + "_waveform.png");
        if (waveform.isFile()) {
            mMediaView.setWaveform(PathUtils.getExposedPath(waveform));
        }
    }
}
