package org.forgerock.openam.utils;

/**
 * In-memory stand-in for OpenAM's CrestQuery: the stand-in searches by its query id, a name pattern.
 */
public class CrestQuery {
	private final String queryId;

	public CrestQuery(String queryId, Object queryFilter, Object fields, boolean escapeQueryId) {
		// Only the query id is kept; the filter, fields and escaping flag are dropped.
		this.queryId = queryId;
	}

	public String getQueryId() {
		return queryId;
	}
}
