package com.evsania.hemm.app;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static helpers: hiding the soft keyboard and turning the server's date texts
 * (Configuration's *_JSON formats) into the displayed ones (*_STANDARD formats).
 */
public class Util {

    /**
     * Hides the soft keyboard shown for the window that holds the given view.
     */
    public static void hideSoftKeyboard(View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * "yyyyMMdd" to "yyyy-MM-dd". An empty text gives "". A text that does not start with a
     * "yyyyMMdd" date throws ParseException, so the caller can show it as it is.
     */
    public static String getDateFormatStandard(String jsonDate) throws ParseException {
        return convert(jsonDate, Configuration.DATE_FORMAT_JSON, Configuration.DATE_FORMAT_STANDARD);
    }

    /**
     * "yyyyMMdd HH:mm" (seconds, if any, are ignored) to "yyyy-MM-dd HH:mm". An empty text gives
     * "". An unparsable text throws ParseException.
     */
    public static String getDatetimeMinFormatStandard(String jsonDatetime) throws ParseException {
        return convert(jsonDatetime, Configuration.DATETIME_MIN_FORMAT_JSON, Configuration.DATETIME_MIN_FORMAT_STANDARD);
    }

    /**
     * Now, as "yyyy-MM-dd HH:mm:ss".
     */
    public static String getTodayDateTime() {
        return new SimpleDateFormat(Configuration.DATETIME_FORMAT_STANDARD).format(new Date());
    }

    /**
     * null gives "", any other text is returned as it is.
     */
    public static String defaultString(String str) {
        return str == null ? "" : str;
    }

    private static String convert(String text, String fromPattern, String toPattern) throws ParseException {
        if (text == null || "".equals(text)) {
            return "";
        }

        SimpleDateFormat fromFormat = new SimpleDateFormat(fromPattern);
        fromFormat.setLenient(false);

        return new SimpleDateFormat(toPattern).format(fromFormat.parse(text));
    }
}
