package ru.daldevo.vpn;

import java.util.Set;

/** Pure signer-set rules used by the Android verifier. */
final class UpdateSignerPolicy {
    private UpdateSignerPolicy() { /* utility */ }

    /** Android 9+ APIs are primary; legacy metadata is only a fallback. */
    static boolean needsLegacyMetadata(int sdkInt, Set<String> installed,
            Set<String> archive) {
        // Below API 28, legacy signatures are already the primary source, so this is never true
        // there.
        return sdkInt >= 28 && (installed == null || installed.isEmpty()
                || archive == null || archive.isEmpty());
    }

    static boolean hasSignerData(Set<String> installed, Set<String> archive) {
        return installed != null && !installed.isEmpty()
                && archive != null && !archive.isEmpty();
    }

    static boolean exactMatch(Set<String> installed, Set<String> archive) {
        // Empty or null sets never match, even when both sides are empty.
        return hasSignerData(installed, archive) && installed.equals(archive);
    }
}
