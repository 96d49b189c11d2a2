// Stand-in for the Facebook SDK's CallbackManager (com.facebook.android:facebook-core): hands an
// activity result to the callback registered for its request code. Nothing registers one here, so
// it reports every result as not handled.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
