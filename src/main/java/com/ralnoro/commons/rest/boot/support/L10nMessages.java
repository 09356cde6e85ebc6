/*
 * Enum of message identifiers, usable wherever a MessageId is expected.
 */
package com.ralnoro.commons.rest.boot.support;

import com.ralnoro.commons.logging.MessageId;

public enum L10nMessages implements MessageId {

    INITIALIZER_NOTREADY, SSL_SET_SSLSTOREPROVIDER, SSL_GET_SYNCH_LOCK, SSL_TRUSTSTORE_DOES_NOT_EXIST;

}
