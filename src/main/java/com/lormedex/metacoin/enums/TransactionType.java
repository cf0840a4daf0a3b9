package com.lormedex.metacoin.enums;

public enum TransactionType {
    GIVE,
    SET,
    RESET,
    RANDOM_GIVE,
    TAKE,
    NOT_ENOUGH_MONEY,
    UNKNOWN;

    // returns UNKNOWN if the string is not a recognized transaction type
    public static TransactionType fromString(String str) {
        // Matching ignores case, so "give" also maps to GIVE. NOT_ENOUGH_MONEY has no case here
        // and parses as UNKNOWN.
        return switch (str.toUpperCase()) {
            case "GIVE" -> GIVE;
            case "SET" -> SET;
            case "RESET" -> RESET;
            case "RANDOM_GIVE" -> RANDOM_GIVE;
            case "TAKE" -> TAKE;
            default -> UNKNOWN;
        };
    }
}
