package com.sun.identity.idm;

/**
 * In-memory stand-in for OpenAM's IdSearchOpModifier: the stand-in searches with AND only.
 */
public enum IdSearchOpModifier {
	AND
}
