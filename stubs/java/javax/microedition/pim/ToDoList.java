/* Stand-in for the phone's PIM store (JSR-75): the to-do list. */
package javax.microedition.pim;

public interface ToDoList extends PIMList {

	ToDo createToDo();

	ToDo importToDo(ToDo item);

	void removeToDo(ToDo item) throws PIMException;
}
