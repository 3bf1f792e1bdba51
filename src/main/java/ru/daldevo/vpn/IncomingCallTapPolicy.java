/*
 * Accepts a tap only when both ids are well formed, equal the expected ids, and the video flag
 * matches.
 */
package ru.daldevo.vpn;

/**
 * Decides whether a tap on the incoming-call action matches the expected
 * invite, caller and call type.
 */
final class IncomingCallTapPolicy {
  private IncomingCallTapPolicy() {}

  /**
   * An id must be 1 to 128 letters, digits, underscores or hyphens, and null fails.
   */
  static boolean validId(String value) {
    return value != null && value.matches("[A-Za-z0-9_-]{1,128}");
  }

  static boolean matches(String inviteId, String callerId, boolean video,
      String expectedInviteId, String expectedCallerId, boolean expectedVideo) {
    // The received ids are checked with validId before equals is called on them, so a null
    // expected id never matches.
    return validId(inviteId) && validId(callerId)
        && inviteId.equals(expectedInviteId)
        && callerId.equals(expectedCallerId)
        && video == expectedVideo;
  }
}
