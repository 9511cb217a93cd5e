/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.model;

/** A subject whose listeners may veto a change. */
public interface VetoableSubject {
}
