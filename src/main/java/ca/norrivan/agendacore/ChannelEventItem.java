/*
 * Plain holder for one channel event row. The constructor's argument order matches the table's
 * columns id, channel, date, time, block, title, attachment, link, which ChannelEvents uses when
 * building items from a cursor.
 */
package ca.norrivan.agendacore;

public class ChannelEventItem {
	public int event_id;
	public String channel;
	public String date;
	public int time;
	public String block;
	public String title;
	public String attachment;
	public String link;

	public ChannelEventItem(int theid, String itemChannel, String itemDate, int itemTime, String itemBlock, String itemTitle, String itemAttach, String itemLink) {
		title = itemTitle;
		event_id = theid;
		channel = itemChannel;
		date = itemDate;
		time = itemTime;
		block = itemBlock;
		attachment = itemAttach;
		link = itemLink;
	}
}
