/*
 * Turns user input into either an upper-cased access key or a canonical HTTPS subscription URL,
 * and throws the same IOException for anything else. A custom-scheme add link is unwrapped to its
 * single url parameter. That parameter then goes through the same scheme, host, port and path
 * checks as a pasted HTTPS link.
 */
package ru.daldevo.vpn;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Locale;

final class GansSubscriptionLink {
  static String parse(String value) throws IOException {
    if (value == null) throw invalid();
    // The length and character checks run before trimming, so a control character anywhere, even a
    // trailing one, is rejected.
    if (value.length() > 4096) throw invalid();
    // Reject control characters and hidden bidirectional formatting marks.
    if (value.matches("(?s).*[\\p{Cntrl}\\u202A-\\u202E\\u2066-\\u2069].*")) throw invalid();
    var text = value.trim();
    // A key is the literal prefix with an optional hyphen and 24 hex digits, returned upper-cased
    // with the hyphen kept as typed.
    if (text.matches("(?i)TWC-?[A-F0-9]{24}")) return text.toUpperCase(Locale.ROOT);
    try {
      var uri = new URI(text);
      if ("gansvpn".equals(uri.getScheme())) {
        // gansvpn://add?url=URL-encoded-official-/gans-open/-URL
        // Only a single url parameter is accepted.
        if (!"add".equals(uri.getHost()) || uri.getRawUserInfo() != null
            || uri.getPort() != -1 || uri.getRawFragment() != null
            || (uri.getRawPath() != null && !uri.getRawPath().isEmpty()
                && !uri.getRawPath().equals("/"))) throw invalid();
        var rawQuery = uri.getRawQuery();
        if (rawQuery == null || !rawQuery.startsWith("url=")
            || rawQuery.indexOf('&') >= 0) throw invalid();
        // Decode the query value and validate it like a direct HTTPS link.
        var embedded = URLDecoder.decode(rawQuery.substring(4), "UTF-8");
        uri = new URI(embedded);
      }
      // The path needs the sub or open prefix, an id of 1 to 128 word characters and a last
      // segment of exactly 43, and query, fragment, port and user info are all refused.
      if (!"https".equals(uri.getScheme())
          || !"vpn.example".equals(uri.getHost())
          || uri.getPort() != -1 || uri.getRawUserInfo() != null
          || uri.getRawQuery() != null || uri.getRawFragment() != null
          || !uri.getRawPath().matches(
              "/gans-(sub|open)/[A-Za-z0-9_-]{1,128}/[A-Za-z0-9_-]{43}")) {
        throw invalid();
      }
      // Both accepted path forms are rewritten to the sub form on the fixed host.
      return "https://vpn.example"
          + uri.getRawPath().replaceFirst("^/gans-open/", "/gans-sub/");
    } catch (IOException e) {
      // Errors from invalid() pass through unchanged, while URI syntax and decoding errors are
      // mapped to invalid() below.
      throw e;
    } catch (Exception ignored) {
      throw invalid();
    }
  }

  private static IOException invalid() {
    return new IOException("Нужен ключ GANS или ссылка «Открыть в GANS VPN»");
  }
}
