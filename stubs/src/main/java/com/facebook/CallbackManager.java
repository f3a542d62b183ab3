// Stand-in for the Facebook SDK's CallbackManager: the object a host activity hands its activity
// results to. Logins here finish without a Facebook activity (see LoginManager), so no activity
// result ever belongs to it.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /** Returns whether the result belonged to a Facebook request; here it never does. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
