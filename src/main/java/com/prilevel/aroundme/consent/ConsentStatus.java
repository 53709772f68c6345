package com.prilevel.aroundme.consent;

public enum  ConsentStatus {
    EXPLICIT_YES("explicit_yes"), //User consents to the use of their data.
    EXPLICIT_NO("explicit_no"), //User doesn't consent to the use of their data.
    UNKNOWN("unknown");   //It is unknown if the user consents to this use of their data.

    private final String mValue;


    ConsentStatus(String value)
    {
        mValue = value;
    }

    public String getValue()
    {
        return mValue;
    }

    // Matches against the constant name, not the value string
    public static ConsentStatus fromString(String text)
    {
        if (text == null)
            return UNKNOWN;

        for (ConsentStatus status : values())
        {
            if (text.equals(status.name()))
            {
                return status;
            }
        }

        return UNKNOWN;
    }
}
