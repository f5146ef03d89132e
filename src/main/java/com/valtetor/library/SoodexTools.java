package com.valtetor.library;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Tool library for your daily routine.
 */
public class SoodexTools {

    /**
     * Split and parse string into an int array.
     * @param string String to parse.
     * @param separator Character separator. Eg. for space use ' '.
     * @return Integer array or null if the string is null or empty.
     *
     */
    public static int[] splitToInts(String string, char separator) {
        // The part count is separators plus one: "5,4,3" with ',' gives 3 slots.
        int partCount;
        int[] result;
        if (string != null && string.length() >= 1) {
            partCount = 1;
            for (int i = 0; i < string.length(); i++) {
                if (string.charAt(i) == separator) partCount++;
            }
            result = new int[partCount];
            // The parse result is ignored. From a bad part onward the slots stay 0, and a trailing
            // separator leaves the last slot 0 because split drops trailing empty parts.
            parseInts(string, result, separator);
            return result;
        } else {
            return null;
        }
    }

    /**
     * Split and parse string into an string array.
     * @param string String to parse.
     * @param separator Character separator. Eg. for space use ' '.
     * @return String array or null if the string is null or empty.
     */
    public static String[] splitToStrings(String string, char separator) {
        int partCount;
        String[] result;
        if (string != null && string.length() >= 1) {
            partCount = 1;
            for (int i = 0; i < string.length(); i++) {
                if (string.charAt(i) == separator) partCount++;
            }
            result = new String[partCount];
            // Parts equal to "NULL" in any case become null, and slots for trailing empty parts
            // stay null.
            parseStrings(string, result, separator);
            return result;
        } else {
            return null;
        }
    }

    /**
     * Split a string by a separator character.
     * @param string String to split.
     * @param separator Character separator.
     * @return The parts, or null if the string is null or empty.
     */
    public static String[] split(String string, char separator) {
        if (string != null && string.length() > 0) {
            // The backslash makes punctuation such as '|' or '.' literal in the regex. A letter
            // separator would form an escape instead; for example, 'd' matches any digit. Trailing
            // empty parts are dropped, so "a|b|" gives two parts.
            return string.split("\\" + separator);
        }
        return null;
    }

    // Detach background callbacks and remove all child views recursively.
    public static void recycleView(View view) {
        if (view == null) return;
        try {
            // Clearing the callback drops the drawable's reference back to the view.
            if (view.getBackground() != null) view.getBackground().setCallback(null);
            if (view instanceof ViewGroup) {
                // Children are recycled before removeAllViews, while they can still be reached by
                // index. Any exception silently stops the walk.
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    recycleView(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        } catch (Exception ex) {
            // Nothing...
        }
    }

    /**
     * Convert density-independent pixel to physical pixel. Example: setting TextSize.
     * @param dp value to convert.
     * @return dp in pixels plus 0.5, so that casting to int rounds to the nearest integer.
     */
    public static float dpToPx(Resources resources, float dp) {
        // The value is not rounded here, so the caller must cast it. 3dp at density 1.5 gives 5.0,
        // and (int) yields 5.
        return dp * resources.getDisplayMetrics().density + 0.5f;
    }

    /**
     * Convert scale-independent Pixel to physical Pixel. Example: setting TextSize.
     * @param sp value to convert.
     * @return sp in pixels.
     */
    public static float spToPx(Resources resources, float sp) {
        // scaledDensity includes the user's font scale. Unlike dpToPx, no rounding offset is
        // added.
        return sp * resources.getDisplayMetrics().scaledDensity;
    }

    /**
     * Calculate last digit: for 205 returns 5.
     * @param num Number.
     * @return Last digit.
     */
    public static int lastDigit(int num) {
        // Math.abs(Integer.MIN_VALUE) stays negative, so that input returns -8.
        return Math.abs(num) % 10;
    }

    /**
     * Calculate non-negative modulo.
     * @param first_num First number.
     * @param second_num Division number.
     * @return Rest of division or -1 if second number is 0.
     */
    public static int mod(int first_num, int second_num) {
        if (second_num == 0) {
            return -1;
        } else {
            int mod = first_num % second_num;
            // A negative remainder is shifted by the divisor: mod(-7, 3) is -1 + 3 = 2. The result
            // lies in [0, second_num) only for a positive divisor; mod(-7, -3) returns -4.
            return mod < 0 ? mod + second_num : mod;
        }
    }

    /**
     * Calculate if current number is even/odd.
     * @param num Number.
     * @return 0 or 1.
     */
    public static int mod2(int num) {
        // -3 gives 1, where % alone would give -1.
        return mod(num, 2);
    }

    /**
     * Calculates the bigger sample size value of an image for a resource or drawable
     * based on the requested height/width of the output physical bitmap or image
     * by keeping aspect ratio.
     *
     * By power of two values: 2, 4, 8, 16 etc.
     *
     * @param options Options in the decodeResources.
     * @param reqWidth Required width of the output bitmap.
     * @param reqHeight Required height of the output bitmap.
     * @return Bigger sample size value.
     * */
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
        // Raw height and width of image.
        final int height = options.outHeight;
        // Needs outWidth and outHeight already filled by a bounds-only decode.
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Non-positive requested sizes, or an image already within them, keep the size at 1.
        if (reqWidth > 0 && reqHeight > 0 && (height > reqHeight || width > reqWidth)) {

            // With a 2000x1500 image and a 400x300 request, the halves are 1000x750. 1000/2 and
            // 750/2 still meet the request, so the size reaches 4, and 250x187 stops it. Decoding
            // at 4 gives 500x375, never below the request.
            int halfHeight = height / 2;
            int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Decode and sample down bitmaps (use less memory) and scale to the desired
     * dimensions if possible. Method: DecodeResource.
     *
     * Usage: <br><ul>
     *     decodeSampledBitmap(getResources(), R.drawable.myimage, 100, 100, false)</ul>
     *
     * @param res The resources object of the current view.
     * @param resId The resource id.
     * @param reqWidth Required width of the output bitmap.
     * @param reqHeight Required height of the output bitmap.
     * @param scaleIfNeeded If the sample size is 1 then it recreates the bitmap with
     *                      the required dimensions.
     * @return The decoded and scaled bitmap.
     */
    public static Bitmap decodeSampledBitmap(Resources res, int resId,
                                             int reqWidth, int reqHeight,
                                             boolean scaleIfNeeded) {

        // First decode with inJustDecodeBounds=true to check dimensions.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        // With inJustDecodeBounds set, this returns no bitmap and only fills outWidth and
        // outHeight.
        BitmapFactory.decodeResource(res, resId, options);

        // Calculate inSampleSize.
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set.
        options.inJustDecodeBounds = false;

        // If no sampling was applied, scale it to the exact size.
        if (options.inSampleSize == 1 && scaleIfNeeded) {
            // Turning off density scaling keeps the decode at raw pixel size, so the image is not
            // scaled twice. createScaledBitmap then needs positive sizes, and filter false means
            // nearest-neighbour scaling.
            options.inScaled = false;
            return Bitmap.createScaledBitmap(
                    BitmapFactory.decodeResource(res, resId, options),
                            reqWidth, reqHeight, false);
        } else {
            // Here density scaling stays on, and the output is the sampled size, not the exact
            // request.
            return BitmapFactory.decodeResource(res, resId, options);
        }
    }

    /**
     * Sample down an image and convert it to a drawable.
     *
     * Usage: <br><ul>
     *     Drawable drw = getBitmapDrawable(getResources(), R.drawable.mypic, 100, 100)</ul>
     *
     * @param res Resources of the current view.
     * @param resId ID, resource of the image.
     * @param desiredWidth Desired bitmap.width() physical Pixels of the output.
     * @param desiredHeight Desired bitmap.height() physical Pixels of the output.
     * @return Drawable of the sampled bitmap extracted from the ID resource.
     */
    public static Drawable getBitmapDrawable(Resources res, int resId,
                                             int desiredWidth, int desiredHeight) {
        // Below Lollipop the constructor without Resources is used, so the drawable's target
        // density is not taken from res.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return new BitmapDrawable(
                    decodeSampledBitmap(res, resId, desiredWidth, desiredHeight, false));
        } else {
            return new BitmapDrawable(
                    res, decodeSampledBitmap(res, resId, desiredWidth, desiredHeight, false));
        }
    }

    /**
     * Scale and convert image to a drawable.
     *
     * Usage: <br><ul>
     *     Drawable drw = getScaledBitmapDrawable(getResources(), R.drawable.mypic, 100, 100, true)</ul>
     *
     * @param res Resources of the current view.
     * @param resId ID, resource of the image.
     * @param desiredWidth Required width of the output bitmap.
     * @param desiredHeight Required height of the output bitmap.
     * @param scaleIfNeeded If the sample size is 1 then it recreates the bitmap with the
     *                      required dimensions.
     * @return Drawable as scaled desired dimension of the original bitmap extracted
     *        from the ID resource.
     */
    public static Drawable getScaledBitmapDrawable(
            Resources res, int resId,
            int desiredWidth, int desiredHeight,
            boolean scaleIfNeeded) {
        // Same version split as getBitmapDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return new BitmapDrawable(
                    decodeSampledBitmap(
                            res, resId, desiredWidth, desiredHeight,
                            scaleIfNeeded));
        } else {
            return new BitmapDrawable(
                    res, decodeSampledBitmap(
                    res, resId, desiredWidth, desiredHeight,
                    scaleIfNeeded));
        }
    }

    /** Get drawable based on its supported version:
     * KITKAT or below and LOLLIPOP and above,
     * in non deprecated way.
     * @param context Context.
     * @param id Resource ID number.
     * @return Drawable.
     */
    public static Drawable getDrawableCompat(Context context, int id) {
        // Non-positive ids and a null context give null instead of a failed lookup.
        if (id > 0 && context != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return context.getResources().getDrawable(id);
            } else {
                // getDrawable(int, Theme) exists from Lollipop on, and a null theme resolves no
                // theme attributes.
                return context.getResources().getDrawable(id, null);
            }
        } else {
            return null;
        }
    }

    /**
     * Calculate shuffled inclusive number range.
     * @param start_inclusive Start inclusive.
     * @param end_inclusive End inclusive.
     * @param prepend With the number specified in this param (if not null).
     * @param append With the number specified in this param (if not null).
     * @return Number range as integer array.
     * @throws NegativeArraySizeException If start is not below end.
     */
    public static int[] shuffledRange(int start_inclusive, int end_inclusive,
                                      Integer prepend, Integer append) {
        // Equal bounds also throw, so a one-number range is rejected. end_inclusive must stay
        // below Integer.MAX_VALUE, or the fill loop never ends.
        if (start_inclusive >= end_inclusive) {
            throw new NegativeArraySizeException("Invalid range (" +
                    String.valueOf(start_inclusive) + ":" +
                    String.valueOf(end_inclusive) + ")");
        }

        ArrayList<Integer> numbers = new ArrayList<>();

        for (int i = start_inclusive; i <= end_inclusive; i++) {
            numbers.add(i);
        }

        Collections.shuffle(numbers);

        // Fill the desired prepend-append stuff.
        if (prepend != null) numbers.add(0, prepend);
        // Prepend and append stay outside the shuffle: shuffledRange(1, 3, 0, 9) gives 0, a
        // permutation of 1..3, then 9.
        if (append != null) numbers.add(append);

        int[] rangearray = new int[numbers.size()];

        for (int i = 0; i < numbers.size(); i++) {
            rangearray[i] = numbers.get(i);
        }

        return rangearray;
    }

    /**
     * Replace character at a position with input character.
     * @param input Input string.
     * @param character Input character.
     * @param position Position in string to replace, starting from 0.
     * @return Output string.
     */
    public static String replaceCharAt(String input, char character, int position) {
        char[] array = input.toCharArray();
        // A position outside [0, length) throws ArrayIndexOutOfBoundsException, and null input
        // throws NullPointerException.
        array[position] = character;
        return String.valueOf(array);
    }

    /**
     * Format time/duration as seconds based on input duration.
     * Examples...
     * 42 if less than one minute.
     * 2:03 if less than one hour.
     * 3:16:42 if there are hours.
     * 1d 4:53:21 if there are days.
     * @param timeInSeconds Time/duration in seconds.
     * @param moreIndents Not used.
     * @return Formatted time/duration as string.
     */
    public static String formatDuration(long timeInSeconds, String moreIndents) {
        // Format total's hours: minutes: and seconds to be flexible and meaningful.
        int days = (int)TimeUnit.SECONDS.toDays(timeInSeconds);
        // Each unit subtracts the whole larger units. 93621 s gives 1 day, 26 - 24 = 2 hours, 1560
        // - 26*60 = 0 minutes and 93621 - 1560*60 = 21 seconds, printed as "1d 2:00:21".
        long hours = TimeUnit.SECONDS.toHours(timeInSeconds) - (days*24);
        long minutes = TimeUnit.SECONDS.toMinutes(timeInSeconds)
                - (TimeUnit.SECONDS.toHours(timeInSeconds)*60);
        long seconds = TimeUnit.SECONDS.toSeconds(timeInSeconds)
                - (TimeUnit.SECONDS.toMinutes(timeInSeconds)*60);

        final StringBuilder formatBuilder = new StringBuilder();
        // The formatter uses the default locale, so the digits follow the device locale.
        final Formatter formatter = new Formatter(formatBuilder);

        // Empty it...
        formatBuilder.setLength(0);

        String result;

        // Negative durations skip every larger unit and show only the leftover seconds: -125 gives
        // "-5".
        if (days > 0) {
            result = formatter.format(
                    "%dd %d:%02d:%02d",
                    days, hours, minutes, seconds
            ).toString();
        } else if (hours > 0) {
            result = formatter.format(
                    "%d:%02d:%02d",
                    hours, minutes, seconds
            ).toString();
        } else if (minutes > 0) {
            result = formatter.format(
                    "%d:%02d",
                    minutes, seconds
            ).toString();
        } else {
            result = formatter.format(
                    "%d",
                    seconds
            ).toString();
        }

        return result;
    }

    /**
     * Parse input date "yyyymmdd" and time "hhmmss"
     * into a timestamp in milliseconds.
     * Timezone: GMT.
     * @param date Date in GMT: "yyyymmdd".
     * @param time Time in GMT: "hhmmss".
     * @return Long timestamp (date to millis), or 0 if it can't be parsed.
     */
    public static long parseDateTimeMillis(String date, String time) {
        // A new format is made per call because SimpleDateFormat is not thread-safe. Parsing is
        // lenient, so an out-of-range month or day rolls over instead of failing.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HHmmss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        try {
            // Only a leading match is needed, so trailing extra characters are ignored. A null
            // part becomes the text "null", fails to parse and gives 0.
            return dateFormat.parse(date + " " + time).getTime();
        } catch (ParseException ex) {
            Log.e("SoodexTools", ex.getMessage());
            return 0;
        }
    }

    /**
     * Split a string based on a delimiter and convert (parse) it to float array. No spaces.
     * @param array_in Input string with delimiters inside.
     * @param float_out float array, reference parameter where to store the output.
     * @param delimiter Delimiter character.
     *                  Example:<code>char delimiter = '|';</code><br>
     *                  Or a comma: <code>char delimiter = ',';</code><br>
     * @return Returns true as success, or false for example: null string ""
     */
    public static boolean parseFloats(String array_in, float[] float_out, char delimiter) {
        if (array_in != null && array_in.length() > 0) {
            try {
                // Same escaping rule as split: the delimiter must be punctuation.
                String[] parts = array_in.split("\\" + delimiter);
                if (float_out == null) float_out = new float[parts.length];
                // The output array must hold every part. A shorter one throws into the catch and
                // returns false, with the earlier slots already written.
                for (int i = 0; i < parts.length; i++) {
                    float_out[i] = Float.parseFloat(parts[i]);
                }
                return true;
            } catch (Exception ex) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Split a string based on a pipe delimiter and convert (parse) it to float array. No spaces.
     * @param array_in Input string with delimiters inside.
     * @param float_out float array, reference parameter where to store the output.
     * @return Returns true as success, or false for example: null string ""
     */
    public static boolean parseFloatsPipe(String array_in, float[] float_out) {
        return parseFloats(array_in, float_out, '|');
    }

    /**
     * Split a string based on a delimiter and convert (parse) it to int array. No spaces.
     * @param array_in Input string with delimiters inside. Example:<code>5,4</code><br>
     * @param int_out Int array, reference parameter where to store the output.
     * @param delimiter Delimiter character.
     * @return Returns true as success, or false for example: null string ""
     */
    public static boolean parseInts(String array_in, int[] int_out, char delimiter) {
        if (array_in != null && array_in.length() != 0) {
            try {
                String[] parts = array_in.split("\\" + delimiter);
                if (int_out == null) int_out = new int[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    // Integer.valueOf rejects spaces, empty parts and values beyond the int range.
                    // Each of these ends in false, with the earlier slots already written.
                    int_out[i] = Integer.valueOf(parts[i]);
                }
                return true;
            } catch (Exception ex) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Split a string based on a pipe delimiter and convert (parse) it to int array. No spaces.
     * @param array_in Input string with pipe delimiters inside.
     *                 Example:<code>5|4</code><br>
     * @param int_out  Int array, reference parameter where to store the output.
     * @return Returns true as success, or false for example: null string ""
     */
    public static boolean parseIntsPipe(String array_in, int[] int_out) {
        return parseInts(array_in, int_out, '|');
    }

    /** Parse string like 1,3,word,NULL into a string array.<br>
     *  It also replaces NULL string with (String)null.<br>
     *  Example: parseStrings("a|b", out_string, '|').
     * @param array_in String to parse.
     * @param out_string Where to write the output parsed string. Must not be null.
     * @param splitter Character splitter.
     * @return Success or not.
     */
    public static boolean parseStrings(String array_in, String[] out_string, char splitter) {
        // A null output array returns false. One shorter than the part count throws out of this
        // method, since nothing here catches it.
        if (array_in != null && array_in.length() > 0 && out_string != null) {
            String[] splitted = array_in.split("\\" + splitter);
            for (int i = 0; i < splitted.length; i++) {
                // If NULL in string then set null...
                if (splitted[i].equalsIgnoreCase("NULL")) {
                    out_string[i] = null;
                } else {
                    out_string[i] = splitted[i];
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /** Parse string like 1|3|word|NULL into a string array.<br>
     *  It also replaces NULL string with (String)null.<br>
     *  Example: parseStringsPipe("a|b", out_string).
     * @param array_in String to parse.
     * @param out_string Where to write the output parsed string. Must not be null.
     * @return Success or not.
     */
    public static boolean parseStringsPipe(String array_in, String[] out_string) {
        return parseStrings(array_in, out_string, '|');
    }

    /**
     * Split a string based on a delimiter and convert (parse) it to boolean array. No spaces.
     * @param array_in Input string with delimiters inside. Example: "false^true" with '^'.
     * @param booleans boolean array, output.
     * @param delimiter Delimiter char.
     * @return Always true.
     */
    public static boolean parseBooleans(String array_in, boolean[] booleans, char delimiter) {
        if (array_in != null && array_in.length() > 0) {
            String[] parts = array_in.split("\\" + delimiter);
            if (booleans == null) booleans = new boolean[parts.length];
            for (int i = 0;i < parts.length; i++) {
                // Anything but "true" in any case, such as "1" or "yes", becomes false. Null or
                // empty input leaves the array untouched yet still returns true, and a short array
                // throws.
                if (parts[i].equalsIgnoreCase("true")) {
                    booleans[i] = true;
                } else {
                    booleans[i] = false;
                }
            }
        }
        return true;
    }

    /**
     * Split a string based on | (pipe) delimiter and convert (parse) it to boolean array. No spaces.
     * @param array_in Input string with delimiters inside. Example: "false|true".
     * @param booleans boolean array, output.
     * @return Always true.
     */
    public static boolean parseBooleansPipe(String array_in, boolean[] booleans) {
        return parseBooleans(array_in, booleans, '|');
    }

    /**
     * Join an array of int into the output String like "4,3,2", for example.
     * @param array_in Input int array.
     * @param delimiter character delimiter.
     * @return String as joined array according to delimiter.
     */
    public static String joinInts(int[] array_in, char delimiter) {
        String out = "";
        // Null input gives null and an empty array gives "". {4, 3, 2} with ',' gives "4,3,2".
        if (array_in == null) {
            out = null;
        } else {
            for (int i = 0; i < array_in.length; i++) {
                out += String.valueOf(array_in[i]);
                if (i + 1 < array_in.length) out += delimiter;
            }
        }
        return out;
    }

    /**
     * Join an array of int into the output String like "4|3|2", for example.
     * @param array_in Input int array.
     * @return String as joined array according to pipe delimiter.
     */
    public static String joinIntsPipe(int[] array_in) {
        return joinInts(array_in, '|');
    }

    /**
     * Join an array of string into the output String.
     * @param array_in Input string array.
     * @param delimiter character delimiter.
     * @return String as joined array according to delimiter.
     */
    public static String joinStrings(String[] array_in, char delimiter) {
        String out = "";
        if (array_in == null) {
            out = null;
        } else {
            for (int i = 0; i < array_in.length; i++) {
                if (array_in[i] != null) {
                    out += array_in[i].toString();
                } else {
                    // Written as "NULL" so that parseStrings restores it as null.
                    out += "NULL";
                }
                // An empty last element leaves a trailing delimiter, and the split in parseStrings
                // drops it again.
                if (i + 1 < array_in.length) out += delimiter;
            }
        }
        return out;
    }

    /**
     * Join an array of string into the output String like "a|b|c", for example.
     * @param array_in Input string array like {"a", "b", "c"}.
     * @return String as joined array according to pipe delimiter.
     */
    public static String joinStringsPipe(String[] array_in) {
        return joinStrings(array_in, '|');
    }

    /**
     * Join an array of boolean into the output String like "true|true|false", for example.
     * @param array_in Input boolean array.
     * @param delimiter character delimiter.
     * @return String as joined array according to delimiter.
     */
    public static String joinBooleans(boolean[] array_in, char delimiter) {
        String out = "";
        if (array_in == null) {
            out = null;
        } else {
            for (int i = 0; i < array_in.length; i++) {
                if (array_in[i]) {
                    // Written as "true" or "false", the only forms parseBooleans reads back as
                    // they were.
                    out += "true";
                } else {
                    out += "false";
                }
                if (i + 1 < array_in.length) out += delimiter;
            }
        }
        return out;
    }

    /**
     * Join an array of boolean into the output String like "true|true|false", for example.
     * @param array_in Input boolean array.
     * @return String as joined array according to pipe delimiter.
     */
    public static String joinBooleansPipe(boolean[] array_in) {
        return joinBooleans(array_in, '|');
    }
}
