/*
 * Replacement server (stubs/server): stands in for the app's backend and for Google's Distance
 * Matrix in tests and runs on this machine, which can reach neither. This file: the server's
 * hooks for tests, as a JMX interface, so that a test whose classes come from another class loader
 * (Robolectric's sandbox) reaches the one running server of the JVM. See ReplacementServer.
 * Names avoid get/set/is prefixes: JMX would take those for attributes, not operations.
 */
package stubserver;

public interface ReplacementServerMBean {

    /** Stops the server; start() then starts a new one. */
    void stop();

    /** Marks the account of this e-mail paid ("paied"); the only way to pay. */
    void markPaid(String email);

    /** The activation link last recorded for this e-mail (registration or resend), or null. */
    String activationLink(String email);

    /** Adds or replaces an item of one aggregate list (e.g. "vouchers"); its JSON carries "id". */
    void updateItem(String list, String itemJson);

    /** Deletes an item of one aggregate list; false when there is none. */
    boolean deleteItem(String list, int id);

    /** A new generation date with the data unchanged; returns it. */
    String bumpGenerationDate();

    /** Gives the event another id (the app then wipes its data and syncs again). */
    void changeEventId(int id);

    /** The event's id now. */
    int eventId();

    /** The data's generation date now (what serverTime answers). */
    String generationDate();

    /** Aggregates whose data JSON is longer than this many bytes go by cacheLink, others inline. */
    void useCacheLinkAbove(int bytes);

    /** Every access token issued so far expires now (the app's next call refreshes). */
    void expireAccessTokens();
}
