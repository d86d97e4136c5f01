/* Stand-in for the phone's PIM store (JSR-75): the address book list. */
package javax.microedition.pim;

public interface ContactList extends PIMList {

	Contact createContact();

	Contact importContact(Contact contact);

	void removeContact(Contact contact) throws PIMException;
}
