/*
 * Maps server error codes to the Russian messages shown to the user. Any code not listed,
 * including null, yields an empty string, so callers can tell from an empty result that there is
 * no specific message.
 */
package ru.daldevo.vpn;

final class MobileErrorMessages {
    private MobileErrorMessages() {
    }

    /**
     * Each check puts the constant first and compares exactly, case included, so a null code
     * reaches the empty-string return instead of throwing.
     */
    static String forCode(String code) {
        if ("NO_AVAILABLE_LOCATIONS".equals(code)) {
            return "Локации этой подписки временно недоступны. Подписка сохранена. Обратитесь в поддержку или выберите другую подписку.";
        }
        if ("SUBSCRIPTION_EXPIRED".equals(code)) return "Срок подписки истёк. Продлите её в магазине или выберите действующую подписку.";
        if ("DEVICE_MISMATCH".equals(code)) return "Эта подписка привязана к другому устройству. Откройте «Мои подписки» в аккаунте и перенесите её на этот телефон.";
        if ("UNSUPPORTED_PROFILE_SOURCE".equals(code)) return "Для этой подписки требуется совместимый мобильный профиль. Обратитесь к администратору для обновления источника.";
        if ("NATIVE_SOURCE_NOT_AUTHORIZED".equals(code)) return "Администратору нужно разрешить мобильное подключение для источника этой подписки. Покупать её повторно не нужно.";
        return "";
    }

    /**
     * True only for the exact lowercase string no_locations; null and any other spelling return
     * false.
     */
    static boolean unavailable(String code) {
        return "no_locations".equals(code);
    }
}
