/*
 * Holds static helpers shared across the package: a palette of color ints, a converter from
 * 24-hour "H:mm" text to 12-hour text, and a builder for a small HTML and CSS loading animation
 * tinted with the app color. The only state is the public palette array, which any caller can
 * index or overwrite. busyHTML reads appColor from the shared school profile on every call, so its
 * output follows whatever color the profile holds at that moment.
 */
package ca.norrivan.agendacore;

import android.graphics.Color;

import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HGACoreUtils {
	
	/**
	 * Holds 35 entries: 25 set colors followed by ten zeros, and a zero int is fully transparent
	 * black in ARGB. Because the array is public, static and not final, any code can replace
	 * entries or the whole array.
	 */
	static public Integer[] colorArray = {
			
			Color.WHITE, Color.BLUE, Color.parseColor("#007fff"), Color.parseColor("#66ccff"),
			Color.CYAN, Color.parseColor("#007f7f"), Color.parseColor("#007f3f"), Color.parseColor("#00ff7f"),
			Color.GREEN, Color.parseColor("#7fff00"), Color.YELLOW, Color.parseColor("#ccff66"),
			Color.RED, Color.parseColor("#ff007f"), Color.MAGENTA, Color.parseColor("#ff66cc"), Color.parseColor("#ff00ff"), Color.parseColor("#cc66ff"),
			Color.parseColor("#3f007f"), Color.parseColor("#7f003f"),
			Color.parseColor("#ffa500"), Color.parseColor("#a52a3a"), 
			Color.parseColor("#CCCCCC"), Color.parseColor("#7f7f7f"), Color.parseColor("#5a5a5a"),
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	
	};
	
	/**
	 * Turns "H:mm" text into 12-hour text, e.g. "13:05" gives "1:05 PM" and "9:30" gives "9:30
	 * AM". Null, text shorter than four characters or text that is no time gives "".
	 */
	static public String timeString24to12(String text24) {
        Date date;
        // Length is only a first filter: "ab:c" passes it and then fails to parse, returning ""
        // from the catch block.
        if (text24 != null && text24.length() >= 4) {
            // Only the exact text "12:00" skips parsing; other noon times such as "12:30" go
            // through the formatter and come out as "12:30 PM".
            if (text24.equals("12:00")) {
                return "12:00 PM";
            } else {
                try {
                    // A new formatter is made on each call, and with no Locale given the "a"
                    // marker below follows the device default locale.
                    final SimpleDateFormat sdf = new SimpleDateFormat("H:mm");
                    /*
                     * The "Date" representation of 24 hour time
                     */
                    date = sdf.parse(text24);
                    // Writes the parsed Date and its 12-hour form to standard output; the returned
                    // text is built again separately below.
                    System.out.println(date);
                    System.out.println(new SimpleDateFormat("h:mm a").format(date));
                } catch (ParseException e) {
                    e.printStackTrace();
                    return "";
                }
                // Pattern "h" runs 1 to 12, so "0:15" becomes "12:15 AM" and "23:59" becomes
                // "11:59 PM".
                Format formatter = new SimpleDateFormat("h:mm a");
                return formatter.format(date);
            }
        } else {
            return "";
        }
    }
	
	static public String busyHTML() {
        Integer schoolColor = PCoreSchoolProfile.sharedSchoolProfile().appColor;
        // Alpha 178 of 255 is about 70 percent opacity; the next line's 76 is about 30 percent.
        Integer schoolColor4 = Color.argb(178, Color.red(schoolColor), Color.green(schoolColor), Color.blue(schoolColor));
        Integer schoolColor5 = Color.argb(76, Color.red(schoolColor), Color.green(schoolColor), Color.blue(schoolColor));

        // Each rgba() uses Locale.US so alpha prints with a dot, e.g. 76/255f gives "0.298039".
        // The second circle's border has three sides at the 30 percent tint and the left side at
        // full app color, and it turns 720 degrees every 6 seconds while the face scales from .35
        // to 1 and back every 4 seconds.
        return "<style>body {display: flex;align-items: center; height: 100vh; justify-content: center;}" +
        ".watch-face {height: 250px;width: 250px;animation: pulse 4s cubic-bezier(0.5, 0, 0.5, 1) alternate infinite;}" +
        ".circle {height: 250px;width: 250px; border-radius: 50%;position: absolute; mix-blend-mode: screen; transform: translate(0, 0); animation: center 4s infinite;}" +
        ".circle:nth-child(1) { animation: circle-1 4s ease alternate infinite;}" +
        ".circle:nth-child(2) { border-top: 20px solid " + String.format(Locale.US, "rgba(%02d,%02d,%02d,%f)", Color.red(schoolColor5), Color.green(schoolColor5), Color.blue(schoolColor5), Color.alpha(schoolColor5) / 255f) + "; border-right: 20px solid " + String.format(Locale.US, "rgba(%02d,%02d,%02d,%f)", Color.red(schoolColor5), Color.green(schoolColor5), Color.blue(schoolColor5), Color.alpha(schoolColor5) / 255f) + "; border-bottom: 20px solid " + String.format(Locale.US, "rgba(%02d,%02d,%02d,%f)", Color.red(schoolColor5), Color.green(schoolColor5), Color.blue(schoolColor5), Color.alpha(schoolColor5) / 255f) + ";border-left: 20px solid " + String.format(Locale.US, "rgba(%02d,%02d,%02d,%f)", Color.red(schoolColor), Color.green(schoolColor), Color.blue(schoolColor), Color.alpha(schoolColor) / 255f) + ";animation: circle-2 6s linear infinite;" +
        "}" +
        "@keyframes pulse {" +
        "    0% {" +
        "    transform: scale(.35);" +
        "    }" +
        "    100% {" +
        "    transform: scale(1);" +
        "    }" +
        "}" +
        "@keyframes circle-1 {" +
        "    0% {" +
        "    xbackground: " + String.format(Locale.US, "rgba(%02d,%02d,%02d,%f)", Color.red(schoolColor4), Color.green(schoolColor4), Color.blue(schoolColor4), Color.alpha(schoolColor4) / 255f) + ";" +
        "    }" +
        "    100% {" +
        "    xxbackground: " + String.format(Locale.US, "rgba(%02d,%02d,%02d,%f)", Color.red(schoolColor5), Color.green(schoolColor5), Color.blue(schoolColor5), Color.alpha(schoolColor5) / 255f) + ";" +
        "    }" +
        "}" +
        "@keyframes circle-2 {" +
        "    0% {" +
        "    transform: translate(-20px, -20px) rotate(0deg); " +
        "    }" +
        "    100% {" +
        "    transform: translate(-20px, -20px) rotate(720deg);" +
        "    }" +
        "}</style>" +
        "<div class=\"watch-face\">" +
        "  <div class=\"circle\"></div>" +
        "  <div class=\"circle\"></div>" +
        "</div>";
    }
}
