package core;

/**
 * Receives the changes of the contact list model; VisualContactList implements it.
 */
public interface ContactListListener {
    /**
     * ContactList calls these only after its own tables have changed.
     */
    void elementAdded(ContactListElement element);

    void elementChanged(ContactListElement element);

    void elementRemoved(ContactListElement element);

    void allElementsRemoved();

    void groupAdded(ContactListGroup group);

    void groupRemoved(ContactListGroup group);
}
