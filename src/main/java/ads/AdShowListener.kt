package ads

/** Hears a full-screen ad shown through AdManager.showAd (see AdListener2 for the events). */
interface AdShowListener : AdListener2
