package com.sun.identity.idm;

/**
 * In-memory stand-in for OpenAM's IdServices: the identity data store services.
 */
public interface IdServices {
}
