/*
 * What the discovery callbacks receive to name their connection; the listener casts it back to
 * the PeerChannel it is.
 */
package unnamed;

public interface SessionToken {
}
