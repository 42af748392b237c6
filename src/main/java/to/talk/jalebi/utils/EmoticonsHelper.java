package to.talk.jalebi.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

import to.talk.R;

/**
 * Class to parse text and convert it into markup + find emoticons within a given text.
 */
public class EmoticonsHelper {

    // Emoticons Map holding Emoticons to Resources Mapping. This is kept public for public access to it.
    public final HashMap<String, Integer> mEmoticonsResourceMap;

    /**
     * One Matcher is reused by every call. Matcher is not thread-safe, so getMarkedUpString must
     * not run concurrently on one instance.
     */
    private final Matcher mPatternMatcher;

    public EmoticonsHelper() {
        mEmoticonsResourceMap = new HashMap<String, Integer>();

        initializeEmoticonsMap();

        // Pattern matcher for the 'emoticons', which must be surrounded by whitespace or the text bounds
        mPatternMatcher = Pattern.compile("(^|\\s)" +                       // start padding
                                          "(:\\(\\(|" +
                                          ":-\\(\\)|" +
                                          "([:]-?[/DP|oO@\"*xX\\[\\(])|" +  // emoticons like ":x", ":/", ":P" with an optional nose "-"
                                          "o[_\\.]O|" +
                                          "O[_\\.]o|" +
                                          "O:-?\\)|" +
                                          "[B;8:]-?\\)|" +
                                          "-_-|" +                          // Other interesting special emoticons.
                                          "</?3|" +
                                          "X-\\(|" +
                                          ":'\\()" +
                                          "(?=$|\\s)").matcher("");         // end padding, left for the next match
    }

    /**
     * Method to produce string with emoticon markup from the plain text.
     * Appends all the text till pattern into the string buffer and then add the markup for
     * the emoticon. Once all the emoticons have been parsed and appended into the string buffer
     * we then append the final remaining string at last.
     */
    public String getMarkedUpString(String text) {
        // Matching runs on the plain text, so emoticons such as <3 and :" are found; the text
        // around them and the src are escaped as they are appended. A null text gives "".
        StringBuilder stringBuilder = new StringBuilder();

        if (null != text) {
            mPatternMatcher.reset(text);
            int lastIndex = 0;
            // Iterate through all the possible emoticons in symbol form.
            while (mPatternMatcher.find()) {
                String wholeMatchedPattern = text.substring(mPatternMatcher.start(), mPatternMatcher.end());
                String foundEmoticon = wholeMatchedPattern.trim();
                // The leading whitespace is cut off before the first emoticon character. For
                // example, a match " :)" gives beginningPadding " " and emoticon ":)"; the
                // whitespace after it is not part of the match, so endingPadding is empty.
                String beginningPadding = wholeMatchedPattern.substring(0, wholeMatchedPattern.indexOf(foundEmoticon.charAt(0)));
                String endingPadding = wholeMatchedPattern.substring(beginningPadding.length() + foundEmoticon.length());

                // The src is the emoticon text itself, and the ImageGetter later looks that text
                // up in the map.
                stringBuilder.append(StringEscapeUtils.escapeHtml(text.substring(lastIndex, mPatternMatcher.start())))
                             .append(beginningPadding)     // append pre - emoticon text
                             .append("<img src =\"")       // append <img src="
                             .append(StringEscapeUtils.escapeHtml(foundEmoticon)) // append emoticon
                             .append("\"/>")
                             .append(endingPadding);       // append post - emoticon text

                // The whitespace after the emoticon is copied with the following text, where it
                // can also start the next emoticon.
                lastIndex = mPatternMatcher.end();
            }
            // for final string after last emoticon.
            stringBuilder.append(StringEscapeUtils.escapeHtml(text.substring(lastIndex)));
        }

        // Newlines become <br/> only after matching, so they still serve as emoticon padding.
        // Html.fromHtml would otherwise fold them into plain whitespace.
        return stringBuilder.toString().replace("\n", "<br/>");
    }

    private Html.ImageGetter getImageGetter(final Context context) {
        return new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String emoticonSource) {
                // Lookup is by exact, case-sensitive src text. Any src with no entry, including a
                // regex match with no mapping, returns null and logs a warning.
                Integer imgDrawableId = mEmoticonsResourceMap.get(emoticonSource);
                Drawable imageDrawable;
                if (imgDrawableId != null) {
                    imageDrawable = context.getResources().getDrawable(imgDrawableId);
                    // Html image spans draw using the drawable's bounds, so without these bounds
                    // the image has no size.
                    imageDrawable.setBounds(0, 0, imageDrawable.getIntrinsicWidth(), imageDrawable.getIntrinsicHeight());
                } else {
                    imageDrawable = null;
                    Utils.logW("TalkTo_Emoticons", emoticonSource + " matched but resource is missing");
                }

                return imageDrawable;
            }
        };
    }

    /**
     * Using the getImageGetter generate a Spanned object which contains the text and images to be displayed.
     */
    public Spanned getTextWithEmoticons(String text, Context context) {
        // The text is parsed as HTML, so it should come from getMarkedUpString, which escapes the
        // user's input first.
        return Html.fromHtml(text, getImageGetter(context), null);
    }


    /**
     * Each key must equal the trimmed matched text exactly. An entry the regex can never match is
     * never used.
     */
    private void initializeEmoticonsMap() {
        mEmoticonsResourceMap.put("O:)", R.drawable.emo_angel);
        mEmoticonsResourceMap.put("O:-)", R.drawable.emo_angel);
        mEmoticonsResourceMap.put("X-(", R.drawable.emo_angry);
        mEmoticonsResourceMap.put(":-X", R.drawable.emo_angry);
        mEmoticonsResourceMap.put(":-x", R.drawable.emo_angry);
        mEmoticonsResourceMap.put(":[", R.drawable.emo_blush);
        mEmoticonsResourceMap.put(":-[", R.drawable.emo_blush);
        mEmoticonsResourceMap.put("</3", R.drawable.emo_broken_heart);
        mEmoticonsResourceMap.put("B-)", R.drawable.emo_cool);
        mEmoticonsResourceMap.put("B)", R.drawable.emo_cool);
        mEmoticonsResourceMap.put("8-)", R.drawable.emo_cool);
        mEmoticonsResourceMap.put("8)", R.drawable.emo_cool);
        mEmoticonsResourceMap.put("O.o", R.drawable.emo_confused);
        mEmoticonsResourceMap.put("o.O", R.drawable.emo_confused);
        mEmoticonsResourceMap.put("O_o", R.drawable.emo_confused);
        mEmoticonsResourceMap.put("o_O", R.drawable.emo_confused);
        mEmoticonsResourceMap.put(":'(", R.drawable.emo_crying);
        mEmoticonsResourceMap.put(":((", R.drawable.emo_crying);
        mEmoticonsResourceMap.put(":|", R.drawable.emo_disappointed);
        mEmoticonsResourceMap.put(":-|", R.drawable.emo_disappointed);
        mEmoticonsResourceMap.put("<3", R.drawable.emo_heart);
        mEmoticonsResourceMap.put(":*", R.drawable.emo_kiss);
        mEmoticonsResourceMap.put(":-*", R.drawable.emo_kiss);
        mEmoticonsResourceMap.put(":D", R.drawable.emo_laugh);
        mEmoticonsResourceMap.put(":-D", R.drawable.emo_laugh);
        mEmoticonsResourceMap.put(":X", R.drawable.emo_mouth_shut);
        mEmoticonsResourceMap.put(":x", R.drawable.emo_mouth_shut);
        mEmoticonsResourceMap.put(":\"", R.drawable.emo_no_idea);
        mEmoticonsResourceMap.put(":-/", R.drawable.emo_no_idea);
        mEmoticonsResourceMap.put(":/", R.drawable.emo_no_idea);
        mEmoticonsResourceMap.put(":(", R.drawable.emo_sad);
        mEmoticonsResourceMap.put(":-(", R.drawable.emo_sad);
        mEmoticonsResourceMap.put("-_-", R.drawable.emo_sleeping);
        mEmoticonsResourceMap.put(":)", R.drawable.emo_smile);
        mEmoticonsResourceMap.put(":-)", R.drawable.emo_smile);
        mEmoticonsResourceMap.put(":o", R.drawable.emo_surprised);
        mEmoticonsResourceMap.put(":O", R.drawable.emo_surprised);
        mEmoticonsResourceMap.put(":-o", R.drawable.emo_surprised);
        mEmoticonsResourceMap.put(":-O", R.drawable.emo_surprised);
        mEmoticonsResourceMap.put(":P", R.drawable.emo_tounge_out);
        mEmoticonsResourceMap.put(":-P", R.drawable.emo_tounge_out);
        mEmoticonsResourceMap.put(":-@", R.drawable.emo_yelling);
        mEmoticonsResourceMap.put(":-()", R.drawable.emo_yelling);
        mEmoticonsResourceMap.put(":@", R.drawable.emo_yelling);
        mEmoticonsResourceMap.put(";)", R.drawable.emo_wink);
        mEmoticonsResourceMap.put(";-)", R.drawable.emo_wink);

    }
}
