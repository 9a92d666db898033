package com.calldorado.manual_search;

/**
 * The host's listener for a manual search, as ManualSearchController reports it.
 */
public interface CDOSearchProcessListener {

    /** The search was accepted and is being run. */
    void a();

    /** The user declined the search. */
    void b();

    /** The search failed; reason is e.g. "ERROR_SERVER_NO_RESULT". */
    void a(String reason);
}
