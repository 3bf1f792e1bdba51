/*
 * Turns a declared country code into display text. The code is checked against the platform's ISO
 * country list plus EU, and then given an English name and a regional-indicator flag. A server
 * label is shown as well only when it is short, cleaned, and does not look like an address or
 * credential.
 */
package ru.daldevo.vpn;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class LocationCountryMetadata {
  private static final Set<String> ISO_CODES = Collections.unmodifiableSet(
      new HashSet<>(Arrays.asList(Locale.getISOCountries())));

  private LocationCountryMetadata() {}

  static String countryCode(String value) {
    // Trimming and upper-casing come first, so " de " gives DE; anything outside the set other
    // than EU gives an empty string.
    var code = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
    return "EU".equals(code) || ISO_CODES.contains(code) ? code : "";
  }

  static String englishCountryName(String value) {
    var code = countryCode(value);
    if (code.isEmpty()) return "";
    if ("EU".equals(code)) return "European Union";
    var name = new Locale("", code).getDisplayCountry(Locale.ENGLISH);
    // getDisplayCountry returns the code itself when it has no name, and that case is mapped to an
    // empty string.
    return name.equals(code) ? "" : name;
  }

  static String displayName(String server, String declaredCountry, int fallback) {
    var name = englishCountryName(declaredCountry);
    if (!name.isEmpty()) return name;
    return "Country not specified";
  }

  static String detailName(String server, String declaredCountry) {
    if (countryCode(declaredCountry).isEmpty()) return "";
    var safe = safeLabel(server);
    // The label is dropped when it only repeats the country name, ignoring case.
    return safe.equalsIgnoreCase(englishCountryName(declaredCountry)) ? "" : safe;
  }

  private static String safeLabel(String server) {
    // NFKC normalization comes first, then control and format characters, flag emoji and a leading
    // globe are removed and whitespace is collapsed.
    var value = Normalizer.normalize(server == null ? "" : server,
            Normalizer.Form.NFKC)
        .replaceAll("[\\p{Cntrl}\\p{Cf}]", " ")
        .replaceAll("[\\x{1F1E6}-\\x{1F1FF}]", "")
        .replaceAll("^\\s*🌐\\s*", "")
        .replaceAll("\\s+", " ")
        .trim();
    // Labels are rejected when empty, longer than 80 code points, or holding URL schemes,
    // brackets, @, backslashes, IPv4 or IPv6-like text, proxy scheme prefixes, secret-style
    // key=value pairs or domain names.
    if (value.isEmpty() || value.codePointCount(0, value.length()) > 80
        || value.matches("(?is).*(:[/][/]|[{}<>@\\\\]|(?:[0-9]{1,3}[.]){3}[0-9]{1,3}|(?:[a-f0-9]{0,4}:){2,}[a-f0-9:]|\\b(?:vless|vmess|trojan|ss)[:]|\\b(?:token|password|secret|authorization|uuid|privatekey|publickey|outbounds|settings)\\s*[:=]|\\b[a-z0-9](?:[a-z0-9-]*[a-z0-9])?[.](?:[a-z0-9-]+[.])*[a-z]{2,}\\b).*")) {
      return "";
    }
    return value;
  }

  static String flag(String value) {
    var code = countryCode(value);
    if (code.isEmpty()) return "🌐";
    // Each letter maps to a regional indicator counted from U+1F1E6, so DE gives U+1F1E9 U+1F1EA;
    // countryCode guarantees two letters.
    return new String(Character.toChars(code.charAt(0) - 'A' + 0x1F1E6))
        + new String(Character.toChars(code.charAt(1) - 'A' + 0x1F1E6));
  }
}
