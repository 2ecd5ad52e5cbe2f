// Stand-in for the Facebook SDK's CallbackManager (a sign-in service): hands a login screen's answer,
// received in the activity's onActivityResult, to the callback registered for its request code.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {
        public static CallbackManager create() {
            return new Registry();
        }
    }

    /** The receivers registered on a manager, by the request code of the screen they wait for. */
    final class Registry implements CallbackManager {
        public interface Receiver {
            void receive(int resultCode, Intent data);
        }

        private final Map<Integer, Receiver> receivers = new HashMap<>();

        public void register(int requestCode, Receiver receiver) {
            receivers.put(requestCode, receiver);
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            Receiver receiver = receivers.get(requestCode);
            if (receiver != null) receiver.receive(resultCode, data);
            return receiver != null;
        }
    }
}
