package re.notifica;

import java.util.ArrayList;
import java.util.List;

import re.notifica.model.NotificareInboxItem;

/**
 * The app's inbox: the items it adds through BaseIntentReceiver.addToInbox, in arrival order.
 */
public class NotificareInboxManager {

	private List<NotificareInboxItem> items = new ArrayList<NotificareInboxItem>();

	public void addItem(NotificareInboxItem item) {
		// There is no check for duplicates, so adding the same item twice keeps both.
		items.add(item);
	}

	public List<NotificareInboxItem> getItems() {
		// The list itself, not a copy, so changes made through it change the inbox.
		return items;
	}

}
