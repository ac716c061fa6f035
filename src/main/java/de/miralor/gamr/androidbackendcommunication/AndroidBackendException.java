/*
 * Carries a numeric backend error code alongside the message, and Type maps such codes to named
 * enum values. getType looks the code up in a static map that is filled once from all constants.
 * The two constructors without a code leave it at 0, which matches no constant, so getType then
 * returns null.
 */
package de.miralor.gamr.androidbackendcommunication;

import java.util.HashMap;
import java.util.Map;

public class AndroidBackendException extends Exception {

    /**
     * Stays 0 unless the three-argument constructor sets it.
     */
    private int backendCode;

    public AndroidBackendException(String m) {
        super(m);
    }

    public AndroidBackendException(String m, Throwable throwable) {
        super(m, throwable);
    }

    public AndroidBackendException(String m, int backendCode, Throwable throwable) {
        super(m, throwable);
        this.backendCode = backendCode;
    }

    public int getBackendCode() {
        return backendCode;
    }

    /**
     * Example: code 205 gives USER_NOT_FOUND, while an unknown code or 0 gives null, so callers
     * must handle null.
     */
    public Type getType() {
        return Type.getType(backendCode);
    }

    public enum Type {
        FORM(100, "FormException"),
        DECODER(101, "DecoderException"),
        USER_IS_SAME(200, "UserIsSameException"),
        USER_ANDROID_ID_DUPLICATE(201, "UserAndroidIdDuplicateException"),
        USER_APP_DUPLICATE(202, "UserAppDuplicateException"),
        USER_EMAIL_IS_TAKEN(203, "UserEmailIsTakenException"),
        USER_PASSWORD_MISMATCH(204, "UserPasswordMismatchException"),
        USER_NOT_FOUND(205, "UserNotFoundException"),
        USER_APP_NOT_FOUND(206, "UserAppNotFoundException"),
        USER_DEVICE_NOT_FOUND(207, "UserDeviceNotFoundException"),
        USER_NO_MATCHING_COHORT(208, "UserNoMatchingCohortException"),
        USER_WRONG_REGISTER_TYPE(209, "UserWrongRegisterType"),
        USER_BELONGS_NOT_TO_DEVICE(210, "UserBelongsNotToDeviceException"),
        USER_DEVICE_ID_DUPLICATE(211, "UserDeviceIdDuplicateException"),
        USER_IS_ALREADY_REGISTERED(212, "UserIsAlreadyRegisteredException"),
        PARTNER_APP_CATEGORY_INVALID(300, "PartnerAppCategoryInvalidException"),
        PARTNER_APP_INVALID(301, "PartnerAppInvalidException"),
        PAYOUT_WALLET_NOT_BIG_ENOUGH(400, "PayoutWalletNotBigEnoughException"),
        PAYOUT_TYPE_NOT_FOUND(401, "PayoutTypeNotFoundException"),
        PAYOUT_AMOUNT_IS_EMPTY(402, "PayoutAmountIsEmpty"),
        PAYOUT_LIMIT_NOT_REACHED(403, "PayoutLimitNotReached"),
        PAYOUT_TYPE_INVALID(404, "PayoutTypeInvalidException"),
        FACEBOOK(500, "FacebookException"),
        GOOGLE_PLUS(501, "GooglePlusException"),
        CURRENCY_EXCHANGE_RATE(510, "CurrencyExchangeRateException"),
        CONFIGURATION_NOT_FOUND(900, "ConfigurationNotFoundException"),
        REWARD_PROCESSOR_NOT_FOUND(901, "RewardProcessorNotFoundException");

        private int code;
        /**
         * Separate from the enum's built-in name(), which returns the constant identifier, such as
         * USER_NOT_FOUND, rather than this string.
         */
        private String name;

        /**
         * Filled in the static block rather than in the constructor, because the enum constants
         * are built before this field is initialized and the map would still be null there.
         */
        private static final Map<Integer, Type> BY_CODE = new HashMap<Integer, Type>();

        static {
            // If two constants ever shared a code, the later one in declaration order would
            // replace the earlier one in the map.
            for (Type s : Type.values()) {
                BY_CODE.put(s.code, s);
            }
        }

        private Type(int code, String name) {
            this.code = code;
            this.name = name;
        }

        public static Type getType(int code) {
            return BY_CODE.get(code);
        }

        public int getCode() {
            return code;
        }

        public String getName() {
            return name;
        }
    }
}
