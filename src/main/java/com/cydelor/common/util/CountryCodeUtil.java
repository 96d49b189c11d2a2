/*
 * Resolves an upper-case country code by trying the SIM's ISO code, then the network's, then the
 * default locale's country. It moves on to the next source whenever one gives null or an empty
 * string.
 */
package com.cydelor.common.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

/** The user's country: the SIM's, else the network's, else the locale's. */
public class CountryCodeUtil {
    private final Context context;

    private CountryCodeUtil(Context context) {
        this.context = context;
    }

    public static CountryCodeUtil getInstance(Context context) {
        return new CountryCodeUtil(context.getApplicationContext());
    }

    public String getCountryCode() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String code = tm == null ? null : tm.getSimCountryIso();
        if (code == null || code.isEmpty()) {
            code = tm == null ? null : tm.getNetworkCountryIso();
        }
        if (code == null || code.isEmpty()) {
            code = Locale.getDefault().getCountry();
        }
        // Locale.US keeps the upper-casing free of locale rules such as the Turkish dotted i. A
        // SIM code "fr" gives "FR".
        return code.toUpperCase(Locale.US);
    }
}
