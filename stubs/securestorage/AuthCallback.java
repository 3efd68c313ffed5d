// Stand-in for the secure-storage plugin's result callback (the plugin is not served by a
// reachable registry): the outcome of a cipher setup or a migration, success or failure.
package securestorage;

import android.hardware.biometrics.BiometricPrompt;

public interface AuthCallback {
    /** Success; the result may be null. */
    void onAuthenticationResult(BiometricPrompt.AuthenticationResult result);

    void onAuthenticationError(Exception error);
}
