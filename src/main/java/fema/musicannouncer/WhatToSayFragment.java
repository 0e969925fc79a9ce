/*
 * Represents one piece of an announcement template: either fixed text, or a slot filled with the
 * track title, artist or album plus optional trailing text. buildText resolves a piece against the
 * current track's metadata, optionally removing bracketed spans. getTextHash turns the result into
 * the file-name key used for cached audio. Fixed-text pieces are returned verbatim, which lets
 * them be synthesized ahead of time.
 */
package fema.musicannouncer;

import android.content.Context;

import fema.musicannouncer.settings.AdvancedSettingsFragment;

import java.io.File;
import java.util.regex.Pattern;

/**
 * A part of the "what to say" expression: text or a place for track title/artist/album.
 */
public class WhatToSayFragment {
    /**
     * Greedy patterns: each removes from the first opening bracket of its kind to the last closing
     * one. So A (x) B (y) loses (x) B (y) entirely and leaves A followed by a space.
     */
    private static final Pattern[] bracketPatterns = new Pattern[] {
            Pattern.compile("\\(.*\\)"),
            Pattern.compile("<.*>"),
            Pattern.compile("\\{.*\\}"),
            Pattern.compile("\\[.*\\]"),
    };

    /**
     * With the setting on, bracketed spans are removed and the result is returned without
     * trimming; with it off, only the surrounding whitespace is trimmed.
     */
    public static String cleanText(Context context, String text) {
        if (AdvancedSettingsFragment.isIgnoreTextInParenthesis(context)) {
            for (Pattern pattern : bracketPatterns) {
                text = pattern.matcher(text).replaceAll("");
            }
            return text;
        }
        return text.trim();
    }

    public enum FragmentType {
        TEXT,
        TRACK,
        ARTIST,
        ALBUM
    }

    private final FragmentType type;
    private final String text;

    /**
     * Not set by this class; callers assign it through setFile.
     */
    private File file;

    /**
     * Create a fragment of track/artist/album title.
     * @param fragmentType metadata type
     * @param text additional text, may be null
     */
    public WhatToSayFragment(FragmentType fragmentType, String text) {
        if (fragmentType == null) {
            throw new IllegalArgumentException("FragmentInfo can't be null!");
        }
        if (fragmentType == FragmentType.TEXT) {
            throw new IllegalArgumentException("If it's text, use other constructor!");
        }
        type = fragmentType;
        this.text = text;
    }

    /**
     * Create a fragment of text.
     * @param text text to be said
     */
    public WhatToSayFragment(String text) {
        if (text == null) {
            throw new IllegalArgumentException("Text can't be null!");
        }
        type = FragmentType.TEXT;
        this.text = text;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    /**
     * Slots append the extra text directly, with no separator: title Song plus text " by" gives
     * "Song by". Blank extra text is dropped. Fixed text skips cleanText entirely.
     */
    public String buildText(Context context, String title, String artist, String album) {
        switch (type) {
            case TEXT:
                return text;
            case TRACK:
                return cleanText(context, title + (hasText() ? text : ""));
            case ARTIST:
                return cleanText(context, artist + (hasText() ? text : ""));
            case ALBUM:
                return cleanText(context, album + (hasText() ? text : ""));
            default:
                return "";
        }
    }

    /**
     * Decimal string of buildText's hashCode, possibly negative; for text fragments it matches the
     * WAV names VoiceManager writes.
     */
    public String getTextHash(Context context, String trackTitle, String artist, String album) {
        return Integer.toString(buildText(context, trackTitle, artist, album).hashCode());
    }

    public boolean isMetadataFragment() {
        // TRACK is not included; only artist and album count here.
        return type == FragmentType.ARTIST || type == FragmentType.ALBUM;
    }

    public String getText() {
        return text;
    }

    public boolean hasText() {
        // Text made only of whitespace counts as absent.
        return text != null && !text.trim().isEmpty();
    }

    public boolean isTextFragment() {
        return type == FragmentType.TEXT;
    }

    @Override
    public String toString() {
        return "WhatToSayFragment{" +
                "fragmentInfo=" + type +
                ", fragmentText='" + text + '\'' +
                '}';
    }
}
