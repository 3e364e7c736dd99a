// Stand-in for Google Sign-In, which can't be had here (it is a phone's sign-in service).
// Written for this project; holds only what the app calls.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;
import java.util.HashSet;
import java.util.Set;

/** The one account of this stand-in; it holds the scopes granted so far. */
public class GoogleSignInAccount {
    final Set<Scope> grantedScopes = new HashSet<>();

    GoogleSignInAccount() {}
}
