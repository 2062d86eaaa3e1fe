/*
 * Holds one calendar day's record: a date key, a day type, and schedule, extra and event text.
 */
package ca.norrivan.agendacore;

public class SchoolDayItem {
	public String dateindex;
	public String daytype;
	public String scheduleJSON;
	public String extraString1;
	public String eventJSON;

	/**
	 * A day built from only a date gets type "OT" and empty strings, never nulls.
	 */
	public SchoolDayItem(String itemdate) {
		dateindex = itemdate;
		daytype = "OT";
		scheduleJSON = "";
		extraString1 = "";
		eventJSON = "";
	}

	public SchoolDayItem(String itemdate, String type, String settings, String extraString, String events) {
		dateindex = itemdate;
		daytype = type;
		scheduleJSON = settings;
		extraString1 = extraString;
		eventJSON = events;

	}
}
