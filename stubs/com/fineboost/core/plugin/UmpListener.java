// Stand-in for the Fineboost SDK's listener for Google's consent (UMP) flow.
package com.fineboost.core.plugin;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;

public interface UmpListener {
    void onConsentInfoUpdateSuccess();

    void onConsentInfoUpdateFailure(FormError formError);

    void onConsentFormLoadSuccess(ConsentForm consentForm);

    void onConsentFormLoadFailure(FormError formError);

    void onConsentFormDismissed(FormError formError);

    void onFormCallback(int code, String message);
}
