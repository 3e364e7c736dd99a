// Stand-in for Google Sign-In, which can't be had here (it is a phone's sign-in service).
// Written for this project; holds only what the app calls.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;
import java.util.List;

/** Options that need the account to have granted these scopes. */
public interface GoogleSignInOptionsExtension {
    List<Scope> getImpliedScopes();
}
