/*
 * Holds one event's title, detail, color, category and time strings. asJSON serializes them into a
 * JSON object with those five keys.
 */
package ca.norrivan.agendacore;

import org.json.JSONException;
import org.json.JSONObject;

public class SchoolEvent {
	public String title, detail, color, category, time;

	public SchoolEvent(String itemTitle, String itemDetail, String itemColor, String itemCategory) {
		this.title = itemTitle;
		this.detail = itemDetail;
		this.color = itemColor;
		this.category = itemCategory;
		// Time defaults to an empty string rather than null, so asJSON still writes a time key.
		this.time = "";
	}

	public SchoolEvent(String itemTitle, String itemDetail, String itemColor, String itemCategory, String itemTime) {
		this.title = itemTitle;
		this.detail = itemDetail;
		this.color = itemColor;
		this.category = itemCategory;
		this.time = itemTime;
	}

	public JSONObject asJSON() {

		JSONObject evj = new JSONObject();
		try {
			evj.put("title", this.title);
			evj.put("detail", this.detail);
			evj.put("color", this.color);
			evj.put("category", this.category);
			evj.put("time", this.time);
		} catch (JSONException jse) {
		}
		return evj;
	}
}
