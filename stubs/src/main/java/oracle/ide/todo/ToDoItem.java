/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.todo;

/** An entry of the IDE's task list. */
public interface ToDoItem {
}
