// Stand-in for the Facebook SDK's AppEventsLogger (com.facebook.android:facebook-core). It records
// the app activations, events and purchases it is given, and sends nothing.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {
    /** One logged event: its name, value (purchases: the amount) and parameters. */
    public static final class LoggedEvent {
        public final String name;
        public final Double valueToSum;
        public final String currency;
        public final Bundle parameters;

        LoggedEvent(String name, Double valueToSum, String currency, Bundle parameters) {
            this.name = name;
            this.valueToSum = valueToSum;
            this.currency = currency;
            this.parameters = parameters == null ? null : new Bundle(parameters);
        }
    }

    private static final List<LoggedEvent> logged = new ArrayList<>();
    private static int activations;

    private AppEventsLogger() {
    }

    public static synchronized void activateApp(Application application) {
        activations++;
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        record(new LoggedEvent(eventName, null, null, parameters));
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        record(new LoggedEvent(eventName, valueToSum, null, parameters));
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        record(new LoggedEvent("fb_mobile_purchase", purchaseAmount.doubleValue(),
                currency.getCurrencyCode(), parameters));
    }

    private static synchronized void record(LoggedEvent event) {
        logged.add(event);
    }

    /** What the loggers of this process have logged, oldest first. */
    public static synchronized List<LoggedEvent> getLoggedEvents() {
        return new ArrayList<>(logged);
    }
}
