package com.sun.identity.idm;

/**
 * In-memory stand-in for OpenAM's IdType: the stand-in stores users only.
 */
public enum IdType {
	USER
}
