package com.selsafen.sip.media.iqdialer.logging;

/**
 * An opaque token representing a log tag.
 */
public interface LogTag {
  // intentionally left blank
}
