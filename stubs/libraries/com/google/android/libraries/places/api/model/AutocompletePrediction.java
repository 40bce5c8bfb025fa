/*
 * Stand-in for Google Places (only 6.x is served, without the names the app calls): one address
 * found for a search text. Its full text is also its place id, which the stand-in client looks up
 * again for the place's details. The primary text is the part before the first comma, the
 * secondary text the rest.
 */
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

public class AutocompletePrediction {

    private final String fullText;

    public AutocompletePrediction(String fullText) {
        this.fullText = fullText;
    }

    public String getPlaceId() {
        return fullText;
    }

    public SpannableString getFullText(CharacterStyle style) {
        return styled(fullText, style);
    }

    public SpannableString getPrimaryText(CharacterStyle style) {
        int comma = fullText.indexOf(',');
        return styled(comma < 0 ? fullText : fullText.substring(0, comma), style);
    }

    public SpannableString getSecondaryText(CharacterStyle style) {
        int comma = fullText.indexOf(',');
        return styled(comma < 0 ? "" : fullText.substring(comma + 1).trim(), style);
    }

    private static SpannableString styled(String text, CharacterStyle style) {
        SpannableString spannable = new SpannableString(text);
        if (style != null) {
            // The whole text is styled, where Places styles only the substrings that match the
            // query.
            spannable.setSpan(style, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }
}
