// Stand-in for a library listener type under the moved name listeners.Listener (its library is
// not on the class path); ActionTask kind 14 only removes it from a registry.
package listeners;

public interface Listener {
}
