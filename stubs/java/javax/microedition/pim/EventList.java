/* Stand-in for the phone's PIM store (JSR-75): the calendar list. */
package javax.microedition.pim;

/**
 * This stub has no getSupportedRepeatRuleFields and no items search by date range, unlike the
 * JSR-75 EventList.
 */
public interface EventList extends PIMList {

	Event createEvent();

	Event importEvent(Event item);

	void removeEvent(Event item) throws PIMException;
}
