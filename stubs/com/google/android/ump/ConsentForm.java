// Stand-in for Google's UMP consent form; the project only passes it along.
package com.google.android.ump;

public interface ConsentForm {
}
