// Stand-in for Google Play services' ConnectionResult, which needs the Play services app: the
// stand-in client never fails to connect, so it carries nothing.
package com.google.android.gms.common;

public class ConnectionResult {
}
